package com.quarera.android.tools;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The codec of the server calls, the push payloads and some preferences: Java serialization,
 * gzipped for request bodies, Base64 text otherwise.
 */
public class Streams {

	/**
	 * Java serialization, then gzip.
	 */
	public static byte[] encodeGzip(Object o) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes));
			out.writeObject(o);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalArgumentException("Could not serialize " + o, e);
		}
	}

	/**
	 * Java serialization, then standard Base64.
	 */
	public static String encode(Object o) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(o);
			out.close();
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			throw new IllegalArgumentException("Could not serialize " + o, e);
		}
	}

	/**
	 * Base64-decodes the text, gunzips it when it starts with the gzip magic, then deserializes it.
	 * A text that cannot be read gives the exception as the result (an IOException, usually a
	 * StreamCorruptedException), the same way a server-side exception arrives.
	 */
	public static Object decode(String s) {
		ObjectInputStream in = null;
		try {
			byte[] bytes = Base64.decode(s, Base64.DEFAULT);
			InputStream stream = new ByteArrayInputStream(bytes);
			if (bytes.length >= 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
				stream = new GZIPInputStream(stream);
			}
			in = new ObjectInputStream(stream);
			return in.readObject();
		} catch (IOException e) {
			return e;
		} catch (Exception e) {
			StreamCorruptedException ex = new StreamCorruptedException(e.toString());
			ex.initCause(e);
			return ex;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
