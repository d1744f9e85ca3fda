/*
 * Holds an item's identifier, its title and the map of extra fields it was built with. getCover,
 * getCoverflow and getAuthor each call toString on the value under their key, so each needs a
 * non-null map and a value under that key.
 */
package net.jalsavo.papyrus.bookstore;

import net.jalsavo.papyrus.bon.BonMap;

public class StoreItem
{
	private String mIdentifier;
	private String mTitle;
	private BonMap mDataDict;
	
	public StoreItem(String identifier, String title, BonMap dataDict)
	{
		mIdentifier = identifier;
		mTitle = title;
		mDataDict = dataDict;
	}
	
	public String getIdentifier()
	{
		return mIdentifier;
	}
	
	public String getTitle()
	{
		return mTitle;
	}
	
	public BonMap getDataDict()
	{
		return mDataDict;
	}
	
	public String getCover()
	{
		return mDataDict.get("cover").toString();
	}
	
	public String getCoverflow()
	{
		return mDataDict.get("coverflow").toString();
	}
	
	public String getAuthor()
	{
		return mDataDict.get("author").toString();
	}
}
