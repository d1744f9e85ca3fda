package net.jalsavo.papyrus.bookstore;

// Class StoreBannerRequest
public class StoreBannerRequest extends StoreDataRequest 
{
	// Catalog.
	private final StoreCatalog mCatalog;
	
	// Banner name.
	private final String mName;
	
	// Constructor.
	public StoreBannerRequest(StoreCatalog catalog, String name) 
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
	
	// Overrides the protected method of the baseclass.
	protected String getCommand() 
	{
		// Command name sent for this request type.
		return "banner";
	}
	
	// Overrides the protected method of the baseclass.
	protected boolean isSecure() 
	{
		// Banner requests are sent without the secure flag.
		return false;
	}
	
	
}
