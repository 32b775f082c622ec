/*
 * URL-encodes and decodes strings as UTF-8, builds image URLs on the configured host's /image.jpg
 * path carrying bucket, filename and size query parameters, and recognises image URLs by host and
 * query keys. Encoding failures are logged and the input is returned unchanged.
 */
package com.quarera.common.tool;

import com.quarera.common.datamodel.CloudStorageImage;
import com.quarera.conf.Config;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToolURL {

	private static final Logger	logger	= LoggerFactory.getLogger(ToolURL.class.getPackage().getName());

	public static String encode(String s) {
		try {
			// Java always supports UTF-8, so the catch should not fire; URLEncoder writes spaces
			// as "+".
			s = (s == null ? null : URLEncoder.encode(s, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			logger.error("UnsupportedEncodingException : " + ToolException.stack2string(e));
		}
		return s;
	}

	public static String decode(String s) {
		try {
			s = (s == null ? null : URLDecoder.decode(s, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			logger.error("UnsupportedEncodingException : " + ToolException.stack2string(e));
		}
		return s;
	}

	public static String createGCSUrl(String bucket, String filename, long size) {
		// Any null argument or a non-positive size yields null. LinkedHashMap keeps bucket,
		// filename, size order in the query, and toUrl adds the values unencoded.
		if (bucket != null && filename != null && size > 0) {
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put("gs_bucket", bucket);
			params.put("gs_filename", filename);
			params.put("size", size + "");
			return ToolString.toUrl(Config.getUrl() + "/image.jpg", params);
		}
		return null;
	}

	public static String createGCSUrl(CloudStorageImage img) {
		return createGCSUrl(img.getBucket(), img.getId(), img.getLength());
	}

	public static boolean isQuareraImageURL(URL url) {
		// Needs the image host and a query holding md5_hash or gs_filename, the key createGCSUrl
		// writes.
		return url != null && url.getHost().contains("photos.example") && url.getQuery() != null && (url.getQuery().contains("md5_hash=") || url.getQuery().contains("gs_filename="));
	}

}
