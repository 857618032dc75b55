/*
 * Reads a bill from JSON text. Missing keys give 0 for amount and an empty string for the texts,
 * and malformed text throws JSONException.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import org.json.JSONException;
import org.json.JSONObject;

/** The bill of a payment: amount in VND, the item's name and its description. */
public class ZaloPaymentInfo {
	public long amount;
	public String displayName = "";
	public String displayInfo = "";

	public static ZaloPaymentInfo parse(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		ZaloPaymentInfo info = new ZaloPaymentInfo();
		info.amount = o.optLong("amount");
		info.displayName = o.optString("displayName");
		info.displayInfo = o.optString("displayInfo");
		return info;
	}
}
