// Stand-in for the app's server (not part of this tree), for tests and the start command only.
package com.quarera.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

/**
 * The server's side of the RPC wire: requests are gzipped Java serialization, answers Base64 of
 * the serialized object, which the client's Streams.decode reads.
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

	/** Reads a request body: the client's Streams.encodeGzip, gzipped serialization. */
	static Object decode(byte[] body) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(body)))) {
			return in.readObject();
		}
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
