package com.ralravel.zalo.zalosdk.oauth.register;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralravel.zalo.zalosdk.common.Utils;

import java.util.ArrayList;

/**
 * Adapts a list of country strings to rows of a list view. Each row is inflated from the layout
 * resource named zalo_web_regis_item_country, which is looked up by name through
 * Utils.getResourceId, and shows the string at its position in one TextView. Recycled rows reuse
 * the TextView cached in a ViewHolder tag. The list passed to the constructor is held, not copied.
 */
public class SelectCountryAdapter extends BaseAdapter implements View.OnClickListener {
   
	public static class ViewHolder {
        public TextView text;
    }

    ArrayList<String> countries;
    
    private LayoutInflater inflater = null;
    
    Activity activity;
    public SelectCountryAdapter(Activity activity, ArrayList<String> countries) {
    	this.activity = activity;
    	this.countries = countries;
    	inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public int getCount() {
        return this.countries.size();
    }

    /**
     * Returns the position itself as an Integer, not the country string, so callers must index the
     * countries list to get the text.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        // A new row is inflated without a parent, and its TextView is cached in the tag so
        // recycled rows skip the findViewById lookup.
        if(convertView == null){
    		vi = inflater.inflate(Utils.getResourceId(activity, "zalo_web_regis_item_country", "layout"), null);
            holder = new ViewHolder();
            holder.text = (TextView)vi.findViewById(Utils.getResourceId(activity, "textView1", "id"));
            vi.setTag(holder);

        } 
        else 
        	holder=(ViewHolder)vi.getTag(); 

        // Only an empty list would skip this. In that case getCount returns 0, so no row would
        // normally be requested.
        if(this.countries.size() > 0) {
        	holder.text.setText(this.countries.get(position));
        	
        }
        return vi;
    }

	@Override
	public void onClick(View v) {
			
	}
}
