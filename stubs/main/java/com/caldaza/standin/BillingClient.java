/*
 * Purchase data is read only for result code -1 with an Intent, from its INAPP_PURCHASE_DATA
 * extra.
 */
package com.caldaza.standin;

import android.content.Intent;

/**
 * Stand-in for the app store's billing client (billing is not rebuilt). Every purchase answers
 * unpaid, unless a test's own call to {@link #setPaidForTest} says otherwise.
 */
public class BillingClient {
    private static boolean paidForTest;

    /** Only a test calls this. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    /** The purchase data the store hands back, or null when it was not paid. */
    public static String getPurchaseData(int resultCode, Intent data) {
        if (!paidForTest || resultCode != -1 || data == null) {
            return null;
        }
        return data.getStringExtra("INAPP_PURCHASE_DATA");
    }
}
