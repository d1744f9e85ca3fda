/*
 * Central store object that sits between the app's views and a StoreAgent which talks to the store
 * back end. It keeps the catalogs, which come from bundled assets plus PapyrusCatalogStorage, and
 * the purchase records, loaded from a file that is checked against a digest before use. Requests
 * go through to the agent. The agent reports back through the StoreAgentDelegate callbacks here,
 * which update the catalogs and purchase records and then relay each event to every registered
 * StoreObserver. A repeating timer re-downloads catalogs that are more than an hour old. Lookups
 * search all catalogs in turn, and the first hit is used.
 */
package net.jalsavo.papyrus.bookstore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusCatalogStorage;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.cloud.CloudHelper;

import org.json.JSONObject;

public class MainStore implements StoreAgentDelegate {

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * constructed the store; timer ticks and delayed follow-ups all run there.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Singleton built lazily by getMainStore.
	 */
	private static MainStore sMainStore = null;

	/**
	 * Receives every network request; its delegate is this store, so results come back through the
	 * storeAgent... callbacks below.
	 */
	private StoreAgent mAgent;
	private String mBasePath;
	/**
	 * Keyed by catalog identifier; a later put with the same identifier replaces the earlier
	 * StoreCatalog.
	 */
	private HashMap<String, StoreCatalog> mCatalogs;
	/**
	 * Keyed by product identifier; an entry here is what makes a product count as purchased, and
	 * an event as done.
	 */
	private HashMap<String, PurchaseInfo> mPurchaseList;
	/**
	 * Also the lock held while adding, removing and notifying observers.
	 */
	private ArrayList<StoreObserver> mObservers;
	private Timer mUpdateTimer;

	/**
	 * Makes sure basePath exists before anything reads or writes the purchase file inside it, then
	 * loads catalogs, loads purchases and starts the timer, in that order.
	 */
	public MainStore(String basePath) {
		mBasePath = basePath;

		if (!BKFileManager.directoryExistsAtPath(mBasePath)) {
			BKFileManager.createDirectoryAtPath(mBasePath, true);
		}

		// The delegate must be set before any agent call, or the agent's results would have no
		// receiver.
		mAgent = new StoreAgent();
		mAgent.setDelegate(this);
		mCatalogs = new HashMap<String, StoreCatalog>();
		mObservers = new ArrayList<StoreObserver>();

		reloadCatalogs();
		loadPurchaseList();
		startUpdateTimer();
	}

	/**
	 * The indexOf check uses equals, so adding an observer twice still leaves one entry and one
	 * notification per event.
	 */
	public void addObserver(StoreObserver observer) {
		synchronized (mObservers) {
			if (mObservers.indexOf(observer) < 0) {
				mObservers.add(observer);
			}
		}
	}

	public void removeObserver(StoreObserver observer) {
		synchronized (mObservers) {
			mObservers.remove(observer);
		}
	}

	public void updateAllCatalogs() {
		for (StoreCatalog catalog : mCatalogs.values()) {
			updateCatalog(catalog);
		}
	}

	public void receiveGift(PurchaseInfo purchaseInfo, StoreProduct product) {
		mAgent.receiveGift(purchaseInfo, product);
	}
	
	/**
	 * The lock keeps a catalog to a single download at a time; only the finish and failure
	 * callbacks release it. The time is stamped when the download starts, not when it ends, so the
	 * hourly timer will not restart a catalog whose download is still running.
	 */
	public void updateCatalog(StoreCatalog catalog) {
		if (catalog.isLocked() == false) {
			catalog.lock();
			mAgent.downloadCatalog(catalog, getPathToDownloadForCatalog(catalog));
			catalog.setLastUpdatedTime(new Date());
		}
	}

	public void updateProductsForCatalog(StoreCatalog catalog) {
		mAgent.updateProductsForCatalog(catalog);
	}

	public void updateShowcaseOfName(StoreCatalog catalog, String showcaseName, int page) {
		mAgent.updateShowcaseOfName(catalog, showcaseName, page);
	}

	public void updateBannerOfName(StoreCatalog catalog, String bannerName) {
		mAgent.updateBannerOfName(catalog, bannerName);
	}

	public void restorePurchases() {
		mAgent.restorePurchases();
	}
	
	/**
	 * A free product never reaches the agent: a local receipt is built, and the delegate callback
	 * is called directly, so the record is stored, saved and announced exactly as for a paid
	 * purchase.
	 */
	public void purchaseProduct(StoreProduct product, Activity activity, int requestCode) {
		if (product.isFreeOfCharge() == true) {
			// ただで買えるときは、PurchaseInfoをつくってデリゲートに通知する。
			PurchaseInfo purchaseInfo = this.createFreePurchaseInfoForProduct(product);
			this.storeAgentDidPurchaseProduct(mAgent, product, purchaseInfo);
		} else {
			mAgent.purchaseProduct(product, activity, requestCode);
		}
	}

	public void completePurchase(int requestCode, int resultCode, Intent data) {
		mAgent.completePurchase(requestCode, resultCode, data);
	}

	
	/**
	 * True when any record is held for the product's identifier, whether it came from a purchase,
	 * a restore, an event, a coupon or a free grant.
	 */
	public boolean isProductPurchased(StoreProduct product) {
		return getPurchaseInfoForProduct(product) != null;
	}
	
	public void submitEvent(StoreEvent event) {
		mAgent.submitEvent(event);
	}

	/**
	 * An event counts as done once its product has a purchase record; storeAgentDidSubmitEvent
	 * creates that record.
	 */
	public boolean isEventDone(StoreEvent event) {
		return getPurchaseInfoForProduct(event.getProduct()) != null;
	}
	
	public void registerCoupon(StoreCoupon coupon) {
		mAgent.registerCoupon(coupon);
	}
	
	public void verifyPurchaseInfo(PurchaseInfo purchaseInfo, StoreProduct product) {
		mAgent.verifyPurchaseInfo(purchaseInfo, product);
	}
	
	public void registerSubscription(SubscriptionInfo subscriptionInfo, StoreProduct product) {
		mAgent.registerSubscription(subscriptionInfo, product);
	}
	
	public StoreCatalog getCatalogForIdentifier(String identifier) {
		return mCatalogs.get(identifier);
	}

	/**
	 * Catalogs are visited in HashMap order, so if the same identifier appears in two catalogs,
	 * which one wins is not fixed; the same holds for the other lookups that loop over mCatalogs.
	 */
	public DisplayUnit getDisplayUnitForIdentifier(String identifier) {
		DisplayUnit displayUnit = null;
		for (StoreCatalog catalog : mCatalogs.values()) {
			displayUnit = catalog.getDisplayUnitForIdentifier(identifier);
			if (displayUnit != null) {
				break;
			}
		}
		return displayUnit;
	}

	public StoreProduct getProductForIdentifier(String identifier) {
		StoreProduct product = null;
		for (StoreCatalog catalog : mCatalogs.values()) {
			product = catalog.getProductForIdentifier(identifier);
			if (product != null) {
				break;
			}
		}

		// The placeholder is built only when no catalog knows the identifier, so a catalog product
		// with this identifier takes precedence.
		if (product == null && identifier != null && identifier.equals("__FREEPRODUCT__")) {
			// 「全てのブックをコレクションに追加」のための特殊処理
			product = new StoreProduct(identifier, true, new ArrayList<StoreItem>(), null);
		}
		
		return product;
	}

	/**
	 * Never returns null: an unknown identifier yields a fresh StoreItem whose second argument is
	 * "__UNKNOWN__", so callers get no null check but must allow for this placeholder.
	 */
	public StoreItem getItemForIdentifier(String identifier) {
		StoreItem item = null;
		for (StoreCatalog catalog : mCatalogs.values()) {
			item = catalog.getItemForIdentifier(identifier);
			if (item != null) {
				break;
			}
		}
		
		if (item == null) {
			// アイテムが見つからない場合、未知のItemとして扱う。
			item = new StoreItem(identifier, "__UNKNOWN__", null);
		}
		
		return item;
	}
	
	public StoreEvent getEventForIdentifier(String identifier) {
		StoreEvent event = null;
		for (StoreCatalog catalog : mCatalogs.values()) {
			event = catalog.getEventForIdentifier(identifier);
			if (event != null) {
				break;
			}
		}
		return event;
	}

	public StoreCoupon createCouponWithCode(String couponCode) {
		return new StoreCoupon(couponCode);
	}

	public Drawable getCoverImageForDisplayUnit(DisplayUnit unit) {
		Drawable coverImage = null;
		for (StoreCatalog catalog : mCatalogs.values()) {
			coverImage = catalog.getCoverImageForDisplayUnit(unit);
			if (coverImage != null) {
				break;
			}
		}
		return coverImage;
	}

	public Drawable getCoverFlowImageForDisplayUnit(DisplayUnit unit) {
		Drawable coverFlowImage = null;
		for (StoreCatalog catalog : mCatalogs.values()) {
			coverFlowImage = catalog.getCoverFlowImageForDisplayUnit(unit);
			if (coverFlowImage != null) {
				break;
			}
		}
		return coverFlowImage;
	}
	
	public Drawable getCoverImageForProduct(StoreProduct product) {
		Drawable coverImage = null;
		for (StoreCatalog catalog : mCatalogs.values()) {
			coverImage = catalog.getCoverImageForProduct(product);
			if (coverImage != null) {
				break;
			}
		}
		return coverImage;
	}

	public Drawable getCoverImageForItem(StoreItem item) {
		Drawable coverImage = null;
		for (StoreCatalog catalog : mCatalogs.values()) {
			coverImage = catalog.getCoverImageForItem(item);
			if (coverImage != null) {
				break;
			}
		}
		return coverImage;
	}
	
	public Drawable getCoverFlowImageForItem(StoreItem item) {
		Drawable coverFlowImage = null;
		for (StoreCatalog catalog : mCatalogs.values()) {
			coverFlowImage = catalog.getCoverFlowImageForItem(item);
			if (coverFlowImage != null) {
				break;
			}
		}
		return coverFlowImage;
	}

	/**
	 * A null product yields null instead of throwing, so isProductPurchased and isEventDone return
	 * false for it.
	 */
	public PurchaseInfo getPurchaseInfoForProduct(StoreProduct product) {
		return product == null ? null : mPurchaseList.get(product.getIdentifier());
	}

	/**
	 * The receipt is built from the product identifier, so a product with identifier book01 gets
	 * "__FREEOFCHARGE__:book01", with type "free" and a fixed store name.
	 */
	public PurchaseInfo createFreePurchaseInfoForProduct(StoreProduct product) {
		String receipt = String.format("__FREEOFCHARGE__:%s", product.getIdentifier());
		return new PurchaseInfo(receipt, "free", "jalsavo");
	}
	
	/**
	 * Updates memory only and sends the record to the cloud when logged in; the callers below call
	 * savePurchaseList themselves, and a restore defers saving until
	 * storeAgentDidFinishRestoreProductsWithError.
	 */
	public void setPurchaseInfo(StoreProduct product, PurchaseInfo purchaseInfo) {
		mPurchaseList.put(product.getIdentifier(), purchaseInfo);
		if(CloudHelper.isLoginned()){
			CloudHelper.requestPurchasesRegister(product.getIdentifier(), purchaseInfo);
		}
	}
	
	/**
	 * Unlike the other overload, this one writes the file at once and does not send the record to
	 * the cloud.
	 */
	public void setPurchaseInfo(String ProductIdentifier, PurchaseInfo purchaseInfo) {
		mPurchaseList.put(ProductIdentifier, purchaseInfo);
		savePurchaseList();
	}
	
	/**
	 * Returns the HashMap's own key view, so it reflects later changes to the purchase list.
	 */
	public Set<String> getPurchaseProductIdKeySet()
	{
		return mPurchaseList != null ? mPurchaseList.keySet() : null;
	}

	/**
	 * Works on a copy of items and strips out the items of each purchased product until none are
	 * left. Example: items [A, B] with purchases P1 {A} and P2 {B, C} leaves [B] after P1 and []
	 * after P2, giving true. Empty items give true once at least one purchase exists, and false
	 * when there are no purchases.
	 */
	public boolean containsItemsInPurchasedProducts(ArrayList<StoreItem> items) {
		boolean result = false;
		ArrayList<StoreItem> remainingItems = new ArrayList<StoreItem>(items);
		for (String productIdentifier : mPurchaseList.keySet()) {
			StoreProduct product = getProductForIdentifier(productIdentifier);
			remainingItems.removeAll(product.getItems());
			if (remainingItems.isEmpty()) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the first match in HashMap order, so when several purchased products include the
	 * item, which one comes back is not fixed.
	 */
	public StoreProduct getPurchasedProductContainsItem(StoreItem item) {
		for (String productIdentifier : mPurchaseList.keySet()) {
			StoreProduct product = getProductForIdentifier(productIdentifier);
			if (product.getItems().contains(item)) {
				return product;
			}
		}
		return null;
	}

	public void downloadItemForType(StoreItem item, String areaType, String path, StoreProduct product) {
		mAgent.downloadItemForType(item, areaType, path, product);
	}

	public boolean isItemDownloading(StoreItem item) {
		return mAgent.isItemDownloading(item);
	}
	
	public void cancelDownloadingItem(StoreItem item) {
		mAgent.cancelDownloadingItem(item);
	}
	
	public void downloadImageForName(StoreCatalog catalog, String imageName) {
		mAgent.downloadImageForName(catalog, imageName);
	}
	
	public void registerDeviceToken(String deviceToken) {
		mAgent.registerDeviceToken(deviceToken);
	}
	
	public void unregisterDeviceToken(String deviceToken) {
		mAgent.unregisterDeviceToken(deviceToken);
	}
	
	/**
	 * Asks the storage about each identifier together with its area type and stops at the first
	 * miss; a product with no items gives true.
	 */
	public boolean existAllItemsForProductInMyBooks(StoreProduct product, String areaType) {
		boolean allItemsExist = true;
		MyBooksStorage myBooksStorage = MyBooksStorage.getMainStorage();
		for (StoreItem item : product.getItems()) {
			if (myBooksStorage.existsItemForIdentifier(item.getIdentifier(), areaType) == false) {
				allItemsExist = false;
				break;
			}
		}
		return allItemsExist;
	}

	/**
	 * Unlike the method above, this one fetches the stored item and compares its type itself, so
	 * an item stored under a different area type counts as missing.
	 */
	public ArrayList<StoreItem> getMissingItemsForProductInMyBooks(StoreProduct product, String areaType) {
		ArrayList<StoreItem> missingItems = new ArrayList<StoreItem>();
		MyBooksStorage myBooksStorage = MyBooksStorage.getMainStorage();
		for (StoreItem item : product.getItems()) {
			MyBooksItem myBooksItem = myBooksStorage.getItemForIdentifier(item.getIdentifier());
			if (myBooksItem == null || !myBooksItem.getType().equals(areaType)) {
				missingItems.add(item);
			}
		}
		return missingItems;
	}

	/**
	 * Bundled catalogs are added to storage first, so getAllCatalogs below already includes them
	 * on a first launch.
	 */
	private void reloadCatalogs() {
		loadBundleCatalogs();

		PapyrusCatalogStorage catalogStorage = PapyrusCatalogStorage.getDefaultStorage();
		for (PapyrusCatalog catalog : catalogStorage.getAllCatalogs()) {
			StoreCatalog storeCatalog = new StoreCatalog(catalog);
			mCatalogs.put(catalog.getIdentifier(), storeCatalog);
		}
	}

	private void loadBundleCatalogs() {
		PapyrusCatalogStorage catalogStorage = PapyrusCatalogStorage.getDefaultStorage();
		// Only identifiers that storage does not yet hold are added, so a bundled catalog that was
		// already stored, and perhaps updated, is left alone.
		for (String identifier : getBundleCatalogIdentifiers()) {
			if (!catalogStorage.existsCatalogForIdentifier(identifier)) {
				PapyrusCatalog catalog = new PapyrusCatalog(identifier, true);
				catalogStorage.addCatalog(catalog);
			}
		}
	}

	@SuppressLint("DefaultLocale")
	private ArrayList<String> getBundleCatalogIdentifiers() {
		ArrayList<String> identifiers = new ArrayList<String>();
		AssetManager assetManager = BaseKit.getInstance().getAssetManager();
		try {
			for (String subdir : assetManager.list("catalogs")) {
				identifiers.add(subdir);
			}
		} catch (Exception e) {
			// バンドルされたカタログを読めない場合は、読めた分だけ返す。
		}
		return identifiers;
	}

	/**
	 * Gives cache/Downloads/identifier; both updateCatalog and storeAgentDidFinishDownloadCatalog
	 * use it, so the download target and the file later unpacked and removed are the same path.
	 */
	@SuppressLint("DefaultLocale")
	private String getPathToDownloadForCatalog(StoreCatalog catalog) {
		String cachePath = BaseKit.getInstance().getPathForCacheDirectory();
		return String.format("%s/Downloads/%s", cachePath, catalog.getIdentifier());
	}

	/**
	 * The file holds a "signature" string and a "purchases" map from product identifier to a map
	 * with receipt, type and store. A missing purchases map counts as empty.
	 */
	private void loadPurchaseList() {
		@SuppressWarnings("unchecked") HashMap<String, Object> fileData = (HashMap<String, Object>) BaseKit.loadHashMapFromFile(getPathForPurchaseList());
		@SuppressWarnings("unchecked") HashMap<String, Object> purchasesDict = (HashMap<String, Object>) fileData.get("purchases");
		if (purchasesDict == null) {
			purchasesDict = new HashMap<String, Object>();
		}

		mPurchaseList = new HashMap<String, PurchaseInfo>();

		// The digest is recomputed from the loaded receipts and this device; a missing or
		// different saved signature leaves the whole list empty, not just the entries that differ.
		String signature = getSignatureForPurchaseList(purchasesDict);
		String savedSingature = (String)fileData.get("signature");
		if (savedSingature != null && signature.compareTo(savedSingature) == 0) {
			for (String productIdentifier : purchasesDict.keySet()) {
				@SuppressWarnings("unchecked") HashMap<String, String> infoDict = (HashMap<String, String>) purchasesDict.get(productIdentifier);
				String receipt = (String)infoDict.get("receipt");
				String type = (String)infoDict.get("type");
				String store = (String)infoDict.get("store");
				PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, type, store);
				mPurchaseList.put(productIdentifier, purchaseInfo);
			}
		}
	}
	
	/**
	 * Rewrites the whole file from mPurchaseList in the same layout loadPurchaseList reads, with a
	 * fresh signature over the current receipts.
	 */
	private void savePurchaseList() {
		HashMap<String, Object> fileData = new HashMap<String, Object>();
		HashMap<String, Object> purchasesDict = new HashMap<String, Object>();
		for (String productIdentifier : mPurchaseList.keySet()) {
			PurchaseInfo purchaseInfo = mPurchaseList.get(productIdentifier);
			HashMap<String, String> infoDict = new HashMap<String, String>();
			infoDict.put("receipt", purchaseInfo.getReceipt());
			infoDict.put("type", purchaseInfo.getType());
			infoDict.put("store", purchaseInfo.getStore());
			purchasesDict.put(productIdentifier, infoDict);
		}
		
		String signature = getSignatureForPurchaseList(purchasesDict);
		fileData.put("signature", signature);
		fileData.put("purchases", purchasesDict);
		BaseKit.saveHashMapToFile(fileData, getPathForPurchaseList());
		purchasesDict.clear();
		fileData.clear();
	}

	@SuppressLint("DefaultLocale")
	private String getPathForPurchaseList() {
		return String.format("%s/purchases.xml", mBasePath);
	}

	/**
	 * Appends every receipt in the key order from BaseKit.asSortedList, then the device identifier
	 * and device type, and passes that text with "MD5" to BaseKit.digestText. Example: keys a and
	 * b with receipts Ra and Rb give RaRb followed by the device strings. Because the device
	 * strings are in the text, a file copied from another device fails the check in
	 * loadPurchaseList.
	 */
	private String getSignatureForPurchaseList(HashMap<String, Object> purchasesDict) {
		StringBuilder text = new StringBuilder();
		List<String> sortedKeys = BaseKit.asSortedList(purchasesDict.keySet());
		for (String key : sortedKeys) {
			@SuppressWarnings("unchecked") String receipt = (String) ((HashMap<String,Object>) purchasesDict.get(key)).get("receipt");
			text.append(receipt);
		}
		String device = BaseKit.getInstance().getDeviceIdentifier();
		String deviceType  = BaseKit.getInstance().getDeviceType();
		text.append(device);
		text.append(deviceType);
		return BaseKit.digestText(text.toString(), "MD5");
	}

	/**
	 * Timer runs its task on a background thread, so the task only posts to mHandler, and
	 * handleUpdateTimer runs on the Handler's thread.
	 */
	private void startUpdateTimer() {
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					public void run() {
						handleUpdateTimer();
					}
				});
			}
		};
		mUpdateTimer = new Timer();
		// The first tick comes after 10 seconds, then one every 10 seconds.
		mUpdateTimer.schedule(timerTask, 10*1000, 10*1000);
	}

	@SuppressWarnings("unused")
	private void stopUpdateTimer() {
		mUpdateTimer.cancel();
		mUpdateTimer = null;
	}
	
	/**
	 * A catalog is refreshed when more than 3,600,000 ms, one hour, have passed since its last
	 * update started; 61 minutes is 3,660,000 ms and triggers updateCatalog, which skips locked
	 * catalogs.
	 */
	private void handleUpdateTimer() {
		for (StoreCatalog catalog : mCatalogs.values()) {
			if ((new Date().getTime() - catalog.getLastUpdatedTime().getTime()) > (1000 * 60 * 60)) {
				updateCatalog(catalog);
			}
		}
	}

	/**
	 * Sets the flag that storeAgentDidFailToDownloadCatalog reads to tell a failure after the
	 * download started from one before it. Every observer callback below iterates the list
	 * directly, so an observer that adds or removes observers from inside a callback changes the
	 * list while it is being iterated.
	 */
	public void storeAgentWillStartDownloadCatalog(StoreAgent agent, StoreCatalog catalog, long totalContentLength) {
		catalog.setNeedToUpdate(true);
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeWillUpdateCatalog(this, catalog);
			}
		}
	}

	public void storeAgentDidReceivePortionOfCatalog(StoreAgent agent, StoreCatalog catalog, long receivedContentLength) {
	}

	/**
	 * The archive is unpacked into the catalog, then deleted, and observers are told before the
	 * lock is released.
	 */
	public void storeAgentDidFinishDownloadCatalog(StoreAgent agent, StoreCatalog catalog) {
		String zippedFile = getPathToDownloadForCatalog(catalog);
		catalog.updateWithZippedFile(zippedFile);
		BKFileManager.removeItemAtPath(zippedFile);

		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidUpdateCatalog(this, catalog);
			}
		}

		catalog.unlock();
		catalog.setNeedToUpdate(false);
		
		final StoreCatalog finalCatalog = catalog;
		// The product refresh is posted 10 ms later instead of run inline, so it starts after this
		// callback and the observer notifications have returned.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				updateProductsForCatalog(finalCatalog);
			}
		}, 10);
	}

	/**
	 * The flag is read before it is cleared. If it was set, the download had started, and a new
	 * updateCatalog is posted; if not, the products are refreshed from the catalog as it stands,
	 * except when errorCode is 404.
	 */
	public void storeAgentDidFailToDownloadCatalog(StoreAgent agent, StoreCatalog catalog, int errorCode) {
		final boolean needToRetry = catalog.doesNeedToUpdate();

		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidFailToUpdateCatalog(this, catalog, errorCode);
			}
		}

		catalog.unlock();
		catalog.setNeedToUpdate(false);

		if (needToRetry) {
			final StoreCatalog finalCatalog = catalog;
			mHandler.postDelayed(new Runnable() {
				public void run() {
					updateCatalog(finalCatalog);
				}
			}, 10);
		} else {
			if (errorCode != 404) { // 未定義ファイル
				final StoreCatalog finalCatalog = catalog;
				mHandler.postDelayed(new Runnable() {
					public void run() {
						updateProductsForCatalog(finalCatalog);
					}
				}, 10);
			}
		}
	}

	public void storeAgentDidUpdateProductsForCatalog(StoreAgent agent, StoreCatalog catalog) {
		synchronized (mObservers) {
			// The try is outside the loop, so an exception from one observer is printed and the
			// observers after it are not notified.
			try {
				for (StoreObserver observer : mObservers) {
					observer.storeDidUpdateProductsForCatalog(this, catalog);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public void storeAgentDidUpdateShowcaseOfName(StoreAgent agent, StoreCatalog catalog, String showcaseName) {
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidUpdateShowcaseOfName(this, catalog, showcaseName);
			}
		}
	}
	
	public void storeAgentDidFailToUpdateShowcaseOfName(StoreAgent agent, StoreCatalog catalog, String showcaseName, int errorCode) {
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidFailToUpdateShowcaseOfName(this, catalog, showcaseName, errorCode);
			}
		}
	}
	
	public void storeAgentDidUpdateBannerOfName(StoreAgent agent, StoreCatalog catalog, String bannerName) {
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidUpdateBannerOfName(this, catalog, bannerName);
			}
		}
	}

	public void storeAgentDidFailToUpdateBannerOfName(StoreAgent agent, StoreCatalog catalog, String bannerName, int errorCode) {
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidFailToUpdateBannerOfName(this, catalog, bannerName, errorCode);
			}
		}
	}
	
	/**
	 * Stores and saves before notifying, so observers that call isProductPurchased already see the
	 * product as bought.
	 */
	public void storeAgentDidPurchaseProduct(StoreAgent agent, StoreProduct product, PurchaseInfo purchaseInfo) {
		setPurchaseInfo(product, purchaseInfo);
		savePurchaseList();
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidPurchaseProduct(this, product, purchaseInfo);
			}
		}
	}

	public void storeAgentDidFailToPurchaseProduct(StoreAgent agent, StoreProduct product, int errorCode) {
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidFailToPurchaseProduct(this, product, errorCode);
			}
		}
	}

	/**
	 * Saving is left to the end-of-restore callback, so a restore cut off before that callback
	 * leaves the new records in memory only.
	 */
	public void storeAgentDidRestoreProduct(StoreAgent agent, StoreProduct product, PurchaseInfo purchaseInfo) {
		setPurchaseInfo(product, purchaseInfo);

		// Asks the cloud for the item list once for every restored product while the user is
		// logged in.
		if(CloudHelper.isLoginned()){
			CloudHelper.requestItemsList();
		}

		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidRestoreProduct(this, product, purchaseInfo);
			}
		}
	}
	
	/**
	 * Writes every record gathered during the restore in one save, whatever the error code.
	 */
	public void storeAgentDidFinishRestoreProductsWithError(StoreAgent agent, int errorCode) {
		savePurchaseList();
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidFinishRestoreProductsWithError(this, errorCode);
			}
		}
	}
	
	/**
	 * A successful event with a product gives that product a free purchase record, which is what
	 * isEventDone checks.
	 */
	public void storeAgentDidSubmitEvent(StoreAgent agent, StoreEvent event) {
		if (event.getProduct() != null) {
			PurchaseInfo purchaseInfo = createFreePurchaseInfoForProduct(event.getProduct());
			setPurchaseInfo(event.getProduct(), purchaseInfo);
			savePurchaseList();
		}
		
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidSubmitEvent(this, event);
			}
		}
	}
	
	public void storeAgentDidFailToSubmitEvent(StoreAgent agent, StoreEvent event, int errorCode) {
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidFailToSubmitEvent(this, event, errorCode);
			}
		}
	}

	/**
	 * A coupon with no product is still announced to observers, but no purchase record is stored.
	 */
	public void storeAgentDidRegisterCoupon(StoreAgent agent, StoreCoupon coupon, PurchaseInfo purchaseInfo) {
		if (coupon.getProduct() != null) {
			setPurchaseInfo(coupon.getProduct(), purchaseInfo);
			savePurchaseList();
		}

		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidRegisterCoupon(this, coupon);
			}
		}
	}

	public void storeAgentDidFailToRegisterCoupon(StoreAgent agent, StoreCoupon coupon, int errorCode) {
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidFailToRegisterCoupon(this, coupon, errorCode);
			}
		}
	}

	public void storeAgentDidVerifyPurchaseInfo(StoreAgent agent, PurchaseInfo purchaseInfo) {
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidVerifyPurchaseInfo(this, purchaseInfo);
			}
		}
	}
	
	public void storeAgentDidFailToVerifyPurchaseInfo(StoreAgent agent, PurchaseInfo purchaseInfo, int errorCode) {
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidFailToVerifyPurchaseInfo(this, purchaseInfo, errorCode);
			}
		}
	}

	public void storeAgentDidRegisterSubscription(StoreAgent agent, SubscriptionInfo subscriptionInfo) {
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidRegisterSubscription(this, subscriptionInfo);
			}
		}
	}
	
	public void storeAgentDidFailToRegisterSubscription(StoreAgent agent, SubscriptionInfo subscriptionInfo, int errorCode) {
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidFailToRegisterSubscription(this, subscriptionInfo, errorCode);
			}
		}
	}
	
	public void storeAgentWillStartDownloadItem(StoreAgent agent, StoreItem item, long totalContentLength) {
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeWillStartDownloadItem(this, item, totalContentLength);
			}
		}
	}

	public void storeAgentDidReceivePortionOfItem(StoreAgent agent, StoreItem item, long receivedContentLength) {
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidReceivePortionOfItem(this, item, receivedContentLength);
			}
		}
	}

	public void storeAgentDidFinishDownloadItem(StoreAgent agent, StoreItem item) {
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidFinishDownloadItem(this, item);
			}
		}
	}

	public void storeAgentDidFailToDownloadItem(StoreAgent agent, StoreItem item, int errorCode) {
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidFailToDownloadItem(this, item, errorCode);
			}
		}
	}

	public void storeAgentDidDownloadImageForName(StoreAgent agent, StoreCatalog catalog, String imageName) {
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidDownloadImageForName(this, catalog, imageName);
			}
		}
	}

	public void storeAgentDidFailToDownloadImageForName(StoreAgent agent, StoreCatalog catalog, String imageName, int errorCode) {
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidFailToDownloadImageForName(this, catalog, imageName, errorCode);
			}
		}
	}

	public void storeAgentDidRegisterDeviceToken(StoreAgent agent, String deviceToken) {
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidRegisterDeviceToken(this, deviceToken);
			}
		}
	}
	
	public void storeAgentDidFailToRegisterDeviceToken(StoreAgent agent, String deviceToken, int errorCode) {
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidFailToRegisterDeviceToken(this, deviceToken, errorCode);
			}
		}
	}
	
	public void storeAgentDidUnregisterDeviceToken(StoreAgent agent, String deviceToken) {
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidUnregisterDeviceToken(this, deviceToken);
			}
		}
	}
	
	public void storeAgentDidFailToUnregisterDeviceToken(StoreAgent agent, String deviceToken, int errorCode) {
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidFailToUnregisterDeviceToken(this, deviceToken, errorCode);
			}
		}
	}

	/**
	 * Created on the first call and reused after that; its purchase file and the directory made by
	 * the constructor sit under the library directory in a Store subfolder.
	 */
	public static MainStore getMainStore() {
		if (sMainStore == null) {
			String rootPath = BaseKit.getInstance().getPathForLibraryDirectory();

			@SuppressLint("DefaultLocale")
			String basePath = new StringBuilder(String.valueOf(rootPath))
					.append("/Store").toString();
			sMainStore = new MainStore(basePath);
		}
		return sMainStore;
	}

	@Override
	public void storeAgentDidReceiveGift(StoreAgent agent, JSONObject productJson) {
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidReceiveGift(this, productJson);
			}
		}		
	}
	
	@Override
	public void storeAgentDidFailToReceiveGift(StoreAgent agent) {
		synchronized (mObservers) {
			for (StoreObserver observer : mObservers) {
				observer.storeDidFailToReceiveGift(this);
			}
		}		
	}
}
