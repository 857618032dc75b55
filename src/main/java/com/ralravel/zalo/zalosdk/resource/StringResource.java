/*
 * Lower-cases with Locale.US so the device's locale rules cannot change the letters.
 */
package com.ralravel.zalo.zalosdk.resource;

import java.util.Locale;

public class StringResource {

	/** The channel name as the status URL takes it: "ATM" gives "atm". */
	public static String getChannel(String name) {
		return name.toLowerCase(Locale.US);
	}
}
