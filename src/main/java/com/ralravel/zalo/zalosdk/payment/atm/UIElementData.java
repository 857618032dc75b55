/*
 * Base data of a form element: subclasses fix its type through the protected constructor, while
 * the position can be set later.
 */
package com.ralravel.zalo.zalosdk.payment.atm;

/** One element of the bank page's form: its type (1 text field, 2 captcha, 5 submit button text) and its place. */
public class UIElementData {
	private final int type;
	private int position;

	protected UIElementData(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
