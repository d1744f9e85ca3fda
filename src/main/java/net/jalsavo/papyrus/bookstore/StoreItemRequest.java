/*
 * Builds the secure "item" request for one store item, sending the item's identifier and the
 * requested item type. setFilename is overridden to ignore any filename passed in.
 */
package net.jalsavo.papyrus.bookstore;

public class StoreItemRequest extends StoreFileRequest
{
	private final StoreItem mItem;
	
	public StoreItemRequest(StoreItem item, String type)
	{
		mItem = item;
		
		setValue("item", mItem.getIdentifier());
		setValue("item-type", type);
	}
	
	public void setFilename(String filename)
	{
		// do nothing...
	}

	public StoreItem getItem()
	{
		return mItem;
	}
	
	protected String getCommand()
	{
		return "item";
	}
	
	protected boolean isSecure()
	{
		return true;
	}
}
