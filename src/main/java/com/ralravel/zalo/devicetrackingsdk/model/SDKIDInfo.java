/*
 * Holds the SDK id and its private key, both starting as empty strings, so toString's isEmpty
 * check works before anything is set.
 */
package com.ralravel.zalo.devicetrackingsdk.model;

public class SDKIDInfo {
	private String sdkId = "";
	private String privateKey = "";

	public String getSdkId() {
		return sdkId;
	}

	public void setSdkId(String sdkId) {
		this.sdkId = sdkId;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	@Override
	public String toString() {
		// the key itself stays out of the log
		return "SDKIDInfo{sdkId=" + sdkId + ", hasPrivateKey=" + !privateKey.isEmpty() + "}";
	}
}
