/*
 * Runs CloudHelper's cloud requests under Robolectric against a local CloudServer and checks what
 * comes back through a CloudHelperDelegate. Each delegate callback adds one entry to a shared
 * list, and next() idles the main looper until an entry arrives, then takes the oldest. The main
 * test runs one chain of calls in order: login, device register, list and unregister, purchase
 * register and lookup, item listing, and two timed syncs. Each step reads its own answer before
 * the next call is made. Other tests check the error callback for an unknown session and for a
 * dropped connection, and how the login parameters are encoded.
 */
package net.jalsavo.papyrus.cloud;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusCatalogStorage;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.bookstore.MainStore;
import net.jalsavo.papyrus.bookstore.MyBooksStorage;
import net.jalsavo.papyrus.bookstore.PurchaseInfo;
import net.jalsavo.papyrus.bookstore.StoreCatalog;
import net.jalsavo.papyrus.bookstore.StoreProduct;
import net.jalsavo.papyrus.stubs.CloudServer;
import net.jalsavo.papyrus.stubs.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The cloud calls of CloudHelper against the replacement cloud server. */
@RunWith(RobolectricTestRunner.class)
public class CloudHelperTest {
	private CloudServer server;
	/**
	 * Entries are kept in arrival order; index 0 is the response and index 1 is null for
	 * onCloudResponse or the error code for onCloudResponseWithError.
	 */
	private final List<Object[]> answers = new ArrayList<Object[]>();
	/**
	 * Registered in setUp and removed in tearDown, because CloudHelper's addDelegate and
	 * delDelegate are static.
	 */
	private final CloudHelperDelegate delegate = new CloudHelperDelegate() {
		public void onCloudResponse(HttpCommon.CloudResponse response) {
			answers.add(new Object[] { response, null });
		}
		public void onCloudResponseWithError(HttpCommon.CloudResponse response, int errorCode) {
			answers.add(new Object[] { response, errorCode });
		}
	};

	@Before
	public void setUp() throws Exception {
		BaseKit.getInstance().initialize(RuntimeEnvironment.getApplication());
		// the machine's network, as Wi-Fi (MyBooksStorage's download timer asks for it)
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// ShadowNetworkInfo.newInstance takes no type name, so the field is set directly and
		// getTypeName then gives "WIFI".
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both the active-network lookup and the lookup by type are set, so code asking either way
		// sees a connected Wi-Fi network.
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		server = CloudServer.start();
		CloudHelper.addDelegate(delegate);
	}

	@After
	public void tearDown() throws Exception {
		CloudHelper.delDelegate(delegate);
		// Stops any sync a test started, so its timer does not keep sending requests into the next
		// test.
		CloudHelper.stopSyncProcess();
		// droppedConnectionGetsTheErrorPath stops the server itself and sets this field to null.
		if (server != null) server.stop();
	}

	/** The next answer that reaches the delegate: { response, error code or null }. */
	private Object[] next() throws InterruptedException {
		// At most 1000 rounds of 10 ms, so about 10 seconds. Each round idles the main looper so
		// that callbacks posted to it run on this thread.
		for (int i = 0; i < 1000 && answers.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		assertFalse("no answer reached the delegate", answers.isEmpty());
		// Taking index 0 hands out answers in the order they arrived.
		return answers.remove(0);
	}

	private HttpCommon.CloudResponse response() throws InterruptedException {
		Object[] answer = next();
		// A non-null code means the error callback was used, and the test fails here.
		assertNull("error", answer[1]);
		return (HttpCommon.CloudResponse) answer[0];
	}

	/** Each test has a new app folder: the library's shared instances start again there. */
	private static void clearShared(Class<?> type, String field) throws Exception {
		// Only static fields fit here: set(null, ...) ignores the receiver for a static field but
		// throws NullPointerException for an instance field.
		Field shared = type.getDeclaredField(field);
		shared.setAccessible(true);
		shared.set(null, null);
	}

	@Test
	public void cloudCallsReachTheServerAndTheirDelegates() throws Exception {
		// Cleared before the catalog is written, so getMainStore below builds from this test's
		// catalog rather than an instance left by an earlier test.
		clearShared(MainStore.class, "sMainStore");
		clearShared(MyBooksStorage.class, "sMainStorage");
		clearShared(PapyrusCatalogStorage.class, "sDefaultStorage");
		PapyrusCatalog cloudCatalog = new PapyrusCatalog("CloudCatalog", false);
		new File(cloudCatalog.getResourcePath()).mkdirs();
		FileOutputStream out = new FileOutputStream(cloudCatalog.getResourcePath() + "/catalog.bon");
		// Three items: PAID holds BookA and BookB, and FREE holds BookC. The server is given the
		// same products below.
		out.write(("{ title: Cloud, version: \"1\", items: { BookA: { title: \"Book A\" }, BookB: { title: \"Book B\" },\n"
				+ "BookC: { title: \"Book C\" } }, products: { PAID: { items: [ BookA, BookB ] },\n"
				+ "FREE: { free-of-charge: yes, items: [ BookC ] } } }").getBytes("UTF-8"));
		out.close();
		PapyrusCatalogStorage.getDefaultStorage().addCatalog(new PapyrusCatalog("CloudCatalog", false));
		MainStore store = MainStore.getMainStore();
		StoreCatalog catalog = store.getCatalogForIdentifier("CloudCatalog");
		StoreProduct free = catalog.getProductForIdentifier("FREE"), paid = catalog.getProductForIdentifier("PAID");
		server.addProduct("FREE", "BookC");
		server.addProduct("PAID", "BookA", "BookB");

		CloudHelper.requestUsersLogin("reader@example", "token-1");
		UsersLogin.Data login = (UsersLogin.Data) response().getData();
		// The session key that CloudHelper keeps after login must be the one in the login answer.
		assertEquals(login.getSessionKey(), CloudHelper.getSessionKey());
		assertEquals("unregistered", login.getDeviceStatus());

		// a model name with '&', '=' and non-ASCII text, which comes back in a list over 1024 bytes
		ShadowBuild.setModel("Tab & Note = " + String.join("", Collections.nCopies(400, "\uac24\ub7ed\uc2dc")));
		CloudHelper.requestDevicesRegister();
		assertEquals(0, ((HttpCommon.ErrorData) response().getData()).getError());
		CloudHelper.requestDevicesList(DevicesList.PURPOSE_QUERY);
		HttpCommon.CloudResponse list = response();
		assertEquals(DevicesList.PURPOSE_QUERY, list.getPurpose());
		DevicesList.DeviceInfo device = ((DevicesList.Data) list.getData()).getDeviceInfoList().get(0);
		assertEquals(CloudHelper.getMyDeviceId(), device.getDeviceId());
		// The device name is the model, with the manufacturer in parentheses.
		assertEquals(android.os.Build.MODEL + "(" + android.os.Build.MANUFACTURER + ")", device.getDeviceName());
		CloudHelper.requestDevicesUnregister(device.getDeviceId(), DevicesUnregister.PURPOSE_UNREGISTER_ONLY);
		assertEquals(0, ((HttpCommon.ErrorData) response().getData()).getError());
		CloudHelper.requestDevicesList(DevicesList.PURPOSE_DEVICE_EXCHANGE);
		// Once unregistered, the device no longer appears in the list.
		assertTrue(((DevicesList.Data) response().getData()).getDeviceInfoList().isEmpty());

		// A purchase registered by the caller, then one that MainStore records while logged in.
		CloudHelper.requestPurchasesRegister("PAID", new PurchaseInfo("receipt-1", "inapp", "google"));
		// The first registration gets receipt version 1.
		assertEquals(1, ((PurchasesRegister.Data) response().getData()).getReceiptVersion());
		// Buying the free product while logged in makes MainStore send the registration itself;
		// its answer, version 2, reaches the same delegate.
		store.purchaseProduct(free, null, 0);
		assertEquals(2, ((PurchasesRegister.Data) response().getData()).getReceiptVersion());
		assertEquals(2, CloudHelper.getReceiptVersion());

		CloudHelper.requestPurchasesRequest("BookB");
		// Asking about BookB gives the product that contains it, and the store then holds the
		// receipt registered above for PAID.
		assertEquals("PAID", ((PurchasesRequest.Data) response().getData()).getProductId());
		assertEquals("receipt-1", store.getPurchaseInfoForProduct(paid).getReceipt());

		CloudHelper.requestAllItemsList();
		HttpCommon.CloudResponse all = response();
		assertEquals(ItemsList.PURPOSE_QUERY, all.getPurpose());
		ArrayList<String> items = ((ItemsList.Data) all.getData()).getItemIdList();
		assertEquals(Arrays.asList("BookA", "BookB", "BookC"), items);
		// Adds the listed items to MyBooksStorage, taking their titles from catalog.bon.
		assertTrue(CloudHelper.addCloudItemsToMyBookStorage("CloudCatalog", items));
		assertEquals("Book B", MyBooksStorage.getMainStorage().getItemForIdentifier("BookB").getTitle());

		// The sync asks for what came after the stored receipt version.
		CloudHelper.setReceiptVersion(1);
		CloudHelper.startSyncProcess();
		// Advances the main looper's clock without a real wait, so the sync's timed request runs.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		HttpCommon.CloudResponse sync = response();
		assertEquals(ItemsList.PURPOSE_SYNC, sync.getPurpose());
		assertEquals(1, ((ItemsList.Response) sync).getRequestReceiptVersion());
		assertEquals(Arrays.asList("BookC"), ((ItemsList.Data) sync.getData()).getItemIdList());

		// The sync stored the server's version: the next one, five minutes on, gets nothing again.
		shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(5));
		sync = response();
		// The sync stored version 2, so this request asks from 2 and finds nothing newer.
		assertEquals(2, ((ItemsList.Response) sync).getRequestReceiptVersion());
		assertTrue(((ItemsList.Data) sync.getData()).getItemIdList().isEmpty());
	}

	@Test
	public void unknownSessionGetsTheErrorPath() throws Exception {
		CloudHelper.setSessionKey("no-such-session");
		CloudHelper.requestDevicesList(DevicesList.PURPOSE_QUERY);
		// Wrapping the answer array in a list lets one assertEquals compare both slots: no
		// response and error 401.
		assertEquals(Arrays.asList(null, 401), Arrays.asList(next()));
	}

	@Test
	public void droppedConnectionGetsTheErrorPath() throws Exception {
		// the server reads the request and closes the connection without an answer
		server.stop();
		server = null;
		// Binds loopback port 443 in place of the stopped server, using StoreServer's SSL context.
		HttpsServer dropping = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		dropping.setHttpsConfigurator(new HttpsConfigurator(StoreServer.makeSSLContext()));
		dropping.createContext("/", exchange -> {
			// The request body is read in full before the handler throws, so the exchange is
			// closed without any response being sent.
			exchange.getRequestBody().readAllBytes();
			throw new IOException("connection dropped");
		});
		dropping.start();
		try {
			CloudHelper.setSessionKey("session-1");
			CloudHelper.requestDevicesList(DevicesList.PURPOSE_QUERY);
			assertEquals(Arrays.asList(null, 404), Arrays.asList(next()));
		} finally {
			// A delay of zero stops the server at once, without waiting for open exchanges.
			dropping.stop(0);
		}
	}

	@Test
	public void loginSendsItsValuesWhole() throws Exception {
		// The values hold '+', '=' and '&'. Splitting and decoding below gives them back only if
		// getParamsString encodes each one.
		String params = new UsersLogin.Parameters("reader+1@example", "token=1", "device-1").setPasswd("p&ss=w+rd").getParamsString();
		Map<String, String> sent = new HashMap<String, String>();
		for (String pair : params.split("&")) {
			// Splits at the first '=' only, so an encoded value cannot shift where the key ends.
			sent.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		}
		assertEquals("reader+1@example", sent.get("user_id"));
		assertEquals("token=1", sent.get("access_token"));
		assertEquals("p&ss=w+rd", sent.get("passwd"));
	}
}
