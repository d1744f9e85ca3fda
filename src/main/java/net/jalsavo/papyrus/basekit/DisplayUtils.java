/*
 * Keeps screen metrics for the app and drives the store buttons on a rendered page. A lazily
 * created singleton reads density and pixel sizes from the context held by BaseKit, and it holds a
 * status bar height and a visible frame that callers can set. Static helpers find the first
 * "purchase" button and every "preview" button in a PapyrusSbmlView and set their label and
 * enabled state from MainStore purchase state and MyBooksStorage contents. Other helpers either
 * start a purchase or put a product's items into the library and then onto the download queue,
 * which is gated by free internal storage.
 */
package net.jalsavo.papyrus.basekit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.util.List;

import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.bon.BonMap;
import net.jalsavo.papyrus.bookstore.MainStore;
import net.jalsavo.papyrus.bookstore.MyBooksItem;
import net.jalsavo.papyrus.bookstore.MyBooksStorage;
import net.jalsavo.papyrus.bookstore.StoreAgent;
import net.jalsavo.papyrus.bookstore.StoreItem;
import net.jalsavo.papyrus.bookstore.StoreProduct;

public class DisplayUtils {

	/**
	 * Starts at -1 from the constructor, and only a positive value is treated as a known height.
	 */
	private int statusBarHeight;
	/**
	 * Stored and returned as given, with no copy and no null check.
	 */
	private Rect visibleDisplayFrame;
	private static DisplayUtils _instance = null;
	private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
	private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
	private static final int XHIGH_DPI_STATUS_BAR_HEIGHT = 50;

	private static final String ERRSTR_NOT_INIT = "DisplayUtils is not initialized! You must call DisplayUtils.getInstance().initialize( context ) first.";

	/**
	 * When true, a product with no live price falls back to the price cached by StoreAgent before
	 * showing the unknown-price label.
	 */
	public static boolean usePriceCache = false;

	private DisplayUtils() {
		statusBarHeight = -1;
	}

	/**
	 * Double-checked locking, so concurrent first calls create only one instance.
	 */
	public static DisplayUtils getInstance() {
		if (_instance == null) {
			synchronized (DisplayUtils.class) {
				if (_instance == null) {
					_instance = new DisplayUtils();
				}
			}
		}

		return _instance;
	}

	/**
	 * A positive height given through setStatusBarHeight wins. Otherwise the height comes from the
	 * screen density, for example 38 at DENSITY_HIGH, and any density not listed, including
	 * medium, gets 25. The computed value sits in a local that shadows the field, so it is worked
	 * out again on every call.
	 */
	public int getStatusBarHeight() {

		if (statusBarHeight > 0) {
			return statusBarHeight;
		}

		int statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
		int densityDpi = BaseKit.getInstance().getContext()
				.getResources().getDisplayMetrics().densityDpi;

		switch (densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			statusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT;
			break;

		case DisplayMetrics.DENSITY_HIGH:
			statusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
			break;

		case DisplayMetrics.DENSITY_XHIGH:
			statusBarHeight = XHIGH_DPI_STATUS_BAR_HEIGHT;
			break;

		}

		return statusBarHeight;
	}

	public void setStatusBarHeight(int statusBarHeight) {
		this.statusBarHeight = statusBarHeight;
	}

	public void setVisibleDisplayFrame(Rect rect) {
		this.visibleDisplayFrame = rect;
	}

	public Rect getVisibleDisplayFrame() {
		return visibleDisplayFrame;
	}

	/**
	 * This and the two size getters read the BaseKit context on each call, so BaseKit must hold a
	 * context before any of them runs.
	 */
	public float getDensity() {
		return BaseKit.getInstance().getContext().getResources()
				.getDisplayMetrics().density;
	}

	public int getScreenWidth() {
		return BaseKit.getInstance().getContext().getResources()
				.getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return BaseKit.getInstance().getContext().getResources()
				.getDisplayMetrics().heightPixels;
	}

	/**
	 * Scans children in order and handles only the first button whose type is "purchase" (any
	 * case), reading its "product" prop. A free product shows the download or purchased label by
	 * library state. A purchasable product goes by purchase state and item count. A product that
	 * cannot be bought falls back to applyPriceToButton.
	 */
	public static void updatePriceInfo(String price_purchased, String download,
			String price_unknown, PapyrusSbmlView sbmlView) {

		if (sbmlView != null) {
			int sbmlChildCount = sbmlView.getObjectChildCount();

			for (int j = 0; j < sbmlChildCount; j++) {
				View v = sbmlView.getObjectChildAt(j);

				if (v instanceof PapyrusButton) {
					PapyrusButton button = (PapyrusButton) v;
					String type = button.getType();
					if (type != null && type.equalsIgnoreCase("purchase")) {
						String productId = button.getObject().getProps()
								.get("product");
						StoreProduct product = MainStore.getMainStore()
								.getProductForIdentifier(productId);
						if (product != null) {
							// Every item is visited, and the first one already in MyBooks stops
							// with the purchased label. With items A (not stored) and B (stored),
							// the label goes to download and then ends as purchased and disabled.
							if (product.isFreeOfCharge()) {
								List<StoreItem> items = product.getItems();
								for (StoreItem item : items) {
									MyBooksItem myBooksItem = MyBooksStorage
											.getMainStorage()
											.getItemForIdentifier(
													item.getIdentifier());
									if (myBooksItem != null) { // item is stored
										button.setLabel(price_purchased);
										button.setEnabled(false);
										return;
									} else {
										button.setLabel(download);
										button.setEnabled(true);
									}
								}
							} else {
								if (product.canPurchase()) {

									if (MainStore.getMainStore()
											.isProductPurchased(product)) {

										// A purchased bundle of more than one item is always shown
										// as purchased, without checking the library.
										if (product.getItems().size() > 1) {
											button.setLabel(price_purchased);
											button.setEnabled(false);
											return;
										}

										List<StoreItem> items = product
												.getItems();
										// For each item: if it is in a purchased product, it is
										// stored or offered for download. If not, the product
										// price is shown. A later item can overwrite the label set
										// by an earlier one.
										for (StoreItem item : items) {
											StoreProduct purchasedProduct = MainStore
													.getMainStore()
													.getPurchasedProductContainsItem(
															item);
											if (purchasedProduct != null) {
												MyBooksItem myBooksItem = MyBooksStorage
														.getMainStorage()
														.getItemForIdentifier(
																item.getIdentifier());
												if (myBooksItem != null) { // item is stored
													button.setLabel(price_purchased);
													button.setEnabled(false);
													return;
												} else {
													button.setLabel(download);
													button.setEnabled(true);
												}
											} else {
												String price = product
														.getPrice();
												if (price != null) {
													button.setLabel(product
															.getPrice()); // 商品価格を表示
													button.setEnabled(true); // ボタンを有効化
												} else { // 価格が取得できていない場合は代替表示にする
													applyPriceToButton(button,
															price_unknown,
															product);
												}
											}
										}

									} else { // not purchased

										// For an unpurchased bundle, owning any of its items
										// through another purchase marks the whole button
										// purchased. Otherwise the bundle price is shown, and the
										// per-item loop below is skipped.
										if (product.getItems().size() > 1) {
											if (MainStore
													.getMainStore()
													.containsItemsInPurchasedProducts(
															product.getItems())) { // 購入済みのアイテムを含む場合
												button.setLabel(price_purchased);
												button.setEnabled(false);
												return;
											} else {
												String price = product
														.getPrice();
												if (price != null) {
													button.setLabel(product
															.getPrice()); // 商品価格を表示
													button.setEnabled(true); // ボタンを有効化
												} else { // 価格が取得できていない場合は代替表示にする
													applyPriceToButton(button,
															price_unknown,
															product);
												}
												return;
											}
										}

										List<StoreItem> items = product
												.getItems();
										for (StoreItem item : items) {
											StoreProduct purchasedProduct = MainStore
													.getMainStore()
													.getPurchasedProductContainsItem(
															item);
											if (purchasedProduct != null) {
												MyBooksItem myBooksItem = MyBooksStorage
														.getMainStorage()
														.getItemForIdentifier(
																item.getIdentifier());
												if (myBooksItem != null) { // item is stored
													button.setLabel(price_purchased);
													button.setEnabled(false);
													return;
												} else {
													button.setLabel(download);
													button.setEnabled(true);
												}
											} else {
												String price = product
														.getPrice();
												if (price != null) {
													button.setLabel(product
															.getPrice()); // 商品価格を表示
													button.setEnabled(true); // ボタンを有効化
												} else { // 価格が取得できていない場合は代替表示にする
													applyPriceToButton(button,
															price_unknown,
															product);
												}
											}
										}
									}
								} else { // can't purchase

									applyPriceToButton(button, price_unknown,
											product);
								}
							}
						}
						// only the first purchase button is handled
						return;
					}
				}
			}
		}
	}

	/**
	 * With the cache enabled, a missing entry or the string "-1" counts as no price. Otherwise the
	 * cached string becomes the label. The button is enabled only when some price is shown.
	 */
	private static void applyPriceToButton(PapyrusButton button,
										   String price_unknown, StoreProduct product) {
		if (usePriceCache) {
			String priceStr = StoreAgent.getPriceInfoFromCache(product
					.getIdentifier());
			if (priceStr == null || priceStr.equals("-1")) {
				button.setEnabled(false);
				button.setLabel(price_unknown);
			} else {
				button.setLabel(priceStr); // 商品価格を表示
				button.setEnabled(true); // ボタンを有効化
			}
		} else {
			button.setEnabled(false);
			button.setLabel(price_unknown);
		}
	}

	/**
	 * Unlike updatePriceInfo, this does not stop at the first match, so every "preview" button is
	 * updated. Unknown products leave the button untouched.
	 */
	public static void updatePreviewButton(PapyrusSbmlView sbmlView) {
		if (sbmlView != null) {
			int sbmlChildCount = sbmlView.getObjectChildCount();

			for (int j = 0; j < sbmlChildCount; j++) {
				View v = sbmlView.getObjectChildAt(j);

				if (v instanceof PapyrusButton) {
					PapyrusButton button = (PapyrusButton) v;
					String type = button.getType();
					if (type != null && type.equalsIgnoreCase("preview")) {

						String productId = button.getObject().getProps()
								.get("product");

						StoreProduct product = MainStore.getMainStore()
								.getProductForIdentifier(productId);
						if (product != null) {

							MainStore mainStore = MainStore.getMainStore();
							// Preview is turned off if any item is already bought, or if
							// existAllItemsForProductInMyBooks reports all items for the "preview"
							// type.
							if (mainStore
									.containsItemsInPurchasedProducts(product
											.getItems())) {
								button.setEnabled(false);
							} else if (mainStore.existAllItemsForProductInMyBooks(
									product, "preview")) {
								button.setEnabled(false);
							} else {
								button.setEnabled(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true only when a download was queued. Free products are queued at once. Otherwise
	 * the first item found in a purchased product decides the outcome. If that item is not stored,
	 * the purchased product that holds it, not sp, is queued. If it is stored, nothing happens. An
	 * item not yet owned starts the purchase flow with rcCode, but only when sp itself is not
	 * purchased, and then returns false.
	 */
	public static boolean tryingPurchase(Activity activity, int rcCode,
			StoreProduct sp) {
		if (sp.isFreeOfCharge()) {
			DisplayUtils.addProductToLibraryAndDownloadQueue(sp);
			return true;
		} else {
			List<StoreItem> items = sp.getItems();
			for (StoreItem item : items) {
				StoreProduct prod = MainStore.getMainStore()
						.getPurchasedProductContainsItem(item);
				if (prod != null) {
					MyBooksItem myBooksItem = MyBooksStorage.getMainStorage()
							.getItemForIdentifier(item.getIdentifier());
					if (myBooksItem == null) { // not stored
						DisplayUtils.addProductToLibraryAndDownloadQueue(prod);
						return true;
					}
					// The item is already in the library, so the loop stops and the method returns
					// false.
					break;
				} else {
					if (!MainStore.getMainStore().isProductPurchased(sp)) {
						MainStore.getMainStore().purchaseProduct(sp, activity,
								rcCode);
						break;
					}
				}
			}
		} // not free product
		return false;
	}

	/**
	 * A null item does nothing.
	 */
	public static void addProductToDownloadQueue(MyBooksItem item) {
		if (item != null) {
				// Stays true if hasValidBook throws, so a failed check still leads to a download.
				boolean toDownload = true;
				try {
					toDownload = !item.hasValidBook();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				if (toDownload) {
					// An item already in the queue is not added again.
					if (!MyBooksStorage.getMainStorage()
							.existsItemInDownloadQueue(item)) {
						long remainBytes = DisplayUtils.getAvailableInternalMemorySize();
						// The threshold is 150 * 1024 * 1024 = 157,286,400 bytes. This still fits
						// in int arithmetic before it is compared with the long.
						if (remainBytes > 150 * 1024 * 1024) {
							MyBooksStorage.getMainStorage().addItemToDownloadQueue(item);
						} else {
							// When space is short, the item is dropped and a dialog is shown on
							// the BaseKit activity instead.
							DisplayUtils.popupAlertDialog(BaseKit.getInstance()
									.getActivity(), "\u00cf\u2020\u00c4\u00cf\u00fb\u2022 \u00cd\u2265\u00b5\u00cd\u221e\u00d1 \u00ce\u2202\u00c4\u00cf\u00b0\u00b1", "\u00ce\u00c7\u00a5\u00ce\u2202\u00c4 \u00cf\u2020\u00c4\u00cf\u00fb\u2022\u00cf\u00dc\u00e5\u00cf\u00f9\u00f2 \u00cd\u2265\u00b5\u00cd\u221e\u00d1\u00cf\u00f9\u00a5 \u00ce\u2202\u00c4\u00cf\u00b0\u00b1\u00cc\u00ef\u00a9\u00ce\u00e3\u00e0\u00ce\u00e3\u00a7. \u00cf\u2202\u00a9\u00ce\u2202\u00d1\u00cc\u00ef\u00fa \u00cd\u2265\u00b5\u00cd\u221e\u00d1\u00cf\u00f9\u00d1 \u00cc\u00f4\u00ef\u00ce\u2265\u00a5\u00cc\u00ef\u00f2\u00cf\u00e3\u2020 \u00cc\u00f5\u00d1 \u00ce\u00e3\u00a7\u00cf\u00e3\u00fa \u00cf\u00e3\u00fa\u00ce\u00e8\u00d1\u00cc\u00ef\u00a5 \u00cf\u00a3\u00ba\u00cf\u00d1\u220f\u00cf\u00f6\u00ee.");
						}
					}
				}
		}
	}

	/**
	 * Both factors are widened to long before they are multiplied. For example, 1,000,000 blocks
	 * of 4096 bytes gives 4,096,000,000, which is beyond the int range.
	 */
	public static long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * A null context, title or message means no dialog. The single button has a null listener, so
	 * it only closes the dialog.
	 */
	public static void popupAlertDialog(Context context, String title, String message) {
		if (context != null && title != null && message != null) {
			new AlertDialog.Builder(context).setTitle(title).setMessage(message)
					.setPositiveButton("\u00cc\u00f4\u00ef\u00cf\u00f9\u220f", null).show();
		}
	}

	public static void addProductToLibraryAndDownloadQueue(StoreProduct product) {
		addProductToLibraryAndDownloadQueue(product, "normal");
	}

	/**
	 * Items are first written to MyBooksStorage and synchronized. Then fresh MyBooksItem objects,
	 * titled from item.getTitle(), are built for the queue, and each one goes through the storage
	 * check.
	 */
	public static void addProductToLibraryAndDownloadQueue(StoreProduct product,
			String type) {
		addProductToMyBooksStorage(product, type);

		MyBooksStorage mbs = MyBooksStorage.getMainStorage();

		mbs.getItems();

		for (StoreItem item : product.getItems()) {
			String iid = item.getIdentifier();
			MyBooksItem myBooksItem = new MyBooksItem(iid, mbs.getBasePath());
			myBooksItem.setTitle(item.getTitle());
			myBooksItem.setType(type);
			myBooksItem.setProduct(product.getIdentifier());

			addProductToDownloadQueue(myBooksItem);
		}
	}

	public static void addProductToMyBooksStorage(StoreProduct product) {
		addProductToMyBooksStorage(product, "normal");
	}

	/**
	 * A null product is ignored. Each item is added with its title from the "title" key of its
	 * data dict. synchronize runs once, after all items are added.
	 */
	public static void addProductToMyBooksStorage(StoreProduct product,
			String type) {
		if (product != null) {

			MyBooksStorage mbs = MyBooksStorage.getMainStorage();
			for (StoreItem item : product.getItems()) {
				String iid = item.getIdentifier();
				MyBooksItem myBooksItem = new MyBooksItem(iid, mbs.getBasePath());

				BonMap datadict = item.getDataDict();
				myBooksItem.setType(type);
				myBooksItem.setTitle(datadict.getString("title"));
				myBooksItem.setProduct(product.getIdentifier());
				mbs.addItem(myBooksItem);
			}
			mbs.synchronize();
		}
	}

}
