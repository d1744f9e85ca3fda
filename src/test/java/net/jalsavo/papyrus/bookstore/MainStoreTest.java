/*
 * Drives the store client through MainStore against a local store server and checks the results
 * through a recording observer. setUp sets up the pieces in a fixed order: a connected Wi-Fi
 * network, a fresh app folder with the library's static instances cleared, the server on the port
 * taken from the Store/Host setting, and only then the store with its recorder. Callbacks arrive
 * on other threads or through the main looper. Each test therefore issues a call and blocks in
 * waitFor, which pumps the looper and sleeps until the recorder has seen the callback name. Some
 * tests stop the store server and bind a bare server with a scripted handler to the same port in
 * its place, so the store's requests reach that server.
 */
package net.jalsavo.papyrus.bookstore;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.jalsavo.papyrus.PapyrusBannerView;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookStorage;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCatalogStorage;
import net.jalsavo.papyrus.PapyrusCover;
import net.jalsavo.papyrus.PapyrusObjectViewFactory;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusSettings;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.stubs.StoreServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The store through MainStore and its observer calls, against the replacement store server
 * on the port that the setting Store/Host names.
 */
@RunWith(RobolectricTestRunner.class)
public class MainStoreTest {
	/**
	 * Resolved against the process's working directory, not the classpath.
	 */
	private static final File STORE_FOLDER = new File("stubs/test/resources/store");

	/**
	 * Every recorded call in order, as its name with its argument list. It feeds the failure
	 * message and the checks that a callback never came. Both maps are guarded by the lock on this
	 * list.
	 */
	private final List<String> mCalls = new ArrayList<String>();
	/**
	 * Holds the last arguments for each callback name. waitFor removes the entry, so waiting on
	 * the same name twice needs two calls. A second call made before the first is consumed
	 * overwrites it.
	 */
	private final Map<String, Object[]> mArgs = new HashMap<String, Object[]>();
	/**
	 * Null once a test has stopped it to put a bare server on its port.
	 */
	private StoreServer mServer;
	private int mPort;
	private Activity mActivity;
	private MainStore mStore;
	private StoreCatalog mCatalog;

	@Before
	public void setUp() throws Exception {
		// the machine's network, as Wi-Fi
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Gives the network info the type name WIFI.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		ConnectivityManager connectivity = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		// The active network and the lookup by type both report the same Wi-Fi info.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// Built through setup, so it is created, started and resumed. It serves as the context for
		// BaseKit and as the parent of the banner views.
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		BaseKit.getInstance().initialize(mActivity);
		// each test has a new app folder: the library's shared instances start again there
		ReflectionHelpers.setStaticField(MainStore.class, "sMainStore", null);
		// With these fields null, the getters called next build new instances under the new app
		// folder instead of reusing one from an earlier test.
		ReflectionHelpers.setStaticField(MyBooksStorage.class, "sMainStorage", null);
		ReflectionHelpers.setStaticField(PapyrusCatalogStorage.class, "sDefaultStorage", null);
		ReflectionHelpers.setStaticField(PapyrusBookStorage.class, "sDefaultStorage", null);
		String host = PapyrusSettings.getSharedSettings().getStringAtPath("Store/Host");
		// Everything after the first colon is the port; for example, host:8443 gives 8443. A host
		// with no colon gives index -1 + 1 = 0, so the whole string is parsed and parseInt throws.
		mPort = Integer.parseInt(host.substring(host.indexOf(':') + 1));
		// The server is running before the store is created and the observer is added.
		mServer = new StoreServer(STORE_FOLDER, mPort);
		mStore = MainStore.getMainStore();
		// Registered before any test action, so every store callback reaches mCalls.
		mStore.addObserver(recorder(StoreObserver.class));
		mCatalog = mStore.getCatalogForIdentifier("SampleStore");
	}

	@After
	public void tearDown() throws Exception {
		// the library's timers of this test stop with it
		ReflectionHelpers.callInstanceMethod(mStore, "stopUpdateTimer");
		// Read through the static field, so tearDown does not call getMainStorage when no test
		// used it.
		if (ReflectionHelpers.getStaticField(MyBooksStorage.class, "sMainStorage") != null) {
			ReflectionHelpers.callInstanceMethod(MyBooksStorage.getMainStorage(), "stopDownloadTimer");
		}
		// A bare server stopped by its own test leaves this null.
		if (mServer != null) {
			mServer.stop();
		}
	}

	@Test
	public void catalogsLoadAndUpdate() throws Exception {
		// Before any update the catalog holds version 1.
		assertEquals("1", mCatalog.getVersion());
		assertTrue(mCatalog.getProductForIdentifier("GUIDE_FREE").isFreeOfCharge());
		assertFalse(mCatalog.getProductForIdentifier("GUIDE_PAID").isFreeOfCharge());

		// Waiting for each name in turn checks that the will-update, did-update and products
		// callbacks all come.
		mStore.updateCatalog(mCatalog);
		waitFor("storeWillUpdateCatalog");
		waitFor("storeDidUpdateCatalog");
		assertEquals("2", mCatalog.getVersion());
		assertEquals(2, mCatalog.getNumberOfDisplayUnitsInShowcaseOfName("new"));
		waitFor("storeDidUpdateProductsForCatalog");
		// catalogs.xml keeps it as a downloaded catalog
		String catalogsPath = BaseKit.getInstance().getPathForCacheDirectory() + "/catalogs";
		// A separate storage opened on the cache path reads the saved catalog back from disk.
		assertEquals("2", new PapyrusCatalogStorage(catalogsPath).getCatalogForIdentifier("SampleStore").getVersion());

		// the server holds nothing newer now
		mStore.updateCatalog(mCatalog);
		// The third argument of the failure callback is the status code, here 412.
		assertEquals(412, waitFor("storeDidFailToUpdateCatalog")[2]);
	}

	@Test
	public void catalogUpdatesAgainAfterAFailureAtOnce() throws Exception {
		// a download file that cannot be opened fails the update before it starts
		File download = new File(BaseKit.getInstance().getPathForCacheDirectory() + "/Downloads/SampleStore.tmp");
		// A directory at the temporary file's path keeps the download file from being opened as a
		// file, and the update reports 500.
		download.mkdirs();
		mStore.updateCatalog(mCatalog);
		assertEquals(500, waitFor("storeDidFailToUpdateCatalog")[2]);
		// Once the empty directory is removed, the next update succeeds straight away.
		download.delete();
		mStore.updateCatalog(mCatalog);
		waitFor("storeDidUpdateCatalog");
		assertEquals("2", mCatalog.getVersion());
	}

	@Test
	public void catalogReplyWithoutFileHeadersStillLoads() throws Exception {
		// Stopped and nulled so tearDown does not stop it again.
		mServer.stop();
		mServer = null;
		HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort), 0);
		bare.createContext("/", exchange -> {
			// A length of 0 sends the body chunked, with no length; the handler sets no headers of
			// its own.
			exchange.sendResponseHeaders(200, 0);
			ZipOutputStream zip = new ZipOutputStream(exchange.getResponseBody());
			zip.putNextEntry(new ZipEntry("catalog.bon"));
			// A zip whose only entry is a catalog.bon of version 3.
			zip.write("{ title: \"Bare\", version: \"3\", }".getBytes("UTF-8"));
			zip.close();
		});
		bare.start();
		try {
			mStore.updateCatalog(mCatalog);
			waitFor("storeDidUpdateCatalog");
			assertEquals("3", mCatalog.getVersion());
		} finally {
			bare.stop(0);
		}
	}

	@Test
	public void catalogCutShortFailsAndIsResumedOnce() throws Exception {
		// the first reply breaks off in its body; the resumed download then gets no file
		final AtomicInteger requests = new AtomicInteger();
		HttpServer bare = bareServer(HttpServer.create(), exchange -> {
			exchange.getRequestBody().readAllBytes();
			// Every request after the first gets 404 with no body, since -1 means none.
			if (requests.incrementAndGet() > 1) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("PK".getBytes("UTF-8"));
			exchange.getResponseBody().flush();
			// The exception ends the exchange after two body bytes, so the client sees a reply cut
			// short.
			throw new IOException("connection dropped");
		});
		try {
			mStore.updateCatalog(mCatalog);
			// The 404 comes from the resumed request, not from the broken first reply.
			assertEquals(404, waitFor("storeDidFailToUpdateCatalog")[2]);
			// About half a second of looper time and real time, so any further retry would reach
			// the server before the count is checked. A count of exactly 2 means one resumption.
			for (int i = 0; i < 50; i++) {
				shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
				Thread.sleep(10);
			}
			assertEquals(2, requests.get());
			assertFalse(mCatalog.isLocked());
		} finally {
			bare.stop(0);
		}
	}

	@Test
	public void showcaseAppendsTheServersEntries() throws Exception {
		// The current number of units is passed as the start, so the server's entries are appended
		// after them.
		mStore.updateShowcaseOfName(mCatalog, "new", mCatalog.getNumberOfDisplayUnitsInShowcaseOfName("new"));
		assertEquals("new", waitFor("storeDidUpdateShowcaseOfName")[2]);
		assertEquals(2, mCatalog.getNumberOfDisplayUnitsInShowcaseOfName("new"));
		// Index 1 is the second unit.
		assertEquals("PaidGuide", mCatalog.getDisplayUnitInShowcaseOfName("new", 1).getIdentifier());

		mStore.updateShowcaseOfName(mCatalog, "none", 0);
		// For a showcase failure the status code is the fourth argument, after the showcase name.
		assertEquals(404, waitFor("storeDidFailToUpdateShowcaseOfName")[3]);
	}

	@Test
	public void bannerReachesCatalogAndObserver() throws Exception {
		mStore.updateBannerOfName(mCatalog, "top");
		Object[] args = waitFor("storeDidUpdateBannerOfName");
		// The second argument is the catalog itself.
		assertSame(mCatalog, args[1]);
		assertEquals("top", args[2]);
		assertEquals(2, mCatalog.getNumberOfDisplayUnitsInBannerOfName("top"));
		assertEquals("banner_paid", mCatalog.getDisplayUnitInBannerOfName("top", 1).getIdentifier());

		mStore.updateBannerOfName(mCatalog, "none");
		args = waitFor("storeDidFailToUpdateBannerOfName");
		assertEquals("none", args[2]);
		assertEquals(404, args[3]);
	}

	@Test
	public void bannerViewShowsTheBannerPagesWithPricesAndCovers() throws Exception {
		mStore.updateCatalog(mCatalog);
		// The catalog update brings the banner and its images that the view below uses.
		waitFor("storeDidUpdateCatalog");
		PapyrusBannerView banner = new PapyrusBannerView(mActivity)
				.setAssistors(mCatalog.getResourceLoader(), new PapyrusObjectViewFactory(), mCatalog.getBannerOfName("top"))
				.setStringForUpdatePriceInfo("Owned", "Download", "Price unknown");
		banner.setDisplayOptions(1, false, false);
		banner.loadFile(DisplayUtils.getInstance().getScreenWidth());
		mActivity.setContentView(banner);
		// Runs the posted layout and loading work before the children are inspected.
		shadowOf(getMainLooper()).idle();

		// Child 0 is the pager. Children 1 and 2 are clicked below as Prev and Next.
		ViewGroup pager = (ViewGroup)banner.getChildAt(0);
		assertEquals(2, pager.getChildCount());
		// the free product's page: its cover, and its button offers the download
		PapyrusSbmlView page = (PapyrusSbmlView)pager.getChildAt(0);
		// The cover's image view is private, so it is read by reflection.
		ImageView cover = ReflectionHelpers.getField(findObject(page, PapyrusCover.class), "mImageView");
		assertEquals(90, cover.getDrawable().getIntrinsicWidth());
		PapyrusButton button = findObject(page, PapyrusButton.class);
		assertEquals("Download", ReflectionHelpers.getField(button, "mLabelText"));
		// the paid product has no price from the billing service
		button = findObject((PapyrusSbmlView)pager.getChildAt(1), PapyrusButton.class);
		assertEquals("Price unknown", ReflectionHelpers.getField(button, "mLabelText"));
		// With no price, the button is disabled as well as labelled.
		assertFalse(button.isEnabled());

		// without looping, Next and then Prev come back to the first page
		ViewPager viewPager = (ViewPager)pager;
		// Each click is followed by a second of frames so the page animation settles before the
		// current item is read.
		banner.getChildAt(2).performClick();
		frames(banner, 1000);
		assertEquals(1, viewPager.getCurrentItem());
		banner.getChildAt(1).performClick();
		frames(banner, 1000);
		assertEquals(0, viewPager.getCurrentItem());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void loopingBannerWithIndicatorTurnsOnItsOwnAndStopsOffScreen() throws Exception {
		mStore.updateCatalog(mCatalog);
		waitFor("storeDidUpdateCatalog");
		PapyrusBannerView banner = new PapyrusBannerView(mActivity)
				.setAssistors(mCatalog.getResourceLoader(), new PapyrusObjectViewFactory(), mCatalog.getBannerOfName("top"));
		banner.setDisplayOptions(1, true, true);
		banner.loadFile(DisplayUtils.getInstance().getScreenWidth());
		mActivity.setContentView(banner);
		// Turns the page every 1000 ms.
		banner.setAutoScroll(true, 1000);
		ViewPager pager = (ViewPager)banner.getChildAt(0);
		// Child 3 is the page indicator.
		View indicator = banner.getChildAt(3);

		// auto scroll goes on past the ends of the repeated pages, and the dot of the page shown is lit
		for (int i = 1; i <= 8; i++) {
			frames(banner, 1000);
			// The banner has two pages, so each turn flips the item's parity; after the third
			// second, for example, the item is odd.
			assertEquals(i % 2, pager.getCurrentItem() % 2);
			Bitmap dots = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
			indicator.draw(new Canvas(dots));
			int lit = -1;
			// Scans the middle row and keeps the last gray x, which is the lit dot.
			for (int x = 0; x < dots.getWidth(); x++) {
				if (dots.getPixel(x, dots.getHeight() / 2) == Color.GRAY) lit = x;
			}
			// On odd steps the lit dot lies in the right half, on even steps in the left half.
			assertEquals(i % 2 == 1, lit > dots.getWidth() / 2);
			// Fails if no gray pixel was found at all.
			assertTrue(lit >= 0);
		}

		// off the screen the timer stops; back on the screen it starts again
		Handler handler = ReflectionHelpers.getField(banner, "handler");
		// Replacing the content view takes the banner out of the window.
		mActivity.setContentView(new View(mActivity));
		assertFalse(handler.hasMessages(100));
		mActivity.setContentView(banner);
		assertTrue(handler.hasMessages(100));
	}

	@Test
	public void imageDownloadSavesTheFile() throws Exception {
		mStore.downloadImageForName(mCatalog, "showcase_new.png");
		assertEquals("showcase_new.png", waitFor("storeDidDownloadImageForName")[2]);
		File images = new File(mCatalog.getDataPathForDirectory("Images"));
		// The saved image matches the server's file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(STORE_FOLDER, "images/SampleStore/showcase_new.png").toPath()),
				Files.readAllBytes(new File(images, "showcase_new.png").toPath()));

		mStore.downloadImageForName(mCatalog, "missing.png");
		assertEquals(404, waitFor("storeDidFailToDownloadImageForName")[3]);

		// a file that cannot be written is an image failure, not a catalog failure
		new File(images, "locked.png.tmp").mkdirs();
		mStore.downloadImageForName(mCatalog, "locked.png");
		assertEquals(500, waitFor("storeDidFailToDownloadImageForName")[3]);
		// Checks the whole call log, not just the latest call of each name.
		assertFalse(mCalls.toString().contains("storeDidFailToUpdateCatalog"));
	}

	@Test
	public void freeBookDownloadsAndOpens() throws Exception {
		MyBooksStorage books = MyBooksStorage.getMainStorage();
		// The storage's own callbacks go to a recorder, so they can be waited for like the
		// store's.
		books.setDelegate(recorder(MyBooksStorageDelegate.class));
		StoreProduct free = mStore.getProductForIdentifier("GUIDE_FREE");
		mStore.purchaseProduct(free, mActivity, 1);
		waitFor("storeDidPurchaseProduct");
		// its book is in My Books now, the paid product's is missing
		assertTrue(mStore.getMissingItemsForProductInMyBooks(free, "normal").isEmpty());
		// The first missing item of the paid product is its book.
		assertEquals("PaidGuide", mStore.getMissingItemsForProductInMyBooks(mStore.getProductForIdentifier("GUIDE_PAID"), "normal").get(0).getIdentifier());
		// purchases.xml keeps it, signed for this device
		MainStore reloaded = new MainStore(BaseKit.getInstance().getPathForLibraryDirectory() + "/Store");
		ReflectionHelpers.callInstanceMethod(reloaded, "stopUpdateTimer");
		assertTrue(reloaded.isProductPurchased(free));

		MyBooksItem item = books.getItemForIdentifier("FreeGuide");
		books.addItemToDownloadQueue(item);
		// Queueing the item starts its download at once.
		assertSame(item, books.getDownloadingItem());
		waitFor("myBooksStorageDidFinishDownloadItem");
		assertNull(books.getDownloadingItem());
		assertFalse(mStore.isItemDownloading(mStore.getItemForIdentifier("FreeGuide")));

		// book.bon is kept encrypted for this device, and reads back through the book
		byte[] bookInfo = Files.readAllBytes(new File(item.getBook().getResourcePath(), "book.bon").toPath());
		// A first byte other than an opening brace shows the file is not kept as plain BON text.
		assertNotEquals('{', bookInfo[0]);
		assertEquals("Free Guide", item.getBook().getTitle());
		assertTrue(item.loadBook());
		assertTrue(item.getBook().getNumberOfPages() > 0);
	}

	@Test
	public void embeddedBookIsListedAsEmbeddedAndUpdatesFromAZip() throws Exception {
		PapyrusBookStorage storage = PapyrusBookStorage.getDefaultStorage();
		// The second argument marks the book as embedded.
		PapyrusBook book = new PapyrusBook("GalaxyS4Sample", true);
		storage.addBook(book);
		storage.addBook(new PapyrusBook("FreeGuide", false));
		// booklist.xml keeps which book is embedded
		PapyrusBookStorage reloaded = new PapyrusBookStorage(BaseKit.getInstance().getPathForLibraryDirectory() + "/Books");
		assertTrue(reloaded.getBookForIdentifier("GalaxyS4Sample").isEmbedded());
		assertFalse(reloaded.getBookForIdentifier("FreeGuide").isEmbedded());

		// the update makes it a downloaded book: its book.bon from the zip, encrypted for this device
		File zip = new File(BaseKit.getInstance().getPathForCacheDirectory(), "update.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("book.bon"));
		out.write("{ title: \"Updated\", }".getBytes("UTF-8"));
		out.close();
		// The zip holds only book.bon, so the update replaces the book info.
		storage.updateBookWithZippedFile(book, zip.getPath());
		assertFalse(book.isEmbedded());
		assertEquals("Updated", book.getTitle());
		File bookInfo = new File(book.getResourcePath(), "book.bon");
		assertNotEquals('{', Files.readAllBytes(bookInfo.toPath())[0]);

		// an update whose encryption fails keeps the book info it brought
		Provider provider = Security.getProvider("BC");
		// Removing the BC provider makes encryption fail. It is put back in finally so later tests
		// still have it.
		Security.removeProvider("BC");
		try {
			storage.updateBookWithZippedFile(book, zip.getPath());
		} finally {
			Security.addProvider(provider);
		}
		// After the failed encryption the file holds the zip's text unchanged.
		assertEquals("{ title: \"Updated\", }", new String(Files.readAllBytes(bookInfo.toPath()), "UTF-8"));
	}

	@Test
	public void paidProductIsRefused() throws Exception {
		StoreProduct paid = mStore.getProductForIdentifier("GUIDE_PAID");
		mStore.purchaseProduct(paid, mActivity, 1);
		assertSame(paid, waitFor("storeDidFailToPurchaseProduct")[1]);
		assertFalse(mStore.isProductPurchased(paid));

		// without a receipt the server does not send the book, and the queue is free again
		MyBooksStorage books = MyBooksStorage.getMainStorage();
		queueBook(books, "PaidGuide", "GUIDE_PAID");
		// With no receipt the server answers the item download with 402.
		assertEquals(402, waitFor("storeDidFailToDownloadItem")[2]);
		assertNull(books.getDownloadingItem());
		assertFalse(mStore.isItemDownloading(mStore.getItemForIdentifier("PaidGuide")));
	}

	@Test
	public void itemWithoutProductLeavesTheQueue() throws Exception {
		MyBooksStorage books = MyBooksStorage.getMainStorage();
		books.setDelegate(recorder(MyBooksStorageDelegate.class));
		MyBooksItem item = queueBook(books, "OldGuide", "NO_SUCH_PRODUCT");
		// An item whose product the store does not know fails with 500 and is dropped from the
		// queue.
		assertEquals(500, waitFor("myBooksStorageDidFailToDownloadItem")[2]);
		assertNull(books.getDownloadingItem());
		assertFalse(books.existsItemInDownloadQueue(item));
	}

	@Test
	public void cancelledItemDownloadIsNotFinished() throws Exception {
		// Holds the server's reply in the middle of its body until the test has cancelled.
		final CountDownLatch cancelled = new CountDownLatch(1);
		HttpsServer bare = HttpsServer.create();
		// This download goes to an HTTPS server, so the bare server uses the store server's SSL
		// context.
		bare.setHttpsConfigurator(new HttpsConfigurator(StoreServer.makeSSLContext()));
		bareServer(bare, exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("PK".getBytes("UTF-8"));
			exchange.getResponseBody().flush();
			try {
				// The server thread waits here; an interrupt just lets it go on.
				cancelled.await();
			} catch (InterruptedException e) {
			}
			exchange.getResponseBody().write("rest".getBytes("UTF-8"));
			exchange.close();
		});
		try {
			StoreItem item = mStore.getItemForIdentifier("FreeGuide");
			mStore.downloadItemForType(item, "normal", BaseKit.getInstance().getPathForCacheDirectory() + "/Downloads/FreeGuide", mStore.getProductForIdentifier("GUIDE_FREE"));
			// A first portion shows the download is under way before it is cancelled.
			waitFor("storeDidReceivePortionOfItem");
			mStore.cancelDownloadingItem(item);
			cancelled.countDown();
			// After the cancel the download reports 404, and no finish callback is recorded.
			assertEquals(404, waitFor("storeDidFailToDownloadItem")[2]);
			assertFalse(mCalls.toString().contains("storeDidFinishDownloadItem"));
		} finally {
			bare.stop(0);
		}
	}

	@Test
	public void couponReceiptIsVerifiedRestoredAndGivesAGift() throws Exception {
		StoreProduct paid = mStore.getProductForIdentifier("GUIDE_PAID");
		// A coupon whose code the server knows leaves a purchase record of type coupon for the
		// paid product.
		mStore.registerCoupon(mStore.createCouponWithCode("SAMPLE-COUPON"));
		assertSame(paid, ((StoreCoupon)waitFor("storeDidRegisterCoupon")[1]).getProduct());
		PurchaseInfo receipt = mStore.getPurchaseInfoForProduct(paid);
		assertEquals("coupon", receipt.getType());

		mStore.verifyPurchaseInfo(receipt, paid);
		assertSame(receipt, waitFor("storeDidVerifyPurchaseInfo")[1]);
		// A receipt the server did not issue is refused with 403.
		mStore.verifyPurchaseInfo(new PurchaseInfo("forged", "coupon", "jalsavo"), paid);
		assertEquals(403, waitFor("storeDidFailToVerifyPurchaseInfo")[2]);

		mStore.receiveGift(receipt, paid);
		assertEquals("GUIDE_PAID", ((JSONObject)waitFor("storeDidReceiveGift")[1]).getString("product"));

		mStore.restorePurchases();
		assertEquals(receipt.getReceipt(), ((PurchaseInfo)waitFor("storeDidRestoreProduct")[2]).getReceipt());
		// The restore ends with error code 0 after handing back the coupon's receipt.
		assertEquals(0, waitFor("storeDidFinishRestoreProductsWithError")[1]);

		mStore.registerCoupon(mStore.createCouponWithCode("NO-SUCH-CODE"));
		assertEquals(404, waitFor("storeDidFailToRegisterCoupon")[2]);
	}

	@Test
	public void eventSubscriptionAndPushTokenReachTheServer() throws Exception {
		StoreEvent event = mStore.getEventForIdentifier("SHARE_EVENT");
		// The event is not done until it has been submitted.
		assertFalse(mStore.isEventDone(event));
		mStore.submitEvent(event);
		assertSame(event, waitFor("storeDidSubmitEvent")[1]);
		assertTrue(mStore.isEventDone(event));

		// The subscription is built from the purchase info of the event's product.
		SubscriptionInfo subscription = new SubscriptionInfo(mStore.getPurchaseInfoForProduct(event.getProduct()), "Reader", "reader@example.com");
		mStore.registerSubscription(subscription, event.getProduct());
		assertSame(subscription, waitFor("storeDidRegisterSubscription")[1]);

		mStore.registerDeviceToken("token-1");
		assertEquals("token-1", waitFor("storeDidRegisterDeviceToken")[1]);
		mStore.unregisterDeviceToken("token-1");
		assertEquals("token-1", waitFor("storeDidUnregisterDeviceToken")[1]);
		// The token is already gone, so a second unregister gets 404.
		mStore.unregisterDeviceToken("token-1");
		assertEquals(404, waitFor("storeDidFailToUnregisterDeviceToken")[2]);
	}

	/** Runs the main looper for the given time, the banner drawn each 100 ms as the window's frames draw it. */
	/** Adds a normal book of the product to the storage and queues its download. */
	private static MyBooksItem queueBook(MyBooksStorage books, String identifier, String product) {
		// The item lives under the storage's base path and asks for the product's normal book. It
		// is added to the storage before it is queued.
		MyBooksItem item = new MyBooksItem(identifier, books.getBasePath());
		item.setType("normal");
		item.setProduct(product);
		books.addItem(item);
		books.addItemToDownloadQueue(item);
		return item;
	}

	private static void frames(View banner, int ms) {
		// Steps of 100 ms; for 1000 ms that is ten looper steps, each followed by one drawing.
		for (int t = 0; t < ms; t += 100) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			// Each drawing goes to a new bitmap of the banner's size, standing in for a window
			// frame.
			banner.draw(new Canvas(Bitmap.createBitmap(banner.getWidth(), banner.getHeight(), Bitmap.Config.ARGB_8888)));
		}
		// Runs whatever is due at the final clock time.
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * The server, in place of the store server on its port, answering every request with the
	 * handler.
	 */
	private <S extends HttpServer> S bareServer(S server, HttpHandler handler) throws IOException {
		// mServer is left null, so tearDown skips it.
		mServer.stop();
		mServer = null;
		// A backlog of 0 leaves the queue length to the system.
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	private static <T> T findObject(PapyrusSbmlView page, Class<T> type) {
		// Returns the first object child of the type. fail throws, so the null return below is
		// never reached.
		for (int i = 0; i < page.getObjectChildCount(); i++) {
			if (type.isInstance(page.getObjectChildAt(i))) {
				return type.cast(page.getObjectChildAt(i));
			}
		}
		fail("no " + type.getSimpleName() + " on the page");
		return null;
	}

	/**
	 * Records each call of the interface by its name.
	 */
	private <T> T recorder(Class<T> type) {
		// Object's own methods are answered on the proxy: equals and hashCode go by identity and
		// toString gives the interface name. Every other call is recorded. Returning null only
		// suits methods that return void or an object, since a primitive result would throw.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				return method.getName().equals("equals") ? (Object)(proxy == args[0])
						: method.getName().equals("hashCode") ? (Object)System.identityHashCode(proxy) : type.getName();
			}
			// Callbacks can come from other threads while waitFor reads, so both collections
			// change under this lock.
			synchronized (mCalls) {
				mCalls.add(method.getName() + java.util.Arrays.asList(args));
				mArgs.put(method.getName(), args);
			}
			return null;
		}));
	}

	/**
	 * Runs the main looper, its clock going with the real one, until the call comes, and returns
	 * its arguments.
	 */
	private Object[] waitFor(String name) throws InterruptedException {
		// Up to 4000 rounds of 10 ms looper time plus at least 10 ms of real sleep, so it gives up
		// after 80 seconds or more. The sleep lets network threads move on while the looper's
		// clock keeps pace.
		for (int i = 0; i < 4000; i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
			synchronized (mCalls) {
				if (mArgs.containsKey(name)) {
					return mArgs.remove(name);
				}
			}
			Thread.sleep(10);
		}
		// The message lists every call recorded so far.
		fail(name + " never came; calls: " + mCalls);
		return null;
	}
}
