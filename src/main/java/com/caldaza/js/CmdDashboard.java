/*
 * Handles the dashboard commands that pass a URL to another app through an ACTION_VIEW intent. It
 * also marks the dashboard for reload when an activity started with REQUEST_CODE returns. The
 * three mob* commands all go through open, so they differ only in name, and one lazily created
 * instance serves all callers.
 */
package com.caldaza.js;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.caldaza.gui.CaldaZaActivity;

import org.json.JSONObject;

/** The dashboard page's commands that leave the SDK: a fan page, a group or any page in the browser. */
public class CmdDashboard {
    public static final int REQUEST_CODE = 20002;
    private static CmdDashboard instance;

    public static synchronized CmdDashboard getInstance() {
        if (instance == null) {
            instance = new CmdDashboard();
        }
        return instance;
    }

    public void mobOpenFBFanpage(Activity activity, String params) {
        open(activity, params);
    }

    public void mobOpenFBGroup(Activity activity, String params) {
        open(activity, params);
    }

    public void mobOpenBrowser(Activity activity, String params) {
        open(activity, params);
    }

    /** params is {"url": ...} or the URL itself. */
    private void open(Activity activity, String params) {
        String url = params;
        try {
            // Params are treated as JSON when they start with a brace after trimming, so {"url":
            // U} opens U. Any other text is parsed as the URL itself.
            if (params.trim().startsWith("{")) {
                url = new JSONObject(params).getString("url");
            }
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ex) {
            Log.e(CmdDashboard.class.getSimpleName(), "can't open " + params, ex);
        }
    }

    /** A page the dashboard started for REQUEST_CODE came back: the dashboard reloads when it shows again. */
    public void handleResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The result code and data are ignored, so any return for 20002, even a cancel, sets
        // CaldaZaActivity.shouldReload.
        if (requestCode == REQUEST_CODE) {
            CaldaZaActivity.shouldReload = true;
        }
    }
}
