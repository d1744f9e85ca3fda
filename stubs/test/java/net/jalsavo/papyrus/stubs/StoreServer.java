/*
 * Stands in for the store server, which cannot be had. It answers the requests of
 * net.jalsavo.papyrus.bookstore on one loopback port, plain http and https alike: the first byte
 * of a connection tells a TLS handshake from a plain request. The https side uses the build's key
 * store, which javax.net.ssl.trustStore names. Its answers are computed from a store folder:
 *   catalogs/<catalog>/catalog.bon (and the files beside it)   the current catalogs
 *   items/<item>/book.bon (and the files beside it)            the books
 *   images/<catalog>/<name>                                    the store images
 *   coupons.bon   { <code>: <product>, ... }
 * and from what it has issued to each device (coupon and gift receipts, events done, push
 * tokens). Catalogs and items are sent as zips made from their folders.
 */
package net.jalsavo.papyrus.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Each accepted connection on the front port gets its own thread, which relays bytes both ways
 * between the client and one of two internal JDK servers (plain or TLS) listening on free loopback
 * ports; both servers route every /store/ path to handle. handle splits the path into an app or
 * purchase part plus a command, and the two synchronized handlers share the receipt map, its
 * counter, the event products and the push tokens, which live only in memory. Catalog, coupon and
 * item files are read again on every request, so changes to the store folder take effect on the
 * next call. stop closes the front port and waits for the acceptor before stopping both internal
 * servers.
 */
public class StoreServer implements HttpHandler {
	private static final int SHOWCASE_PAGE = 10;

	private final File mFolder;
	private final ServerSocket mFront;
	private final Thread mAcceptor;
	private final HttpServer mHttp;
	private final HttpsServer mHttps;
	// receipt -> {product, receipt-type, device}
	private final Map<String, String[]> mReceipts = new LinkedHashMap<String, String[]>();
	// device -> products of the events it has done
	private final Map<String, Set<String>> mEventProducts = new HashMap<String, Set<String>>();
	private final Set<String> mTokens = new HashSet<String>();
	private int mNextReceipt = 1;

	/**
	 * Serves the store folder on the loopback port given (0 picks a free one) until stop.
	 */
	public StoreServer(File folder, int port) throws Exception {
		SSLContext sslContext = makeSSLContext();
		mFolder = folder;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		mFront = new ServerSocket();
		mFront.setReuseAddress(true);
		mFront.bind(new InetSocketAddress(loopback, port), 50);
		mHttp = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		mHttps = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
		mHttps.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		mHttp.createContext("/store/", this);
		mHttps.createContext("/store/", this);
		mHttp.start();
		mHttps.start();
		mAcceptor = new Thread("store-server") {
			public void run() {
				accept();
			}
		};
		mAcceptor.setDaemon(true);
		mAcceptor.start();
	}

	/** Stops serving; the port is free again when this returns. */
	public void stop() throws IOException {
		mFront.close();
		// the port is let go only once the acceptor has left its accept call
		try {
			mAcceptor.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		mHttp.stop(0);
		mHttps.stop(0);
	}

	public static SSLContext makeSSLContext() throws Exception {
		// the build's key store, which the test JVM also trusts
		String path = System.getProperty("javax.net.ssl.trustStore");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		InputStream in = new FileInputStream(path);
		try {
			keyStore.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	// ---- One port for both schemes: each connection is passed on to the http or https server ----

	private void accept() {
		while (!mFront.isClosed()) {
			try {
				final Socket client = mFront.accept();
				Thread t = new Thread("store-server-connection") {
					public void run() {
						forward(client);
					}
				};
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop
			}
		}
	}

	private void forward(Socket client) {
		try {
			PushbackInputStream in = new PushbackInputStream(client.getInputStream());
			int first = in.read();
			if (first < 0) {
				client.close();
				return;
			}
			in.unread(first);
			// 0x16 starts a TLS handshake record
			InetSocketAddress target = (first == 0x16) ? mHttps.getAddress() : mHttp.getAddress();
			Socket server = new Socket(target.getAddress(), target.getPort());
			Thread back = pipe(server.getInputStream(), client.getOutputStream(), client, server);
			pipe(in, server.getOutputStream(), server, client).join();
			back.join();
			server.close();
		} catch (Exception e) {
		}
		try {
			client.close();
		} catch (IOException ignored) {
		}
	}

	private static Thread pipe(final InputStream in, final OutputStream out, final Socket to, final Socket from) {
		Thread t = new Thread("store-server-pipe") {
			public void run() {
				byte[] buf = new byte[8192];
				try {
					int n;
					while ((n = in.read(buf)) >= 0) {
						out.write(buf, 0, n);
						out.flush();
					}
					to.shutdownOutput();
				} catch (IOException e) {
					try {
						to.close();
						from.close();
					} catch (IOException ignored) {
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}

	// ---- Requests ----

	public void handle(HttpExchange exchange) throws IOException {
		try {
			String[] path = exchange.getRequestURI().getPath().split("/");
			// "", "store", <AppID or purchase>, <command>.php
			Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
			if (path.length != 4 || !path[3].endsWith(".php")) {
				reply(exchange, 404, null);
				return;
			}
			String command = path[3].substring(0, path[3].length() - 4);
			if (path[2].equals("purchase")) {
				handlePurchase(exchange, command, form);
			} else {
				handleApp(exchange, command, form);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(exchange, 500, null);
		} finally {
			exchange.close();
		}
	}

	private synchronized void handleApp(HttpExchange exchange, String command, Map<String, String> form) throws IOException {
		String device = form.get("device");
		if (command.equals("catalog")) {
			File folder = new File(mFolder, "catalogs/" + form.get("catalog"));
			Map<String, Object> catalog = readCatalog(form.get("catalog"));
			if (catalog == null) {
				reply(exchange, 404, null);
			} else if (String.valueOf(catalog.get("version")).equals(form.get("version"))) {
				// nothing newer than the version the device holds
				reply(exchange, 412, null);
			} else {
				sendFile(exchange, zip(folder), form.get("catalog") + ".zip", form.get("offset"));
			}
		} else if (command.equals("image")) {
			File images = new File(mFolder, "images");
			File file = new File(images, form.get("catalog") + "/" + form.get("name"));
			if (!file.isFile() || !isInside(file, images)) {
				reply(exchange, 404, null);
			} else {
				sendFile(exchange, readAll(new FileInputStream(file)), file.getName(), form.get("offset"));
			}
		} else if (command.equals("showcase") || command.equals("banner")) {
			String key = command + "s";
			Map<String, Object> catalog = readCatalog(form.get("catalog"));
			List<Object> entries = (catalog == null) ? null : getList(getMap(catalog, key), form.get("name"));
			if (entries == null) {
				reply(exchange, 404, null);
				return;
			}
			if (command.equals("showcase")) {
				// "page" is the number of entries the device already holds: the next ones follow
				int from = Math.min(parseInt(form.get("page")), entries.size());
				entries = entries.subList(from, Math.min(from + SHOWCASE_PAGE, entries.size()));
			}
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			Map<String, Object> named = new LinkedHashMap<String, Object>();
			named.put(form.get("name"), entries);
			data.put(key, named);
			Map<String, Object> items = new LinkedHashMap<String, Object>();
			Map<String, Object> catalogItems = getMap(catalog, "items");
			for (Object entry : entries) {
				Object id = (entry instanceof Map) ? ((Map<?, ?>)entry).get("id") : null;
				if (catalogItems != null && catalogItems.get(id) != null) {
					items.put((String)id, catalogItems.get(id));
				}
			}
			data.put("items", items);
			reply(exchange, 200, bon(data, "").getBytes("UTF-8"));
		} else if (command.equals("item")) {
			String product = form.get("product");
			File items = new File(mFolder, "items");
			File folder = new File(items, String.valueOf(form.get("item")));
			if (!new File(folder, "book.bon").isFile() || !isInside(folder, items) || !productHasItem(product, form.get("item"))) {
				reply(exchange, 404, null);
			} else if (!isValidReceipt(device, product, form.get("receipt"))) {
				reply(exchange, 402, null);
			} else {
				sendFile(exchange, zip(folder), form.get("item") + ".zip", form.get("offset"));
			}
		} else if (command.equals("event")) {
			Map<String, Object> event = getMap(getMap(readAnyCatalogWith("events", form.get("event")), "events"), form.get("event"));
			if (event == null) {
				reply(exchange, 404, null);
				return;
			}
			if (event.get("product") != null) {
				getEventProducts(device).add((String)event.get("product"));
			}
			reply(exchange, 200, null);
		} else if (command.equals("subscribe")) {
			reply(exchange, isValidReceipt(device, form.get("product"), form.get("receipt")) ? 200 : 403, null);
		} else if (command.equals("gift")) {
			String product = form.get("product");
			Map<String, Object> productDict = getMap(getMap(readAnyCatalogWith("products", product), "products"), product);
			Object gift = (productDict == null) ? null : productDict.get("gift");
			if (gift == null) {
				reply(exchange, 404, null);
			} else if (!isValidReceipt(device, product, form.get("receipt"))) {
				reply(exchange, 403, null);
			} else {
				String receipt = issueReceipt((String)gift, "gift", device);
				String json = String.format("{\"product\":\"%s\",\"receipt\":\"%s\",\"receipt-type\":\"gift\",\"store\":\"jalsavo\"}", gift, receipt);
				reply(exchange, 200, json.getBytes("UTF-8"));
			}
		} else if (command.equals("push")) {
			String token = device + "/" + form.get("device-token");
			if ("register".equals(form.get("action"))) {
				mTokens.add(token);
				reply(exchange, 200, null);
			} else {
				reply(exchange, ("unregister".equals(form.get("action")) && mTokens.remove(token)) ? 200 : 404, null);
			}
		} else {
			reply(exchange, 404, null);
		}
	}

	private synchronized void handlePurchase(HttpExchange exchange, String command, Map<String, String> form) throws IOException {
		String device = form.get("device");
		if (command.equals("coupon") && "register".equals(form.get("action"))) {
			Map<String, Object> coupons = readBonFile(new File(mFolder, "coupons.bon"));
			Object product = (coupons == null) ? null : coupons.get(form.get("coupon"));
			if (product == null) {
				reply(exchange, 404, null);
				return;
			}
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			data.put("product", product);
			data.put("receipt", issueReceipt((String)product, "coupon", device));
			reply(exchange, 200, bon(data, "").getBytes("UTF-8"));
		} else if (command.equals("receipt") && "verify".equals(form.get("action"))) {
			reply(exchange, isValidReceipt(device, form.get("product"), form.get("receipt")) ? 200 : 403, null);
		} else if (command.equals("receipt") && form.get("action") == null) {
			// restore: the receipts of the type asked for, issued to this device
			List<Object> purchases = new ArrayList<Object>();
			for (Map.Entry<String, String[]> entry : mReceipts.entrySet()) {
				String[] info = entry.getValue();
				if (info[1].equals(form.get("receipt-type")) && info[2].equals(device)) {
					Map<String, Object> purchase = new LinkedHashMap<String, Object>();
					purchase.put("product", info[0]);
					purchase.put("receipt", entry.getKey());
					purchase.put("receipt-type", info[1]);
					purchase.put("store", "jalsavo");
					purchases.add(purchase);
				}
			}
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			data.put("purchases", purchases);
			reply(exchange, 200, bon(data, "").getBytes("UTF-8"));
		} else {
			reply(exchange, 404, null);
		}
	}

	// ---- Purchases ----

	private String issueReceipt(String product, String type, String device) {
		String receipt = String.format("%s-%06d-%s", type.toUpperCase(), mNextReceipt++, product);
		mReceipts.put(receipt, new String[] { product, type, device });
		return receipt;
	}

	private Set<String> getEventProducts(String device) {
		Set<String> products = mEventProducts.get(device);
		if (products == null) {
			products = new HashSet<String>();
			mEventProducts.put(device, products);
		}
		return products;
	}

	/**
	 * A receipt this server issued for the product, or the free-of-charge receipt of a product
	 * that is free or that an event done on this device gives.
	 */
	private boolean isValidReceipt(String device, String product, String receipt) {
		if (product == null || receipt == null) {
			return false;
		}
		String[] info = mReceipts.get(receipt);
		if (info != null) {
			return info[0].equals(product);
		}
		if (!receipt.equals("__FREEOFCHARGE__:" + product)) {
			return false;
		}
		Map<String, Object> productDict = getMap(getMap(readAnyCatalogWith("products", product), "products"), product);
		return (productDict != null && "yes".equals(productDict.get("free-of-charge"))) || getEventProducts(device).contains(product);
	}

	/**
	 * A product without an item list holds every item of its catalog.
	 */
	private boolean productHasItem(String product, String item) {
		Map<String, Object> catalog = readAnyCatalogWith("products", product);
		Map<String, Object> productDict = getMap(getMap(catalog, "products"), product);
		if (productDict == null) {
			return false;
		}
		List<Object> items = getList(productDict, "items");
		return (items == null || items.isEmpty()) ? getMap(getMap(catalog, "items"), item) != null : items.contains(item);
	}

	// ---- Store folder ----

	private Map<String, Object> readCatalog(String identifier) {
		File catalogs = new File(mFolder, "catalogs");
		File file = new File(catalogs, identifier + "/catalog.bon");
		return (identifier != null && isInside(file.getParentFile(), catalogs)) ? readBonFile(file) : null;
	}

	private Map<String, Object> readAnyCatalogWith(String key, String identifier) {
		String[] names = new File(mFolder, "catalogs").list();
		if (names != null && identifier != null) {
			Arrays.sort(names);
			for (String name : names) {
				Map<String, Object> catalog = readCatalog(name);
				if (getMap(getMap(catalog, key), identifier) != null) {
					return catalog;
				}
			}
		}
		return null;
	}

	private static boolean isInside(File file, File folder) {
		try {
			return file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private static Map<String, Object> readBonFile(File file) {
		try {
			Object value = new BonReader(new String(readAll(new FileInputStream(file)), "UTF-8")).readValue();
			return (value instanceof Map) ? getMap(value) : null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The folder's files, sorted, with fixed times, so the same folder always gives the same bytes
	 * and a download can go on from an offset.
	 */
	private static byte[] zip(File folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		addToZip(zip, folder, "");
		zip.close();
		return bytes.toByteArray();
	}

	private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
		String[] names = folder.list();
		Arrays.sort(names);
		for (String name : names) {
			File file = new File(folder, name);
			if (file.isDirectory()) {
				addToZip(zip, file, prefix + name + "/");
			} else {
				ZipEntry entry = new ZipEntry(prefix + name);
				entry.setTime(0);
				zip.putNextEntry(entry);
				zip.write(readAll(new FileInputStream(file)));
				zip.closeEntry();
			}
		}
	}

	// ---- HTTP ----

	private static void sendFile(HttpExchange exchange, byte[] data, String filename, String offsetValue) throws IOException {
		int offset = Math.min(parseInt(offsetValue), data.length);
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.getResponseHeaders().set("Content-Transfer-Type", "local");
		exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + filename);
		reply(exchange, 200, Arrays.copyOfRange(data, offset, data.length));
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		if (body == null || body.length == 0) {
			exchange.sendResponseHeaders(status, -1);
		} else {
			exchange.sendResponseHeaders(status, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/**
	 * The requests join keys and values as they are, without URL encoding.
	 */
	private static Map<String, String> parseForm(byte[] body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(body, "UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return form;
	}

	private static int parseInt(String value) {
		try {
			return Math.max(0, Integer.parseInt(value));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) >= 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	// ---- BON ----

	@SuppressWarnings("unchecked")
	private static Map<String, Object> getMap(Object value) {
		return (value instanceof Map) ? (Map<String, Object>)value : null;
	}

	private static Map<String, Object> getMap(Map<String, Object> map, String key) {
		return (map == null) ? null : getMap(map.get(key));
	}

	@SuppressWarnings("unchecked")
	private static List<Object> getList(Map<String, Object> map, String key) {
		Object value = (map == null) ? null : map.get(key);
		return (value instanceof List) ? (List<Object>)value : null;
	}

	private static String bon(Object value, String indent) {
		StringBuilder text = new StringBuilder();
		if (value instanceof Map) {
			text.append("{\n");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet()) {
				text.append(indent).append('\t').append(entry.getKey()).append(": ");
				text.append(bon(entry.getValue(), indent + "\t")).append(",\n");
			}
			text.append(indent).append('}');
		} else if (value instanceof List) {
			text.append("[\n");
			for (Object element : (List<?>)value) {
				text.append(indent).append('\t').append(bon(element, indent + "\t")).append(",\n");
			}
			text.append(indent).append(']');
		} else {
			text.append('"').append(String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		return text.toString();
	}

	/**
	 * Maps, arrays, quoted strings and bare words, with optional trailing commas.
	 */
	private static class BonReader {
		private final String mText;
		private int mPos;

		BonReader(String text) {
			mText = text;
		}

		Object readValue() {
			skipSpace();
			if (mPos >= mText.length()) {
				return null;
			}
			char c = mText.charAt(mPos);
			if (c == '{') {
				mPos++;
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				while (skipSpace() && mText.charAt(mPos) != '}') {
					String key = readWord(":");
					skipSpace();
					mPos++;
					map.put(key, readValue());
					skipSeparator();
				}
				mPos++;
				return map;
			} else if (c == '[') {
				mPos++;
				List<Object> list = new ArrayList<Object>();
				while (skipSpace() && mText.charAt(mPos) != ']') {
					list.add(readValue());
					skipSeparator();
				}
				mPos++;
				return list;
			}
			return readWord(",}]\n");
		}

		private String readWord(String ends) {
			skipSpace();
			if (mText.charAt(mPos) == '"') {
				StringBuilder word = new StringBuilder();
				for (mPos++; mText.charAt(mPos) != '"'; mPos++) {
					if (mText.charAt(mPos) == '\\') {
						mPos++;
					}
					word.append(mText.charAt(mPos));
				}
				mPos++;
				return word.toString();
			}
			int start = mPos;
			while (mPos < mText.length() && ends.indexOf(mText.charAt(mPos)) < 0) {
				mPos++;
			}
			return mText.substring(start, mPos).trim();
		}

		private boolean skipSpace() {
			while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
				mPos++;
			}
			return mPos < mText.length();
		}

		private void skipSeparator() {
			skipSpace();
			if (mPos < mText.length() && mText.charAt(mPos) == ',') {
				mPos++;
			}
		}
	}
}
