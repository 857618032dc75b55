/*
 * Starts a bank-card payment on the game's activity. The constructor gives the script helper its
 * context, reads the bank name and pay URL saved in "zacPref", and builds the ATMPaymentView with
 * this adapter as its callback. executePaymentTask starts a GetStatusTask, whose answer comes back
 * to onStatusResult. bankInfo is static, so each new adapter overwrites the previous one's.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.payment.atm.ATMPaymentView;
import com.ralravel.zalo.zalosdk.payment.atm.CardInfo;
import com.ralravel.zalo.zalosdk.resource.CommonXMLParser;
import com.ralravel.zalo.zalosdk.resource.GlobalData;

/**
 * Pays with a bank card on the game's activity: the ATMPaymentView runs the bank's page found in
 * the payment's preferences ("zacPref": payUrl, bankName, ...), then the status task tells the result.
 */
public class ATMBankCardInfoPaymentAdapter extends CommonPaymentAdapter {
	public static class BankInfo {
		public String code;
		public String nameDisplay;
	}

	public static final String START_SCRIPT = "atm_start.js";
	public static BankInfo bankInfo;

	private final SharedPreferences pref;
	private final PaymentAlertDialog alertDlg;
	private final ATMPaymentView view;

	public ATMBankCardInfoPaymentAdapter(Activity activity, CardInfo card) {
		super(activity);
		// loadJs reads assets through the context stored here, and it returns the no-op script if
		// this has not run.
		CommonXMLParser.getInstanceJavascript().init(activity);
		pref = activity.getSharedPreferences("zacPref", Context.MODE_PRIVATE);
		bankInfo = new BankInfo();
		bankInfo.code = card.getBankCode();
		// This is an empty string when the preference was never written.
		bankInfo.nameDisplay = pref.getString("bankName", "");
		alertDlg = new PaymentAlertDialog(activity);
		view = new ATMPaymentView(activity, pref.getString("payUrl", ""), card, START_SCRIPT, this);
	}

	public void onBackCtl() {
		owner.finish();
	}

	/** Keeps the card the player paid with, its number cut to the last four digits. */
	public void savePaymentInfo() {
		// With no card number nothing is written, and the values saved earlier stay.
		if (GlobalData.cardNumber == null) {
			return;
		}
		String number = GlobalData.cardNumber;
		// Math.max keeps substring in range for short numbers: "12" stays "12" and "123456"
		// becomes "3456". apply writes in the background.
		pref.edit().putString("savedBankCode", GlobalData.bankCode).putString("savedCardName", GlobalData.cardName)
				.putString("savedCardNumber", number.substring(Math.max(0, number.length() - 4)))
				.putString("savedCardMonth", GlobalData.cardMonth).putString("savedCardYear", GlobalData.cardYear).apply();
	}

	public void executePaymentTask(GetStatusTask task) {
		task.execute();
	}

	/** The status task's answer: the processing dialog goes and the result shows; a paid one closes the screen on OK. */
	public void onStatusResult(boolean paid, String message) {
		Log.i("ATMBankCardInfoPaymentAdapter", "status: paid=" + paid + " " + message);
		// Dropping the pending timeout first stops it from hiding a later showing of the shared
		// dialog.
		processingDlg.removeAllCallBack();
		processingDlg.hide();
		alertDlg.setTitle("Thông báo");
		alertDlg.setOkButtonTitle("Đóng");
		// Only a paid result gets a listener. A failed one just closes the alert and leaves the
		// screen open.
		alertDlg.setOnOkListener(paid ? new PaymentAlertDialog.OnOkListener() {
			public void onOK() {
				owner.setResult(Activity.RESULT_OK);
				owner.finish();
			}
		} : null);
		// A paid result shows the view's fixed success text instead of the server's message.
		alertDlg.showAlert(paid ? ATMPaymentView.TXT_SUCC_TRANC : message);
	}
}
