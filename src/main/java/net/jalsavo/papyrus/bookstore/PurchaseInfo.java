/*
 * Holds a receipt, type and store as strings, fixed by the constructor and read through getters,
 * with no setters.
 */
package net.jalsavo.papyrus.bookstore;

public class PurchaseInfo 
{
	private String mReceipt;
	private String mType;
	private String mStore;
	
	public PurchaseInfo(String receipt, String type, String store) 
	{
		mReceipt = receipt;
		mType = type;
		mStore = store;
	}
	
	public String getReceipt() 
	{
		return mReceipt;
	}
	
	public String getType() 
	{
		return mType;
	}
	
	public String getStore() 
	{
		return mStore;
	}
}
