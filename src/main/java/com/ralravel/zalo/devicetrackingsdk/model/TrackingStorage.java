/*
 * Persists a tracking SDK's identifiers, session values and queued events. Small values go into
 * the inherited preference store localPref, through the inherited get/set helpers or directly. The
 * self id and the two device-id records go into small files, tried first in a fixed directory on
 * external storage and then in app-private internal storage. Events live in an in-memory list
 * whose changes are queued and flushed to an EventDataSource. The constructor only creates empty
 * holders and the self id, so the load methods must run before the related getters return stored
 * values, and loadEvents must run before any event method.
 */
package com.ralravel.zalo.devicetrackingsdk.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.ralravel.zalo.devicetrackingsdk.Constant;
import com.ralravel.zalo.devicetrackingsdk.ZPermissionManager;
import com.ralravel.zalo.devicetrackingsdk.event.Event;
import com.ralravel.zalo.devicetrackingsdk.event.EventDataSource;
import com.ralravel.zalo.zalosdk.core.helper.Storage;
import com.ralravel.zalo.zalosdk.core.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackingStorage extends Storage {
	
	/**
	 * These strings are the keys actually stored in localPref, so changing one orphans values
	 * already saved under the old key.
	 */
	private final String PREF_OAUTH_CODE = "PREFERECE_ZALO_SDK_OAUTH_CODE";
	private final String PREF_OAUTH_CODE_CHANNEL = "PREFERECE_ZALO_SDK_OAUTH_CODE_CHANNEL";
	private final String PREF_ZALO_ID = "PREFERECE_ZALO_SDK_ZALO_ID";
	private final String PREF_ZALO_ID_NOTI = "PREFERECE_ZALO_SDK_ZALO_ID_NOTI";
	private final String PREF_ZALO_DISPLAY_NAME = "PREFERECE_ZALO_SDK_ZALO_DISPLAY_NAME";
	private final String PREF_ACCESS_TOKEN = "PREF_ACESS_TOKEN";
	private final String PREF_SDK_ID = "PREF_SDK_ID";
	private final String PREF_PRIVATE_KEY = "PREF_PRIVATE_KEY";
	private final String PREF_GUEST_DEVICE_ID = "PREF_GUEST_DEVICE_ID";
	private final String PREF_GUEST_IS_CERT = "PREF_GUEST_IS_CERTIFICATE";
	private final String PREF_IS_PROTECTED = "PREF_IS_PROTECTED";
	private final String PREF_GCM_TOKEN = "PREF_GCM_TOKEN";
	private final String PREF_APP_VERSION_NOTI = "PREF_APP_VERSION_NOTI";
	/**
	 * The stored key string differs from the constant's name and is a separate entry from
	 * PREF_APP_VERSION_NOTI.
	 */
	private final String PREF_OSV = "PREF_APP_VERSION";
	private final String PREF_APP_USER = "PREF_APP_USER";
	private final String PREF_LOGIN_CHANNEL = "PREF_LOGIN_CHANNEL";
	private final String PREF_DISTRIBUTION_RESOURCE="PREF_DISTRIBUTION_RESOURCE";
	private final String PREF_APP_UTM_SOURCE="PREF_APP_UTM_SOURCE";
	private final String PREF_TRACKING_APP_INSTALL_EXP_TIME = "PREF_TRACKING_APP_INSTALL_EXP_TIME";
	
	//cached fields
	private String self_id = "";
	/**
	 * The constructor gives these holders empty instances so their getters never hit null before
	 * the matching load method runs.
	 */
	private DeviceIdInfo deviceIdInfo;
	private DeviceId4AdsInfo deviceId4AdsInfo;
	private SDKIDInfo sdkIdInfo;

    private String sdkVersion;

	/**
	 * Stays null until loadEvents assigns it, so addEvent, removeEvent and getEvents depend on
	 * loadEvents having run first.
	 */
	private List<Event> events;
	/**
	 * Events added since the last saveEvents. Copy-on-write lists let the queues be iterated while
	 * other calls add to them.
	 */
	private List<Event> pendingWriteEvents = new CopyOnWriteArrayList<>();
	private List<Event> pendingDeleteEvents = new CopyOnWriteArrayList<>();
	private EventDataSource eventDataSource;
	
	/**
	 * Each file name is used both for the external-storage path and for the internal private file,
	 * so a record can exist in either place.
	 */
	private static final String SELF_ID_FILE = "self_id_file";
	private static final String DID_FILE_NAME = "ddinfo2";
	private static final String DID4ADS_FILE_NAME = "ddinfo4ads";
	

	public TrackingStorage(Context context) {
		super(context);
		deviceIdInfo = new DeviceIdInfo();
		deviceId4AdsInfo = new DeviceId4AdsInfo();
		sdkIdInfo = new SDKIDInfo();
        sdkVersion = Constant.VERSION;
		// readFromFile returns null when neither location has the file, and TextUtils.isEmpty
		// treats null and "" alike, so both cases create a new id.
		self_id = readFromFile(context, SELF_ID_FILE);
		if(TextUtils.isEmpty(self_id)){
			// A fresh id is the current time in milliseconds. It is written back at once, so later
			// constructions read the same value instead of making a new one.
			self_id = String.valueOf(new Date().getTime());
			writeToFile(context, self_id, SELF_ID_FILE);			
		}
	}
	
	public void loadDeviceId(){
		// A new holder is made before parsing, so a missing or malformed file leaves an empty id
		// and a zero expiry rather than keeping stale values.
		deviceIdInfo = new DeviceIdInfo();
		String jsonStr = readFromFile(context, DID_FILE_NAME);
		if( !TextUtils.isEmpty(jsonStr) ){
			try {
				JSONObject jo = new JSONObject(jsonStr);
				deviceIdInfo.setDeviceId( jo.optString("deviceId") );
				// setDeviceId writes the expiry as a quoted number, and optLong parses that
				// string. A missing key gives 0.
				deviceIdInfo.setDeviceIdExpiredTime(jo.optLong("expiredTime") );
			} catch (JSONException e) {
				// do nothing
			}
		}
		Log.v("Loaded device info: " + deviceIdInfo.toString());
	}
	
	public void loadDeviceId4Ads(){
		deviceId4AdsInfo = new DeviceId4AdsInfo();
		String jsonStr = readFromFile(context, DID4ADS_FILE_NAME);
		if( !TextUtils.isEmpty(jsonStr) ){
			try {
				JSONObject jo = new JSONObject(jsonStr);
				deviceId4AdsInfo.setDeviceId4Ads( jo.optString("zaId") );
				deviceId4AdsInfo.setDeviceId4AdsExpiredTime( jo.optLong("expiredTime") );
			} catch (JSONException e) {
				// do nothing
			}
		}		
		
		Log.v("Loaded device4Ads info: " + deviceId4AdsInfo.toString());
	}
	
	public void loadSDKId(){
		// The constructor already created the holder, so it is reused here; setSDKId relies on
		// this reload to refresh the cached values after writing.
		if(sdkIdInfo==null)
			sdkIdInfo = new SDKIDInfo();
		sdkIdInfo.setSdkId(localPref.getString(PREF_SDK_ID, ""));
		sdkIdInfo.setPrivateKey(localPref.getString(PREF_PRIVATE_KEY, ""));
		Log.v("Loaded sdk info: " + sdkIdInfo.toString());
	}
	
	public void loadEvents(){
		eventDataSource = new EventDataSource(context);
		// Old events are pruned in the data source before the list is read, so the in-memory list
		// starts without them.
		eventDataSource.clearOldEvent();
		events = eventDataSource.getListEvent();
	}
	
	public String getSDKId(){
		return sdkIdInfo.getSdkId();
	}
	
	public String getPrivateKey(){
		return sdkIdInfo.getPrivateKey();
	}
	
	public String getDeviceId(){
		return deviceIdInfo.getDeviceId();
	}
	
	public long getDeviceIdExpiredTime(){
		return deviceIdInfo.getDeviceIdExpiredTime();
	}

	public String getDeviceId4Ads(){
		return deviceId4AdsInfo.getDeviceId4Ads();
	}
	
	public long getDeviceId4AdsExpiredTime(){
		return deviceId4AdsInfo.getDeviceIdExpiredTime();
	}
	
	public void setDeviceId(String deviceId, long expiredTime){
		deviceIdInfo.setDeviceId(deviceId);
		deviceIdInfo.setDeviceIdExpiredTime(expiredTime);
		// The JSON is built by string concatenation with the expiry quoted, to match the keys that
		// loadDeviceId reads. The cache is updated before the write, so it holds the new values
		// even if both file writes fail.
		writeToFile(context, "{\"deviceId\":\"" + deviceId + "\",\"expiredTime\":\""+ expiredTime + "\"}", DID_FILE_NAME);
		Log.v("write device info: " + deviceIdInfo.toString());
	}
	
	public void setDeviceId4Ads(String deviceId4Ads, long expiredTime){
		deviceId4AdsInfo.setDeviceId4Ads(deviceId4Ads);
		deviceId4AdsInfo.setDeviceId4AdsExpiredTime(expiredTime);
		// Uses the "zaId" key that loadDeviceId4Ads reads back.
		writeToFile(context, "{\"zaId\":\"" + deviceId4Ads + "\",\"expiredTime\":\""+ expiredTime + "\"}", DID4ADS_FILE_NAME);
		Log.v("write device4Ads info: " + deviceId4AdsInfo.toString());
	}
	
	public void setAppUser(String userid){
		setString(PREF_APP_USER, userid);
	}
	
	public String getAppUser(){
		return getString(PREF_APP_USER);
	}
	
	public void setLoginChannel(String loginChannel){
		setString(PREF_LOGIN_CHANNEL, loginChannel);
	}
	
	public String getLoginChannel(){
		return localPref.getString(PREF_LOGIN_CHANNEL, "");
	}
	
	public String getAppUTMSource(){
		return localPref.getString(PREF_APP_UTM_SOURCE, "");
	}
	
	public void setAppUTMSource(String utmSource){
		setString(PREF_APP_UTM_SOURCE, utmSource);
	}
	
	public String getDistributionSource(){
		return getString(PREF_DISTRIBUTION_RESOURCE);
	}
	
	public void setDistributionSource(String resource){
		setString(PREF_DISTRIBUTION_RESOURCE, resource);
	}
	
	public void setSDKId(String sdkId, String privateKey){
		setString(PREF_SDK_ID, sdkId);
		setString(PREF_PRIVATE_KEY, privateKey);
		loadSDKId();
		Log.v("write sdkid info: " + sdkIdInfo.toString());
	}
	
	public String getGuestDeviceId(){
		return getString(PREF_GUEST_DEVICE_ID);
	}
	
	public void setGuestDeviceId(String id){
		setString(PREF_GUEST_DEVICE_ID, id);
	}
	
	public int getIsProtected(){
		return getInt(PREF_IS_PROTECTED);
	}
	
	public void setIsProtected(int isProtected){
		setInt(PREF_IS_PROTECTED, isProtected);
	}
	
	public String getGCMToken() {
		return localPref.getString(PREF_GCM_TOKEN, "");
	}

	public int getAppVersion() {
		// Integer.MIN_VALUE marks that storeRegistrationId has never run.
		return localPref.getInt(PREF_APP_VERSION_NOTI,
				Integer.MIN_VALUE);
	}
	
	public String getOSV() {
		return localPref.getString(PREF_OSV, "");
	}
	
	public void storeRegistrationId(String regId, int appVersion, String osv, long id) {
		// All four values go through one editor and a single commit, so they are saved together,
		// synchronously.
		SharedPreferences.Editor editor = localPref.edit();
		editor.putString(PREF_GCM_TOKEN, regId);
		editor.putInt(PREF_APP_VERSION_NOTI, appVersion);
		editor.putString(PREF_OSV, osv);
		editor.putLong(PREF_ZALO_ID_NOTI, id);
		editor.commit();
	}
	
	public int getIsGuestCertificated(){
		return getInt(PREF_GUEST_IS_CERT);
	}
	
	public void setIsGuestCertificated(int isGuestCertificated){
		setInt( PREF_GUEST_IS_CERT, isGuestCertificated);
	}	
	
	public long getTrackingAppInstallExpireTime(){
		return getLong(PREF_TRACKING_APP_INSTALL_EXP_TIME);
	}
	
	public void setTrackingAppInstallExpireTime(long expireTime){
		setLong(PREF_TRACKING_APP_INSTALL_EXP_TIME,expireTime);
	}

	public List<Event> getEvents(){
		// Returns the live list, so callers see later addEvent and removeEvent changes.
		return events;
	}
	
	public void addEvent(Event e)
	{
		events.add(e);
		pendingWriteEvents.add(e);
	}
	
	/**
	 * Drops a not-yet-saved copy from the write queue and queues it for deletion. If the same
	 * event is added again before saving, it sits in both queues; saveEvents deletes first, then
	 * writes.
	 */
	public void removeEvent(Event e){
		events.remove(e);
		pendingWriteEvents.remove(e);
		pendingDeleteEvents.add(e);
	}
	
	public void clearEvents(){
		events.clear();
		pendingWriteEvents.clear();
		pendingDeleteEvents.clear();
		// Clears both queues as well as the store, so a later saveEvents has nothing left to
		// replay.
		eventDataSource.clearAllEvents();
		Log.v("remove all events");
	}
	
	public void saveEvents(){
		// Deletes run before writes, so an event in both queues ends up stored.
		eventDataSource.removeAllEvents(pendingDeleteEvents);
		eventDataSource.addAllEvents(pendingWriteEvents);
		pendingWriteEvents.clear();
		pendingDeleteEvents.clear();
	}
	
	private File prepareFileInExternalStore(String filename, boolean clear) {
		// The directory is shared external storage, outside the app's private data.
		String sPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/Android/data/com.google.android.zdt.data/" + filename;
		File f = new File(sPath);
		// Creates missing parent directories, so later exists, createNewFile or FileOutputStream
		// calls do not fail for lack of a directory.
		f.getParentFile().mkdirs();
		// With clear true, writeToFile deletes any old file before recreating it.
		if (clear && f.exists())
			f.delete();
		return f;
	}
	
	private void writeToFile(Context context, String data, String filename) {
		try {
			// When the permission or a mounted medium is missing, or any step throws, control
			// falls through to the internal-storage attempt below.
			if( isExternalStorageWritable() ){
				File f = prepareFileInExternalStore(filename, true);
				f.createNewFile();
				FileOutputStream outputStream = new FileOutputStream(f);
				
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
				outputStreamWriter.write(data);				
				outputStreamWriter.close();
				outputStream.close();
				Log.v("write file " + filename + " to external storage");
				return;
			}			
		}
		catch (Exception e) {
			Log.e(e);
		}
		
		try {
			// MODE_PRIVATE replaces any previous content of the internal file.
			FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
			outputStreamWriter.write(data);				
			outputStreamWriter.close();
			outputStream.close();
			
			Log.v("write file " + filename + " to internal storage");
			return; 
		}
		catch (Exception e) {
			Log.e(e);
		}
		// Reached only when both attempts fail. Nothing is thrown, so callers cannot tell a write
		// failed except through the log.
		Log.v("can't write file " + filename);
	}
	
	/**
	 * Uses a marker file named after the package. The first successful call creates it and returns
	 * false; any later call that finds it returns true. Without readable external storage, or on
	 * any exception, it returns false.
	 */
	public boolean ispreInstalled(){
		try {
			boolean isPreInstalled = false;
			if( isExternalStorageReadable() ){
				File file = prepareFileInExternalStore( context.getPackageName(), false);
				if( file.exists() )
					isPreInstalled = true;
				else
					file.createNewFile();
			}		
			return isPreInstalled;
		}
		catch(Exception e){
			return false;
		}		
	}
	
	private String readFromFile(Context context, String filename) {
		String readString = null;
		try {
			if( isExternalStorageReadable() ){
				File file = prepareFileInExternalStore(filename, false);
				// A missing external file is not an error: the method falls through to the
				// internal copy.
				if ( file.exists() ) {					
					InputStream inputStream = new FileInputStream(file);				
					InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
					BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
					StringBuilder stringBuilder = new StringBuilder(256);
					String receiveString = "";
					while ( (receiveString = bufferedReader.readLine()) != null ) {
						// readLine strips line breaks, so a multi-line file comes back as one
						// joined string. This suits the single-line JSON and ids written here.
						stringBuilder.append(receiveString);
					}
					inputStream.close();
					readString = stringBuilder.toString();
					Log.v("read file " + filename + " from external storage");
					return readString;
				}
			}
		}
		catch (Exception e) {
			Log.e(e);
		}

		try {
			InputStream inputStream = context.openFileInput(filename);				
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			StringBuilder stringBuilder = new StringBuilder(256);
			String receiveString = "";
			while ( (receiveString = bufferedReader.readLine()) != null ) {
				stringBuilder.append(receiveString);
			}
			inputStream.close();
			readString = stringBuilder.toString();
			Log.v("read file " + filename + " from internal storage");
			return readString;
		}
		catch (FileNotFoundException e) {
			Log.v("ZDK", "file %s not found in internal storage",filename);
		} 
		catch (Exception e) {
			Log.e(e);
		}
		Log.v("can't read file " + filename);
		// Null when neither location yields the file, which callers treat the same as empty
		// content.
		return null;
	}
	
	public boolean isExternalStorageWritable() {
		boolean writable = false;
		// Requires both the write permission and a fully mounted medium. A read-only mount counts
		// only as readable.
		boolean hasPermission = ZPermissionManager.isPermissionGranted(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if( hasPermission ){
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				writable = true;
			}
		}
		return writable;
	}

	public boolean isExternalStorageReadable() {
		boolean readable = false;
		// The readable check also keys on the write permission, so both checks fail together when
		// it is not granted.
		boolean hasPermission = ZPermissionManager.isPermissionGranted(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		if( hasPermission ){
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				readable = true;
			}			
		}
		return readable;
	}
	public String getOAuthCode() {
		return getString(PREF_OAUTH_CODE);
	}
	
	public String getLastestLoginChannel() {
		// Returns the channel stored by setOAuthCode, which is a separate entry from the one
		// setLoginChannel writes.
		return getString(PREF_OAUTH_CODE_CHANNEL);
	}
	
	public void setOAuthCode(String oauthchannel, String oauthcode){
		setString(PREF_OAUTH_CODE_CHANNEL, oauthchannel);
		setString(PREF_OAUTH_CODE, oauthcode);
	}
	
	public String getZMOAuthCode(){
		// Reads a separate preferences file, not localPref, and returns "" when the entry is
		// absent.
		SharedPreferences pref = context.getSharedPreferences("zacPref",  Context.MODE_PRIVATE);
		return pref.getString("zmoauth", "");
	}

	public long getZaloIdNoti() {
		// The value written by storeRegistrationId, separate from the one setZaloId stores.
		return getLong(PREF_ZALO_ID_NOTI);
	}
	
	public long getZaloId() {
		return getLong(PREF_ZALO_ID);
	}
	
	public void setZaloId(long zaloid){
		this.setLong(PREF_ZALO_ID, zaloid);
	}
	
	public String getZaloDisplayName() {
		return getString(PREF_ZALO_DISPLAY_NAME);
	}
	
	public void setZaloDisplayName(String name){
		setString(PREF_ZALO_DISPLAY_NAME, name);
	}
	
	public String getAccessToken() {
		return getString(PREF_ACCESS_TOKEN);
	}
	
	public void setAccessToken(String accessToken) {
		setString(PREF_ACCESS_TOKEN, accessToken);
	}

	public String getSDKVersion() {
		return sdkVersion;
	}

	public void setSDKVersion(String sdkVersion) {
		// Only changes the in-memory value; a new instance starts again from Constant.VERSION.
		this.sdkVersion = sdkVersion;
	}

	public String getSelfId(){
		return self_id;
	}
}
