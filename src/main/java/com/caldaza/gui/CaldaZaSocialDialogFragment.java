/*
 * Shows a web page in a dialog and loads it with the access token and app key headers from
 * CaldaZaActivity.mobHeaders. The URL can be given to the constructor or later through
 * loadUrlWithMobHeaders. Before the view exists, the URL is only stored and is loaded in
 * onCreateView. A dismiss listener set from outside is called after the fragment's own dismiss
 * handling.
 */
package com.caldaza.gui;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caldaza.R;
import com.caldaza.model.MUrl;

import java.util.concurrent.ExecutionException;

/** A web page in a dialog over the game, loaded with the SDK's headers. */
public class CaldaZaSocialDialogFragment extends DialogFragment {
    protected MUrl mUrl;
    protected WebView webView;
    private DialogInterface.OnDismissListener onDismissListener;

    public CaldaZaSocialDialogFragment() {
    }

    public CaldaZaSocialDialogFragment(MUrl url) {
        mUrl = url;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.caldaza_dialog_web, container, false);
        webView = (WebView) view.findViewById(R.id.caldaza_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        view.findViewById(R.id.caldaza_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Allowing state loss lets the close button work even after the activity has saved
                // its state.
                dismissAllowingStateLoss();
            }
        });
        try {
            loadUrlWithMobHeaders(mUrl);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

    public void loadUrlWithMobHeaders(MUrl url) throws InterruptedException, ExecutionException {
        mUrl = url;
        // Before onCreateView webView is null, so the URL is only kept in mUrl for later; a null
        // URL loads nothing.
        if (webView != null && url != null) {
            webView.loadUrl(url.getUrl(), CaldaZaActivity.mobHeaders());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
