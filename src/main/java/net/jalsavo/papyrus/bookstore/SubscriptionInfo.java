/*
 * Pairs a purchase with a subscriber's name and email, and StoreSubscribeRequest reads all three
 * to build its parameters.
 */
package net.jalsavo.papyrus.bookstore;

public class SubscriptionInfo
{
	private PurchaseInfo mPurchaseInfo;
	private String mName;
	private String mEmail;
	
	public SubscriptionInfo(PurchaseInfo purchaseInfo, String name, String email)
	{
		mPurchaseInfo = purchaseInfo;
		mName = name;
		mEmail = email;
	}
	
	public PurchaseInfo getPurchaseInfo()
	{
		return mPurchaseInfo;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public String getEmail()
	{
		return mEmail;
	}
}
