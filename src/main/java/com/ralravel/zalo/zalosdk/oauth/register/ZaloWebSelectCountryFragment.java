/*
 * Shows the country codes from the countrycode_arrays resource in a list and, when a row is
 * tapped, passes that entry to the host listener and then goes back through the activity's back
 * action. The listener is narrowed from the base fragment's listener in onAttach and cleared in
 * onDetach, so taps are only reported between those two calls. The adapter and the click handler
 * read from the same array, which keeps row positions and reported values in step.
 */
package com.ralravel.zalo.zalosdk.oauth.register;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralravel.zalo.zalosdk.common.Utils;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.resource.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ZaloWebSelectCountryFragment extends ZaloWebLoginBaseFragment {

    /**
     * Typed view of the base fragment's listener; it stays null if the cast in onAttach fails, and
     * it is reset to null in onDetach.
     */
    private ZaloWebSelectCountryFragmentListener listener;

    public static interface ZaloWebSelectCountryFragmentListener extends ZaloWebLoginBaseFragmentListener {
        void onSelectCountry(String value);
    }

    public static ZaloWebSelectCountryFragment newInstance() {
        return new ZaloWebSelectCountryFragment();
    }


    String[] listCountry;
    ListView listCountryView;
    SelectCountryAdapter adapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = Utils.getResourceId(getActivity(), "zalo_web_regis_layout_select_country", "layout");
        View rootView = inflater.inflate(layoutId, container, false);

        listCountryView = (ListView) rootView.findViewById(Utils.getResourceId(getActivity(), "listView1", "id"));
        // The adapter gets its own list copy, but clicks index this array, so both must keep the
        // same order: row n reports listCountry[n].
        listCountry = getResources().getStringArray(R.array.countrycode_arrays);
        adapter = new SelectCountryAdapter(getActivity(), new ArrayList<String>(Arrays.asList(listCountry)));
        listCountryView.setAdapter(adapter);
        listCountryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The value is reported before going back because going back can detach this
                // fragment, and onDetach sets listener to null.
                listener.onSelectCountry(listCountry[position]);
                getActivity().onBackPressed();
            }
        });

        return rootView;
    }

    public void onResume() {
        super.onResume();
        setTitle("Chọn mã vùng quốc gia");
        showBackButton();
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ZaloWebSelectCountryFragmentListener) super.listener;
        } catch (ClassCastException e) {
            // A failed cast is only logged, so the fragment still shows and a tap then
            // dereferences a null listener.
            Log.e(context.getClass().getSimpleName() + " must implement " + ZaloWebSelectCountryFragment.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Closes any keyboard left open as the fragment leaves, using the activity that is still
        // reachable at this point.
        Utils.hideSoftKeyboard(getActivity());
    }
}
