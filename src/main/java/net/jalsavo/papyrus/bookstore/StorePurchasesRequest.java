/*
 * Sets up a "receipt" request under the "purchase" category, sending only the receipt type given
 * to the constructor.
 */
package net.jalsavo.papyrus.bookstore;

public class StorePurchasesRequest extends StoreDataRequest
{
	private final String mType;

	public StorePurchasesRequest(String type)
	{
		mType = type;
		setValue("receipt-type", mType);
	}
	
	protected String getCategory()
	{
		return "purchase";
	}
	
	protected String getCommand()
	{
		return "receipt";
	}
}
