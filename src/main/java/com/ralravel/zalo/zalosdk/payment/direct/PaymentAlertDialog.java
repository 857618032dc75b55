/*
 * Builds and shows a new one-button alert each time showAlert runs, using the title, button text
 * and listener set before the call.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/** A message of the payment with one button. */
public class PaymentAlertDialog {
	public interface OnOkListener {
		void onOK();
	}

	private final Activity activity;
	private String title;
	private String okTitle = "OK";
	private OnOkListener listener;

	public PaymentAlertDialog(Activity activity) {
		this.activity = activity;
	}

	public void setOkButtonTitle(String okTitle) {
		this.okTitle = okTitle;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setOnOkListener(OnOkListener listener) {
		this.listener = listener;
	}

	public void showAlert(String message) {
		// The listener is captured now, so changing it later does not affect an alert already
		// showing.
		final OnOkListener l = listener;
		// The alert is not cancelable, so it closes only through its button.
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(okTitle, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (l != null) l.onOK();
					}
				}).show();
	}
}
