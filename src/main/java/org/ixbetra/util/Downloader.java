/*
 * Runs file downloads for native code and reports their progress back through native callbacks. A
 * native call to the static start packs five callback ids and a JSON request into a Bundle and
 * posts it to a shared Handler. The handler passes it to the singleton's start, which builds the
 * file path and launches a FileDownloader task with the ids stored as tags 1 to 5. The single
 * listener turns task events into messages carrying the matching id. The handler then calls the
 * right native method for each event on its own thread.
 */
package org.ixbetra.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;

import org.json.JSONObject;

public class Downloader {
    /**
     * Holder idiom: INSTANCE is built the first time getImpl touches HolderClass, and class
     * initialization guarantees that happens once.
     */
    private static final class HolderClass {
        private static final Downloader INSTANCE = new Downloader();
    }

    /**
     * Message codes for the handler. DOWNLOAD_START is kept apart from the event codes 1 to 5,
     * each of which maps to one native callback.
     */
    public static final int DOWNLOAD_START = 0x200;
    public static final int CONNECTED = 1;
    public static final int PROGRESS = 2;
    public static final int RETRYED = 3;
    public static final int COMPLETED = 4;
    public static final int ERROR = 5;

    /**
     * Passed to setCallbackProgressTimes to bound how many progress events a single download
     * reports.
     */
    public static final int PROGRESS_TIMES = 1000;

    // 速度计算法1：速度变化不小于10KB/s
    public static final int SPEED_INTERVAL_SIZE = 10;
    // 速度计算法2：距上次更新的时间间隔不小于1S
    public static final int SPEED_INTERVAL_TIME = 1000;

    /**
     * Chooses how progress updates the reported speed. Mode 1 updates on a change of at least
     * SPEED_INTERVAL_SIZE KB/s, mode 2 at most once per SPEED_INTERVAL_TIME ms, and any other
     * value on every event. Nothing here reassigns it, so mode 2 applies.
     */
    private int SpeedType = 2;

    /**
     * Created without a Looper argument, so it binds to the Looper of whichever thread first
     * initializes Downloader. handleMessage, every native callback and the instance start all run
     * on that thread. That thread must have a Looper, or class initialization fails.
     */
    @SuppressLint("NewApi")
    private static Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            Bundle data = msg.getData();

            // Event messages carry the native callback id under "callback". A DOWNLOAD_START
            // bundle has no such key, so getInt gives 0 there and the value goes unused.
            int callback = data.getInt("callback");
            switch (msg.what) {
                case CONNECTED:
                    nativeConnectedCallback(callback);
                    break;
                case PROGRESS:
                    nativeProgressCallback(callback, data.getString("json", ""));
                    break;
                case RETRYED:
                    nativeRetryedCallback(callback, data.getInt("times", 0));
                    break;
                case COMPLETED:
                    nativeCompletedCallback(callback, data.getString("json", ""));
                    break;
                case DOWNLOAD_START:
                    getImpl().start(msg.getData());
                    break;
                case ERROR:
                    nativeErrorCallback(callback);
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Calling getImpl forces Downloader to load, which creates the handler on the calling thread.
     * Call this from the thread meant to receive the callbacks, before any download starts.
     */
    public static void Init(Context context) {
        if (getImpl() == null) {
            Log.e("[ixbetra]", "Downloader Error!!!!");
        }
    }

    public static Downloader getImpl() {
        return HolderClass.INSTANCE;
    }

    /**
     * Implemented in native code. Each method receives back the id that native code passed to
     * start for that event.
     */
    public static native void nativeConnectedCallback(int callback);

    public static native void nativeProgressCallback(int callback, String json);

    public static native void nativeRetryedCallback(int callback, int times);

    public static native void nativeCompletedCallback(int callback, String json);

    public static native void nativeErrorCallback(int callback);

    /**
     * Runs on the handler thread and expects JSON with url, fileName, folderPath and
     * autoRetryTimes. A missing key or malformed JSON throws. The catch then reports ERROR with
     * callback4, the same id the listener's error event uses.
     */
    public void start(Bundle data) {
        try {
            int callback0 = data.getInt("callback0");
            int callback1 = data.getInt("callback1");
            int callback2 = data.getInt("callback2");
            int callback3 = data.getInt("callback3");
            int callback4 = data.getInt("callback4");
            String params = data.getString("json");

            JSONObject json = new JSONObject(params);
            String url = json.getString("url");
            String fileName = json.getString("fileName");
            String folderPath = json.getString("folderPath");
            int autoRetryTimes = json.getInt("autoRetryTimes");

            // An empty folderPath makes substring throw, which is caught below: the download is
            // not started and the error callback is told.
            int len = folderPath.length();
           
            String filePath = folderPath;
            // Adds a separator only when folderPath lacks a trailing one: "/sdcard/dl/" and
            // "/sdcard/dl" with "a.zip" both give "/sdcard/dl/a.zip".
            if (folderPath.substring(len-1, len).equals(File.separator)) {
                filePath += fileName;
            } else {
                filePath += File.separator + fileName;
            }

            // Tags 1 to 5 hold callback0 to callback4. They are read back by connected, progress,
            // retry, completed and error, in that order.
            FileDownloader.getImpl().create(url)
                    .setTag(1, callback0)
                    .setTag(2, callback1)
                    .setTag(3, callback2)
                    .setTag(4, callback3)
                    .setTag(5, callback4)
                    .setPath(filePath)
                    .setAutoRetryTimes(autoRetryTimes)
                    .setCallbackProgressTimes(PROGRESS_TIMES)
                    .setListener(mFileDownloadListener).start();
        } catch (Exception e) {
            Log.e("[ixbetra]", e.getMessage());
            sendHandlerMessage(ERROR, data.getInt("callback4"));
        }
    }

    /**
     * The overloads differ only in the extra they add: nothing, a retry count under "times", or a
     * JSON string under "json". These are the keys handleMessage reads back.
     */
    public static void sendHandlerMessage(int what, int callback) {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt("callback", callback);
        msg.setData(data);
        msg.what = what;
        handler.sendMessage(msg);
    }

    public static void sendHandlerMessage(int what, int callback, int times) {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt("callback", callback);
        data.putInt("times", times);
        msg.setData(data);
        msg.what = what;
        handler.sendMessage(msg);
    }

    public static void sendHandlerMessage(int what, int callback, String json) {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt("callback", callback);
        data.putString("json", json);
        msg.setData(data);
        msg.what = what;
        handler.sendMessage(msg);
    }

    public static void sendHandlerMessage(int what, Bundle data) {
        if (handler != null) {
            Message msg = new Message();
            msg.setData(data);
            msg.what = what;
            handler.sendMessage(msg);
        }
    }

    /**
     * Entry point for native code. It only posts DOWNLOAD_START, so it returns at once from any
     * thread, and the download is set up later on the handler thread.
     */
    public static void start(int callback0, int callback1, int callback2, int callback3, int callback4, String json) {
        Bundle data = new Bundle();
        data.putInt("callback0", callback0);
        data.putInt("callback1", callback1);
        data.putInt("callback2", callback2);
        data.putInt("callback3", callback3);
        data.putInt("callback4", callback4);
        data.putString("json", json);
        sendHandlerMessage(DOWNLOAD_START, data);
    }

    /**
     * One listener serves every task started here. Its fields therefore hold the values from the
     * most recent pending or connected call, shared across concurrent downloads.
     */
    private FileDownloadListener mFileDownloadListener = new FileDownloadListener() {
        private int oldSize = 0;
        private long startTime = 0;
        private long lastTime = 0;
        private int downloadSpeed = 0;

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // pending and connected both reset the base byte count and the start time, so speed is
            // measured from the moment the connection is made.
            oldSize = soFarBytes;
            startTime = System.currentTimeMillis();
        }

        @Override
        protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
    	    oldSize = soFarBytes;
    	    startTime = System.currentTimeMillis();
    	    sendHandlerMessage(CONNECTED, (int) task.getTag(1));
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            try {
                long nowTime = System.currentTimeMillis();
                // usedTime is whole seconds since connect; within the first second it counts as 1.
                int usedTime = (int) ((nowTime - startTime) / 1000);
                // Whole KB gained since connect, by integer division. For example, 2621440 bytes
                // gained after 5 seconds gives 2560 KB and a speed of 512 KB/s.
                int differ = (soFarBytes - oldSize) / 1024; //差值   	
                int nowSpeed = differ / Math.max(usedTime, 1);
			
                if (SpeedType == 1) {
                    if (Math.abs(nowSpeed - downloadSpeed) >= SPEED_INTERVAL_SIZE) {
                        downloadSpeed = nowSpeed;
                    }
                } else if (SpeedType == 2) {
                    // lastTime starts at 0, so the first progress event always sets the speed.
                    if ((nowTime - lastTime) >= SPEED_INTERVAL_TIME) {
                        downloadSpeed = nowSpeed;
                        lastTime = nowTime;
                    }
                } else {
                    downloadSpeed = nowSpeed;
                }
			
                // The remaining time is in seconds, from the KB left divided by the KB/s speed, a
                // speed under 1 KB/s counting as 1. For example, 2048 KB left at 512 KB/s gives 4.
                int remainingTime = ((totalBytes - soFarBytes) / 1024) / Math.max(downloadSpeed, 1);

                // The progress JSON carries url, filePath, fileSize, downloadedSize, downloadSpeed
                // in KB/s and remainingTime in seconds. A JSON failure drops only this event.
                JSONObject json = new JSONObject();
                json.put("url", task.getUrl());
                json.put("filePath", task.getPath());
                json.put("fileSize", totalBytes);
                json.put("downloadedSize", soFarBytes);
                json.put("downloadSpeed", downloadSpeed);
                json.put("remainingTime", remainingTime);

                sendHandlerMessage(PROGRESS, (int) task.getTag(2), json.toString());
            } catch (Exception e) {
                // ignore
            }
        }

        // Pauses and warnings send nothing to native code.
        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        protected void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {
            // retryingTimes is passed along under "times" to nativeRetryedCallback.
            sendHandlerMessage(RETRYED, (int) task.getTag(3), retryingTimes);
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            try {
                // Completion reports only the url and the saved file path.
                JSONObject json = new JSONObject();
                json.put("url", task.getUrl());
                json.put("filePath", task.getPath());

                sendHandlerMessage(COMPLETED, (int) task.getTag(4), json.toString());
            } catch (Exception e) {
                // ignore
            }
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
        	// Download failures reach native code through the same callback4 id as a failed start.
        	sendHandlerMessage(ERROR, (int) task.getTag(5));
        }

        @Override
        protected void warn(BaseDownloadTask task) {

        }
    };
}
