/*
 * Runs one GET to statusUrl off the main thread with the transaction id, channel, amount and
 * source, then reports to the owner on the main thread. The public fields must be set before
 * execute.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.os.AsyncTask;

import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;

import org.json.JSONObject;

/**
 * Asks the status URL for the transaction's state and tells its owner: paid when returnCode is 1.
 */
public class GetStatusTask extends AsyncTask<Void, Void, JSONObject> {
	public ATMBankCardInfoPaymentAdapter owner;
	public String from;
	public String statusUrl;
	public String zacTranxID;
	public String channel;
	public long amount;

	@Override
	protected JSONObject doInBackground(Void... params) {
		HttpClientRequest http = new HttpClientRequest(HttpClientRequest.Type.GET, statusUrl);
		http.addParams("zacTranxID", zacTranxID);
		http.addParams("channel", channel);
		http.addParams("amount", String.valueOf(amount));
		http.addParams("from", from);
		return http.getJSON();
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		// A missing reply or a missing returnCode counts as unpaid, because -1 is the default when
		// the key is absent.
		boolean paid = json != null && json.optInt("returnCode", -1) == 1;
		String message = json == null ? "Không kiểm tra được giao dịch, vui lòng thử lại." : json.optString("returnMessage");
		owner.onStatusResult(paid, message);
	}
}
