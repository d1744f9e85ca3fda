/*
 * Builds a secure "receipt" request under the "purchase" category, giving the path
 * store/purchase/receipt.php. It sends the purchase's store, receipt type and receipt, plus a
 * product identifier and an action.
 */
package net.jalsavo.papyrus.bookstore;

public class StoreReceiptRequest extends StoreRequest
{
	private final PurchaseInfo mPurchaseInfo;
	private final StoreProduct mProduct;
	private final String mAction;
	
	public StoreReceiptRequest(PurchaseInfo purchaseInfo, StoreProduct product, String action)
	{
		mPurchaseInfo = purchaseInfo;
		mProduct = product;
		mAction = action;
		
		// purchaseInfo and product are dereferenced here, so both must be non-null.
		setValue("store", mPurchaseInfo.getStore());
		setValue("receipt-type", mPurchaseInfo.getType());
		setValue("receipt", mPurchaseInfo.getReceipt());
		setValue("product", mProduct.getIdentifier());
		setValue("action", mAction);
	}

	public PurchaseInfo getPurchaseInfo()
	{
		return this.mPurchaseInfo;
	}
	
	public StoreProduct getProduct()
	{
		return this.mProduct;
	}
	
	public String getAction()
	{
		return this.mAction;
	}

	protected String getCategory()
	{
		return "purchase";
	}
	
	protected String getCommand()
	{
		return "receipt";
	}
	
	protected boolean isSecure()
	{
		return true;
	}
}
