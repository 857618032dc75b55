/*
 * Static fields shared by all payment code; every reader sees the latest write.
 */
package com.ralravel.zalo.zalosdk.resource;

/** The card of the payment in progress. */
public class GlobalData {
	public static String cardName;
	public static String cardNumber;
	public static String cardMonth;
	public static String cardYear;
	public static String bankCode;
}
