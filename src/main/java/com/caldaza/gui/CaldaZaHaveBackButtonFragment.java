/*
 * Adds a visible back button to the web dialog: it steps back through the page's history and
 * dismisses the dialog when no earlier page is left.
 */
package com.caldaza.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caldaza.R;
import com.caldaza.model.MUrl;

/** The web dialog with a back button: back in the page's history, or closed when there is none. */
public class CaldaZaHaveBackButtonFragment extends CaldaZaSocialDialogFragment {

    public CaldaZaHaveBackButtonFragment() {
    }

    public CaldaZaHaveBackButtonFragment(MUrl url) {
        super(url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent builds the view and starts the load first, so webView is set by the time a
        // click can read it.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        View back = view.findViewById(R.id.caldaza_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    dismissAllowingStateLoss();
                }
            }
        });
        return view;
    }
}
