package net.jalsavo.papyrus.bookstore;

import android.content.res.AssetManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookStorage;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKNetworkHelper;
import net.jalsavo.papyrus.basekit.BaseKit;

import org.json.JSONObject;

/**
 * Keeps the purchased items and the download queue for one base path, saved as identifier lists,
 * and drives queued downloads one at a time through the main store.
 */
public class MyBooksStorage implements StoreObserver 
{
	/**
	 * Created on the constructing thread, so background install results are posted back to that
	 * thread's looper.
	 */
	private final Handler mHandler = new Handler();
	
	// The base path
	private String mBasePath;
	
	// The delegate
	private MyBooksStorageDelegate mDelegate;
	
	// The current item
	private MyBooksItem mCurrentItem;

	// The item owner
	private String mItemOwner;
	
	// The item dictionary
	private HashMap<String,MyBooksItem> mItemDict;
	
	// The download queue
	private ArrayList<MyBooksItem> mDownloadQueue;
	
	// The item being downloaded
	private MyBooksItem mDownloadingItem;
	
	// Flag that specifies whether the user should be prompted when user has no network.
	private boolean mPromptNetworkAlert;
	
	// The timer
	private Timer mDownloadTimer;
	
	// Constructor
	public MyBooksStorage(String basePath) 
	{
		mBasePath = basePath;
		
		// Creates the base directory before the item and download lists are read from it.
		if (BKFileManager.directoryExistsAtPath(mBasePath) == false) {
			BKFileManager.createDirectoryAtPath(mBasePath, true);
		}
		
		// Registers before loading so store callbacks reach this storage; mItemDict and
		// mDownloadQueue stay null until the loads below finish.
		MainStore.getMainStore().addObserver(this);
		
		this.loadBundleBooks();
		// Must run before loadDownloadList, which resolves queued identifiers through mItemDict.
		this.loadItemList();
		this.loadDownloadList();
		this.startDownloadTimer();
	}
	
	// Returns the base path.
	public String getBasePath() 
	{
		return mBasePath;
	}
	
	// Returns items.
	public ArrayList<MyBooksItem> getItems() 
	{
		// Returns a copy, so callers may change the list without touching the dictionary; order
		// follows the HashMap and is not stable.
		ArrayList<MyBooksItem> items = new ArrayList<MyBooksItem>();
		items.addAll(mItemDict.values());
		return items;
	}
	
	// Returns identifiers.
	public ArrayList<String> getItemIdentifiers() 
	{
		ArrayList<String> identifiers = new ArrayList<String>();
		identifiers.addAll(mItemDict.keySet());
		return identifiers;
	}
	
	// Sets the delegate object. 
	public void setDelegate(MyBooksStorageDelegate delegate) 
	{
		mDelegate = delegate;
	}
	
	// Sets the current item.
	public void setCurrentItem(MyBooksItem item) 
	{
		mCurrentItem = item;
	}
	
	// Returns the current item.
	public MyBooksItem getCurrentItem() 
	{
		return mCurrentItem;
	}
	
	// Sets the item owner.
	public void setItemOwner(String user) 
	{
		mItemOwner = user;
	}
	
	// Returns the item owner.
	public String getItemOwner() 
	{
		return mItemOwner;
	}
	
	// Synchronizes the my books storage. 
	public void synchronize() 
	{
		this.saveItemList();
	}
	
	// Adds the item to storage. 
	public void addItem(MyBooksItem item) 
	{
		// An item with an existing identifier replaces the earlier one, so identifiers stay
		// unique.
		mItemDict.put(item.getIdentifier(), item);
	}
	
	// Removes the item from the storage. 
	public void removeItem(MyBooksItem item) 
	{
		mItemDict.remove(item.getIdentifier());
	}
	
	// Adds items for the product. 
	public void addItemsForProduct(StoreProduct product) 
	{
		// Existing items keep their object but get title, type and product overwritten, so a
		// restore or coupon re-links them to this product.
		for (StoreItem storeItem : product.getItems()) {
			MyBooksItem item;
			item = this.getItemForIdentifier(storeItem.getIdentifier());
			if (item == null) {
				item = new MyBooksItem(storeItem.getIdentifier(), mBasePath);
				this.addItem(item);
			}
			else {
				// nothing to do
			}
			item.setTitle(storeItem.getTitle());
			item.setType("normal");
			item.setProduct(product.getIdentifier());
		}
	}
	
	// Returns the item for the identifier. 
	public MyBooksItem getItemForIdentifier(String identifier) 
	{
		return mItemDict.get(identifier);
	}
	
	// Returns the existence of the item for the identifier. 
	public boolean existsItemForIdentifier(String identifier, String type) 
	{
		MyBooksItem item = mItemDict.get(identifier);
		// An existing item of another type counts as absent.
		if (item != null && item.getType().equals(type))
			return true;
		else 
			return false;
	}
	
	// Adds the item to the download queue. 
	public void addItemToDownloadQueue(MyBooksItem item) 
	{
		// Queue membership uses object identity here, while removal and lookup compare identifiers
		// ignoring case.
		if (mDownloadQueue.contains(item) == false) {
			// Long.MAX_VALUE marks the size as unknown until storeWillStartDownloadItem reports
			// the real size.
			item.setFileSize(Long.MAX_VALUE);
			item.setReceivedSize(0);
			mDownloadQueue.add(item);
			this.saveDownloadList();
		}
		else {
			// nothing to do
		}
		
		// Checks if network is ready.
		if (BKNetworkHelper.isNetworkReachable()) {
			// Starts only when nothing is downloading; otherwise the item waits for the finish
			// handler or the timer.
			mPromptNetworkAlert = true;
			if (mDownloadingItem == null) {
				this.downloadFirstItemInDownloadQueue();
			}
			else {
				// nothing to do
			}
		}
	}

	// Removes the item from the download queue. 
	public void removeItemInDownloadQueue(MyBooksItem item) 
	{
		// Removes every queued entry with the same identifier.
		String identifier = item.getIdentifier();
		// Walks backwards so removing index i does not shift the entries still to be checked.
		for (int i = mDownloadQueue.size() - 1; i >= 0; --i) {
			MyBooksItem tmpItem = mDownloadQueue.get(i);
			if (tmpItem.getIdentifier().equalsIgnoreCase(identifier)) {
				mDownloadQueue.remove(i);
			}
		}
		
		this.saveDownloadList();
	}

	// Returns the existence of the item in the download queue. 
	public boolean existsItemInDownloadQueue(MyBooksItem item) 
	{
		String identifier = item.getIdentifier();
		for (MyBooksItem tmpItem : mDownloadQueue) {
			if (tmpItem.getIdentifier().equalsIgnoreCase(identifier))
				return true;
		}
		return false;
	}
	
	// Returns the item being downloaded. 
	public MyBooksItem getDownloadingItem() 
	{
		return mDownloadingItem;
	}
	
	// Returns the existence of the item being downloaded. 
	public boolean isItemDownloading(MyBooksItem item) 
	{
		if (mDownloadingItem != null && mDownloadingItem.getIdentifier().equalsIgnoreCase(item.getIdentifier()))
			return true;
		else 
			return false;
	}
	
	// Cancel downloading.
	public void cancelDownloading() 
	{
		MainStore store = MainStore.getMainStore();
		// Requires an item to be downloading; with mDownloadingItem null this throws.
		StoreItem item = store.getItemForIdentifier(mDownloadingItem.getIdentifier());
		store.cancelDownloadingItem(item);
		
		// Clearing it lets the next timer tick start the head of the queue, which still holds the
		// cancelled item.
		mDownloadingItem = null;
	}
	
	// Sets network alert flag. 
	public void setPromptNetworkAlert(boolean flag) 
	{
		mPromptNetworkAlert = flag;
	}
	
	// Loads bundle books. 
	private void loadBundleBooks() 
	{
	}
	
	// Returns the bundle book identifiers from the "books" directory in the assets. 
	private ArrayList<String> getBundleBookIdentifiers() 
	{
		ArrayList<String> identifiers = new ArrayList<String>();
		AssetManager manager = BaseKit.getInstance().getAssetManager();
		try {
			// A missing folder or a listing error yields an empty list, as the exception is
			// swallowed.
			String[] files = manager.list("books");
			for (String file : files) {
				identifiers.add(file);
			}
		}
		catch (Exception e) {
		}
		return identifiers;
	}
	
	// Loads the item list. 
	private void loadItemList() 
	{
		// Entries are cast to String, so the file must hold only identifiers.
		ArrayList<Object> itemList = BaseKit.loadArrayListFromFile(this.getPathForItemList());
		
		// Initializes the fields.
		mItemDict = new HashMap<String,MyBooksItem>();
		
		// Create items.
		for (Object obj : itemList) {
			String identifier = (String)obj;
			MyBooksItem item = new MyBooksItem(identifier, mBasePath);
			mItemDict.put(item.getIdentifier(), item);
		}
	}
	
	// Saves the item list. 
	private void saveItemList() 
	{
		ArrayList<Object> itemList = new ArrayList<Object>();
		
		// Collect items.
		for (String identifier : mItemDict.keySet()) {
			MyBooksItem item = mItemDict.get(identifier);
			
			// Synchronizes the item.
			item.synchronize();
			
			itemList.add(item.getIdentifier());
		}
		
		// Save.
		BaseKit.saveArrayListToFile(itemList, this.getPathForItemList());
	}
	
	// Returns the path for the item list.
	private String getPathForItemList() 
	{
		return String.format("%s/itemlist.xml", mBasePath);
	}
	
	// Returns the path for the identifier. 
	private String getPathForItemWithIdentifier(String identifier) 
	{
		String fileName = String.format("%s.xml", identifier);
		return String.format("%s/%s", mBasePath, fileName);
	}
	
	// Loads the download list. 
	private void loadDownloadList() 
	{
		// Identifiers without a matching item in mItemDict are dropped, which prunes the queue on
		// load.
		ArrayList<Object> downloadList = BaseKit.loadArrayListFromFile(this.getPathForDownloadList());
		
		// Initialize.
		mDownloadQueue = new ArrayList<MyBooksItem>();
		
		// Recover download queue.
		for (Object obj : downloadList) {
			String identifier = (String)obj;
			MyBooksItem item = this.getItemForIdentifier(identifier);
			if (item != null) {
				mDownloadQueue.add(item);
			}
			else {
				// nothing to do
			}
		}
	}
	
	// Saves the download list. 
	private void saveDownloadList() 
	{
		ArrayList<Object> downloadList = new ArrayList<Object>();
		
		for (MyBooksItem item : mDownloadQueue) {
			downloadList.add(item.getIdentifier());
		}
		
		// Save list.
		BaseKit.saveArrayListToFile(downloadList, this.getPathForDownloadList());
	}
	
	// Returns the download list path. 
	private String getPathForDownloadList() 
	{
		return String.format("%s/downloads.xml", mBasePath);
	}
	
	// Downloads the first item in the download queue. 
	private void downloadFirstItemInDownloadQueue() 
	{
		if (mDownloadQueue.size() > 0) {
			// The head stays in the queue while downloading and leaves it only in
			// didFinishDownloadItem or on error 500.
			mDownloadingItem = mDownloadQueue.get(0);
			
			if (BKNetworkHelper.isCellularNetwork() && BKNetworkHelper.isCellularNetworkAllowed() == false) {
			}
			
			MainStore mainStore;
			StoreItem item;
			StoreProduct product;
			
			// Get the main store.
			mainStore = MainStore.getMainStore();
			
			// Get the item.
			item = mainStore.getItemForIdentifier(mDownloadingItem.getIdentifier());
			
			// Get the product.
			product = mainStore.getProductForIdentifier(mDownloadingItem.getProduct());
			
			// With no store item or product, the item fails as error 500 and leaves the queue, so
			// the next one can start.
			if (item != null && product != null) {
				// Download.
				mainStore.downloadItemForType(item, mDownloadingItem.getType(), this.getPathForDownloadItem(mDownloadingItem), product);
			}
			else {
				this.storeDidFailToDownloadItem(mainStore, item, 500);
			}
		}
		else {
			// nothing to do
		}
	}
	
	// Returns the item path. 
	private String getPathForDownloadItem(MyBooksItem item) 
	{
		String path;
		// Downloads go to the cache directory, e.g. cache/Downloads/<identifier>, and are deleted
		// once installed.
		path = BaseKit.getInstance().getPathForCacheDirectory();
		path = String.format("%s/Downloads", path);

		// Returns the path.
		return String.format("%s/%s", path, item.getIdentifier());
	}

	// Starts the download timer. 
	private void startDownloadTimer() 
	{
		final Handler handler = new Handler();
		
		TimerTask task = new TimerTask()
		{
			public void run()
			{
				// Timer runs on its own thread, so the tick is posted to the handler thread where
				// queue state is touched.
				handler.post(new Runnable() {
					public void run() {
						handleDownloadTimer();
					}
				});
			}
		};
		
		mDownloadTimer = new Timer();
		// First tick after 100 ms, then every 10 seconds.
		mDownloadTimer.schedule(task, 100, 10 * 1000);
	}
	
	// Stops the download timer. 
	private void stopDownloadTimer() 
	{
		mDownloadTimer.cancel();
		mDownloadTimer = null;
	}
	
	
	
	//////////////////////////////////////////////////////
	// MyBooksStorage (Actions)
	//////////////////////////////////////////////////////
	// Handles update cycle.
	private void handleDownloadTimer() 
	{
		// Checks the network reachability. 
		if (BKNetworkHelper.isNetworkReachable() && mDownloadingItem == null) {
			this.downloadFirstItemInDownloadQueue();
		}
		else {
			// nothing to do
		}
	}
	
	
	
	//////////////////////////////////////////////////////
	// Implementation of StoreObserver interface
	//////////////////////////////////////////////////////
	public void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog) {}
	public void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog) {}
	public void storeDidFailToUpdateCatalog(MainStore store, StoreCatalog catalog, int error) {}
	public void storeDidUpdateProductsForCatalog(MainStore store, StoreCatalog catalog) {}
	public void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String showcaseName) {}
	public void storeDidFailToUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String showcaseName, int error) {}
	public void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String bannerName) {}
	public void storeDidFailToUpdateBannerOfName(MainStore store, StoreCatalog catalog, String bannerName, int error) {}
	public void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String imageName) {}
	public void storeDidFailToDownloadImageForName(MainStore store, StoreCatalog catalog, String imageName, int error) {}
	
	public void storeDidPurchaseProduct(MainStore store, StoreProduct product, PurchaseInfo purchaseInfo) 
	{
		if (product != null) {
			this.addItemsForProduct(product);
			this.synchronize();
		}
	}
	public void storeDidFailToPurchaseProduct(MainStore store, StoreProduct product, int error) {}
	
	public void storeDidRestoreProduct(MainStore store, StoreProduct product, PurchaseInfo purchaseInfo) {
		this.addItemsForProduct(product);
	}
	public void storeDidFinishRestoreProductsWithError(MainStore store, int error) {
		this.synchronize();
	}
	
	public void storeDidSubmitEvent(MainStore store, StoreEvent event) {
		StoreProduct product = event.getProduct();
		if (product != null) {
			this.addItemsForProduct(product);
			this.synchronize();
		}
	}
	public void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int error) {}
	
	public void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon) {
		this.addItemsForProduct(coupon.getProduct());
		this.synchronize();
	}
	public void storeDidFailToRegisterCoupon(MainStore store, StoreCoupon coupon, int error) {}
	
	public void storeDidVerifyPurchaseInfo(MainStore store, PurchaseInfo purchaseInfo) {}
	public void storeDidFailToVerifyPurchaseInfo(MainStore store, PurchaseInfo purchaseInfo, int error) {}
	
	public void storeDidRegisterSubscription(MainStore store, SubscriptionInfo subscriptionInfo) {}
	public void storeDidFailToRegisterSubscription(MainStore store, SubscriptionInfo subscriptionInfo, int error) {}
	
	public void storeDidRegisterDeviceToken(MainStore store, String deviceToken) {}
	public void storeDidFailToRegisterDeviceToken(MainStore store, String deviceToken, int error) {}
	public void storeDidUnregisterDeviceToken(MainStore store, String deviceToken) {}
	public void storeDidFailToUnregisterDeviceToken(MainStore store, String deviceToken, int error) {}

	public void storeDidReceiveGift(MainStore store, JSONObject gift) {}
	public void storeDidFailToReceiveGift(MainStore store) {}

	public void storeWillStartDownloadItem(MainStore store, StoreItem item, long fileSize) 
	{
		// Assumes the store only downloads items held here; an unknown identifier throws.
		MyBooksItem myBooksItem = this.getItemForIdentifier(item.getIdentifier());
		
		myBooksItem.setFileSize(fileSize);
		
		if (mDelegate != null) {
			mDelegate.myBooksStorageWillStartDownloadItem(this, myBooksItem, fileSize);
		}
		else {
			// nothing to do
		}
	}
	
	public void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long receivedSize) 
	{
		MyBooksItem myBooksItem = this.getItemForIdentifier(item.getIdentifier());
		
		myBooksItem.setReceivedSize(receivedSize);
		
		if (mDelegate != null) {
			mDelegate.myBooksStorageDidReceivePortionOfItem(this, myBooksItem, receivedSize);
		}
		else {
			// nothing to do
		}
	}
	
	public void storeDidFinishDownloadItem(MainStore store, StoreItem item) 
	{
		MyBooksItem myBooksItem = this.getItemForIdentifier(item.getIdentifier());
		
		PapyrusBookStorage bookStorage = PapyrusBookStorage.getDefaultStorage();
		if (bookStorage.existsBookForIdentifier(myBooksItem.getIdentifier()) == false) {
			PapyrusBook book = new PapyrusBook(myBooksItem.getIdentifier(), false);
			bookStorage.addBook(book);
		}
		
		// Installs from the downloaded file.
		myBooksItem.setLocked(true);
		
		final MyBooksItem finalItem = myBooksItem; 
		Thread thread = new Thread() {
			public void run() {
				finalizeDownloadItemInBackground(finalItem);
			}
		};
		thread.start();
	}
	
	public void storeDidFailToDownloadItem(MainStore store, StoreItem item, int error) 
	{
		MyBooksItem myBooksItem = this.getItemForIdentifier(item.getIdentifier());

		// Removes the item from the download queue on error 500.
		if (error == 500 && this.existsItemInDownloadQueue(myBooksItem)) {
			this.removeItemInDownloadQueue(myBooksItem);
		}
		else {
			// nothing to do
		}
		
		// Clears downloading item.
		mDownloadingItem = null;
		
		// Sends an error message to delegate.
		if (mDelegate != null) {
			mDelegate.myBooksStorageDidFailToDownloadItem(this, myBooksItem, error);
		}
		else {
			// nothing to do
		}
	}

	private void finalizeDownloadItemInBackground(final MyBooksItem item) 
	{
        PapyrusBookStorage bookStorage = PapyrusBookStorage.getDefaultStorage();
		// Runs off the main thread; results go back through mHandler before queue state changes.
		String zippedFile = this.getPathForDownloadItem(item);

		// Installs the book.
		bookStorage.updateBookWithZippedFile(item.getBook(), zippedFile);

		// Removes zipped file.
		BKFileManager.removeItemAtPath(zippedFile);

		mHandler.post(new Runnable() {
			public void run() {
				didFinishDownloadItem(item);
			}
		});
	}
	
	private void didFinishDownloadItem(MyBooksItem item) 
	{
		// Removes the item from the download queue.
		if (this.existsItemInDownloadQueue(item)) {
			this.removeItemInDownloadQueue(item);			
		}
		else {
			// nothing to do
		}
		
		// Clears downloading item.
		mDownloadingItem = null;

		item.setLocked(false);
		
		// Sends the notification to delegate.
		if (mDelegate != null) {
			mDelegate.myBooksStorageDidFinishDownloadItem(this, item);
		}
		else {
			// nothing to do
		}
		
		// Downloads next item if network is available.
		if (BKNetworkHelper.isNetworkReachable()) {
			this.downloadFirstItemInDownloadQueue();
		}
	}

	
	
	//////////////////////////////////////////////////////
	// MyBooksStorage
	//////////////////////////////////////////////////////
	private static MyBooksStorage sMainStorage = null;
	
	// Returns the main storage. 
	public static MyBooksStorage getMainStorage() 
	{
		// Lazy singleton without locking, intended for a single thread.
		if (sMainStorage == null) {
			String basePath = BaseKit.getInstance().getPathForLibraryDirectory() + "/Books";
			sMainStorage = new MyBooksStorage(basePath);
		}
		else {
			// nothing to do
		}
		return sMainStorage;
	}
}
