/*
 * Wraps a PapyrusCatalog and builds lookup tables of items, products, events, showcases, banners
 * and shares from its data dictionary. reloadData rebuilds every table from scratch. It runs in
 * the constructor, after a zipped update is applied and after a discard. Products resolve their
 * items and events resolve their products, so items must load before products, and products before
 * events. Cover images fall back from names given in the data to file names derived from the
 * identifier. Resource streams prefer files under the catalog's data path over the catalog's own
 * resources. The last-update time is kept in shared preferences under a key built from the catalog
 * identifier.
 */
package net.jalsavo.papyrus.bookstore;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusCatalogStorage;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.bon.BonArray;
import net.jalsavo.papyrus.bon.BonMap;
import net.jalsavo.papyrus.bon.BonValue;

public class StoreCatalog {
  // Instance Variables
  private PapyrusCatalog mCatalog;
  /**
   * Each map is keyed by identifier or name and returned as-is by its getter, so callers see and
   * can change the live contents.
   */
  private final HashMap<String, StoreProduct> mProducts;
  private final HashMap<String, StoreItem> mItems;
  private final HashMap<String, StoreEvent> mEvents;
  /**
   * Besides the named showcases, this map holds the top-level "showcase" array under the key
   * "__DEFAULT__", which the unnamed showcase accessors read.
   */
  private final HashMap<String, BonArray> mShowcases;
  private final HashMap<String, BonArray> mBanners;
  private final HashMap<String, BonMap> mShares;
  private boolean mLocked;
  private boolean mNeedToUpdate;
  /**
   * Only getDisplayUnitInShowcase reads this flag, so named showcases and banners always keep
   * their stored order.
   */
  private boolean mReverseOrder = false;
  
  
  
  public StoreCatalog(PapyrusCatalog catalog) {
    mCatalog = catalog;
    mProducts = new HashMap<String, StoreProduct>();
    mItems = new HashMap<String, StoreItem>();
    mEvents = new HashMap<String, StoreEvent>();
    mShowcases = new HashMap<String, BonArray>();
    mBanners = new HashMap<String, BonArray>();
    mShares = new HashMap<String, BonMap>();
    reloadData();
  }
  
  
  
  public PapyrusCatalog getCatalog() {
    return mCatalog;
  }
  
  
  public String getIdentifier() {
    return mCatalog.getIdentifier();
  }
  
  
  public String getTitle() {
    return mCatalog.getTitle();
  }
  
  
  public String getVersion() {
    return mCatalog.getVersion();
  }
  
  
  public PapyrusResourceLoader getResourceLoader() {
    return mCatalog.getResourceLoader();
  }
  
  
  public HashMap<String, StoreProduct> getProducts() {
    return mProducts;
  }
  
  
  public HashMap<String, StoreItem> getItems() {
    return mItems;
  }
  
  
  public HashMap<String, StoreEvent> getEvents() {
    return mEvents;
  }
  
  
  public HashMap<String, BonArray> getShowcases() {
    return mShowcases;
  }


  public HashMap<String, BonArray> getBanners() {
    return mBanners;
  }
  
  
  public HashMap<String, BonMap> getShares() {
    return mShares;
  }
  
  
  public void setLastUpdatedTime(Date lastUpdatedTime) {
    // Preferences file "StoreCatalog" opened in mode 0 (private). The key is
    // "<identifier>:LastUpdatedTime", so each catalog keeps its own time. commit writes
    // synchronously.
    SharedPreferences pref = BaseKit.getInstance().getContext().getSharedPreferences("StoreCatalog", 0);
    String key = String.format("%s:LastUpdatedTime", mCatalog.getIdentifier());
    SharedPreferences.Editor editor = pref.edit();
    editor.putLong(key, lastUpdatedTime.getTime());
    editor.commit();
  }
  
  
  public Date getLastUpdatedTime() {
    SharedPreferences pref = BaseKit.getInstance().getContext().getSharedPreferences("StoreCatalog", 0);
    String key = String.format("%s:LastUpdatedTime", mCatalog.getIdentifier());
    // When nothing has been stored yet, this falls back to a fixed date built with the deprecated
    // Date(year, month, day) constructor.
    long lastUpdatedTime = pref.getLong(key, new Date(111, 2, 10).getTime());
    return new Date(lastUpdatedTime);
  }
  
  
  public void setNeedToUpdate(boolean needToUpdate) {
    mNeedToUpdate = needToUpdate;
  }
  
  
  public boolean doesNeedToUpdate() {
    return mNeedToUpdate;
  }
  
  
  public void reloadData() {
    //
    // Reloads all data from the catalog's data dictionary.
    //    
    BonMap itemDict = mCatalog.getDataDict().getMap("items");
    // Each map is cleared before it is refilled. updateItemsWithData skips identifiers that are
    // already present, so without the clear, changed item data would never replace old entries.
    mItems.clear();
    if (itemDict != null) {
      updateItemsWithData(itemDict);
    }
    
    // Products are built after items because updateProductsWithData looks up each listed item
    // identifier in mItems.
    BonMap productsDict = mCatalog.getDataDict().getMap("products");
    mProducts.clear();
    if (productsDict != null) {
      updateProductsWithData(productsDict);
    }
    
    // Events are built after products because each event looks up its product through
    // getProductForIdentifier.
    BonMap eventsDict = mCatalog.getDataDict().getMap("events");
    mEvents.clear();
    if (eventsDict != null) {
      updateEventsWithData(eventsDict);
    }
    
    BonMap showcasesDict = mCatalog.getDataDict().getMap("showcases");
    mShowcases.clear();
    if (showcasesDict != null) {
      for (String showcaseName : showcasesDict.keySet()) {
        BonArray showcase = showcasesDict.getArray(showcaseName);
        mShowcases.put(showcaseName, showcase);
      }
    }
    
    // mShowcases is not cleared again here. A top-level "showcase" array overwrites any named
    // showcase called "__DEFAULT__".
    BonArray showcase = mCatalog.getDataDict().getArray("showcase");
    if (showcase != null) {
      mShowcases.put("__DEFAULT__", showcase);
    }
    
    BonMap bannersDict = mCatalog.getDataDict().getMap("banners");
    mBanners.clear();
    if (bannersDict != null) {
      for (String bannerName : bannersDict.keySet()) {
        BonArray banner = bannersDict.getArray(bannerName);
        mBanners.put(bannerName, banner);
      }
    }
    
    BonMap sharesDict = mCatalog.getDataDict().getMap("shares");
    mShares.clear();
    if (sharesDict != null) {
      for (String shareName : sharesDict.keySet()) {
        BonMap share = sharesDict.getMap(shareName);
        mShares.put(shareName, share);
      }
    }
  }
  
  
  /**
   * The storage merges the zip into the catalog. reloadData then rebuilds every map so they
   * reflect the new data.
   */
  public void updateWithZippedFile(String filePath) {
    PapyrusCatalogStorage catalogStorage = PapyrusCatalogStorage.getDefaultStorage();
    catalogStorage.updateCatalogWithZippedFile(mCatalog, filePath);
    reloadData();
  }
  
  
  /**
   * After the catalog discards its data, the reload empties or refills the maps from whatever data
   * dictionary remains.
   */
  public void discard() {
    mCatalog.discard();
    reloadData();
  }
  
  
  /**
   * Clears the stored array in place, so anyone already holding it through getShowcaseOfName sees
   * it empty. An unknown name is ignored.
   */
  public void resetShowcase(String showcaseName) {
    BonArray showcase = mShowcases.get(showcaseName);
    if (showcase != null) {
      showcase.clear();
    }
  }
  
  
  /**
   * Appends rather than replaces; call resetShowcase first to swap the contents. Nothing happens
   * when no showcase has that name.
   */
  public void updateShowcaseWithData(String showcaseName, BonArray showcaseData) {
    BonArray showcase = mShowcases.get(showcaseName);
    if (showcase != null) {
      showcase.addAll(showcaseData);
    }
  }



  public void resetBanner(String bannerName) {
    BonArray banner = mBanners.get(bannerName);
    if (banner != null) {
      banner.clear();
    }
  }


  public void updateBannerWithData(String bannerName, BonArray bannerData) {
    BonArray banner = mBanners.get(bannerName);
    if (banner != null) {
      banner.addAll(bannerData);
    }
  }



  /**
   * Adds only identifiers not already in mItems and leaves existing items untouched. The title
   * comes from the item's "title" entry.
   */
  public void updateItemsWithData(BonMap itemsDict) {
    for (String itemIdentifier : itemsDict.keySet()) {
      StoreItem item = mItems.get(itemIdentifier);
      if (item == null) {
        BonMap itemDict = itemsDict.getMap(itemIdentifier);
        String title = itemDict.getString("title");
        StoreItem newItem = new StoreItem(itemIdentifier, title, itemDict);
        mItems.put(itemIdentifier, newItem);
      }
    }
  }
  
  
  /**
   * Unlike items, a product with an existing identifier is replaced. An item list that is missing
   * or empty means every loaded item. Identifiers with no loaded item are dropped: for example,
   * items ["a", "x"] with only "a" loaded gives a product holding just a. The product is free of
   * charge only when "free-of-charge" is exactly "yes".
   */
  public void updateProductsWithData(BonMap productsDict) {
    for (String productIdentifier : productsDict.keySet()) {
      BonMap productDict = productsDict.getMap(productIdentifier);
      BonArray itemData = productDict.getArray("items");
      
      ArrayList<String> itemIdentifiers = new ArrayList<String>();
      
      // Parses the item identifier list.
      if (itemData != null) {
        itemIdentifiers.addAll(itemData.stringValues());
      }
      
      // If the item identifier list hasn't been set, use the entire items.
      if (itemIdentifiers.size() == 0) {
        // Copies the keys of mItems, so a product without an item list takes every item loaded at
        // this moment, in HashMap order.
        itemIdentifiers.addAll(mItems.keySet());
      }
      
      // Fetch a StoreItem object for an item identifier.
      ArrayList<StoreItem> items = new ArrayList<StoreItem>();
      
      for (String itemIdentifier : itemIdentifiers) {
        StoreItem item = mItems.get(itemIdentifier);
        if (item != null) {
          items.add(item);
        }
      }
      
      // Checks whether a product is free-of-charge or not.
      String value = productDict.getString("free-of-charge");
      boolean freeOfCharge = (value != null) && value.equals("yes");
      StoreProduct product = new StoreProduct(productIdentifier, freeOfCharge, items, productDict);
      mProducts.put(productIdentifier, product);
    }
  }
  
  
  /**
   * An event's product is null when its "product" entry is missing or names a product that has not
   * been loaded.
   */
  public void updateEventsWithData(BonMap eventsDict) {
    // Each event has three properties: type, product and data.
    for (String eventIdentifier : eventsDict.keySet()) {
      BonMap eventDict = eventsDict.getMap(eventIdentifier);
      String type = eventDict.getString("type");
      StoreProduct product = getProductForIdentifier(eventDict.getString("product"));
      StoreEvent event = new StoreEvent(eventIdentifier, type, product, eventDict);
      mEvents.put(eventIdentifier, event);
    }
  }
  
  
  /**
   * The lock flag is only stored here; no method in this class checks it.
   */
  public void lock() {
    mLocked = true;
  }
  
  
  public void unlock() {
    mLocked = false;
  }
  
  
  public boolean isLocked() {
    return mLocked;
  }
  
  
  public BonArray getShowcaseOfName(String showcaseName) {
    return mShowcases.get(showcaseName);
  }


  public BonArray getBannerOfName(String bannerName) {
    return mBanners.get(bannerName);
  }
  
  
  public int getNumberOfDisplayUnitsInShowcase() {
    return getNumberOfDisplayUnitsInShowcaseOfName("__DEFAULT__");
  }


  public void setReserveOrder(boolean reverseOrder) {
    mReverseOrder = reverseOrder;
  }


  /**
   * In reverse mode, index 0 maps to the last unit: with 5 units, index 1 becomes 5 - 1 - 1 = 3.
   */
  public DisplayUnit getDisplayUnitInShowcase(int index) {
    if (mReverseOrder) {
      return getDisplayUnitInShowcaseOfName("__DEFAULT__", getNumberOfDisplayUnitsInShowcase() - index - 1);
    }
    else {
      return getDisplayUnitInShowcaseOfName("__DEFAULT__", index);      
    }
  }
  
  
  /**
   * Throws NullPointerException when no showcase has this name, for example the default one when
   * the data has no "showcase" array.
   */
  public int getNumberOfDisplayUnitsInShowcaseOfName(String showcaseName) {
    BonArray showcase = getShowcaseOfName(showcaseName);
    return showcase.size();
  }
  
  
  public DisplayUnit getDisplayUnitInShowcaseOfName(String showcaseName, int index) {
    BonArray showcase = getShowcaseOfName(showcaseName);
    DisplayUnit unit = null;
    
    // An index outside 0..size-1 gives null rather than an exception. Otherwise the unit's
    // identifier comes from the element's "id" entry.
    if (index >= 0 && index < showcase.size()) {
      BonMap dataDict = showcase.getMap(index);
      String identifier = dataDict.getString("id");
      unit = new DisplayUnit(identifier, dataDict);
    }
    
    return unit;
  }


  public int getNumberOfDisplayUnitsInBannerOfName(String bannerName) {
    BonArray banner = getBannerOfName(bannerName);
    return banner.size();
  }


  public DisplayUnit getDisplayUnitInBannerOfName(String bannerName, int index) {
    BonArray banner = getBannerOfName(bannerName);
    DisplayUnit unit = null;

    // Only the upper bound is checked here. An index at or past the end gives null.
    if (index < banner.size()) {
      BonMap dataDict = banner.getMap(index);
      String identifier = dataDict.getString("id");
      unit = new DisplayUnit(identifier, dataDict);
    }

    return unit;
  }


  /**
   * Searches all banners first, then all showcases, and returns the first element whose "id"
   * matches. Maps are iterated in HashMap order, so if the same id appears in several arrays,
   * which one is found is unspecified. Returns null when none match.
   */
  public DisplayUnit getDisplayUnitForIdentifier(String identifier) {
    for (BonArray banner : mBanners.values()) {
      for (BonValue element : banner.values()) {
        BonMap dataDict = element.toMap();
        if (identifier.equals(dataDict.getString("id"))) {
          return new DisplayUnit(identifier, dataDict);
        }
      }
    }

    for (BonArray showcase : mShowcases.values()) {
      for (BonValue element : showcase.values()) {
        BonMap dataDict = element.toMap();
        if (identifier.equals(dataDict.getString("id"))) {
          return new DisplayUnit(identifier, dataDict);
        }
      }
    }

    return null;
  }
  
  
  public StoreProduct getProductForIdentifier(String identifier) {
    return mProducts.get(identifier);
  }
  
  
  public StoreItem getItemForIdentifier(String identifier) {
    return mItems.get(identifier);
  }
  
  
  public StoreEvent getEventForIdentifier(String identifier) {
    return mEvents.get(identifier);
  }


  /**
   * A cover name in the display unit's own data wins. Otherwise the identifier-based lookup in
   * getCoverImageForIdentifier is used.
   */
  public Drawable getCoverImageForDisplayUnit(DisplayUnit displayUnit) {
    Drawable coverImage;
    String imageName = displayUnit.getCover();

    if (imageName != null) {
      coverImage = getResourceImageNamed(imageName);
    }
    else {
      coverImage = getCoverImageForIdentifier(displayUnit.getIdentifier());
    }

    return coverImage;
  }


  public Drawable getCoverFlowImageForDisplayUnit(DisplayUnit displayUnit) {
    Drawable coverFlowImage;
    String imageName = displayUnit.getCoverflow();

    if (imageName != null) {
      coverFlowImage = getResourceImageNamed(imageName);
    }
    else {
      coverFlowImage = getCoverFlowImageForIdentifier(displayUnit.getIdentifier());
    }

    return coverFlowImage;
  }


  /**
   * Tries three sources in order: the product's explicit cover, an image derived from the product
   * identifier, then the cover of the product's first item, which runs the item's own lookup
   * chain.
   */
  public Drawable getCoverImageForProduct(StoreProduct product) {
    Drawable coverImage;
    String imageName = product.getCover();

    if (imageName != null) {
      coverImage = getResourceImageNamed(imageName);
    }
    else {
      coverImage = getCoverImageForIdentifier(product.getIdentifier());
      if (coverImage == null) {
        StoreItem item = product.getFirstItem();
        if (item != null) {
          coverImage = getCoverImageForItem(product.getFirstItem());
        }
      }
    }

    return coverImage;
  }
  
  
  public Drawable getCoverImageForItem(StoreItem item) {
    Drawable coverImage;
    String imageName = item.getCover();

    if (imageName != null) {
      coverImage = getResourceImageNamed(imageName);
    }
    else {
      coverImage = getCoverImageForIdentifier(item.getIdentifier());
    }

    return coverImage;
  }


  public Drawable getCoverFlowImageForItem(StoreItem item) {
    Drawable coverFlowImage;
    String imageName = item.getCoverflow();

    if (imageName != null) {
      coverFlowImage = getResourceImageNamed(imageName);
    }
    else {
      coverFlowImage = getCoverFlowImageForIdentifier(item.getIdentifier());
    }

    return coverFlowImage;
  }


  /**
   * Tries the "cover" entry of this identifier in the catalog's item data, but only if that image
   * actually loads. It then tries "<id>_cover.png" and "<id>_cover.jpg"; for id "b12" those are
   * b12_cover.png and b12_cover.jpg. Returns null when none of them load.
   */
  public Drawable getCoverImageForIdentifier(String identifier) {
    Drawable coverImage;
    BonMap itemDict = mCatalog.getItems();

    if (itemDict != null) {
      BonMap itemDetailDict = itemDict.getMap(identifier);

      if (itemDetailDict != null) {
        String img = itemDetailDict.getString("cover");

        if (img != null) {
          coverImage = getResourceImageNamed(img);

          if (coverImage != null) {
            return coverImage;
          }
        }
      }
    }

    String imageName = String.format("%s_cover.png", identifier);
    coverImage = getResourceImageNamed(imageName);

    if (coverImage == null) {
      imageName = String.format("%s_cover.jpg", identifier);
      coverImage = getResourceImageNamed(imageName);
    }

    return coverImage;    
  }
  
  
  /**
   * Same png-then-jpg fallback as covers, using the suffix "_cf": "<id>_cf.png", then
   * "<id>_cf.jpg".
   */
  public Drawable getCoverFlowImageForIdentifier(String identifier) {
    String imageName = String.format("%s_cf.png", identifier);
    Drawable coverImage = getResourceImageNamed(imageName);
    
    if (coverImage == null) {
      imageName = String.format("%s_cf.jpg", identifier);
      coverImage = getResourceImageNamed(imageName);
    }
    
    return coverImage;
  }
  
  
  /**
   * A file with this name under the data path, such as one from a zipped update, takes priority
   * over the catalog's own resource.
   */
  public InputStream getResourceStreamWithName(String name) throws IOException {
    String path = String.format("%s/%s", mCatalog.getDataPath(), name);
    return (BKFileManager.fileExistsAtPath(path)) ? new FileInputStream(path) : mCatalog.getResourceStreamWithName(name);
  }
  
  
  /**
   * getDataPathForDirectory creates the directory if it is missing, so this lookup can create
   * directories as a side effect.
   */
  public InputStream getResourceStreamWithName(String directory, String name) throws IOException {
    String basePath = getDataPathForDirectory(directory);
    String path = String.format("%s/%s", basePath, name);
    return (BKFileManager.fileExistsAtPath(path)) ? new FileInputStream(path) : mCatalog.getResourceStreamWithName(directory, name);
  }
  
  
  public Drawable getResourceImageNamed(String name) {
    return mCatalog.getResourceImageNamed(name);
  }
  
  
  public Drawable getResourceImageNamed(String name, boolean landscape) {
    return mCatalog.getResourceImageNamed(name);
  }
  
  
  public String getDataPath() {
    return mCatalog.getDataPath();
  }
  
  
  /**
   * Creates the directory when it does not exist, so callers always get a path they can write
   * into.
   */
  public String getDataPathForDirectory(String directory) {
    String dataPath = String.format("%s/%s", mCatalog.getDataPath(), directory);
    if (!BKFileManager.directoryExistsAtPath(dataPath)) {
      BKFileManager.createDirectoryAtPath(dataPath, true);
    }
    return dataPath;
  }
  
}
