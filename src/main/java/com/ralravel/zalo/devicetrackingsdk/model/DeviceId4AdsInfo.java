/*
 * Holds an ads device id with its expiry time, starting as an empty id and an expiry of 0.
 * toString labels them zaId and expiredTime.
 */
package com.ralravel.zalo.devicetrackingsdk.model;

public class DeviceId4AdsInfo {
	private String deviceId4Ads = "";
	private long deviceId4AdsExpiredTime;

	public String getDeviceId4Ads() {
		return deviceId4Ads;
	}

	public void setDeviceId4Ads(String deviceId4Ads) {
		this.deviceId4Ads = deviceId4Ads;
	}

	/**
	 * Returns the ads expiry set by setDeviceId4AdsExpiredTime, even though its name lacks "4Ads".
	 */
	public long getDeviceIdExpiredTime() {
		return deviceId4AdsExpiredTime;
	}

	public void setDeviceId4AdsExpiredTime(long expiredTime) {
		this.deviceId4AdsExpiredTime = expiredTime;
	}

	@Override
	public String toString() {
		return "DeviceId4AdsInfo{zaId=" + deviceId4Ads + ", expiredTime=" + deviceId4AdsExpiredTime + "}";
	}
}
