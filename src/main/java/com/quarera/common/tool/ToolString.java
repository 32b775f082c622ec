/*
 * Static string helpers: building and parsing app ids of the form APPID-platform-id, joining path
 * segments and query maps into URLs, validating and normalising emails and phone numbers, and
 * formatting prices, durations and byte sizes. Several helpers feed each other. getAppId relies on
 * parseFullAppId, and getRealImageUrl splits a compound image string, asks a TokenProvider for
 * query parameters and builds the result with toUrl. getCurrencyPrice goes through formatPrice,
 * which locks the shared formatter before using it.
 */
package com.quarera.common.tool;

import com.google.common.base.Joiner;
import com.quarera.common.enums.APP;
import com.quarera.common.enums.COUNTRY;
import com.quarera.common.interfaces.TokenProvider;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ToolString {

	/**
	 * Character classes are lower-case only, so callers lower-case the input before matching, as
	 * isValidEmail and emailToUsername do.
	 */
	public static final String			REGEX_EMAIL_INSIDE			= "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";
	public static final String			REGEX_EMAIL					= "^" + REGEX_EMAIL_INSIDE + "$";
	public static final String			REGEX_REFERRAL_COUPON		= "[a-z]{4}[0-9]{2}x";
	public static final String			REGEX_REFERRAL_DONE			= "[a-z]{2}[0-9]{2}x";

	/**
	 * DecimalFormat is not thread-safe, hence the lock in formatPrice; US symbols keep the decimal
	 * separator a dot whatever the default locale is.
	 */
	private static final DecimalFormat	df							= new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
	protected final static char[]		hexArray					= "0123456789ABCDEF".toCharArray();

	/**
	 * Follows the getFullAppId layout: skips past the first dash, takes the platform up to the
	 * next dash and keeps the rest, dashes included, as the id; e.g. "APPID-X-ab-cd" gives {"X",
	 * "ab-cd"}, while fewer than two dashes throws StringIndexOutOfBoundsException.
	 */
	public static String[] parseFullAppId(String fullAppId) {
		String dummy = fullAppId.substring(fullAppId.indexOf("-") + 1);
		String platformName = dummy.substring(0, dummy.indexOf("-"));
		String uuid = dummy.substring(dummy.indexOf("-") + 1);
		return new String[] { platformName, uuid };
	}

	public static String getFullAppId(APP p, String s) {
		return "APPID-" + p + "-" + s;
	}

	public static String getAppId(String s) {
		// Null and any string not starting with APPID pass through unchanged.
		return s != null && s.startsWith("APPID") ? parseFullAppId(s)[1] : s;
	}

	public static String toUrl(List<?> params) {
		// skipNulls drops null segments instead of writing "null", so ("a", null, 3) gives "/a/3"
		// and an empty list gives "/".
		return "/" + Joiner.on("/").skipNulls().join(params);
	}

	public static String toUrl(Object... params) {
		return "/" + Joiner.on("/").skipNulls().join(params);
	}

	public static String sanitizeFileName(String filename) {
		// \w covers only ASCII letters, digits and underscore, so "my file.png" becomes
		// "my_file_png".
		return filename.replaceAll("[^\\w]", "_");
	}

	public static String substringTo(String str, char separator) {
		if (str != null) {
			// With no separator the whole string is returned; e.g. ("a.b.c", '.') gives "a".
			int index = str.indexOf(separator);
			return str.substring(0, Math.max(0, index < 0 ? str.length() : index));
		}
		return null;
	}

	public static String[] parseUrlPath(final String path) {
		// Drops the first character before splitting, so "/a/b" gives {"a", "b"}; null, empty or
		// one-character paths give an empty array.
		return isBlank(path) ? new String[] {} : path.length() <= 1 ? new String[] {} : path.substring(1).split("/");
	}

	public static String toSimpleName(Class<?> c) {
		String className = c.getName();
		// Built from getName, so a nested class keeps its binary form such as "Outer$Inner",
		// unlike Class.getSimpleName.
		return className.substring(className.lastIndexOf(".") + 1, className.length());
	}

	public static String emailToUsername(String s) {
		if (isNotBlank(s) && s.toLowerCase().matches(REGEX_EMAIL)) {
			return s.substring(0, s.indexOf("@")).replaceAll("[^A-Za-z0-9]", " ");
		}
		return s;
	}

	public static boolean isValidEmail(String email) {
		return email != null ? email.toLowerCase().matches(REGEX_EMAIL) : false;
	}

	public static boolean isBlank(CharSequence cs) {
		// Only null or zero length counts as blank; a whitespace-only string is not blank.
		if (cs == null || cs.length() == 0)
			return true;
		return false;
	}

	public static boolean isNotBlank(CharSequence cs) {
		return !isBlank(cs);
	}

	public static String nullToEmpty(String str) {
		return (str == null) ? "" : str;
	}

	public static String trim(String str) {
		return (str == null) ? null : str.trim();
	}

	public static String toUrl(String path, Map<String, String> parameters) {
		if (parameters != null && !parameters.isEmpty()) {
			// Uses & when the path already carries a query; keys and values are joined as given,
			// without URL-encoding, e.g. ("/p?x=1", {a=2}) gives "/p?x=1&a=2".
			String separator = path.contains("?") ? "&" : "?";
			return path + separator + Joiner.on("&").withKeyValueSeparator("=").join(parameters);
		}
		return path;
	}

	public static String toUrl(URL url, Map<String, String> params) {
		// Rebuilt from protocol, host and path only, so any port, existing query or fragment is
		// dropped.
		return toUrl(url.getProtocol() + "://" + url.getHost() + url.getPath(), params);
	}

	public static String getRealImageUrl(String imageUrl, TokenProvider tokenProvider) {
		try {
			// Expects "prefix.APPNAME.id-base": the text before the first dash is split on dots,
			// element 1 names the APP and element 2 the id for the token lookup. Any parse
			// failure, unknown APP or provider exception falls through to the default URL.
			String realUrl = imageUrl.substring(0, imageUrl.indexOf("-"));
			String quareraUUID = imageUrl.substring(realUrl.length() + 1);
			String appId[] = realUrl.split("\\.");
			return toUrl(quareraUUID, tokenProvider.getTokenParams(APP.valueOf(appId[1]), appId[2]));
		} catch (Exception e) {
			System.out.println("Could not transform url : " + imageUrl + " : " + e);
		}
		return "http://www.photos.example/images/default_photo.png";
	}

	public static String formatPrice(double price) {
		synchronized (df) {
			// e.g. 3.456 gives "3.46" and 5 gives "5.00".
			return df.format(price);
		}
	}

	public static String formatDuration(long duration) {
		StringBuilder str = new StringBuilder();
		if (duration < 0)
			str.append("-");
		long day, hour, min, sec;
		// Only 0 to 1999 ms print as milliseconds; negatives always take the unit path, so -500
		// gives "-0s".
		if (duration >= 0 && duration < 2000)
			return duration + "ms";
		sec = Math.abs(duration) / 1000;
		// Minutes and hours are reduced modulo their next unit: 3,725,000 ms gives sec 3725, min
		// 2, hour 1, day 0, printed as "1h 2m", at most two adjacent units.
		min = sec / 60 >= 60 ? (sec / 60) % 60 : sec / 60;
		hour = sec / 3600 >= 24 ? (sec / 3600) % 24 : sec / 3600;
		day = sec / 86400;
		// keep only the seconds left over after whole minutes
		sec = sec >= 60 ? sec % 60 : sec;
		if (day > 0) {
			str.append(day + "d");
			if (hour > 0)
				str.append(" " + hour + "h");
		} else if (hour > 0) {
			str.append(hour + "h");
			if (min > 0)
				str.append(" " + min + "m");
		} else if (min > 0) {
			str.append(min + "m");
			if (sec > 0)
				str.append(" " + sec + "s");
		} else
			str.append(sec + "s");
		return str.toString();

	}

	public static Map<String, String> getQueryMap(String query) {
		// Pairs without "=" are skipped; "a=b=c" keeps only "b", "a=" is only logged, values stay
		// undecoded and a repeated key overwrites its earlier value.
		String[] params = query.split("&");
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String param : params) {
			if (param.contains("=")) {
				String[] vals = param.split("=");
				if (vals.length > 1) {
					map.put(vals[0], vals[1]);
				} else {
					System.out.println(vals[0] + " has no value");
				}
			}
		}
		return map;
	}

	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking turns signed bytes into 0 to 255 so both nibble indexes stay within 0 to 15;
			// byte -1 gives "FF".
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	public static String cleanPhoneNumber(COUNTRY country, String phone) {
		if (phone != null) {
			// Dots survive and count toward length. UK needs exactly 11 characters, DE at least 8,
			// others 10, or 11 with a leading 1 that is stripped; anything else returns null.
			phone = phone.replaceAll("[^0-9.]", "");
			if (country == COUNTRY.UK) {
				if (phone.length() == 11)
					return phone;
			} else if (country == COUNTRY.DE) {
				if (phone.length() >= 8)
					return phone;
			} else {
				if (phone.length() == 10)
					return phone;
				else if (phone.length() == 11 && phone.startsWith("1"))
					return phone.substring(1);
			}
		}
		return null;
	}

	public static String formatFileSize(long bytes) {
		return humanReadableByteCount(bytes, false);
	}

	private static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		// With si false as formatFileSize passes, 1536 gives exp 1 and "1.5 KiB"; the decimal
		// separator follows the default locale.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	public static String cleanWalgreenName(String name, String orderID) {
		String firstName = null;
		try {
			// NFD splits accented letters so their marks are dropped as non-ASCII: "Zoë-Anne"
			// gives "Zoe Anne". A null name throws here, is caught, and the order id is returned.
			firstName = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("[^\\x00-\\x7F]", "") // Accents
					.replace("-", " ") // dash
					.replaceAll("[^a-zA-Z ]", "") // Any others
					.trim();
		} catch (Throwable e) {
			System.out.println(ToolException.stack2string(e));
		} finally {
			if (isBlank(firstName))
				System.out.println(name + " could not be cleaned properly");
			else if (!name.equals(firstName))
				System.out.println("'" + name + "' => '" + firstName + "'");
		}

		if (isBlank(firstName))
			return orderID;
		return firstName;
	}

	public static String removeAccent(String text) {
		// Strips only combining marks U+0300 to U+036F, so other non-ASCII letters stay, unlike
		// cleanWalgreenName.
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("[\u0300-\u036F]", "");
	}

	public static String getCurrencyPrice(COUNTRY country, double price) {
		String p = ToolString.formatPrice(price);
		// EUR suffixes the euro sign, GBP prefixes the pound sign, any other currency gets a
		// dollar prefix.
		if (country.getCurrency().equalsIgnoreCase("eur"))
			return p + "€";
		else if (country.getCurrency().equalsIgnoreCase("gbp"))
			return "£" + p;
		return "$" + p;
	}

	public static String cleanEmail(String email) {
		if (email != null) {
			int arobase = email.indexOf('@');
			if (arobase >= 0) {
				String begin = email.substring(0, arobase);
				begin = removeDoubleDot(begin.trim());
				begin = removeTrailingDot(begin);

				String end = email.substring(arobase + 1);
				end = removeDoubleDot(end.trim());
				end = removeTrailingDot(end);
				return (begin + "@" + end).toLowerCase();
			}
		}
		return email;
	}

	public static String removeDoubleDot(String email) {
		// Recurses until no pair remains: "a....b" becomes "a..b", then "a.b".
		return email.contains("..") ? removeDoubleDot(email.replace("..", ".")) : email;
	}

	public static String removeTrailingDot(String str) {
		// Strips dots at both ends repeatedly, so "..a." gives "a".
		if (str.startsWith("."))
			return removeTrailingDot(str.substring(1));
		else if (str.endsWith("."))
			return removeTrailingDot(str.substring(0, str.lastIndexOf('.')));
		return str;
	}

	public static String replaceAccents(String s) {
		// Only the listed lower-case letters are replaced; upper-case accented letters stay.
		return s.replaceAll("è|é|ê|ë", "e").replaceAll("û|ü|ù", "u").replaceAll("î|ï", "i").replaceAll("à|ä|â", "a").replaceAll("ô|ö", "o").replaceAll("ç", "c");
	}

}
