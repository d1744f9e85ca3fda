/*
 * Describes a plain HTTP "image" request that sends a catalog's identifier and an image name as
 * its parameters.
 */
package net.jalsavo.papyrus.bookstore;

public class StoreImageRequest extends StoreFileRequest
{
	private final StoreCatalog mCatalog;
	private final String mName;

	public StoreImageRequest(StoreCatalog catalog, String name)
	{
		mCatalog = catalog;
		mName = name;
		
		setValue("catalog", mCatalog.getIdentifier());
		setValue("name", mName);
	}
	
	public StoreCatalog getCatalog()
	{
		return mCatalog;
	}
	
	public String getName()
	{
		return mName;
	}
	
	protected String getCommand()
	{
		return "image";
	}
	
	protected boolean isSecure()
	{
		return false;
	}
}
