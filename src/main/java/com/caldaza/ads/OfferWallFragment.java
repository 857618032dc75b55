/*
 * Shows the game server's offers as a plain list and opens a tapped offer's link with an
 * ACTION_VIEW intent. onCreateView builds the list over titles and then starts loadOffers.
 * loadOffers fetches on a background thread and fills titles and links side by side on the main
 * thread, so a row's position indexes both lists. onResume records this instance as the shown one
 * and reports opened. onDestroy clears it and reports closed only while it is still the recorded
 * one, and the listener is static, so both are shared by every instance.
 */
package com.caldaza.ads;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.caldaza.component.GameConfigManager;
import com.caldaza.utils.Constants;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The offer list from the game server; a tap opens the offer's link. One offer wall shows at a
 * time, so isShowing, close and the listener speak of that one, whichever instance is asked.
 */
public class OfferWallFragment extends Fragment {
    /**
     * Set in onResume and cleared in onDestroy only by the same instance, so destroying an older
     * wall does not forget one resumed after it.
     */
    private static OfferWallFragment showing;
    private static AdListener adListener;

    /**
     * Kept in step with links: entry i of each comes from the same offer.
     */
    private final ArrayList<String> titles = new ArrayList<String>();
    private final ArrayList<String> links = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    public OfferWallFragment() {
    }

    public OfferWallFragment(Activity activity) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public boolean isShowing() {
        return showing != null;
    }

    /** Closes the screen the offer wall shows on. */
    public void close() {
        if (showing != null && showing.getActivity() != null) {
            showing.getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes links because both lists were filled in the same loop.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(links.get(position))));
            }
        });
        loadOffers();
        return list;
    }

    private void loadOffers() {
        new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... params) {
                HttpClientRequest http = new HttpClientRequest(HttpClientRequest.Type.GET, Constants.API_ADS_OFFERS);
                http.addParams("app_key", GameConfigManager.getInstance().getAppKey());
                http.addParams("user_id", AdsManager.getUserId());
                JSONObject json = http.getJSON();
                // A missing answer and a missing data array both come out as null, which
                // onPostExecute reports as an error.
                return json == null ? null : json.optJSONArray("data");
            }

            @Override
            protected void onPostExecute(JSONArray offers) {
                if (offers == null) {
                    if (adListener != null) adListener.onAdLoadedError(-1, "no offers");
                    return;
                }
                // Offers are appended after any rows already there; each row's title and link come
                // from the same object.
                for (int i = 0; i < offers.length(); i++) {
                    titles.add(offers.optJSONObject(i).optString("title"));
                    links.add(offers.optJSONObject(i).optString("link"));
                }
                // The adapter wraps titles itself, so this alone shows the new rows; onPostExecute
                // runs on the main thread, as the adapter needs.
                adapter.notifyDataSetChanged();
                if (adListener != null) adListener.onAdLoaded();
            }
        }.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        showing = this;
        // Reported on every resume, so a listener sees opened again each time the wall comes back
        // to the front.
        if (adListener != null) adListener.onAdOpened();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (showing == this) {
            showing = null;
            if (adListener != null) adListener.onAdClosed();
        }
    }
}
