/*
 * Fetches one ad from the game server, downloads its image and shows it in a dialog whose image
 * opens the ad's link. loadAd must finish before show: it fills image and link on a background
 * thread and reports loaded or a load error to the listener. show only logs while image is null.
 * The dialog reports opened when shown and closed on every dismissal, whether by the close button,
 * a tap on the image or otherwise.
 */
package com.caldaza.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.caldaza.R;
import com.caldaza.component.GameConfigManager;
import com.caldaza.utils.Constants;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;

/** An ad from the game server for the player, shown in a dialog: a tap opens its link. */
public class PopupAd {
    private static final String TAG = PopupAd.class.getSimpleName();
    private final Activity activity;
    private AdListener adListener;
    private Bitmap image;
    private String link;

    public PopupAd(Activity activity) {
        this.activity = activity;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    HttpClientRequest http = new HttpClientRequest(HttpClientRequest.Type.GET, Constants.API_ADS_POPUP);
                    http.addParams("app_key", GameConfigManager.getInstance().getAppKey());
                    http.addParams("user_id", AdsManager.getUserId());
                    JSONObject json = http.getJSON();
                    // An answer counts only when its error field is 0; a missing field counts as
                    // -1 and fails too. The returned string is the message handed to the listener.
                    if (json == null || json.optInt("error", -1) != 0) {
                        return json == null ? "no answer" : json.optString("errorMsg", "no ad");
                    }
                    JSONObject ad = json.getJSONObject("data");
                    // try-with-resources closes the image stream even when decoding throws.
                    try (InputStream in = new URL(ad.getString("image")).openStream()) {
                        image = BitmapFactory.decodeStream(in);
                    }
                    link = ad.optString("link");
                    // decodeStream gives null for bytes it can't decode, and that becomes an error
                    // even though link is already set.
                    return image == null ? "bad ad image" : null;
                } catch (Exception ex) {
                    // Every failure, such as a missing data object, a missing image field or a
                    // network error, becomes an error string. valueOf turns a null message into
                    // the text null, so it is never read as success.
                    return String.valueOf(ex.getMessage());
                }
            }

            @Override
            protected void onPostExecute(String error) {
                Log.d(TAG, "ad loaded: " + (error == null ? "ok" : error));
                // Without a listener the outcome is only logged.
                if (adListener == null) return;
                if (error == null) {
                    adListener.onAdLoaded();
                } else {
                    // Every load error here is reported with the code -1.
                    adListener.onAdLoadedError(-1, error);
                }
            }
        }.execute();
    }

    public void show() {
        // Also covers a load that failed before decoding or hasn't finished yet.
        if (image == null) {
            Log.d(TAG, "no ad to show");
            return;
        }
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.caldaza_popup_ad);
        ImageView view = (ImageView) dialog.findViewById(R.id.caldaza_ad_image);
        view.setImageBitmap(image);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // A link that no app can open throws; it is caught so the dialog is still
                    // dismissed.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.caldaza_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Every dismissal, whether by the image, the close button or otherwise, ends up here, so
        // onAdClosed fires once for each dismissal.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                if (adListener != null) adListener.onAdClosed();
            }
        });
        dialog.show();
        // Reported only after dialog.show() has returned.
        if (adListener != null) adListener.onAdOpened();
    }
}
