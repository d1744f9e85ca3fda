/*
 * Declares the callbacks a StoreAgent reports through, each naming the agent first: purchases,
 * restores, events, coupons, receipt checks, subscriptions, device tokens, catalog showcases,
 * banners and images, product updates, catalog and item downloads, and gifts. Most outcomes come
 * as a success and failure pair, the failure adding an int code.
 */
package net.jalsavo.papyrus.bookstore;

import org.json.JSONObject;

public interface StoreAgentDelegate 
{
	public void storeAgentDidPurchaseProduct(StoreAgent agent, StoreProduct product, PurchaseInfo purchaseInfo);
	public void storeAgentDidFailToPurchaseProduct(StoreAgent agent, StoreProduct product, int error);
	public void storeAgentDidRestoreProduct(StoreAgent agent, StoreProduct product, PurchaseInfo purchaseInfo);
	/**
	 * Closes a restore run and has no success twin, so the int code is the only outcome it
	 * reports.
	 */
	public void storeAgentDidFinishRestoreProductsWithError(StoreAgent agent, int error);

	public void storeAgentDidSubmitEvent(StoreAgent agent, StoreEvent event);
	public void storeAgentDidFailToSubmitEvent(StoreAgent agent, StoreEvent event, int error);
	/**
	 * Unlike the coupon callback that MyBooksStorage handles as a store observer, this one also
	 * passes a PurchaseInfo along with the coupon.
	 */
	public void storeAgentDidRegisterCoupon(StoreAgent agent, StoreCoupon coupon, PurchaseInfo purchaseInfo);
	public void storeAgentDidFailToRegisterCoupon(StoreAgent agent, StoreCoupon coupon, int error);

	public void storeAgentDidVerifyPurchaseInfo(StoreAgent agent, PurchaseInfo purchaseInfo);
	public void storeAgentDidFailToVerifyPurchaseInfo(StoreAgent agent, PurchaseInfo purchaseInfo, int error);

	public void storeAgentDidRegisterSubscription(StoreAgent agent, SubscriptionInfo subscriptionInfo);
	public void storeAgentDidFailToRegisterSubscription(StoreAgent agent, SubscriptionInfo subscriptionInfo, int error);

	public void storeAgentDidRegisterDeviceToken(StoreAgent agent, String deviceToken);
	public void storeAgentDidFailToRegisterDeviceToken(StoreAgent agent, String deviceToken, int error);

	public void storeAgentDidUnregisterDeviceToken(StoreAgent agent, String deviceToken);
	public void storeAgentDidFailToUnregisterDeviceToken(StoreAgent agent, String deviceToken, int error);

	/**
	 * Showcase, banner and image failures name their int statusCode, where the purchase, event,
	 * coupon, verification, subscription and device-token failures name it error.
	 */
	public void storeAgentDidUpdateShowcaseOfName(StoreAgent agent, StoreCatalog catalog, String showcaseName);
	public void storeAgentDidFailToUpdateShowcaseOfName(StoreAgent agent, StoreCatalog catalog, String showcaseName, int statusCode);

	public void storeAgentDidUpdateBannerOfName(StoreAgent agent, StoreCatalog catalog, String bannerName);
	public void storeAgentDidFailToUpdateBannerOfName(StoreAgent agent, StoreCatalog catalog, String bannerName, int statusCode);

	public void storeAgentDidDownloadImageForName(StoreAgent agent, StoreCatalog catalog, String imageName);
	public void storeAgentDidFailToDownloadImageForName(StoreAgent agent, StoreCatalog catalog, String imageName, int statusCode);

	/**
	 * Product updates have a success callback only, with no failure twin.
	 */
	public void storeAgentDidUpdateProductsForCatalog(StoreAgent agent, StoreCatalog catalog);

	/**
	 * Catalog downloads give the expected byte size first, then received byte counts, then finish
	 * or fail with a status code.
	 */
	public void storeAgentWillStartDownloadCatalog(StoreAgent agent, StoreCatalog catalog, long fileSize);
	public void storeAgentDidReceivePortionOfCatalog(StoreAgent agent, StoreCatalog catalog, long receivedSize);
	public void storeAgentDidFinishDownloadCatalog(StoreAgent agent, StoreCatalog catalog);
	public void storeAgentDidFailToDownloadCatalog(StoreAgent agent, StoreCatalog catalog, int statusCode);

	/**
	 * Item downloads use the same order; MyBooksStorage's matching observer methods store fileSize
	 * and then receivedSize on its own item.
	 */
	public void storeAgentWillStartDownloadItem(StoreAgent agent, StoreItem item, long fileSize);
	public void storeAgentDidReceivePortionOfItem(StoreAgent agent, StoreItem item, long receivedSize);
	public void storeAgentDidFinishDownloadItem(StoreAgent agent, StoreItem item);
	public void storeAgentDidFailToDownloadItem(StoreAgent agent, StoreItem item, int statusCode);

	public void storeAgentDidReceiveGift(StoreAgent agent, JSONObject gift);
	/**
	 * The gift failure, unlike the other failures, carries no code.
	 */
	public void storeAgentDidFailToReceiveGift(StoreAgent agent);
}
