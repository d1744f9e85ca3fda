/*
 * Callback contract for store listeners, covering catalogs, showcases, banners, images, item
 * downloads, purchases, verification, restores, push tokens, gifts, events, coupons and
 * subscriptions. Most operations report through a success method and a failure method, and most
 * failure methods carry an int error code. Catalog updates also have a method that runs before the
 * update, and item downloads have start, portion and finish methods carrying long lengths.
 */
package net.jalsavo.papyrus.bookstore;

import org.json.JSONObject;

public interface StoreObserver
{
	void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog);
	void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog);
	void storeDidFailToUpdateCatalog(MainStore store, StoreCatalog catalog, int error);
	/**
	 * Product updates for a catalog have only a success method here, with no failure counterpart.
	 */
	void storeDidUpdateProductsForCatalog(MainStore store, StoreCatalog catalog);
	void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String name);
	void storeDidFailToUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String name, int error);
	void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String name);
	void storeDidFailToUpdateBannerOfName(MainStore store, StoreCatalog catalog, String name, int error);
	void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String filename);
	void storeDidFailToDownloadImageForName(MainStore store, StoreCatalog catalog, String filename, int error);
	void storeWillStartDownloadItem(MainStore store, StoreItem item, long expectedContentLength);
	void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long portionLength);
	void storeDidFinishDownloadItem(MainStore store, StoreItem item);
	void storeDidFailToDownloadItem(MainStore store, StoreItem item, int error);
	void storeDidPurchaseProduct(MainStore store, StoreProduct storeProduct, PurchaseInfo purchaseInfo);
	void storeDidFailToPurchaseProduct(MainStore store, StoreProduct storeProduct, int error);
	void storeDidVerifyPurchaseInfo(MainStore store, PurchaseInfo purchaseInfo);
	void storeDidFailToVerifyPurchaseInfo(MainStore store, PurchaseInfo purchaseInfo, int error);
	/**
	 * Restoring reports each product through this method, and the whole restore through the
	 * closing method below with an error number.
	 */
	void storeDidRestoreProduct(MainStore store, StoreProduct storeProduct, PurchaseInfo purchaseInfo);
	void storeDidFinishRestoreProductsWithError(MainStore store, int errNo);
	void storeDidRegisterDeviceToken(MainStore store, String deviceToken);
	void storeDidFailToRegisterDeviceToken(MainStore store, String deviceToken, int errorCode);
	void storeDidUnregisterDeviceToken(MainStore store, String deviceToken);
	void storeDidFailToUnregisterDeviceToken(MainStore store, String deviceToken, int errorCode);
	/**
	 * A received gift arrives as a JSON object, while its failure method carries no error code.
	 */
	void storeDidReceiveGift(MainStore store, JSONObject gift);
	void storeDidFailToReceiveGift(MainStore store);
	void storeDidSubmitEvent(MainStore store, StoreEvent event);
	void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int errorCode);
	void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon);
	void storeDidFailToRegisterCoupon(MainStore store, StoreCoupon coupon, int errorCode);
	void storeDidRegisterSubscription(MainStore store, SubscriptionInfo subscriptionInfo);
	void storeDidFailToRegisterSubscription(MainStore store, SubscriptionInfo subscriptionInfo, int errorCode);
}
