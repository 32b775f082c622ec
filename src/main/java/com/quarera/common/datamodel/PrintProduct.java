/*
 * Holds a fixed catalog of printable products and looks them up by country, operating system and
 * app package. The static block creates every catalog entry through the private constructors. Each
 * of these constructors registers itself in printProducts under a key made by concatenating
 * country, os and packageName, and insertion order is kept per key. getAll turns a key's entries
 * into a cached read-only list. getDefault, getDefaultId and getDefaultSquare pick the first
 * matching entry from that list, so the order of constructor calls in the static block decides
 * what they return. getFromId reads the registry directly and returns null for an unknown id.
 */
package com.quarera.common.datamodel;

import com.quarera.common.enums.COUNTRY;
import com.quarera.common.tool.ToolException;
import com.quarera.conf.Config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PrintProduct implements Serializable {

	private static final long serialVersionUID = 4967708135105265843L;

	/**
	 * Filled only by the private constructors. The inner LinkedHashMap keeps creation order, and a
	 * second product with the same id under the same key replaces the first in place.
	 */
	private static Map<String/*country, os & package*/, Map<String/*product id*/, PrintProduct>> printProducts = new HashMap<String, Map<String, PrintProduct>>();
	
	/**
	 * Package names that the static block adds for card apps; the set is public and other code can
	 * add to it.
	 */
	public static Set<String/*package name*/> cardsPackages = new HashSet<String>();
	
	private COUNTRY country;
	private String os;
	private String id;
	private double price;
	private String size;
	/**
	 * Cached result of getDisplaySize; because it is transient, it is rebuilt lazily after
	 * deserialization.
	 */
	private transient String displaySize;
	/**
	 * Longer and shorter sides, in the unit of size; isResolutionTooLow multiplies them by 100 to
	 * get pixel minimums.
	 */
	private float max;
	private float min;
	private TYPE type;
	private String packageName;

	static {
		// Evaluated once; each ternary below takes its first id when this is true and its second
		// otherwise. Within each key, the first entry created here is the one getDefault returns.
		final boolean prodData = Config.isProdData();
		// default
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.photoprint", prodData?"1090001":"1210001", 0.29, "4x6");
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.photoprint", prodData?"1090004":"1210004", 0.39, "4x4");
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.photoprint", prodData?"1090002":"1210002", 2.49, "5x7");
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.photoprint", prodData?"1090005":"1210005", 3.99, "8x8");
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.photoprint", prodData?"1090003":"1210003", 3.99, "8x10");
        // Non-print types pass explicit min and max, since sizes such as "Magnet" or "1 Card"
        // cannot be split into numbers.
        new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.photoprint", prodData?"6340001":"6530001", 6.99, "Magnet", 4, 4, TYPE.magnet);
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.photoprint", prodData?"2430001":"3590001", 2.99, "1 Card", 5, 7, TYPE.card);
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.photoprint", prodData?"2430002":"3590002", 10.99, "5 Cards", 5, 7, TYPE.card);
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.photoprint", prodData?"2430003":"3590003", 14.99, "10 Cards", 5, 7, TYPE.card);
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.photoprint", prodData?"2430004":"3590004", 19.99, "20 Cards", 5, 7, TYPE.card);
		
		new PrintProduct(COUNTRY.US, "IOS", "com.quarera.Photo-Print", prodData?"1700001":"1970001", 0.29, "4x6");	
		new PrintProduct(COUNTRY.US, "IOS", "com.quarera.Photo-Print", prodData?"1700004":"1970004", 0.39, "4x4");
		new PrintProduct(COUNTRY.US, "IOS", "com.quarera.Photo-Print", prodData?"1700002":"1970002", 2.49, "5x7");
		new PrintProduct(COUNTRY.US, "IOS", "com.quarera.Photo-Print", prodData?"1700003":"1970003", 3.99, "8x10");
		new PrintProduct(COUNTRY.US, "IOS", "com.quarera.Photo-Print", prodData?"1700005":"1970005", 3.99, "8x8");
        // These ids repeat the size text, so a lookup by id "4x6" also succeeds under this key.
        // They come after the numeric ids in getAll's order.
        new PrintProduct(COUNTRY.US, "IOS", "com.quarera.Photo-Print", "4x6", 0.29,"4x6");    
        new PrintProduct(COUNTRY.US, "IOS", "com.quarera.Photo-Print", "4x4", 0.39,"4x4");
        new PrintProduct(COUNTRY.US, "IOS", "com.quarera.Photo-Print", "5x7", 2.49,"5x7");
        new PrintProduct(COUNTRY.US, "IOS", "com.quarera.Photo-Print", "8x10", 3.99,"8x10");
        new PrintProduct(COUNTRY.US, "IOS", "com.quarera.Photo-Print", "8x8", 3.99,"8x8");		
		
		// Same ids as the entries above but a different package, so they form a separate key.
		// equals still treats each one as equal to its counterpart above, because it compares ids
		// only.
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.photoprint.facebook", prodData?"1090001":"1210001", 0.29, "4x6");
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.photoprint.facebook", prodData?"1090004":"1210004", 0.39, "4x4");
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.photoprint.facebook", prodData?"1090002":"1210002", 2.49, "5x7");
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.photoprint.facebook", prodData?"1090005":"1210005", 3.99, "8x8");
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.photoprint.facebook", prodData?"1090003":"1210003", 3.99, "8x10");
		
		// allemagne
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.photoprint_de", "P10L150H100Ada08", 0.27, "4x6");
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.photoprint_de", "P10L200H150Ada08", 0.49, "6x8");
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.photoprint_de", "P10L300H200Ada08", 2.95, "8x12");
		// UK
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.photoprint_uk", "4320001", 0.25, "6x4");
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.photoprint_uk", "4320004", 0.2, "4x4");
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.photoprint_uk", "4320002", 0.3, "7x5");
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.photoprint_uk", "4320003", 2.25, "10x8");
		
		
		// cards
		new PrintProduct(COUNTRY.US, "IOS", "com.quarera.Card-Print", prodData?"2430001":"3590001", 2.99, "1 Card", 5, 7, TYPE.card);
		new PrintProduct(COUNTRY.US, "IOS", "com.quarera.Card-Print", prodData?"2430002":"3590002", 10.99, "5 Cards", 5, 7, TYPE.card);
		new PrintProduct(COUNTRY.US, "IOS", "com.quarera.Card-Print", prodData?"2430003":"3590003", 14.99, "10 Cards", 5, 7, TYPE.card);
		new PrintProduct(COUNTRY.US, "IOS", "com.quarera.Card-Print", prodData?"2430004":"3590004", 19.99, "20 Cards", 5, 7, TYPE.card);		
		// cards
		PrintProduct.cardsPackages.add("com.quarera.Card-Print");
		new PrintProduct(COUNTRY.US, "IOS", "com.quarera.Halloween-Cards", prodData?"2430001":"3590001", 2.99, "1 Card", 5, 7, TYPE.card);
		new PrintProduct(COUNTRY.US, "IOS", "com.quarera.Halloween-Cards", prodData?"2430002":"3590002", 10.99, "5 Cards", 5, 7, TYPE.card);
		new PrintProduct(COUNTRY.US, "IOS", "com.quarera.Halloween-Cards", prodData?"2430003":"3590003", 14.99, "10 Cards", 5, 7, TYPE.card);
		new PrintProduct(COUNTRY.US, "IOS", "com.quarera.Halloween-Cards", prodData?"2430004":"3590004", 19.99, "20 Cards", 5, 7, TYPE.card);		
		cardsPackages.add("com.quarera.Halloween-Cards");
		
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.cardprint", prodData?"2430001":"3590001", 2.99, "1 Card", 5, 7, TYPE.card);
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.cardprint", prodData?"2430002":"3590002", 10.99, "5 Cards", 5, 7, TYPE.card);
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.cardprint", prodData?"2430003":"3590003", 14.99, "10 Cards", 5, 7, TYPE.card);
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.cardprint", prodData?"2430004":"3590004", 19.99, "20 Cards", 5, 7, TYPE.card);		
		// cards
		PrintProduct.cardsPackages.add("com.quarera.cardprint");
		// halloween
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.cardprint.halloween", prodData?"2430001":"3590001", 2.99, "1 Card", 5, 7, TYPE.card);
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.cardprint.halloween", prodData?"2430002":"3590002", 10.99, "5 Cards", 5, 7, TYPE.card);
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.cardprint.halloween", prodData?"2430003":"3590003", 14.99, "10 Cards", 5, 7, TYPE.card);
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.cardprint.halloween", prodData?"2430004":"3590004", 19.99, "20 Cards", 5, 7, TYPE.card);		
		cardsPackages.add("com.quarera.cardprint.halloween");
		
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.selfie.halloween", prodData?"1090001":"1210001", 0.29, "4x6");
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.selfie.halloween", prodData?"1090004":"1210004", 0.39, "4x4");
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.selfie.halloween", prodData?"1090002":"1210002", 2.49, "5x7");
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.selfie.halloween", prodData?"1090005":"1210005", 3.99, "8x8");
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.selfie.halloween", prodData?"1090003":"1210003", 3.99, "8x10");
		
		//collagio
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.collagio", prodData?"1090004":"1210004", 0.39, "4x4");
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.collagio", prodData?"1090005":"1210005", 3.99, "8x8");
		
		//books
		new PrintProduct(COUNTRY.US, "ANDROID", "com.quarera.photobook", prodData?"6030001":"5430001", 1.00, "8.5x11", 8.5f, 11f, TYPE.book);
		
		// UK
		new PrintProduct(COUNTRY.UK, "ANDROID", "com.quarera.photoprint.express", "4x6", 0.19, "6x4");
		new PrintProduct(COUNTRY.UK, "ANDROID", "com.quarera.photoprint.express", "4x4", 0.29, "4x4");
		new PrintProduct(COUNTRY.UK, "ANDROID", "com.quarera.photoprint.express", "5x5", 0.99, "5x5");
		new PrintProduct(COUNTRY.UK, "ANDROID", "com.quarera.photoprint.express", "5x7", 1.49, "7x5");
		new PrintProduct(COUNTRY.UK, "ANDROID", "com.quarera.photoprint.express", "8x10", 2.99, "10x8");
		
		// FR
		new PrintProduct(COUNTRY.FR, "ANDROID", "com.quarera.photoprint.express", "9x12_cm", 0.29, "9x12");
		new PrintProduct(COUNTRY.FR, "ANDROID", "com.quarera.photoprint.express", "10x15_cm", 0.39, "10x15");
		new PrintProduct(COUNTRY.FR, "ANDROID", "com.quarera.photoprint.express", "11x17_cm", 0.69, "11x17");
		new PrintProduct(COUNTRY.FR, "ANDROID", "com.quarera.photoprint.express", "13x19_cm", 1.39, "13x19");
	}
	
	protected PrintProduct() {}
	
	/**
	 * Creates a plain print whose sides come from size, e.g. "5x7" gives min 5 and max 7.
	 */
	private PrintProduct(COUNTRY country, String os, String packageName, String id, double price, String size) {
		this(country, os, packageName, id, price, size, 0, 0, TYPE.print);
	}
	
	private PrintProduct(COUNTRY country, String os, String packageName, String id, double price, String size, float min, float max, TYPE type) {
		this.country = country;
		this.os = os;
		this.packageName = packageName;
		this.id = id;
		this.price = price;
		this.size = size;
		// A zero or negative bound means both bounds are derived from size. A size without "x"
		// throws ArrayIndexOutOfBoundsException and a non-numeric part throws
		// NumberFormatException; inside the static block either one fails class initialization.
		if(min<=0 || max<=0) {
			// no explicit dimensions: derive them from the "WxH" size
			String[] widthheight = size.split("x");
			Float width = Float.valueOf(widthheight[0]);
			Float height = Float.valueOf(widthheight[1]);
			// Orientation is dropped: "6x4" and "4x6" both give max 6 and min 4.
			this.max = Math.max(width, height);
			this.min = Math.min(width, height);
		} else {
			this.min = min; 
			this.max = max;
		}
		this.type = type;
		// The parts are joined with no separator; getFromId and getAll build the key the same way
		// and must stay in step with this line.
		final String key = country + os + packageName;
		
		Map<String, PrintProduct> packageIdPrintProducts = printProducts.get(key);
		if(null==packageIdPrintProducts) {
			packageIdPrintProducts = new LinkedHashMap<String, PrintProduct>();
			printProducts.put(key, packageIdPrintProducts);
		}
		// Creating an instance is what registers it. The static block must therefore follow
		// printProducts' initializer, or the map would still be null here.
		packageIdPrintProducts.put(id, this);
	}
	
	/**
	 * Creates an unregistered product with only id and size set; country, os, packageName and type
	 * stay null and min and max stay 0. As a result, isResolutionTooLow returns false for it with
	 * any non-negative width and height.
	 */
	public PrintProduct(String id, String paper) {
		this.id = id;
		this.size = paper;
		price = 0;
	}
	
	public String getId() {
		return id;
	}
	
	public double getPrice() {
		return price;
	}
	
	public String getSize() {
		return size;
	}
	
	@Override public boolean equals(Object obj) {
		if(obj instanceof PrintProduct) {
			final PrintProduct product = (PrintProduct)obj;
			// With a non-null id, equality depends on id alone and ignores country, os, package
			// and price; with a null id it falls back to identity.
			if(id != null) {
				return id.equals(product.id);
			}
		}
		return super.equals(obj);
	}
	
	@Override public int hashCode() {
		return null==id?super.hashCode():id.hashCode();
	}
	
	@Override public String toString() {
		// e.g. "4x6 - 4x6 : $0.29".
		return id+" - "+size+" : $"+price;
	}
	
	public static PrintProduct getFromId(COUNTRY country, String os, String packageName, String id) {
		final Map<String, PrintProduct> productById = printProducts.get(country + os + packageName);
		if(productById != null) {
			final PrintProduct product = productById.get(id);
			if(product != null) {
				return product;
			}
		}
		// Prints the key parts, the whole registry and the current stack trace to standard output;
		// callers must handle the null that follows.
		System.out.println("######## !!!!!!! ######### WARNING : unknown PrintProduct id: "+id+" : "+os+", "+packageName+", "+country+ " in "+printProducts+"\n"+ToolException.stack2string(new Exception()));
		return null;
	}
	
	public static PrintProduct getDefault(COUNTRY country, String os, String packageName) {
		// Throws IllegalStateException through getAll for an unknown key. Otherwise it returns the
		// first product registered, e.g. the "4x6" entry for US, ANDROID, com.quarera.photoprint.
		return getAll(country, os, packageName).get(0);
	}
	
    /**
     * Scans in registration order; for com.quarera.photoprint with TYPE.card it returns the "1
     * Card" entry's id, and it returns null if no product has the type.
     */
    public static String getDefaultId(COUNTRY country, String os, String packageName, PrintProduct.TYPE type) {
        for (PrintProduct product : getAll(country, os, packageName)) {
			if(type == product.getType())
				return product.getId();
        }
        return null; 
    }
	
	public static PrintProduct getDefaultSquare(COUNTRY country, String os, String packageName) {
		for(PrintProduct product : getAll(country, os, packageName)) {
			// Equal sides mark a square: for com.quarera.photoprint the scan passes "4x6" and
			// returns "4x4". If there is no square, it falls back to the first product.
			if(product.getMax()==product.getMin())
				return product;
		}
		return getDefault(country, os, packageName);
	}
	
	public float getMax() {
		return max;
	}
	
	public float getMin() {
		return min;
	}
	
	/**
	 * Its initializer runs after the static block, so the static block must not call getAll.
	 */
	static Map<String, List<PrintProduct>> osProductsMap = new LinkedHashMap<String, List<PrintProduct>>();
	
	public static List<PrintProduct> getAll(COUNTRY country, String os, String packageName) {
		final String key = country+os+packageName;
		// A cached list is never refreshed, so it reflects only products registered before the
		// key's first lookup.
		List<PrintProduct> result = osProductsMap.get(key);
		if(null==result) {
			final Map<String, PrintProduct> packageIdPrintProducts = printProducts.get(key);
			if(packageIdPrintProducts != null) {
				result = Collections.unmodifiableList(new ArrayList<PrintProduct>(packageIdPrintProducts.values()));
				osProductsMap.put(key, result);
			}
		} 
		// An unknown key is never cached, so it throws on every call.
		if(result == null || result.isEmpty()) {
			throw new IllegalStateException("no product found for country: "+country+", os:"+os+", packageName:"+packageName+" in "+printProducts);
		}
		return result;
	}
	
	public String getOS() {
		return os;
	}

	public COUNTRY getCountry() {
		return country;
	}
	
	public String getDisplaySize() {
		if(null==displaySize)
			displaySize = size.replaceAll("x", "\u00D7");
		return displaySize;
	}

	public String getPackageName() {
		return packageName;
	}
	
	public boolean isResolutionTooLow(int width, int height) {
		// Needs 100 pixels per size unit, comparing long side to long side so orientation does not
		// matter. For "4x6", 600x400 passes, but 599x400 is too low because 600 > 599.
		return this.getMax() * 100.0F > Math.max(width, height) || this.getMin() * 100.0F > Math.min(width, height);		
	}
	
	public String getSizeForCount() {
		// Keeps digits only: "10 Cards" gives "10", while "4x6" gives "46".
		return size.replaceAll("\\D+", "");
	}
	
	public TYPE getType() {
		return type;
	}

	public static enum TYPE {print, card, magnet, book};
}
