/*
 * Pairs an identifier with a BonMap of display data and reads its cover and coverflow strings from
 * that map.
 */
package net.jalsavo.papyrus.bookstore;

import net.jalsavo.papyrus.bon.BonMap;

public class DisplayUnit {

	private String mIdentifier;
	private BonMap mDataDict;
	
	// =========================================================================
	//  CONSTRUCTORS
	// =========================================================================
	
	public DisplayUnit(String ident, BonMap dataDict) {		
		mIdentifier = ident;
		mDataDict = dataDict;
	}
	
	public String getIdentifier() {
		return mIdentifier;
	}
	
	public BonMap getDataDict() {
		return mDataDict;
	}
	
	public String getCover() {
		// A missing "cover" key throws NullPointerException; a non-string value returns null.
		return mDataDict.get("cover").toString();
	}
	
	public String getCoverflow() {
		return mDataDict.get("coverflow").toString();
	}

}
