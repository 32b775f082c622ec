/*
 * Models a photo print order: its status and status history, the print items (photo, product id,
 * quantity) with their prices, and the customer, store and error details. The print items can
 * arrive as a map from product id to photo URL and quantity, and getPrintItems,
 * getProductQuantities and updateUrls turn that map into PrintItem objects on first use. A
 * transient photo view over printItems is built by ensurePrintItems, which most item methods call
 * first. The total is recomputed from product prices until the status reaches persisted and is
 * kept after that.
 */
package com.quarera.common.datamodel;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.appengine.api.datastore.Text;
import com.quarera.common.enums.APP;
import com.quarera.common.enums.COUNTRY;
import com.quarera.common.enums.ORDER_STATUS;
import com.quarera.common.interfaces.HasDateCreation;
import com.quarera.common.interfaces.Model;
import com.quarera.common.interfaces.Thumbable;
import com.quarera.common.tool.ToolString;
import com.quarera.common.tool.ToolURL;
import com.quarera.conf.Config;

import java.io.Serializable;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

public class PrintOrderMulti implements HasDateCreation, Thumbable, Serializable {

	private static final long serialVersionUID = 2840271266229802304L;
	/**
	 * Maximum sizes for which getProductQuantities adds a resized version of a recognised image
	 * URL, each through a maxsize query parameter.
	 */
	public static final List<Integer> SUPPORTED_SIZE = Arrays.asList(220, 512, 1024, 1600);
	/**
	 * getThumbnail appends this to both the stored and the default thumbnail URL; it begins with
	 * an ampersand, so it extends a query string that is already there.
	 */
	private static final String WHITE_BG_PARAM = "&out=PNG";

	/**
	 * Integer error codes; setErrorCode takes an int, so any of these can be stored in errorCode.
	 */
	public static class ERROR {
		public static final int BLOCKED = 901;
		public static final int FAILED_UPLOADS = 905;
		public static final int TOO_MANY_RETRIES = 902;
		public static final int SUSPICIOUS = 903;
		public static final int VALIDATION = 904;
		public static final int CARD_CHARGE = 920;
		public static final int STORE_CLOSED_PERMANTENTLY = 950;
		public static final int STORE_CLOSED_TEMPORARILY = 951;
		public static final int OVERSIZED_ORDER = 1100;
		public static final int INVALID_COUPON = 1200;
		public static final int USER_INPUT = 1300;
	}

	/**
	 * Order property names as enum constants; getField in this class returns null for every one of
	 * them.
	 */
	public enum FIELD {

		id,
		dateCreation,
		email,
		userId,
		status,
		firstName,
		lastName,
		phoneNumber,
		deviceId,
		totalPrice,
		storeId,
		otherInfo,
		rating,
		ratingComment,
		os,
		appVersionCode,
		coupon,
		realCoupon,
		appPackageName,
		market
	}

	private Date dateCreation;
	private String userId;
	private String deviceId;
	private String email;
	private String firstName;
	private String lastName;
	private String phoneNumber;
	/**
	 * Holds the name of an ORDER_STATUS rather than the enum; getStatus parses it back.
	 */
	private String status;
	/**
	 * Earlier statuses, oldest first. The first entry is null because the public constructor's
	 * setStatus call records the empty prior status.
	 */
	private List<String> previousStatuses;
	private List<PrintItem> printItems;
	private List<PrintItem> failedPrintItems;
	private List<String> postedOrderIds;
	private Double total;
	private Double commission;
	private Double discountedTotal;
	private Text otherInfo;
	private String os;
	private String country;
	private Integer appVersionCode;
	private String coupon;
	private String realCoupon;
	private String market;
	private String partner;
	private String appPackageName;
	private String promiseTime;
	/**
	 * Maps product id to (photo URL to quantity). getProductQuantities sets it to null after
	 * converting it into printItems.
	 */
	private Map<String, Map<String, Number>> productUrlQuantities;

	private String retailerId;
	private Integer errorCode;
	private String errorMessage;
	private Date datePaid;
	private Date datePosted;
	private Date dateReady;
	private ShippingInfo shippingInfo;
	private String deviceToken;
	private String thumbnail;
	private String storeId;
	private Map<String, PrintProduct> productsInfos;
	private PrintStore storeInfos;
	private Integer nbSubmissionError;
	/**
	 * Epoch milliseconds; setNbSubmissionError stamps it with the current time.
	 */
	private Long lastRetrySubmission;
	private Integer processingErrors;
	private Text paymentToken;
	private Integer rating;
	private String ratingComment;

	private String id;
	/**
	 * A live view of the photos in printItems. Being transient, it is null after deserialization,
	 * and ensurePrintItems rebuilds it.
	 */
	private transient Collection<Photo> printItemPhotos;

	protected PrintOrderMulti() {
	}

	/**
	 * Stores the country as its lowercased enum name and records the status created, which also
	 * puts a null entry into previousStatuses. A null country fails here with
	 * NullPointerException.
	 */
	public PrintOrderMulti(COUNTRY country, String os, String appPackageName, String id) {
		this.country = country.name().toLowerCase();
		this.os = os;
		this.appPackageName = appPackageName;
		this.id = id;
		setStatus(ORDER_STATUS.created);
		this.dateCreation = new Date();
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@Override
	public String toString() {
		String s = id + " : " + email + " : " + dateCreation + " : " + status + ", $"
				+ total + ", " + postedOrderIds;
		return s;
	}

	@Override
	public void setDateCreation(Date dateCreation) {
		this.dateCreation = dateCreation;
	}

	@Override
	public Date getDateCreation() {
		return dateCreation;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * A null status, which the protected constructor leaves, gives undefined. An unknown name also
	 * gives undefined: valueOf throws, and the Throwable is printed and swallowed.
	 */
	public ORDER_STATUS getStatus() {
		if (status != null) {
			try {
				return ORDER_STATUS.valueOf(status);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return ORDER_STATUS.undefined;
	}

	/**
	 * Method to call to set the order status
	 * 
	 * @param status
	 */
	public void setStatus(ORDER_STATUS status) {
		// Only an actual change is recorded, so setting the same status twice leaves the history
		// unchanged. Each date is stamped only the first time its status is reached:
		// created→paid→posted→paid gives history [null, created, paid, posted] and keeps the first
		// datePaid. A null argument throws NullPointerException here.
		if (!status.toString().equals(this.status)) {
			if (previousStatuses == null) {
				previousStatuses = new ArrayList<String>();
			}
			previousStatuses.add(this.status);

			this.status = status.toString();
			if (datePaid == null && status == ORDER_STATUS.paid) {
				datePaid = new Date();
			} else if (datePosted == null && status == ORDER_STATUS.posted) {
				datePosted = new Date();
			} else if (dateReady == null && status == ORDER_STATUS.ready_for_pickup) {
				dateReady = new Date();
			}
		}
	}

	/**
	 * Right after construction the last entry is null, so valueOf throws, the error is printed and
	 * null is returned.
	 */
	public ORDER_STATUS getPreviousStatus() {
		if (previousStatuses != null && !previousStatuses.isEmpty()) {
			try {
				return ORDER_STATUS.valueOf(previousStatuses.get(previousStatuses.size() - 1));
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return null;
	}

	public boolean hadStatus(ORDER_STATUS status) {
		// Checks only earlier statuses, never the current one.
		return previousStatuses != null && previousStatuses.contains(status.toString());
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * Trims and joins whichever names are not blank, for example " Ann " and "Lee" give "Ann Lee".
	 * Returns an empty string when both are blank.
	 */
	public String getUserName() {
		String name = "";
		if (ToolString.isNotBlank(firstName) && ToolString.isNotBlank(lastName)) {
			name = firstName.trim() + " " + lastName.trim();
		} else if (ToolString.isNotBlank(firstName)) {
			name = firstName.trim();
		} else if (ToolString.isNotBlank(lastName)) {
			name = lastName.trim();
		}
		return name;
	}

	@Override
	public String getId() {
		return id;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getOtherInfo() {
		// Stored as a datastore Text, which takes strings longer than the indexed String property
		// limit.
		return otherInfo != null ? otherInfo.getValue() : null;
	}

	public void setOtherInfo(String info) {
		if (info != null) {
			otherInfo = new Text(info);
		} else {
			otherInfo = null;
		}
	}

	/**
	 * Builds items from productUrlQuantities only while the list is empty, using Photo.createPhoto
	 * for each URL. Entries with a blank URL or a null quantity are printed and skipped. Unlike
	 * getProductQuantities, it leaves the map in place. It returns the live list.
	 */
	public List<PrintItem> getPrintItems() {
		ensurePrintItems();
		if (printItems.isEmpty() && productUrlQuantities != null) {
			for (String productId : productUrlQuantities.keySet()) {
				Map<String, Number> photos = productUrlQuantities.get(productId);
				for (Entry<String, Number> e : photos.entrySet()) {
					Number nb = e.getValue();
					String u = e.getKey();
					if (ToolString.isNotBlank(u) && nb != null) {
						Photo p = Photo.createPhoto(u);
						PrintItem item = new PrintItem(p, productId, nb.intValue());
						item.setUrl(u);
						printItems.add(item);
					} else {
						System.err.println("ignoring entry: " + e);
					}
				}
			}

		}
		return printItems;
	}

	public int getTotalPrintsCount() {
		// Reads printItems as they are, without converting productUrlQuantities, so an order that
		// still holds only the URL map counts 0 prints.
		ensurePrintItems();
		int nb = 0;
		for (PrintItem item : printItems) {
			nb += item.getQuantity();
		}
		return nb;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public String getStoreId() {
		return storeId;
	}

	public String getRequestedCoupon() {
		return coupon;
	}

	public void setRequestedCoupon(String coupon) {
		this.coupon = coupon;
	}

	public void addPostedOrderId(String id) {
		// Blank ids and ids already present are ignored.
		if (ToolString.isNotBlank(id)) {
			if (postedOrderIds == null) {
				postedOrderIds = new ArrayList<String>();
			}
			if (!postedOrderIds.contains(id)) {
				postedOrderIds.add(id);
			}
		}
	}

	/**
	 * 
	 * @return the applied discount in %, 0 if no discount or not confirmed
	 */
	public int getDiscountPercentage() {
		int discount = 0;
		if (discountedTotal != null) {
			// getTotal may recompute the total first. Example: total 20.0 and discountedTotal 15.0
			// give diff 5.0, and 5/20×100 rounds to 25.
			double diff = getTotal() - discountedTotal;
			discount = (int) Math.round(diff / Double.valueOf(getTotal()) * 100);
		}
		return discount;
	}

	/**
	 * Created on first use and returned live, so callers can add to it directly.
	 */
	public List<String> getPostedOrderIds() {
		if (postedOrderIds == null) {
			postedOrderIds = new ArrayList<String>();
		}
		return postedOrderIds;
	}

	public void setPromiseTime(String time) {
		promiseTime = time;
	}

	public String getPromiseTime() {
		return promiseTime;
	}

	public Date getPromiseTimeDisplayDate() {
		return PrintStore.getDisplayDate(COUNTRY.get(country), promiseTime);
	}

	public String getPromiseTimeDisplayString() {
		return PrintStore.getDisplayDateString(COUNTRY.get(country), promiseTime);
	}

	public String getOs() {
		return os;
	}

	public void setOs(String s) {
		os = s;
	}

	/**
	 * A partner that matches an APP constant's name is checked first. Then two specific package
	 * names, compared ignoring case, each select a constant, and every other package falls back to
	 * the default constant.
	 */
	public APP getApp() {
		if (APP.PWINTY.toString().equals(partner)) {
			return APP.PWINTY;
		} else if ("com.quarera.photoprint.express".equalsIgnoreCase(appPackageName)) {
			return APP.PWINTY;
		} else if ("com.quarera.photoprint_de".equalsIgnoreCase(appPackageName)) {
			return APP.KODAK;
		} else {
			return APP.WALGREENS;
		}
	}

	@Override
	public boolean isPersisted() {
		// Depends on the declaration order of ORDER_STATUS: any status declared at or after
		// persisted counts as persisted.
		return getStatus().ordinal() >= ORDER_STATUS.persisted.ordinal();
	}

	public boolean isNew() {
		// True for created and for any status declared before it.
		return getStatus().ordinal() <= ORDER_STATUS.created.ordinal();
	}

	@Override
	public List<String> getIds() {
		return Lists.newArrayList(getId());
	}

	@Override
	public void setId(String id) {
		// Nothing
	}

	@Override
	public <T> T getField(Enum<?> field) {
		return null;
	}

	@Override
	public void copy(Model from) {
		// nothing
	}

	@Override
	public boolean isUpdated() {
		// True whenever dateCreation is set, which the public constructor always does.
		return dateCreation != null;
	}

	@Override
	public boolean isTemporary() {
		return false;
	}

	@Override
	public String getFullAppId() {
		return null;
	}

	@Override
	public String getThumbTitle() {
		return null;
	}

	@Override
	public String getDirectUrl(int width, int height) {
		// Reads the field directly, so the URL map is not converted. It falls back to the first
		// failed item, then to the default photo.
		if (printItems != null && !printItems.isEmpty()) {
			return printItems.get(0).getPhoto().getDirectUrl(width, height);
		} else if (failedPrintItems != null && !failedPrintItems.isEmpty()) {
			return failedPrintItems.get(0).getPhoto().getDirectUrl(width, height);
		} else {
			return Photo.getDefaultPhoto().getDirectUrl(width, height);
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Identity is the order id alone, so id must be non-null for equals and hashCode. A
		// non-order argument falls back to Object identity.
		if (obj instanceof PrintOrderMulti) {
			return ((PrintOrderMulti) obj).id.equals(id);
		} else {
			return super.equals(obj);
		}
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	public void addFailedPrintItem(PrintItem photo) {
		if (failedPrintItems == null) {
			failedPrintItems = new ArrayList<PrintItem>();
		}
		// Duplicates are detected with PrintItem.equals.
		if (!failedPrintItems.contains(photo)) {
			failedPrintItems.add(photo);
		}
	}

	private long getLastRetrySubmission() {
		return lastRetrySubmission == null ? 0 : lastRetrySubmission;
	}

	public int getNbSubmissionError() {
		return nbSubmissionError == null ? 0 : nbSubmissionError;
	}

	/**
	 * Records the current time along with the count, so every change of the error count also moves
	 * the last retry time.
	 */
	public void setNbSubmissionError(int nbSubmissionError) {
		this.nbSubmissionError = nbSubmissionError;
		this.lastRetrySubmission = System.currentTimeMillis();
	}

	public void setLastRetrySubmission(Long lastRetrySubmission) {
		this.lastRetrySubmission = lastRetrySubmission;
	}

	/**
	 * Matches on both photo and product, so one photo can hold several items, one per product.
	 * With no match, a non-null quantity adds an item (using the country's default product when
	 * none is given), and a null quantity returns null.
	 */
	public PrintItem addPrintItemNewSize(Photo photo, PrintProduct product, Integer quantity) {
		if (photo != null) {
			ensurePrintItems();
			if (product != null) {
				// Update the existing item for this photo and product
				for (PrintItem size : printItems) {
					if (size.getPhoto().equals(photo) && size.getProductId().equals(product.getId())) {
						if (quantity != null) {
							size.setQuantity(quantity);
						}
						return size;
					}
				}
			}
			if (quantity != null) {
				// Add size
				if (product == null) {
					product = PrintProduct.getDefault(COUNTRY.get(country), os, appPackageName);
				}
				PrintItem item = new PrintItem(photo, product.getId(), quantity);
				printItems.add(item);
				return item;
			}
		}
		return null;
	}

	/**
	 * Appends without checking for an existing item with the same photo and product.
	 */
	public PrintItem addPrintItemNewSize(PrintItem size) {
		ensurePrintItems();
		printItems.add(size);
		return size;
	}

	/**
	 * Matches on the photo only, so the first item for that photo has its quantity and product
	 * overwritten. This keeps one item per photo, unlike addPrintItemNewSize. A null quantity with
	 * no match returns null.
	 */
	public PrintItem addPrintItem(Photo photo, PrintProduct product, Integer quantity) {
		if (photo != null) {
			ensurePrintItems();
			// Add a photo or change quantity / product
			for (PrintItem size : printItems) {
				if (size.getPhoto().equals(photo)) {
					if (quantity != null) {
						size.setQuantity(quantity);
					}
					if (product != null) {
						size.setProductId(product);
					}
					return size;
				}
			}
			if (quantity != null) {
				// Add photo
				PrintProduct prod = (product == null) ? PrintProduct.getDefault(getCountry(), os, appPackageName)
						: product;
				PrintItem item = new PrintItem(photo, prod.getId(), quantity);
				printItems.add(item);
				return item;
			}
		}
		return null;
	}

	/**
	 * The view is created over the same list object, so later adds and removes show through it.
	 * printItems is only assigned here when null, which keeps the view attached.
	 */
	private void ensurePrintItems() {
		if (printItems == null) {
			printItems = new ArrayList<PrintItem>();
		}
		if (printItemPhotos == null) {
			printItemPhotos = Collections2.transform(printItems, new Function<PrintItem, Photo>() {
				@Override
				public Photo apply(PrintItem size) {
					return size.getPhoto();
				}
			});
		}
	}

	/**
	 * Removes only the first item whose photo is equal, leaving other product items for that
	 * photo.
	 */
	public PrintItem removePrintItem(Photo photo) {
		ensurePrintItems();
		Iterator<PrintItem> i = printItems.iterator();
		while (i.hasNext()) {
			PrintItem size = i.next();
			if (size.getPhoto().equals(photo)) {
				i.remove();
				return size;
			}
		}
		return null;
	}

	public PrintItem removePrintItem(Photo photo, String productId) {
		ensurePrintItems();
		Iterator<PrintItem> i = printItems.iterator();
		while (i.hasNext()) {
			PrintItem size = i.next();
			if (size.getPhoto().equals(photo) && size.getProductId().equals(productId)) {
				i.remove();
				return size;
			}
		}
		return null;
	}

	public boolean containsPrintItem(Photo photo) {
		ensurePrintItems();
		// Membership goes through the view, so it relies on Photo.equals.
		return printItemPhotos.contains(photo);
	}

	public boolean containsAllPrintItems(Collection<?> photos) {
		ensurePrintItems();
		return printItemPhotos.containsAll(photos);
	}

	public Collection<Photo> getPrintItemPhotos() {
		ensurePrintItems();
		return printItemPhotos;
	}

	public List<PrintItem> getFailedPrintItems() {
		// May return null, unlike getPostedOrderIds.
		return failedPrintItems;
	}

	public boolean isFailed(Photo photo) {
		if (failedPrintItems != null) {
			for (PrintItem size : failedPrintItems) {
				if (size.getPhoto().equals(photo)) {
					return true;
				}
			}
		}
		return false;
	}

	public PrintItem getPrintItem(Photo photo) {
		// Does not call ensurePrintItems and returns null when no list exists yet.
		if (printItems != null) {
			for (PrintItem size : printItems) {
				if (size.getPhoto().equals(photo)) {
					return size;
				}
			}
		}
		return null;
	}

	public PrintItem getPrintItem(Photo photo, String productId) {
		if (printItems != null) {
			for (PrintItem size : printItems) {
				if (size.getPhoto().equals(photo) && size.getProductId().equals(productId)) {
					return size;
				}
			}
		}
		return null;
	}

	public void setSizeQuantity(PrintProduct product, Integer quantity) {
		// Applies the given quantity and/or product to every item in the order.
		if (printItems != null && (product != null || quantity != null)) {
			for (PrintItem item : printItems) {
				if (quantity != null) {
					item.setQuantity(quantity);
				}
				if (product != null) {
					item.setProductId(product);
				}
			}
		}
	}

	public HashMap<String, Number> getProductQuantities() {
		HashMap<String, Number> productQuantity = new HashMap<String, Number>();
		// Build print items from the URL quantities when there are none yet
		if (printItems == null || printItems.isEmpty()) {
			if (productUrlQuantities != null) {
				for (String productId : productUrlQuantities.keySet()) {

					PrintProduct prod = PrintProduct.getFromId(COUNTRY.get(country), os, appPackageName, productId);

					for (Entry<String, Number> photo : productUrlQuantities.get(productId).entrySet()) {
						// Entries with a null quantity are skipped, and so are keys that do not
						// parse as a URL.
						if (photo.getValue() == null) {
							continue;
						}
						String u = photo.getKey();
						URL url = null;
						String quareraApiId = null;
						try {
							url = new URL(u);
						} catch (Exception e) {
							// not valid URL
							continue;
						}
						Photo p = new Photo();
						// For a recognised image URL, the photo id comes from the gs_filename
						// query parameter, or else from md5_hash and size joined by an underscore.
						// It also gets a version keyed 10000 plus one resized version per
						// SUPPORTED_SIZE.
						if (ToolURL.isQuareraImageURL(url)) {
							Map<String, String> queryMap = ToolString.getQueryMap(url.getQuery());
							quareraApiId = queryMap.get("gs_filename");
							if (quareraApiId == null) {
								quareraApiId = queryMap.get("md5_hash") + "_"
										+ queryMap.get("size");
							}
							p.setAppId(APP.QUARERA, quareraApiId);
							p.addVersion(10000, url.toString());
							for (int size : SUPPORTED_SIZE) {
								p.addVersion(size, url + "&maxsize=" + size);
							}
						} else {
							p.setAppId(APP.QUARERA, url.toString());
							p.addVersion(10000, url.toString());
						}
						// A non-null quantity makes addPrintItem always return an item, so setUrl
						// never runs on null.
						PrintItem item = addPrintItem(p, prod, photo.getValue().intValue());
						item.setUrl(url.toString());
					}
				}
				productUrlQuantities = null;
			}
		}

		// Sums quantities per product id. Example: items (p1,2), (p1,3) and (p2,1) give {p1=5,
		// p2=1}.
		if (printItems != null) {
			for (PrintItem photo : printItems) {
				Number currentQuantity = productQuantity.get(photo.getProductId());
				if (currentQuantity == null) {
					currentQuantity = 0;
				}
				currentQuantity = currentQuantity.intValue() + photo.getQuantity();
				productQuantity.put(photo.getProductId(), currentQuantity);
			}
		}

		return productQuantity;
	}

	public void updateUrls() {
		if (productUrlQuantities != null) {
			// When items already exist, the map is dropped without being converted.
			if (printItems == null || printItems.isEmpty()) {
				// Enforce new printItems creation
				getProductQuantities();
			}
			productUrlQuantities = null;
			System.out.println("updating urls for " + this);
		}
	}

	public String getRealCoupon() {
		return realCoupon;
	}

	public void setRealCoupon(String coupon) {
		this.realCoupon = coupon;
	}

	public double getTotal() {
		// The total is recomputed while it is null, not positive, or the status is still before
		// persisted. After that a positive total stays fixed. Recomputing can also convert the URL
		// map through getProductQuantities.
		if (total == null || total <= 0 || getStatus().ordinal() < ORDER_STATUS.persisted.ordinal()) {
			total = computeTotal();
		}
		return total;
	}

	public Double getPaidTotal() {
		// The discounted total when one is set, otherwise the full total.
		return discountedTotal == null ? getTotal() : discountedTotal;
	}

	public double computeTotal() {
		// Multiplies each product's total quantity by its price from PrintProduct. Example: {p1=5}
		// at 0.29 and {p2=1} at 1.99 give 1.45 + 1.99 = 3.44.
		HashMap<String, Number> productQuantity = getProductQuantities();
		double total = 0;
		for (String key : productQuantity.keySet()) {
			Number number = productQuantity.get(key);
			PrintProduct item = PrintProduct.getFromId(COUNTRY.get(country), os, appPackageName, key);
			double price = item.getPrice();
			double itemSubtotal = number.doubleValue() * price;

			total += itemSubtotal;
		}
		return total;
	}

	public void setTotal(Double total) {
		this.total = total;
	}

	public Double getDiscountedTotal() {
		return discountedTotal;
	}

	public void setDiscountedTotal(Double discountedTotal) {
		this.discountedTotal = discountedTotal;
	}

	public Date getDatePosted() {
		return datePosted;
	}

	public String getDisplayDatePosted() {
		// Uses the long date style of the JVM default locale, not the order's country.
		return datePosted != null ? DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
				.format(datePosted) : null;
	}

	public void setDatePosted(Date datePosted) {
		this.datePosted = datePosted;
	}

	public int getProcessingErrors() {
		return processingErrors == null ? 0 : processingErrors;
	}

	public void setProcessingErrors(int processingErrors) {
		this.processingErrors = processingErrors;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public Integer getErrorCode() {
		return errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public Integer getRating() {
		return rating;
	}

	public void setRating(Integer rating) {
		this.rating = rating;
	}

	public String getRatingComment() {
		return ratingComment;
	}

	public void setRatingComment(String ratingComment) {
		this.ratingComment = ratingComment;
	}

	public Integer getAppVersionCode() {
		return appVersionCode;
	}

	public void setAppVersionCode(Integer appVersionCode) {
		this.appVersionCode = appVersionCode;
	}

	public Date getDatePaid() {
		return datePaid;
	}

	public void setDatePaid(Date datePaid) {
		this.datePaid = datePaid;
	}

	public Double getCommission() {
		return commission;
	}

	public void setCommission(Double commission) {
		this.commission = commission;
	}

	public int getTotalProductPrintsCount(PrintProduct product) {
		int n = 0;
		// Goes through getPrintItems, so an order that holds only the URL map is converted first.
		for (PrintItem item : getPrintItems()) {
			n += item.getProductId().equals(product.getId()) ? item.getQuantity() : 0;
		}
		return n;
	}

	public String getAppPackageName() {
		return appPackageName;
	}

	public void setAppPackageName(String appPackageName) {
		this.appPackageName = appPackageName;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public PrintStore getStoreInfos() {
		return storeInfos;
	}

	public void setStoreInfos(PrintStore storeInfos) {
		this.storeInfos = storeInfos;
	}

	public Map<String, PrintProduct> getProductsInfos() {
		return productsInfos;
	}

	public void setProductsInfos(Map<String, PrintProduct> productsInfos) {
		this.productsInfos = productsInfos;
	}

	public COUNTRY getCountry() {
		// Converts back from the lowercased name stored by the constructor and setCountry.
		return COUNTRY.get(country);
	}

	public void setCountry(COUNTRY country) {
		this.country = country.name().toLowerCase();
	}

	public String getPartner() {
		return partner;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}

	public String getThumbnail() {
		// Without a stored thumbnail, builds a URL from the configured base and the order id.
		return thumbnail != null ? thumbnail + WHITE_BG_PARAM : Config.getUrl() + "/image.jpg?orderId=" + getId()
				+ WHITE_BG_PARAM;
	}

	public boolean isThumbnailBlank() {
		return ToolString.isBlank(thumbnail);
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setRetailerId(String id) {
		retailerId = id;
	}

	public String getRetailerId() {
		return retailerId;
	}

	public void setShippingInfo(ShippingInfo info) {
		shippingInfo = info;
	}

	public ShippingInfo getShippingInfo() {
		return shippingInfo;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public Date getDateReady() {
		return dateReady;
	}

	public void setDateReady(Date dateReady) {
		this.dateReady = dateReady;
	}

	public String getPaymentToken() {
		return paymentToken != null ? paymentToken.getValue() : null;
	}

	public void setPaymentToken(String token) {
		// Wraps the token in a datastore Text; getPaymentToken unwraps it.
		paymentToken = new Text(token);
	}

	public boolean isExpress() {
		// Same package-name and partner checks that getApp uses to select that constant.
		return "com.quarera.photoprint.express".equalsIgnoreCase(appPackageName)
				|| APP.PWINTY.toString().equals(partner);
	}

	public double getShippingCost() {
		// One coupon code, compared ignoring case, makes shipping free. Otherwise the UK costs
		// 2.99 and every other country 1.99.
		return "FREE_BEERS".equalsIgnoreCase(getRequestedCoupon()) ? 0 : (getCountry() == COUNTRY.UK) ? 2.99 : 1.99;
	}
}
