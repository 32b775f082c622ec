// Stand-in for the app's server (not part of this tree), for tests and the start command only.
package com.quarera.server;

import com.quarera.common.CONST;
import com.quarera.common.Criteria;
import com.quarera.common.OS;
import com.quarera.common.PictException;
import com.quarera.common.Result;
import com.quarera.common.UserInputException;
import com.quarera.common.datamodel.Action;
import com.quarera.common.datamodel.Album;
import com.quarera.common.datamodel.AndroidDevice;
import com.quarera.common.datamodel.CloudStorageImage;
import com.quarera.common.datamodel.CustomCoupon;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PrintItem;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.common.datamodel.PrintStore;
import com.quarera.common.datamodel.SimpleLog;
import com.quarera.common.datamodel.User;
import com.quarera.common.datamodel.UserAccount;
import com.quarera.common.enums.APP;
import com.quarera.common.enums.COUNTRY;
import com.quarera.common.enums.JCLASS;
import com.quarera.common.enums.ORDER_STATUS;
import com.quarera.common.interfaces.RpcService;
import com.quarera.common.tool.MD5;
import com.sun.net.httpserver.Headers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The RPC methods of the stand-in server, working on the small tables under stubs/server/data and
 * on what the calls bring (users per device, uploads by md5, orders with their statuses). Every
 * call is recorded with its arguments (getCalls).
 */
public class StubRpcService implements RpcService {

	static final String BUCKET = "stub-bucket";
	private static final String DEFAULT_PACKAGE = "com.quarera.cardprint";

	/** The request headers of the call being served (device, user, session, country, package). */
	final ThreadLocal<Headers> headers = new ThreadLocal<Headers>();

	private final String url;
	final List<String[]> stores = csv("stores.csv"), coupons = csv("coupons.csv"), accounts = csv("accounts.csv"),
			albums = csv("albums.csv"), photos = csv("photos.csv"), places = csv("places.csv"), features = csv("features.csv");

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> userIdByDevice = new HashMap<String, String>();
	private final Map<String, PrintOrderMulti> orders = new LinkedHashMap<String, PrintOrderMulti>();
	private final Map<String, Upload> uploads = new LinkedHashMap<String, Upload>(), sessions = new HashMap<String, Upload>();
	private final Map<String, List<Object[]>> calls = new LinkedHashMap<String, List<Object[]>>();
	private final List<SimpleLog> logs = new ArrayList<SimpleLog>();
	private long seq = 1000;

	/** One image: its GCS-like record, the expected md5 and the bytes received so far. */
	static class Upload {
		CloudStorageImage image;
		String md5, contentType, session;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		boolean complete;
	}

	StubRpcService(String url) {
		this.url = url;
	}

	// ------------------------------------------------------------------ recorded calls, test API

	synchronized void received(String method, Object[] args, List<SimpleLog> newLogs) {
		calls.computeIfAbsent(method, k -> new ArrayList<Object[]>()).add(args);
		if (newLogs != null) {
			logs.addAll(newLogs);
		}
	}

	/** The argument arrays of every call of that method, oldest first. */
	public synchronized List<Object[]> getCalls(String method) {
		return new ArrayList<Object[]>(calls.getOrDefault(method, new ArrayList<Object[]>()));
	}

	/** The SimpleLogs the client piggy-backed on its calls. */
	public synchronized List<SimpleLog> getLogs() {
		return new ArrayList<SimpleLog>(logs);
	}

	public synchronized List<User> getUsers() {
		return new ArrayList<User>(users.values());
	}

	public synchronized User getUserForDevice(String deviceId) {
		return users.get(userIdByDevice.get(deviceId));
	}

	/** Every kept order, of every user. */
	public synchronized List<PrintOrderMulti> getKeptOrders() {
		return new ArrayList<PrintOrderMulti>(orders.values());
	}

	/** Moves a kept order to another status, as the store would; false for an unknown order. */
	public synchronized boolean setOrderStatus(String orderId, ORDER_STATUS status) {
		PrintOrderMulti order = orders.get(orderId);
		if (order != null) {
			order.setStatus(status);
		}
		return order != null;
	}

	/** The bytes of a complete upload (id "deviceId/md5_length"), or null. */
	public synchronized byte[] getUploadedBytes(String id) {
		Upload upload = uploads.get(id);
		return upload != null && upload.complete ? upload.data.toByteArray() : null;
	}

	synchronized String getUploadedContentType(String id) {
		return uploads.get(id).contentType;
	}

	// ------------------------------------------------------------------ users and devices

	@Override
	public synchronized User createOrFetchUser(AndroidDevice device) {
		User user = getUserForDevice(device.getId());
		if (user == null) {
			user = newUser(device.getEmails());
		}
		attachDevice(user, device);
		user.setDateLastLogin(new Date());
		if (header("quarera-country") != null) {
			user.setCountry(header("quarera-country"));
		}
		return user;
	}

	@Override
	public synchronized void registerDevice2(AndroidDevice device) {
		User user = getUserForDevice(device.getId());
		if (user != null) {
			user.addAndroidDevice(device);
		}
	}

	private User newUser(List<String> emails) {
		User user = new User(false);
		user.setId(String.valueOf(++seq));
		user.setDateCreation(new Date());
		for (String email : emails) {
			user.addEmail(email);
		}
		user.setUserName(emails.isEmpty() ? "User " + user.getId() : emails.get(0));
		user.addJSESSIONID(UUID.randomUUID().toString());
		users.put(user.getId(), user);
		return user;
	}

	private void attachDevice(User user, AndroidDevice device) {
		if (device != null) {
			user.addAndroidDevice(device);
			userIdByDevice.put(device.getId(), user.getId());
		}
	}

	/** The caller of an authenticated method, from its quarera-userId and quarera-jSessionId. */
	private User requireUser() {
		String userId = header("quarera-userId");
		if (userId == null) {
			throw fail(new PictException(PictException.TYPE.UNAUTHORIZED, null, null, "no user"));
		}
		User user = users.get(userId);
		if (user == null || !user.getJSESSIONIDs().contains(header("quarera-jSessionId"))) {
			throw fail(new PictException(PictException.TYPE.SESSION_EXPIRED, null, userId, "unknown session"));
		}
		return user;
	}

	/** The user of the data callback: the caller's user, else the device's (created when new). */
	private User callerOrDeviceUser() {
		User user = users.get(header("quarera-userId"));
		String deviceId = header("quarera-deviceId");
		if (user == null && deviceId != null) {
			user = getUserForDevice(deviceId);
			if (user == null) {
				user = newUser(new ArrayList<String>());
				userIdByDevice.put(deviceId, user.getId());
			}
		}
		return user;
	}

	// ------------------------------------------------------------------ accounts, albums, photos

	@Override
	public synchronized String getAuthorizationUrl(APP app) {
		return url + "/auth/login/" + app.name().toLowerCase(Locale.ENGLISH);
	}

	/** The table's accounts of that app, for the login page. */
	synchronized List<String[]> accountsOf(APP app) {
		List<String[]> result = new ArrayList<String[]>();
		for (String[] row : accounts) {
			if (row[0].equals(app.name())) {
				result.add(row);
			}
		}
		return result;
	}

	/**
	 * The data callback: the account whose token this is joins the caller's user, which is
	 * returned (the account alone when no user is known); null for an unknown token.
	 */
	synchronized Object connectAccount(APP app, String token) {
		for (String[] row : accountsOf(app)) {
			if (row[4].equals(token)) {
				UserAccount ua = new UserAccount(app, row[1]);
				ua.setUserName(row[2]);
				ua.setEmail(row[3]);
				ua.setToken(token);
				User user = callerOrDeviceUser();
				if (user == null) {
					return ua;
				}
				user.addAccount(ua);
				return user;
			}
		}
		return null;
	}

	@Override
	public synchronized boolean updateToken(APP app, String appUserId, String token) {
		UserAccount ua = requireUser().getUserAccount(app, appUserId);
		if (ua != null) {
			ua.setToken(token);
		}
		return ua != null;
	}

	@Override
	public synchronized Result<Album> getAlbums(Criteria criteria) {
		User user = requireUser();
		List<Album> result = new ArrayList<Album>();
		for (String[] row : albums) {
			APP app = APP.valueOf(row[0]);
			Album album = new Album();
			album.setAppId(app, row[2]);
			album.setAppOwnerId(row[1]);
			album.setTitle(row[3]);
			List<Photo> albumPhotos = photosOf(app, row[1], row[2], null);
			album.setSize(albumPhotos.size());
			album.setCover(albumPhotos.isEmpty() ? null : albumPhotos.get(0));
			if (user.getUserAccount(app, row[1]) != null) {
				album.setAppUserId(row[1]);
				album.setOwnerId(user.getId());
			}
			if (criteria.isValid(album)) {
				result.add(album);
			}
		}
		return new Result<Album>(criteria, result);
	}

	@Override
	public synchronized Result<Photo> getPhotos(Criteria criteria) {
		User user = requireUser();
		APP app = criteria.get(Photo.FIELD.app);
		String appUserId = criteria.get(Photo.FIELD.appUserId);
		List<Photo> result = new ArrayList<Photo>();
		if (appUserId == null || user.getUserAccount(app, appUserId) != null) {
			result = photosOf(app, (String) criteria.get(Album.FIELD.appOwnerId), (String) criteria.get(Photo.FIELD.appParentId), appUserId);
		}
		return new Result<Photo>(criteria, result);
	}

	private List<Photo> photosOf(APP app, String appOwnerId, String albumId, String appUserId) {
		List<Photo> result = new ArrayList<Photo>();
		for (String[] row : photos) {
			if (row[0].equals(String.valueOf(app)) && row[2].equals(albumId) && (appOwnerId == null || row[1].equals(appOwnerId))) {
				Photo photo = new Photo();
				photo.setAppId(app, row[3]);
				photo.setAppParentId(row[2]);
				photo.setAppOwnerId(row[1]);
				photo.setAppUserId(appUserId);
				photo.setTitle(row[4]);
				photo.setDateCreation(java.sql.Date.valueOf(row[7]));
				int width = Integer.parseInt(row[5]), height = Integer.parseInt(row[6]);
				photo.addVersion(width, height, url + "/photo/" + row[3] + ".jpg?w=" + width + "&h=" + height);
				photo.addVersion(width / 4, height / 4, url + "/photo/" + row[3] + ".jpg?w=" + width / 4 + "&h=" + height / 4);
				result.add(photo);
			}
		}
		return result;
	}

	@Override
	public synchronized List<Action> doActions(JCLASS jclass, List<Action> actions) {
		User user = requireUser();
		List<Action> applied = new ArrayList<Action>();
		for (Action action : actions) {
			Enum<?> field = action.getField(0);
			boolean add = action.getType() != Action.TYPE.REMOVE;
			Object value = action.getObject();
			if (jclass == JCLASS.User && field == User.FIELD.timezoneOffset) {
				user.setTimezoneOffset((Integer) value);
			} else if (jclass == JCLASS.User && field == User.FIELD.featuresAcknowledged) {
				if (add) user.addFeatureAcknowledged((String) value); else user.removeFeatureAcknowledged((String) value);
			} else if (jclass == JCLASS.User && field == User.FIELD.features) {
				if (add) user.addFeature((String) value); else user.removeFeature((String) value);
			} else if (jclass == JCLASS.User && value instanceof UserAccount) {
				UserAccount ua = (UserAccount) value;
				if (add) user.addAccount(ua); else user.removeUserAccount(ua.getApp(), ua.getAppId());
			} else if (jclass == JCLASS.PrintOrderMulti && orders.containsKey(action.getClassId(PrintOrderMulti.class))
					&& user.getId().equals(orders.get(action.getClassId(PrintOrderMulti.class)).getUserId())) {
				PrintOrderMulti order = orders.get(action.getClassId(PrintOrderMulti.class));
				if (field == PrintOrderMulti.FIELD.rating) order.setRating((Integer) value);
				else if (field == PrintOrderMulti.FIELD.ratingComment) order.setRatingComment((String) value);
				else continue;
			} else {
				continue;
			}
			action.setActorId(user.getId());
			action.setId(String.valueOf(++seq));
			applied.add(action);
		}
		return applied;
	}

	// ------------------------------------------------------------------ stores

	@Override
	public synchronized List<PrintStore> getPrintStores3(final double latitude, final double longitude, List<String> productIds) {
		List<PrintStore> result = new ArrayList<PrintStore>();
		for (String[] row : stores) {
			PrintStore store = store(row);
			store.setDistance(distanceMiles(latitude, longitude, store.getLatitude(), store.getLongitude()));
			result.add(store);
		}
		result.sort((a, b) -> a.getDistance().compareTo(b.getDistance()));
		return new ArrayList<PrintStore>(result.subList(0, Math.min(20, result.size())));
	}

	@Override
	public synchronized Map<PrintProduct.TYPE, Set<String>> getUnavailableStores(List<PrintProduct.TYPE> types) {
		Map<PrintProduct.TYPE, Set<String>> result = new HashMap<PrintProduct.TYPE, Set<String>>();
		for (PrintProduct.TYPE type : types) {
			Set<String> ids = new HashSet<String>();
			for (String[] row : stores) {
				if (!store(row).support(type)) {
					ids.add(row[0]);
				}
			}
			result.put(type, ids);
		}
		return result;
	}

	private String[] storeRow(String id) {
		for (String[] row : stores) {
			if (row[0].equals(id)) {
				return row;
			}
		}
		return null;
	}

	/** A fresh PrintStore of a table row, with its promise time from its delay and hours. */
	private PrintStore store(String[] row) {
		PrintStore store = new PrintStore(row[0], row[1], row[2], row[3], row[4], row[5], row[6], Double.parseDouble(row[7]),
				Double.parseDouble(row[8]), Boolean.parseBoolean(row[9]));
		for (String type : row[10].split(";")) {
			if (!type.isEmpty()) {
				store.addUnsupportedProduct(PrintProduct.TYPE.valueOf(type));
			}
		}
		long delay = Long.parseLong(row[11]);
		LocalTime opens = LocalTime.parse(row[12]), closes = LocalTime.parse(row[13]);
		LocalDateTime ready = LocalDateTime.now().plusMinutes(delay);
		if (ready.toLocalTime().isBefore(opens)) {
			ready = ready.with(opens).plusMinutes(delay);
		} else if (ready.toLocalTime().isAfter(closes)) {
			ready = ready.plusDays(1).with(opens).plusMinutes(delay);
		}
		COUNTRY country = country();
		store.setEstimatedPickupTime(new SimpleDateFormat(PrintStore.getPromiseDateFormat(country), PrintStore.getLocale(country))
				.format(Date.from(ready.atZone(ZoneId.systemDefault()).toInstant())));
		return store;
	}

	static double distanceMiles(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * CONST.MILES_COEFF;
	}

	/** Places whose formatted address holds the query (any case), in the country asked for. */
	synchronized List<String[]> findPlaces(String address, String components) {
		List<String[]> result = new ArrayList<String[]>();
		String country = components != null && components.startsWith("country:") ? components.substring(8) : null;
		for (String[] row : places) {
			if (address != null && row[1].toLowerCase(Locale.US).contains(address.trim().toLowerCase(Locale.US))
					&& (country == null || row[0].equalsIgnoreCase(country))) {
				result.add(row);
			}
		}
		return result;
	}

	// ------------------------------------------------------------------ coupons

	@Override
	public synchronized Object[] applyPrintCoupon4(String couponCode, Map<String, Number> productQuantities) {
		double total = 0;
		for (Map.Entry<String, Number> entry : productQuantities.entrySet()) {
			PrintProduct product = PrintProduct.getFromId(country(), OS.ANDROID, packageName(), entry.getKey());
			total += product == null ? 0 : product.getPrice() * entry.getValue().doubleValue();
		}
		CustomCoupon coupon = coupon(couponCode);
		String refusal = refusal(coupon, couponCode, total);
		// the layout CouponManager reads: {discount percent (0: refused), real coupon, short message, extended message}
		return refusal != null ? new Object[] { 0, couponCode, refusal, refusal + ". Check the code and its conditions." }
				: new Object[] { coupon.getValue(), coupon.getWalgreensCoupon(), null, null };
	}

	private CustomCoupon coupon(String code) {
		for (String[] row : coupons) {
			if (row[0].equalsIgnoreCase(String.valueOf(code).trim())) {
				CustomCoupon coupon = new CustomCoupon(row[0], row[1], Integer.parseInt(row[2]), day(row[3], LocalTime.MIN), day(row[4], LocalTime.MAX));
				coupon.setMinOrderTotal(row[5].isEmpty() ? null : Double.valueOf(row[5]));
				return coupon;
			}
		}
		return null;
	}

	/** Why the coupon can't be used on that total, or null when it can. */
	private static String refusal(CustomCoupon coupon, String code, double total) {
		if (coupon == null) {
			return "Unknown coupon code " + code;
		} else if (!coupon.isDateValid()) {
			return "The coupon " + coupon.getCoupon() + " is not valid today";
		} else if (coupon.getMinOrderTotal() != null && total < coupon.getMinOrderTotal()) {
			return String.format(Locale.US, "The coupon %s needs an order of at least $%.2f", coupon.getCoupon(), coupon.getMinOrderTotal());
		}
		return null;
	}

	private static Date day(String text, LocalTime time) {
		return text.isEmpty() ? null : Date.from(java.time.LocalDate.parse(text).atTime(time).atZone(ZoneId.systemDefault()).toInstant());
	}

	// ------------------------------------------------------------------ uploads and images

	@Override
	public synchronized CloudStorageImage getUploadInfo3(String deviceId, String md5, long length, String contentType, boolean refresh) {
		if (deviceId == null || deviceId.isEmpty() || md5 == null || !md5.matches("[0-9a-fA-F]{32}") || length <= 0) {
			throw fail(new UserInputException("bad upload: device " + deviceId + ", md5 " + md5 + ", length " + length));
		}
		String id = deviceId + "/" + md5.toLowerCase(Locale.US) + "_" + length;
		Upload upload = uploads.get(id);
		if (upload == null || (refresh && !upload.complete)) {
			upload = new Upload();
			upload.session = String.valueOf(++seq);
			upload.md5 = md5.toLowerCase(Locale.US);
			upload.contentType = contentType;
			upload.image = new CloudStorageImage(BUCKET, deviceId, upload.md5, length, url + "/upload/" + upload.session);
			uploads.put(id, upload);
			sessions.put(upload.session, upload);
		}
		if (!upload.complete && upload.data.size() > 0) {
			upload.image.setRange(upload.data.size() - 1);
		}
		return upload.image;
	}

	/**
	 * A PUT on an upload URL, as Cloud Storage's resumable upload answers it: {status, Range header
	 * or null, body}. "bytes *&#47;len" asks what is held (308 + Range); a whole file or
	 * "bytes from-to/len" adds bytes; the last ones must give the announced md5.
	 */
	synchronized String[] receive(String session, String contentRange, byte[] body) {
		Upload upload = sessions.get(session);
		if (upload == null) {
			return new String[] { "404", null, "no upload session " + session };
		}
		int size = upload.data.size();
		if (!upload.complete && contentRange != null && contentRange.startsWith("bytes */")) {
			return new String[] { "308", size > 0 ? "bytes=0-" + (size - 1) : null, "" };
		} else if (!upload.complete) {
			Matcher range = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(contentRange == null ? "" : contentRange);
			int from = range.matches() ? Integer.parseInt(range.group(1)) : 0;
			if (from > size) {
				return new String[] { "400", null, "range starts at " + from + " but only " + size + " bytes are held" };
			}
			byte[] held = upload.data.toByteArray();
			upload.data.reset();
			upload.data.write(held, 0, from);
			upload.data.write(body, 0, body.length);
			size = upload.data.size();
			if (size < upload.image.getLength()) {
				return new String[] { "308", "bytes=0-" + (size - 1), "" };
			} else if (size > upload.image.getLength() || !MD5.MD5Hex(upload.data.toByteArray()).equalsIgnoreCase(upload.md5)) {
				upload.data.reset();
				return new String[] { "400", null, "the bytes do not match the announced length and md5" };
			}
			upload.complete = true;
			upload.image.setDateUploaded(new Date());
		}
		// The 200 answer holds only the object's kind, bucket, name, size and md5Hash, fewer
		// fields than the object resource Cloud Storage returns. As in Cloud Storage, md5Hash is
		// the Base64 of the 16-byte binary digest, not the hex text, so the 32 hex digits kept in
		// upload.md5 are turned back into bytes first.
		byte[] digest = hexToBytes(upload.md5);
		return new String[] { "200", null, "{\"kind\":\"storage#object\",\"bucket\":\"" + BUCKET + "\",\"name\":\"" + upload.image.getId()
				+ "\",\"size\":\"" + upload.image.getLength() + "\",\"md5Hash\":\"" + Base64.getEncoder().encodeToString(digest) + "\"}" };
	}

	private static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private String imageUrl(Upload upload) throws IOException {
		return url + "/image.jpg?gs_bucket=" + BUCKET + "&gs_filename=" + URLEncoder.encode(upload.image.getId(), "UTF-8") + "&size="
				+ upload.image.getLength();
	}

	/** Keeps a copy of a remote photo as an upload of this server and answers its image URL. */
	@Override
	public String persistImage(String photoUrl) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(photoUrl).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != 200) {
				throw new IOException("GET " + photoUrl + " answered " + connection.getResponseCode());
			}
			byte[] bytes = Wire.readAll(connection.getInputStream());
			synchronized (this) {
				Upload upload = new Upload();
				upload.md5 = MD5.MD5Hex(bytes);
				upload.contentType = connection.getContentType();
				upload.image = new CloudStorageImage(BUCKET, "persisted", upload.md5, bytes.length, url + "/upload/none");
				upload.data.write(bytes, 0, bytes.length);
				upload.complete = true;
				upload.image.setDateUploaded(new Date());
				uploads.put(upload.image.getId(), upload);
				return imageUrl(upload);
			}
		} catch (IOException e) {
			throw fail(e);
		}
	}

	// ------------------------------------------------------------------ orders

	@Override
	public synchronized PrintOrderMulti orderPrint2(PrintOrderMulti order) {
		PrintOrderMulti kept = orders.get(order.getId());
		if (kept != null && kept.isPersisted() && kept.getStatus().ordinal() < ORDER_STATUS.failed.ordinal()) {
			return kept;
		}
		if (order.getUserId() == null) {
			order.setUserId(header("quarera-userId"));
		}
		if (order.getDeviceId() == null) {
			order.setDeviceId(header("quarera-deviceId"));
		}
		if (order.getAppVersionCode() == null && header("quarera-versionCode") != null) {
			order.setAppVersionCode(Integer.valueOf(header("quarera-versionCode")));
		}
		String[] storeRow = storeRow(order.getStoreId());
		List<String> missing = new ArrayList<String>();
		for (PrintItem item : order.getPrintItems()) {
			if (item.getUrl() == null || (item.getUrl().startsWith(url + "/image.jpg") && !isUploaded(item.getUrl()))) {
				missing.add(item.getUrl());
			}
		}
		int error = 0;
		String message = null;
		Double total = null;
		try {
			total = order.computeTotal();
		} catch (RuntimeException e) {
			message = "unknown product in " + order.getProductQuantities().keySet();
		}
		CustomCoupon coupon = order.getRequestedCoupon() == null ? null : coupon(order.getRequestedCoupon());
		if (order.getPrintItems().isEmpty() || message != null) {
			error = PrintOrderMulti.ERROR.VALIDATION;
			message = message != null ? message : "no print items";
		} else if (!missing.isEmpty()) {
			error = PrintOrderMulti.ERROR.FAILED_UPLOADS;
			message = "uploads missing: " + missing;
		} else if (storeRow == null) {
			error = PrintOrderMulti.ERROR.STORE_CLOSED_PERMANTENTLY;
			message = "unknown store " + order.getStoreId();
		} else if (Boolean.parseBoolean(storeRow[9])) {
			error = PrintOrderMulti.ERROR.STORE_CLOSED_TEMPORARILY;
			message = "the store " + storeRow[2] + " is offline";
		} else if (order.getRequestedCoupon() != null && refusal(coupon, order.getRequestedCoupon(), total) != null) {
			error = PrintOrderMulti.ERROR.INVALID_COUPON;
			message = refusal(coupon, order.getRequestedCoupon(), total);
		}
		if (error != 0) {
			order.setErrorCode(error);
			order.setErrorMessage(message);
			order.setStatus(ORDER_STATUS.failed);
		} else {
			PrintStore store = store(storeRow);
			order.setStoreInfos(store);
			order.setRetailerId(store.getRetailerId());
			order.setPromiseTime(store.getEstimatedPickupTime());
			order.setTotal(total);
			if (coupon != null) {
				order.setRealCoupon(coupon.getWalgreensCoupon());
				order.setDiscountedTotal(Math.round(total * (100 - coupon.getValue())) / 100.0);
			}
			order.setStatus(ORDER_STATUS.persisted);
			order.setStatus(ORDER_STATUS.posted);
			order.addPostedOrderId(store.getRetailerId().toUpperCase(Locale.US) + "-" + (++seq));
		}
		orders.put(order.getId(), order);
		return order;
	}

	private boolean isUploaded(String imageUrl) {
		String query = imageUrl.contains("?") ? imageUrl.substring(imageUrl.indexOf('?') + 1) : "";
		String id = StubServer.query(query).get("gs_filename");
		return id != null && uploads.containsKey(id) && uploads.get(id).complete;
	}

	@Override
	public synchronized List<PrintOrderMulti> getOrders(List<String> ids) {
		User user = requireUser();
		List<PrintOrderMulti> result = new ArrayList<PrintOrderMulti>();
		for (PrintOrderMulti order : orders.values()) {
			if (user.getId().equals(order.getUserId()) && (ids == null || ids.contains(order.getId()))) {
				result.add(order);
			}
		}
		return result;
	}

	// ------------------------------------------------------------------ the rest: recorded only, or not called by the app

	@Override
	public synchronized Map<String, Double> getABFeatures() {
		Map<String, Double> result = new HashMap<String, Double>();
		for (String[] row : features) {
			result.put(row[0], Double.valueOf(row[1]));
		}
		return result;
	}

	@Override
	public String echo() {
		return "echo";
	}

	@Override
	public String echo(String message) {
		return message;
	}

	@Override
	public void updateApnsToken(String userId, String token) {
	}

	/** Not called by the app. */
	@Override
	public User createUserFromAccount(UserAccount ua, String password, AndroidDevice device, boolean updateAccountOwner) {
		throw new UnsupportedOperationException("createUserFromAccount");
	}

	/** Not called by the app. */
	@Override
	public String getDefaultCouponMessage() {
		throw new UnsupportedOperationException("getDefaultCouponMessage");
	}

	@Override
	public void help(Map<String, String> help) {
	}

	@Override
	public void notifyAdmin(String subject, String message) {
	}

	@Override
	public void reportAdjustTracking(Map<String, String> params) {
	}

	@Override
	public void setAdvertisingId(String id, boolean limit) {
	}

	// ------------------------------------------------------------------ helpers

	private String header(String name) {
		Headers h = headers.get();
		return h == null ? null : h.getFirst(name);
	}

	private COUNTRY country() {
		String country = header("quarera-country");
		return country == null ? COUNTRY.US : COUNTRY.get(country);
	}

	private String packageName() {
		String packageName = header("quarera-packageName");
		return packageName == null ? DEFAULT_PACKAGE : packageName;
	}

	/** The server-side error the client expects: a RuntimeException whose cause it looks at. */
	static RuntimeException fail(Throwable cause) {
		return new RuntimeException(cause);
	}

	/**
	 * A table under stubs/server/data: '#' lines are comments, fields may be "quoted".
	 */
	static List<String[]> csv(String name) {
		List<String[]> rows = new ArrayList<String[]>();
		try {
			for (String line : new String(Files.readAllBytes(new File("stubs/server/data", name).toPath()), StandardCharsets.UTF_8).split("\r?\n")) {
				if (line.trim().isEmpty() || line.startsWith("#")) {
					continue;
				}
				List<String> fields = new ArrayList<String>();
				StringBuilder field = new StringBuilder();
				boolean quoted = false;
				for (char c : line.toCharArray()) {
					if (c == '"') {
						quoted = !quoted;
					} else if (c == ',' && !quoted) {
						fields.add(field.toString());
						field.setLength(0);
					} else {
						field.append(c);
					}
				}
				fields.add(field.toString());
				rows.add(fields.toArray(new String[0]));
			}
		} catch (IOException e) {
			throw new IllegalStateException("stand-in server data " + name, e);
		}
		return rows;
	}
}
