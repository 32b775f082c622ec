/*
 * Declares the calls the server exposes over RPC: echo checks, image upload info, print stores,
 * coupons and orders, album and photo queries, device and user registration, and token updates.
 * Methods marked Authentified require an authentified user, as that annotation states. orderPrint2
 * carries Secure. getUploadInfo3 carries RethrowException, which lets its own exceptions reach the
 * client unwrapped.
 */
package com.quarera.common.interfaces;

import com.quarera.common.Criteria;
import com.quarera.common.Result;
import com.quarera.common.UserInputException;
import com.quarera.common.datamodel.Action;
import com.quarera.common.datamodel.Album;
import com.quarera.common.datamodel.AndroidDevice;
import com.quarera.common.datamodel.CloudStorageImage;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.common.datamodel.PrintStore;
import com.quarera.common.datamodel.User;
import com.quarera.common.datamodel.UserAccount;
import com.quarera.common.enums.APP;
import com.quarera.common.enums.JCLASS;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RpcService {

	String echo();
	String echo(String message);
	
	Map<String, Double> getABFeatures();

	String persistImage(String url);

	/**
	 * An exception thrown inside this call reaches the client as its own type, not wrapped in
	 * InvocationTargetException (or, through the client's proxy, in UndeclaredThrowableException).
	 */
	@RethrowException
	CloudStorageImage getUploadInfo3(String type, String md5, long dateModified, String filename, boolean isPublic) throws IOException, UserInputException;

	void updateApnsToken(String userId, String token);

	List<PrintStore> getPrintStores3(double latitude, double longitude, List<String> productIds);

	Map<PrintProduct.TYPE, Set<String>> getUnavailableStores(List<PrintProduct.TYPE> types);

	Object[] applyPrintCoupon4(String couponCode, Map<String, Number> orderIds);

	String getDefaultCouponMessage();

	void help(Map<String, String> help);

	void notifyAdmin(String subject, String message);
	
	/**
	 * Like every Authentified method here, this needs an authentified user. The Criteria argument
	 * is passed in and a Result of albums comes back.
	 */
	@Authentified
	Result<Album> getAlbums(Criteria criteria);

	@Authentified
	Result<Photo> getPhotos(Criteria criteria);
	
	/**
	 * The JCLASS argument names the model type the actions belong to. Through JCLASS that type is
	 * linked to its FIELD enum and its id class.
	 */
	@Authentified
	List<Action> doActions(JCLASS jclass, List<Action> actions);
	
	User createUserFromAccount(UserAccount ua, String password, AndroidDevice device, boolean updateAccountOwner);

	User createOrFetchUser(AndroidDevice device);

	void registerDevice2(AndroidDevice device);

	/**
	 * The only method in this interface marked Secure.
	 */
	@Secure
	PrintOrderMulti orderPrint2(PrintOrderMulti order);

	@Authentified
	List<PrintOrderMulti> getOrders(List<String> ids);

	String getAuthorizationUrl(APP app);
	
	void reportAdjustTracking(Map<String, String> params);
	
	void setAdvertisingId(String id, boolean limit);
	
	/**
	 * Takes the APP together with both an access token and a refresh token, and needs an
	 * authentified user.
	 */
	@Authentified
	boolean updateToken(APP app, String accessToken, String refreshToken);
}
