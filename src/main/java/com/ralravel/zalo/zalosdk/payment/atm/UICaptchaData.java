/*
 * Extends the text field data with two picture fields, both null until they are set.
 */
package com.ralravel.zalo.zalosdk.payment.atm;

/** A captcha field: the picture comes as Base64 text or as a link. */
public class UICaptchaData extends UITextFieldData {
	private String captchaImage;
	private String captchaImageLink;

	public UICaptchaData() {
		// Type 2 is the captcha code in UIElementData's list of types.
		super(2);
	}

	public String getCaptchaImage() {
		return captchaImage;
	}

	public void setCaptchaImage(String captchaImage) {
		this.captchaImage = captchaImage;
	}

	public String getCaptchaImageLink() {
		return captchaImageLink;
	}

	public void setCaptchaImageLink(String captchaImageLink) {
		this.captchaImageLink = captchaImageLink;
	}
}
