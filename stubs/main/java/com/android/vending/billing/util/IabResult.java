/*
 * Stand-in for the in-app billing helper library (com.android.vending.billing.util), which is not
 * in the repository. It answers as a device without paid purchases: setup succeeds, inventories
 * are empty and a purchase flow fails.
 */
package com.android.vending.billing.util;

public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
