/*
 * Builds the secure "subscribe" request. It sends the receipt fields of the subscription's
 * purchase, the product identifier and the action, plus the subscriber's name and email.
 */
package net.jalsavo.papyrus.bookstore;

public class StoreSubscribeRequest extends StoreRequest
{
	private final SubscriptionInfo mSubscriptionInfo;
	private final StoreProduct mProduct;
	private final String mAction;
	
	public StoreSubscribeRequest(SubscriptionInfo subscriptionInfo, StoreProduct product, String action)
	{
		mSubscriptionInfo = subscriptionInfo;
		mProduct = product;
		mAction = action;
		
		// The subscription, its purchase info and the product are all dereferenced in the
		// constructor, so none of them may be null.
		setValue("store", mSubscriptionInfo.getPurchaseInfo().getStore());
		setValue("receipt-type", mSubscriptionInfo.getPurchaseInfo().getType());
		setValue("receipt", mSubscriptionInfo.getPurchaseInfo().getReceipt());
		setValue("product", mProduct.getIdentifier());
		setValue("action", mAction);
		setValue("name", mSubscriptionInfo.getName());
		setValue("email", mSubscriptionInfo.getEmail());
	}

	public SubscriptionInfo getSubscriptionInfo()
	{
		return this.mSubscriptionInfo;
	}
	
	public StoreProduct getProduct()
	{
		return this.mProduct;
	}
	
	public String getAction()
	{
		return this.mAction;
	}
	
	protected String getCommand()
	{
		return "subscribe";
	}
	
	protected boolean isSecure()
	{
		return true;
	}
}
