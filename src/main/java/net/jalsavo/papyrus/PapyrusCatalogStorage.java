/*
 * Keeps the set of known catalogs, keyed by identifier, and persists it as catalogs.xml under a
 * base directory. The constructor creates that directory if needed, then rebuilds a PapyrusCatalog
 * for each saved entry. Every add, remove or update rewrites the whole list from the in-memory
 * map. getDefaultStorage creates one shared instance on first call, based in the cache directory's
 * "catalogs" folder.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusCatalogStorage
{
	/**
	 * HashMap order is unspecified, so getAllCatalogs and the saved list follow no fixed order.
	 */
	private HashMap<String, PapyrusCatalog>      mCatalogDict;
	private final String                         mBasePath;

	private static PapyrusCatalogStorage         sDefaultStorage        = null;

	public PapyrusCatalogStorage(String basePath)
	{
		mBasePath   = basePath;

		// Create base directory
		if (!BKFileManager.directoryExistsAtPath(mBasePath))
		{
			BKFileManager.createDirectoryAtPath(mBasePath, true);
		}
		
		// Load catalog list
		this.loadCatalogList();
	}

	public ArrayList<PapyrusCatalog> getAllCatalogs()
	{
		ArrayList<PapyrusCatalog> catalogs = new ArrayList<PapyrusCatalog>();
		
		Iterator<String> it = mCatalogDict.keySet().iterator();
		while (it.hasNext())
		{
		    String identifier = it.next();
			catalogs.add(mCatalogDict.get(identifier));
		}
		return catalogs;
	}
	
	public int getNumberOfCatalogs()
	{
		return mCatalogDict.size();
	}
	
	public PapyrusCatalog getCatalogForIdentifier(String identifier)
	{
		return mCatalogDict.get(identifier);
	}
	
	public boolean existsCatalogForIdentifier(String identifier)
	{
		return mCatalogDict.get(identifier) != null;
	}
	
	public boolean addCatalog(PapyrusCatalog catalog)
	{
		if (mCatalogDict.get(catalog.getIdentifier()) != null)
		{
			// The same catalog is already added.
			return false;
		}

		mCatalogDict.put(catalog.getIdentifier(), catalog);
		this.saveCatalogList();
		
		return true;
	}
	
	public void removeCatalog(PapyrusCatalog catalog)
	{
		if (mCatalogDict.get(catalog.getIdentifier()) != null)
		{
			// Only the list entry is removed; the catalog's folders on disk are not touched here,
			// and discard deletes them.
			mCatalogDict.remove(catalog.getIdentifier());
			this.saveCatalogList();
		}
	}
	
	public void updateCatalogWithZippedFile(PapyrusCatalog catalog, String filePath)
	{
		catalog.updateWithZippedFile(filePath);
		// Saved again because an update turns an embedded catalog into a non-embedded one, and the
		// list records that flag.
		this.saveCatalogList();
    }
	
	private void loadCatalogList()
	{
		ArrayList<Object> catalogList = BaseKit.loadArrayListFromFile(this.getFilePathForCatalogList());

		mCatalogDict = new HashMap<String, PapyrusCatalog>();
		
		Iterator<Object> it = catalogList.iterator();
		while (it.hasNext())
		{
			@SuppressWarnings("unchecked")
			HashMap<String,String> catalogDict = (HashMap<String,String>)it.next();
			String  identifier = catalogDict.get("id");
			// Any value other than "yes" yields false; an entry with a repeated id replaces the
			// earlier one in the map.
			boolean embedded   = catalogDict.get("embedded").equals("yes");
			
			// Each construction parses that catalog's catalog.bon, so loading the list reads every
			// catalog's data.
			PapyrusCatalog catalog = new PapyrusCatalog(identifier, embedded);
			mCatalogDict.put(identifier, catalog);
		}
	}
	
	/**
	 * Writes one map per catalog, with "id" and with "embedded" as "yes" or "no", which is the
	 * format loadCatalogList reads back.
	 */
	private void saveCatalogList()
	{
		ArrayList<Object> catalogList = new ArrayList<Object>();
	
		Iterator<PapyrusCatalog> it = this.getAllCatalogs().iterator();
		while (it.hasNext())
		{
			PapyrusCatalog catalog = it.next();
			
			HashMap<String,String> catalogDict = new HashMap<String,String>();
			catalogDict.put("id",       catalog.getIdentifier());
			catalogDict.put("embedded", catalog.isEmbedded() ? "yes" : "no");
			catalogList.add(catalogDict);
		}
		BaseKit.saveArrayListToFile(catalogList, this.getFilePathForCatalogList());
	}
	
	private String getFilePathForCatalogList()
	{
		return mBasePath + "/catalogs.xml";
	}

	public static PapyrusCatalogStorage getDefaultStorage()
	{
		if (sDefaultStorage == null)
		{
			String basePath = BaseKit.getInstance().getPathForCacheDirectory();
			basePath = String.format("%s/%s", basePath, "catalogs");
			
			sDefaultStorage = new PapyrusCatalogStorage(basePath);
		}
		return sDefaultStorage;
	}
}
