/*
 * Stand-in for the in-app billing helper library (com.android.vending.billing.util), which is not
 * in the repository. It answers as a device without paid purchases: setup succeeds, inventories
 * are empty and a purchase flow fails.
 */
package com.android.vending.billing.util;

public class Purchase {
	private final String mSku;
	private final int mPurchaseState;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String sku, int purchaseState, String originalJson, String signature) {
		mSku = sku;
		mPurchaseState = purchaseState;
		mOriginalJson = originalJson;
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
