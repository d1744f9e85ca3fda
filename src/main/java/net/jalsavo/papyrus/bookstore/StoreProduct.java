/*
 * Holds a product's identifier, its free flag, its items and its extra data, plus billing-library
 * SkuDetails that are attached later through setSkuDetails. canPurchase turns true only once
 * details are attached. getPrice reads from those details, so call it only after canPurchase
 * returns true.
 */
package net.jalsavo.papyrus.bookstore;

import com.android.vending.billing.util.SkuDetails;

import java.util.ArrayList;

import net.jalsavo.papyrus.bon.BonMap;

public class StoreProduct
{
	private String mIdentifier; 
	private boolean mFreeOfCharge;
	private ArrayList<StoreItem> mItems;
	private BonMap mDataDict;
	private SkuDetails mInternal;
	
	public StoreProduct(String identifier, boolean freeOfCharge, ArrayList<StoreItem> items, BonMap dataDict)
	{
		mIdentifier = identifier;
		mFreeOfCharge = freeOfCharge;
		mItems = items;
		mDataDict = dataDict;
	}
	
	public String getIdentifier()
	{
		return mIdentifier;
	}
	
	public boolean isFreeOfCharge()
	{
		return mFreeOfCharge;
	}
	
	public ArrayList<StoreItem> getItems()
	{
		return mItems;
	}
	
	public StoreItem getFirstItem()
	{
		StoreItem firstItem = null;
		
		try {
			// Any exception here is swallowed, so an empty or null item list gives null instead of
			// throwing.
			firstItem = mItems.get(0);
		} catch (Exception ex){}
		
		return firstItem;
	}
	
	public ArrayList<String> getItemIdentifiers()
	{
		ArrayList<String> itemIdentifiers = new ArrayList<String>();
		
		// Keeps the order of mItems and needs a non-null list.
		for (StoreItem item : mItems) {
			itemIdentifiers.add(item.getIdentifier());
		}
		
		return itemIdentifiers;
	}

	public BonMap getDataDict()
	{
		return mDataDict;
	}
	
	public void setSkuDetails(SkuDetails skuDetails)
	{
		mInternal = skuDetails;
	}
	
	public SkuDetails getSkuDetails()
	{
		return mInternal;
	}
	
	public boolean canPurchase()
	{
		return (mInternal != null);
	}
	
	public String getPrice()
	{
		return mInternal.getPrice();
	}
	
	public String getCover()
	{
		return (mDataDict != null)? mDataDict.getString("cover") : null; 
	}
}
