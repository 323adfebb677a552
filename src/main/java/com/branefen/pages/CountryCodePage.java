/*
 * Shows a list of country dialing codes for the user to pick from. onCreate looks up the list
 * view, parses the raw JSON resource into an array, wraps it in CountryCodeAdapter, and on a tap
 * forwards the chosen pair to the parent page. The page height is screenHeight times 0.72.
 */
package com.branefen.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.branefen.adapter.CountryCodeAdapter;
import com.branefen.bean.CountryCodePair;
import com.branefen.utils.Constant;
import com.branefen.utils.Utils;

import java.io.DataInputStream;
import java.io.InputStream;

import org.json.JSONArray;

/**
 * Lists country codes loaded from the raw resource "countrycode". Tapping an entry forwards
 * RESULTCODE_COUNTRY_CODE with "country" and "code" to the parent.
 */
public class CountryCodePage extends ToolBarPage {
    private ListView countryCodeList;

    public CountryCodePage(Activity activity, Page parent, Bundle parameter) {
        super(activity, parent, parameter);
    }

    public CountryCodePage(Activity activity, Page parent) {
        super(activity, parent);
    }

    public CountryCodePage(Activity activity) {
        // Passes null as the parent through the two-argument constructor instead of calling
        // super(activity).
        super(activity, null);
    }


    @Override
    protected void onCreate() {
        super.onCreate();

        this.initView("gamesdk_country_code");
        this.mTxtTitle.setText(this.findStringID("gamesdk_string_areacode_title"));
        // The close button is hidden.
        this.mBtnClose.setVisibility(View.GONE);
        JSONArray data = readJson();
        ListAdapter adapter = new CountryCodeAdapter(activity, data);
        countryCodeList.setAdapter(adapter);
        countryCodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView.getItemAtPosition returns the adapter's getItem value, so this cast
                // relies on CountryCodeAdapter holding CountryCodePair objects.
                CountryCodePair ccp = (CountryCodePair) countryCodeList.getItemAtPosition(position);

                Bundle bd = new Bundle();
                bd.putString("country", ccp.getCountry());
                bd.putString("code", ccp.getCode());
                forward(Constant.RESULTCODE_COUNTRY_CODE, bd);
            }
        });
    }

    private JSONArray readJson() {
        // The whole resource is read into a buffer sized by available(). On any exception null is
        // returned and handed to the adapter.
        InputStream inputStream = activity.getResources().openRawResource(Utils.findResID(activity, "countrycode", "raw"));
        JSONArray data = null;
        try {
            byte [] buffer = new byte[inputStream.available()];
            new DataInputStream(inputStream).readFully(buffer);
            inputStream.close();
            // new String(byte[]) decodes the bytes with the platform default charset.
            String json = new String(buffer);
            data = new JSONArray(json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    @Override
    protected void initView(String layoutName) {
        super.initView(layoutName);
        countryCodeList = (ListView) this.findViewById("gamesdk_country_code_list");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public void onForward(int actionID, Bundle parameter) {
        super.onForward(actionID, parameter);

    }

    @Override
    protected int getContentHeight() {
        // For example, a screenHeight of 1920 gives 1920 * 0.72 = 1382.4, which the int cast
        // truncates to 1382.
        return (int) (screenHeight * getScaleHeight());
    }

    @Override
    protected float getScaleHeight() {
        return 0.72f;
    }
}
