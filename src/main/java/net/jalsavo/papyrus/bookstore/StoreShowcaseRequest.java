/*
 * Builds the plain HTTP "showcase" request for one named showcase of a catalog. It sends the
 * catalog identifier, the name and the page, with the page sent as its decimal text, for example 2
 * becomes "2".
 */
package net.jalsavo.papyrus.bookstore;

public class StoreShowcaseRequest extends StoreDataRequest
{
	private final StoreCatalog mCatalog;
	private final String mName;
	private final int mPage;
	
	public StoreShowcaseRequest(StoreCatalog catalog, String name, int page)
	{
		mCatalog = catalog;
		mName = name;
		mPage = page;
		
		setValue("catalog", mCatalog.getIdentifier());
		setValue("name", mName);
		setValue("page", Integer.toString(mPage));
	}
	
	public StoreCatalog getCatalog()
	{
		return mCatalog;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public int getPage()
	{
		return mPage;
	}
	
	protected String getCommand()
	{
		return "showcase";
	}
	
	protected boolean isSecure()
	{
		return false;
	}
}
