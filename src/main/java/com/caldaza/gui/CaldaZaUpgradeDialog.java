/*
 * A dialog without a title bar with two buttons. Upgrade dismisses it, opens CaldaZaActivity on
 * the account page with the side menu off, and sends a local "com.caldaza.broadcast" with category
 * "CaldaZaUpgradeDialog.btnUpgradeInfo". Cancel dismisses it and then calls the listener given to
 * setOnCancelClickListener, if there is one.
 */
package com.caldaza.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;

import com.caldaza.R;
import com.caldaza.utils.Constants;

/** Asks a guest player to upgrade the account: upgrade opens the account page, cancel runs the cancel listener. */
public class CaldaZaUpgradeDialog extends Dialog {
    private View.OnClickListener onCancelClickListener;

    public CaldaZaUpgradeDialog(final Activity activity) {
        super(activity);
        // This must come before setContentView, because requesting a window feature after content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.caldaza_upgrade_dialog);
        findViewById(R.id.caldaza_upgrade).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                Intent intent = new Intent(activity, CaldaZaActivity.class);
                // KEY_DATA gets a one-element list of action objects, written as single-quoted
                // JSON-like text, whose action is BASE_URL plus /account.
                intent.putExtra(CaldaZaActivity.KEY_DATA, "[{'action':'" + Constants.URL_ACCOUNT + "'}]");
                intent.putExtra(CaldaZaActivity.KEY_ENABLE_SIDE_MENU, false);
                activity.startActivity(intent);
                Intent broadcast = new Intent("com.caldaza.broadcast");
                broadcast.putExtra("category", "CaldaZaUpgradeDialog.btnUpgradeInfo");
                // Only receivers registered with LocalBroadcastManager in this app's process see
                // this broadcast.
                LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcast);
            }
        });
        findViewById(R.id.caldaza_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                // The listener is null until setOnCancelClickListener is called, and the dialog
                // closes either way.
                if (onCancelClickListener != null) {
                    onCancelClickListener.onClick(v);
                }
            }
        });
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        onCancelClickListener = listener;
    }
}
