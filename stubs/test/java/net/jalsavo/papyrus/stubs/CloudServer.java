/*
 * Replaces the cloud API server (HttpCommon.getBaseUrl), which cannot be had. It answers on this
 * machine's loopback at https port 443, with the key store named by javax.net.ssl.trustStore, so
 * a hosts file that maps the cloud host to loopback sends the cloud calls here. Each path answers
 * from what the server was told before: logins give sessions, registered devices are listed,
 * registered purchases come back in requests and item lists. A request with a session that it did
 * not give is answered 401.
 *
 * It reads HTTP itself: the client sends its parameters in the query too, some of them unencoded
 * (JSON there), a request line that the JDK's HttpServer refuses. Parameters are read from the form
 * body and URL-decoded, as a real server reads them.
 */
package net.jalsavo.papyrus.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer {

	/** How long a session lasts, in seconds, as users/login reports it. */
	private static final long SESSION_SECONDS = 3600;

	private static class User {
		final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();
		final List<JSONObject> purchases = new ArrayList<JSONObject>();
		int receiptVersion;
	}

	private final ServerSocket mSocket;
	private Thread mAcceptor;
	private final Map<String, String> mSessions = new HashMap<String, String>();
	private final Map<String, User> mUsers = new HashMap<String, User>();
	private final Map<String, List<String>> mProducts = new HashMap<String, List<String>>();

	private CloudServer(ServerSocket socket) {
		mSocket = socket;
	}

	/** Starts the server on loopback port 443 (the port of the cloud URL). */
	public static CloudServer start() throws Exception {
		SSLContext context = StoreServer.makeSSLContext();
		ServerSocket socket = context.getServerSocketFactory().createServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 50);
		final CloudServer server = new CloudServer(socket);
		server.mAcceptor = new Thread(new Runnable() {
			public void run() {
				server.acceptLoop();
			}
		}, "CloudServer");
		server.mAcceptor.setDaemon(true);
		server.mAcceptor.start();
		return server;
	}

	/** Tells the server which items a product holds (the store's catalog); items/list sends them. */
	public synchronized void addProduct(String productId, String... itemIds) {
		mProducts.put(productId, Arrays.asList(itemIds));
	}

	/** Stops serving; the port is free again when this returns. */
	public void stop() throws IOException {
		mSocket.close();
		// the port is let go only once the acceptor has left its accept call
		try {
			mAcceptor.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void acceptLoop() {
		while (!mSocket.isClosed()) {
			try {
				final Socket socket = mSocket.accept();
				Thread worker = new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}, "CloudServer-connection");
				worker.setDaemon(true);
				worker.start();
			} catch (IOException e) {
				// closed by stop(), or one failed handshake
			}
		}
	}

	private void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			String requestLine = readLine(in);
			int length = 0;
			for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length"))
					length = Integer.parseInt(line.substring(colon + 1).trim());
			}
			byte[] body = new byte[length];
			for (int read = 0; read < length; ) {
				int n = in.read(body, read, length - read);
				if (n < 0) throw new IOException("body cut short");
				read += n;
			}
			// "POST /v1/<path>?<params> HTTP/1.1"; the unencoded params may hold spaces.
			String target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' '));
			int query = target.indexOf('?');
			String path = query < 0 ? target : target.substring(0, query);
			Object[] reply;
			try {
				reply = answer(path.startsWith("/v1/") ? path.substring(4) : path, form(new String(body, "UTF-8")));
			} catch (JSONException e) {
				reply = new Object[] { 400, error(400) };
			}
			byte[] bytes = reply[1].toString().getBytes("UTF-8");
			OutputStream out = socket.getOutputStream();
			out.write(("HTTP/1.1 " + reply[0] + " " + (((Integer) reply[0]) == 200 ? "OK" : "Error") + "\r\n"
					+ "Content-Type: application/json; charset=utf-8\r\n"
					+ "Content-Length: " + bytes.length + "\r\n"
					+ "Connection: close\r\n\r\n").getBytes("UTF-8"));
			out.write(bytes);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private synchronized Object[] answer(String path, Map<String, String> p) throws JSONException {
		if (path.equals("users/login")) {
			String userId = p.get("user_id");
			String deviceId = p.get("device_id");
			if (userId == null || deviceId == null) return new Object[] { 400, error(400) };
			User user = mUsers.get(userId);
			if (user == null) {
				user = new User();
				mUsers.put(userId, user);
			}
			String sessionKey = UUID.randomUUID().toString();
			mSessions.put(sessionKey, userId);
			return new Object[] { 200, new JSONObject().put("session_key", sessionKey)
					.put("session_expired", SESSION_SECONDS)
					.put("device_status", user.devices.containsKey(deviceId) ? "normal" : "unregistered") };
		}
		String userId = mSessions.get(p.get("session_key"));
		if (userId == null) return new Object[] { 401, error(401) };
		User user = mUsers.get(userId);

		if (path.equals("devices/register")) {
			String deviceId = p.get("device_id");
			if (deviceId == null) return new Object[] { 400, error(400) };
			user.devices.put(deviceId, new JSONObject().put("device_id", deviceId)
					.put("device_name", value(p, "device_name")).put("device_type", value(p, "device_type"))
					.put("status", "normal"));
			return new Object[] { 200, error(0) };
		}
		if (path.equals("devices/list")) {
			return new Object[] { 200, new JSONArray(user.devices.values()) };
		}
		if (path.equals("devices/unregister")) {
			// error 1: no such device of this user
			return new Object[] { 200, error(user.devices.remove(value(p, "unregister_device_id")) != null ? 0 : 1) };
		}
		if (path.equals("purchases/register")) {
			String productId = p.get("product_id");
			String purchaseInfo = p.get("purchase_info");
			if (productId == null || purchaseInfo == null) return new Object[] { 400, error(400) };
			user.receiptVersion++;
			user.purchases.add(new JSONObject().put("product_id", productId).put("app_id", value(p, "app_id"))
					.put("purchase_info", new JSONObject(purchaseInfo)).put("version", user.receiptVersion));
			return new Object[] { 200, error(0).put("receipt_version", user.receiptVersion) };
		}
		if (path.equals("purchases/request")) {
			// the newest purchase of this product, or of a product holding this item
			String itemId = value(p, "item_id");
			for (int i = user.purchases.size() - 1; i >= 0; i--) {
				JSONObject purchase = user.purchases.get(i);
				String productId = purchase.getString("product_id");
				if (productId.equals(itemId) || itemsOf(productId).contains(itemId))
					return new Object[] { 200, new JSONObject().put("product_id", productId)
							.put("purchase_info", purchase.getJSONObject("purchase_info")) };
			}
			return new Object[] { 404, error(404) };
		}
		if (path.equals("items/list")) {
			// the items of this app's purchases registered after the given receipt version
			String version = p.get("receipt_version");
			int since = version == null ? 0 : Integer.parseInt(version);
			Set<String> items = new LinkedHashSet<String>();
			for (JSONObject purchase : user.purchases) {
				if (purchase.getInt("version") > since && purchase.getString("app_id").equals(value(p, "app_id")))
					items.addAll(itemsOf(purchase.getString("product_id")));
			}
			JSONArray list = new JSONArray();
			for (String item : items)
				list.put(new JSONObject().put("identifier", item));
			return new Object[] { 200, new JSONObject().put("receipt_version", user.receiptVersion).put("items", list) };
		}
		return new Object[] { 404, error(404) };
	}

	private List<String> itemsOf(String productId) {
		List<String> items = mProducts.get(productId);
		return items != null ? items : new ArrayList<String>();
	}

	private static JSONObject error(int code) throws JSONException {
		return new JSONObject().put("error", code);
	}

	private static String value(Map<String, String> p, String name) {
		String value = p.get(name);
		return value != null ? value : "";
	}

	/** Form body "a=1&b=2"; names and values are URL-decoded (UTF-8), as a real server does. */
	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
			if (c != '\r') line.write(c);
		}
		return line.toString("UTF-8");
	}
}
