// Stand-in for the app's server (not part of this tree), for tests and the start command only.
package com.quarera.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

/**
 * The server's side of the RPC wire: Java serialization, optionally gzipped, optionally as Base64
 * text. Answers are Base64 of the serialized object, which the client's Streams.decode reads.
 */
final class Wire {

	private Wire() {
	}

	static String encode(Object o) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	/** Reads a request body: gzip or plain serialization, as raw bytes or as Base64 text of them. */
	static Object decode(byte[] body) throws IOException, ClassNotFoundException {
		for (int round = 0; round < 3; round++) {
			if (body.length >= 2 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
				body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
			} else if (body.length >= 2 && (body[0] & 0xff) == 0xac && (body[1] & 0xff) == 0xed) {
				try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body)) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						try {
							return Class.forName(desc.getName(), false, Wire.class.getClassLoader());
						} catch (ClassNotFoundException e) {
							return super.resolveClass(desc);
						}
					}
				}) {
					return in.readObject();
				}
			} else {
				body = Base64.getMimeDecoder().decode(new String(body, StandardCharsets.UTF_8).trim());
			}
		}
		throw new IOException("not an encoded object");
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
