/*
 * Holds a device id and its expiry time, starting as an empty id and an expiry of 0 until the
 * setters fill them. toString prints both for logs.
 */
package com.ralravel.zalo.devicetrackingsdk.model;

public class DeviceIdInfo {
	private String deviceId = "";
	private long deviceIdExpiredTime;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public long getDeviceIdExpiredTime() {
		return deviceIdExpiredTime;
	}

	public void setDeviceIdExpiredTime(long deviceIdExpiredTime) {
		this.deviceIdExpiredTime = deviceIdExpiredTime;
	}

	@Override
	public String toString() {
		return "DeviceIdInfo{deviceId=" + deviceId + ", expiredTime=" + deviceIdExpiredTime + "}";
	}
}
