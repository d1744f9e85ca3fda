/*
 * Stand-in for the in-app billing helper library (com.android.vending.billing.util), which is not
 * in the repository. It answers as a device without paid purchases: setup succeeds, inventories
 * are empty and a purchase flow fails.
 */
package com.android.vending.billing.util;

public class SkuDetails {
	private final String mSku;
	private final String mType;
	private final String mPrice;
	private final String mTitle;
	private final String mDescription;

	public SkuDetails(String sku, String type, String price, String title, String description) {
		mSku = sku;
		mType = type;
		mPrice = price;
		mTitle = title;
		mDescription = description;
	}

	public String getSku() {
		return mSku;
	}

	public String getType() {
		return mType;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}
}
