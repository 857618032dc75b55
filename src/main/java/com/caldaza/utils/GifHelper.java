/*
 * Keeps one shared animation in static fields. fetchFramesImage downloads the frames on a
 * background thread and hands them to the main thread, and playGif plays them through
 * CaldaZaHelper.playFrames. If a play is asked while no frames are ready, playGif sets
 * playWhenReady, and the fetch's main-thread step then plays once the frames arrive.
 */
package com.caldaza.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.caldaza.CaldaZaHelper;
import com.caldaza.model.giftimage.GifData;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Frames fetched from their URLs and played on the float button; a play asked before they came waits for them. */
public class GifHelper {
    private static List<Bitmap> frames = new ArrayList<Bitmap>();
    private static int duration = 100;
    private static boolean playWhenReady;

    public static void fetchFramesImage(final Activity activity, final GifData data) {
        // Frames are emptied at once, so a playGif during the download waits rather than showing
        // the previous animation.
        frames = new ArrayList<Bitmap>();
        new Thread(new Runnable() {
            public void run() {
                final List<Bitmap> fetched = new ArrayList<Bitmap>();
                // Downloads run one after another. A frame that fails to download is logged, and
                // one that does not decode is skipped, so the result may hold fewer frames than
                // URLs, even none.
                for (String url : data.getFrames()) {
                    try (InputStream in = new URL(url).openStream()) {
                        Bitmap frame = BitmapFactory.decodeStream(in);
                        if (frame != null) fetched.add(frame);
                    } catch (Exception ex) {
                        Log.e(GifHelper.class.getSimpleName(), "frame " + url + ": " + ex.getMessage());
                    }
                }
                // Frames, duration and the pending play are set together in one main-thread step,
                // so the frames and their duration change at the same moment.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        frames = fetched;
                        duration = data.getDuration();
                        if (playWhenReady) {
                            playGif(activity);
                        }
                    }
                });
            }
        }).start();
    }

    public static void playGif(Activity activity) {
        // Empty frames leave the request pending. If every frame failed, the request stays pending
        // until a later fetch brings frames.
        playWhenReady = frames.isEmpty();
        if (!playWhenReady) {
            CaldaZaHelper.playFrames(frames, duration);
        }
    }
}
