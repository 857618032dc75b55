/*
 * Shows a non-cancelable progress dialog with a status line and arms a 90-second main-thread timer
 * that hides it. A caller that gets an answer in time must call removeAllCallBack before hide, or
 * the old timer can later hide a new showing. isShow tracks whether show or hide ran last,
 * including a hide from the timeout.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The "please wait" dialog of a payment. It hides itself when nothing answers for TIMEOUT.
 */
public class PaymentProcessingDialog {
	public enum Status {
		PROCESSING, ATMPROCESSING
	}

	private static final long TIMEOUT = 90000;

	public boolean isShow;
	private final Dialog dialog;
	private final TextView text;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public PaymentProcessingDialog(Activity activity) {
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		LinearLayout layout = new LinearLayout(activity);
		// This converts 16 dp to pixels: at density 2.0 it is 32.
		int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		layout.addView(new ProgressBar(activity));
		text = new TextView(activity);
		text.setPadding(pad, 0, 0, 0);
		layout.addView(text);
		dialog.setContentView(layout);
	}

	public void showView(Status status) {
		text.setText(status == Status.PROCESSING ? "Đang kiểm tra kết quả giao dịch..." : "Đang xử lý...");
		// Cancels a timer left from an earlier showing so that only the newest one runs.
		removeAllCallBack();
		handler.postDelayed(new Runnable() {
			public void run() {
				hide();
			}
		}, TIMEOUT);
		dialog.show();
		isShow = true;
	}

	public void removeAllCallBack() {
		handler.removeCallbacksAndMessages(null);
	}

	public void hide() {
		dialog.dismiss();
		isShow = false;
	}
}
