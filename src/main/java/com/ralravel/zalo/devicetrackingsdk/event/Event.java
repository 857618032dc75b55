/*
 * A tracking event, plain data except for its id, which only code in this package can set.
 */
package com.ralravel.zalo.devicetrackingsdk.event;

/**
 * A tracking event: an action, its parameters as JSON text, and when it happened. The id is the
 * row id EventDataSource gives it when it is stored, 0 before that.
 */
public class Event {
	private long id;
	private String action;
	private String params;
	/**
	 * The timestamp is compared with System.currentTimeMillis by EventDataSource.clearOldEvent,
	 * and getListEvent sorts by it.
	 */
	private long timestamp;

	public Event(String action, String params, long timestamp) {
		this.action = action;
		this.params = params;
		this.timestamp = timestamp;
	}

	public long getId() {
		return id;
	}

	void setId(long id) {
		this.id = id;
	}

	public String getAction() {
		return action;
	}

	public String getParams() {
		return params;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
