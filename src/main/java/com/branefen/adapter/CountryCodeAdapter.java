/*
 * Adapts a JSON array of country objects to list rows. Each row is a layout found by resource
 * name, showing the pair that `getItem` builds from the array entry at that position.
 */
package com.branefen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.branefen.bean.CountryCodePair;
import com.branefen.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of country and calling code from the "countrycode" list ([{"country": …, "code": …}, …]);
 * no rows when the list could not be read.
 */
public class CountryCodeAdapter extends BaseAdapter {
    private final Context context;
    private final JSONArray data;

    public CountryCodeAdapter(Context context, JSONArray data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null array means no rows, so the list shows nothing rather than failing.
        return data == null ? 0 : data.length();
    }

    @Override
    public Object getItem(int position) {
        JSONObject item = data.optJSONObject(position);
        // A new pair is built on every call; a missing key gives an empty string.
        return new CountryCodePair(item.optString("country"), item.optString("code"));
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, since entries have no id of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused, and a new one is inflated only when there is none; layout
            // and ids are looked up by name because the SDK's resources are resolved at runtime.
            convertView = LayoutInflater.from(context).inflate(
                    Utils.findResID(context, "gamesdk_country_code_item", "layout"), parent, false);
        }
        CountryCodePair pair = (CountryCodePair) getItem(position);
        ((TextView) convertView.findViewById(Utils.findResID(context, "gamesdk_country_code_country", "id")))
                .setText(pair.getCountry());
        ((TextView) convertView.findViewById(Utils.findResID(context, "gamesdk_country_code_code", "id")))
                .setText(pair.getCode());
        return convertView;
    }
}
