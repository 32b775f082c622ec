// Stand-in for the app's server (not part of this tree), for tests and the start command only.
package com.quarera.server;

import com.quarera.common.datamodel.SimpleLog;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.enums.APP;
import com.quarera.common.enums.ORDER_STATUS;
import com.quarera.common.interfaces.RpcService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * The app's server, in-process on a free port of 127.0.0.1:
 * <ul>
 * <li>POST /androidRpcCard?method=name: the RPC (StubRpcService), answered as Base64 text of the
 * serialized result or Throwable;</li>
 * <li>PUT /upload/session: resumable uploads; GET /image.jpg?gs_filename=id: the uploaded bytes;</li>
 * <li>GET /photo/id.jpg?w=&h=: the accounts' photos, drawn;</li>
 * <li>GET /auth/login/app (a page linking to) /auth/data_callback/app?androidToken=token;</li>
 * <li>GET /maps/api/geocode/json?address=: Google's geocoding answer from a small table of places.</li>
 * </ul>
 */
public class StubServer {

	public static final String GEOCODING_PATH = "/maps/api/geocode/json";

	private final HttpServer http;
	private final String url;
	private final StubRpcService service;
	private volatile Integer appMinimalSupportedVersionCode, appCurrentVersionCode;

	private StubServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		url = "http://127.0.0.1:" + http.getAddress().getPort();
		service = new StubRpcService(url);
		ExecutorService executor = Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "stub-server");
			thread.setDaemon(true);
			return thread;
		});
		http.setExecutor(executor);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server on a free port of 127.0.0.1. */
	public static StubServer start() throws IOException {
		return new StubServer();
	}

	/** "http://127.0.0.1:port", without a trailing slash. */
	public String getUrl() {
		return url;
	}

	/** The geocoding address the store search should call instead of Google's. */
	public String getGeocodingUrl() {
		return url + GEOCODING_PATH;
	}

	/**
	 * Points the app's settings (system properties read by com.quarera.conf.Config) at this server:
	 * quarera.url, quarera.secureUrl and quarera.geocodingUrl.
	 */
	public StubServer useAsAppServer() {
		System.setProperty("quarera.url", url);
		System.setProperty("quarera.secureUrl", url);
		System.setProperty("quarera.geocodingUrl", getGeocodingUrl());
		return this;
	}

	/** The RPC side: users, kept orders, uploads, recorded calls. */
	public StubRpcService getService() {
		return service;
	}

	/** The argument arrays of every call of that RPC method, oldest first. */
	public List<Object[]> getCalls(String method) {
		return service.getCalls(method);
	}

	public List<SimpleLog> getLogs() {
		return service.getLogs();
	}

	public List<PrintOrderMulti> getOrders() {
		return service.getKeptOrders();
	}

	public boolean setOrderStatus(String orderId, ORDER_STATUS status) {
		return service.setOrderStatus(orderId, status);
	}

	/** Sent as quarera-appMinimalSupportedVersionCode on every RPC answer while not null. */
	public void setAppMinimalSupportedVersionCode(Integer versionCode) {
		appMinimalSupportedVersionCode = versionCode;
	}

	/** Sent as quarera-appCurrentVersionCode on every RPC answer while not null. */
	public void setAppCurrentVersionCode(Integer versionCode) {
		appCurrentVersionCode = versionCode;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			if (path.equals("/androidRpcCard")) {
				rpc(exchange, query.get("method"));
			} else if (path.startsWith("/upload/") && exchange.getRequestMethod().equals("PUT")) {
				String[] answer = service.receive(path.substring(8), exchange.getRequestHeaders().getFirst("Content-Range"),
						Wire.readAll(exchange.getRequestBody()));
				if (answer[1] != null) {
					exchange.getResponseHeaders().set("Range", answer[1]);
				}
				send(exchange, Integer.parseInt(answer[0]), "application/json", answer[2].getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/image.jpg") && service.getUploadedBytes(query.get("gs_filename")) != null) {
				String id = query.get("gs_filename");
				send(exchange, 200, service.getUploadedContentType(id), service.getUploadedBytes(id));
			} else if (path.startsWith("/photo/")) {
				send(exchange, 200, "image/jpeg", drawPhoto(path, Integer.parseInt(query.get("w")), Integer.parseInt(query.get("h"))));
			} else if (path.startsWith("/auth/login/")) {
				StringBuilder page = new StringBuilder("<html><body><h1>Sign in</h1>");
				for (String[] account : service.accountsOf(APP.valueOf(path.substring(12).toUpperCase(Locale.ENGLISH)))) {
					page.append("<p><a href=\"").append(url).append("/auth/data_callback/").append(path.substring(12))
							.append("?androidToken=").append(account[4]).append("\">").append(account[2]).append("</a></p>");
				}
				send(exchange, 200, "text/html", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/auth/data_callback/")) {
				Object answer;
				service.headers.set(exchange.getRequestHeaders());
				try {
					answer = service.connectAccount(APP.valueOf(path.substring(20).toUpperCase(Locale.ENGLISH)), query.get("androidToken"));
				} finally {
					service.headers.remove();
				}
				if (answer == null) {
					send(exchange, 403, "text/plain", "unknown token".getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 200, "text/plain", encode(answer).getBytes(StandardCharsets.UTF_8));
				}
			} else if (path.equals(GEOCODING_PATH)) {
				send(exchange, 200, "application/json", geocode(query.get("address"), query.get("components")).getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 404, "text/plain", ("nothing at " + path).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Throwable t) {
			t.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	/**
	 * Runs the method of that name and argument count on the service; the answer is the result, or
	 * the RuntimeException the method threw (other throwables wrapped in one), encoded.
	 */
	@SuppressWarnings("unchecked")
	private void rpc(HttpExchange exchange, String name) throws IOException {
		byte[] body = Wire.readAll(exchange.getRequestBody());
		Object answer = null;
		try {
			Object[] request = (Object[]) Wire.decode(body);
			Object[] args = (Object[]) request[0];
			service.received(name, args, (List<SimpleLog>) request[1]);
			Method method = null;
			for (Method candidate : RpcService.class.getMethods()) {
				if (candidate.getName().equals(name) && candidate.getParameterTypes().length == args.length) {
					method = candidate;
				}
			}
			if (method == null) {
				throw new NoSuchMethodException(name + " with " + args.length + " arguments");
			}
			service.headers.set(exchange.getRequestHeaders());
			try {
				answer = method.invoke(service, args);
			} finally {
				service.headers.remove();
			}
		} catch (InvocationTargetException e) {
			answer = e.getCause() instanceof RuntimeException ? e.getCause() : StubRpcService.fail(e.getCause());
		} catch (Exception e) {
			answer = StubRpcService.fail(e);
		}
		if (appMinimalSupportedVersionCode != null) {
			exchange.getResponseHeaders().set("quarera-appMinimalSupportedVersionCode", appMinimalSupportedVersionCode.toString());
		}
		if (appCurrentVersionCode != null) {
			exchange.getResponseHeaders().set("quarera-appCurrentVersionCode", appCurrentVersionCode.toString());
		}
		send(exchange, 200, "text/plain; charset=utf-8", (answer == null ? "" : encode(answer)).getBytes(StandardCharsets.UTF_8));
	}

	/** Encodes under the service's lock, so no call changes the object while it is written. */
	private String encode(Object answer) throws IOException {
		synchronized (service) {
			return Wire.encode(answer);
		}
	}

	private String geocode(String address, String components) {
		StringBuilder json = new StringBuilder("{\"results\":[");
		List<String[]> places = service.findPlaces(address, components);
		for (String[] place : places) {
			json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"formatted_address\":\"")
					.append(place[1].replace("\\", "\\\\").replace("\"", "\\\"")).append("\",\"geometry\":{\"location\":{\"lat\":")
					.append(place[2]).append(",\"lng\":").append(place[3]).append("},\"viewport\":{\"northeast\":{\"lat\":").append(place[4])
					.append(",\"lng\":").append(place[5]).append("},\"southwest\":{\"lat\":").append(place[6]).append(",\"lng\":")
					.append(place[7]).append("}}}}");
		}
		return json.append("],\"status\":\"").append(places.isEmpty() ? "ZERO_RESULTS" : "OK").append("\"}").toString();
	}

	/** A plain picture of that size, its colour from the photo's name. */
	private static byte[] drawPhoto(String path, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(Math.max(1, Math.min(width, 2048)), Math.max(1, Math.min(height, 2048)), BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(path.hashCode() & 0xffffff));
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		graphics.setColor(Color.WHITE);
		graphics.fillOval(image.getWidth() / 4, image.getHeight() / 4, image.getWidth() / 2, image.getHeight() / 2);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType == null ? "application/octet-stream" : contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			exchange.getResponseBody().write(body);
		}
	}

	static Map<String, String> query(String rawQuery) {
		Map<String, String> result = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				try {
					result.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
							equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					result.put(pair, "");
				}
			}
		}
		return result;
	}
}
