/*
 * Carries only the new label for the submit button, as element type 5.
 */
package com.ralravel.zalo.zalosdk.payment.atm;

/** The text the submit button shows. */
public class UIUpdateTextBtn extends UIElementData {
	private String txtBtn;

	public UIUpdateTextBtn() {
		super(5);
	}

	public String getTxtBtn() {
		return txtBtn;
	}

	public void setTxtBtn(String txtBtn) {
		this.txtBtn = txtBtn;
	}
}
