/*
 * Gives each payment channel its owning activity and, on construction, a fresh processing dialog
 * in a static field, replacing any earlier one.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.app.Activity;

/** Base of a payment channel on the game's activity; its processing dialog is shared with the channel's views. */
public abstract class CommonPaymentAdapter {
	public static PaymentProcessingDialog processingDlg;

	protected Activity owner;

	protected CommonPaymentAdapter(Activity owner) {
		this.owner = owner;
		processingDlg = new PaymentProcessingDialog(owner);
	}
}
