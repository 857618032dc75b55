/*
 * Keeps tracking events in one SQLite table. addAllEvents stores a batch and gives each event its
 * row id, getListEvent reads events back oldest first, and removeAllEvents deletes by those ids.
 * An event must therefore come from a read or an add before it can be removed. clearOldEvent
 * removes events by age and clearAllEvents removes them all.
 */
package com.ralravel.zalo.devicetrackingsdk.event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralravel.zalo.devicetrackingsdk.Constant;
import com.ralravel.zalo.zalosdk.core.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored tracking events, in SQLite.
 */
public class EventDataSource extends SQLiteOpenHelper {
	private static final String DB_NAME = "zdk_events.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "events";

	public EventDataSource(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order matters, because getListEvent reads the columns by position 0 to 3.
		db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, action TEXT, params TEXT, timestamp INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Raising DB_VERSION drops every stored event; they are not migrated.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/** Oldest first. */
	public List<Event> getListEvent() {
		List<Event> events = new ArrayList<>();
		// The id breaks ties, so events with the same timestamp come back in the order they were
		// inserted.
		try (Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, "timestamp, id")) {
			while (c.moveToNext()) {
				Event e = new Event(c.getString(1), c.getString(2), c.getLong(3));
				e.setId(c.getLong(0));
				events.add(e);
			}
		} catch (Exception ex) {
			Log.e(ex);
		}
		return events;
	}

	/** Stores each event and gives it its row id. */
	public void addAllEvents(List<Event> events) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (Event e : events) {
				ContentValues values = new ContentValues();
				values.put("action", e.getAction());
				values.put("params", e.getParams());
				values.put("timestamp", e.getTimestamp());
				// insert returns -1 when a row cannot be stored, and that -1 becomes the event's
				// id.
				e.setId(db.insert(TABLE, null, values));
			}
			// Without this call endTransaction rolls back, so an exception anywhere in the loop
			// undoes the whole batch.
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e(ex);
		} finally {
			db.endTransaction();
		}
	}

	public void removeAllEvents(List<Event> events) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (Event e : events) {
				// An event that was never stored keeps id 0, which matches no row because
				// AUTOINCREMENT ids start at 1.
				db.delete(TABLE, "id = ?", new String[] { String.valueOf(e.getId()) });
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e(ex);
		} finally {
			db.endTransaction();
		}
	}

	public void clearAllEvents() {
		getWritableDatabase().delete(TABLE, null, null);
	}

	/** Drops the events older than Constant.DEFAULT_VALID_EVENTS. */
	public void clearOldEvent() {
		long oldest = System.currentTimeMillis() - Constant.DEFAULT_VALID_EVENTS;
		// Only events strictly older than the cutoff go; an event exactly at the cutoff stays.
		int n = getWritableDatabase().delete(TABLE, "timestamp < ?", new String[] { String.valueOf(oldest) });
		Log.v("removed " + n + " old events");
	}
}
