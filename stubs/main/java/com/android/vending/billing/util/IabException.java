/*
 * Stand-in for the in-app billing helper library (com.android.vending.billing.util), which is not
 * in the repository. It answers as a device without paid purchases: setup succeeds, inventories
 * are empty and a purchase flow fails.
 */
package com.android.vending.billing.util;

public class IabException extends Exception {
}
