/*
 * Plain holder with public, mutable fields; listElements starts empty and keeps elements in the
 * order they are added.
 */
package com.ralravel.zalo.zalosdk.payment.atm;

import java.util.ArrayList;

/** The native form the bank page asks for: its elements, whether to drop the old ones, and the page's submit function. */
public class UIFormData {
	public ArrayList<UIElementData> listElements = new ArrayList<UIElementData>();
	public boolean removeViews;
	public String submitJSFunc;
}
