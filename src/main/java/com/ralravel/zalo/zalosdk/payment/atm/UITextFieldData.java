/*
 * Holds one text field of the bank page's form as plain settable fields. The no-argument
 * constructor tags it with element type 1, and the protected one lets a subclass pass its own type
 * to UIElementData.
 */
package com.ralravel.zalo.zalosdk.payment.atm;

/** A text field of the bank page's form; input type 1 is a password. */
public class UITextFieldData extends UIElementData {
	private String id;
	private String hintText;
	private int keyboardType;
	private int capitalizeType;
	private int inputType;

	public UITextFieldData() {
		super(1);
	}

	/**
	 * Lets a subclass that reuses these fields report a different element type.
	 */
	protected UITextFieldData(int type) {
		super(type);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getHintText() {
		return hintText;
	}

	public void setHintText(String hintText) {
		this.hintText = hintText;
	}

	public int getKeyboardType() {
		return keyboardType;
	}

	public void setKeyboardType(int keyboardType) {
		this.keyboardType = keyboardType;
	}

	public int getCapitalizeType() {
		return capitalizeType;
	}

	public void setCapitalizeType(int capitalizeType) {
		this.capitalizeType = capitalizeType;
	}

	public int getInputType() {
		return inputType;
	}

	public void setInputType(int inputType) {
		this.inputType = inputType;
	}
}
