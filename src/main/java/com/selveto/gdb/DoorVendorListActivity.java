/*
 * Shows a fixed list of eight brands and opens DoorModelListActivity for the one tapped. initList
 * fills the rows as one-entry maps under the key 'vendor'. The SimpleAdapter shows that key's
 * value in text1, and the tap handler reads it back with the same key and sends it as the 'brand'
 * extra.
 */
package com.selveto.gdb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.selveto.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DoorVendorListActivity extends Activity {


	
    private Handler _uihandler = new Handler();
    private String TAG = "DoorVendorListActivity";
    private List<Map<String, String>> _vendors = new ArrayList<Map<String, String>>();

    /**
     * The order of these calls is the display order; each row's only entry uses the key 'vendor',
     * which the adapter and the tap handler both rely on.
     */
    private void initList() {

        // We populate the vendors
    	_vendors.add(createVendor("vendor", "Linear"));
    	_vendors.add(createVendor("vendor", "Chamberlain"));
    	_vendors.add(createVendor("vendor", "LiftMaster"));
    	_vendors.add(createVendor("vendor", "Craftsman"));
    	_vendors.add(createVendor("vendor", "Genie"));
    	_vendors.add(createVendor("vendor", "Stanley"));
    	_vendors.add(createVendor("vendor", "Wayne Dalton"));
    	_vendors.add(createVendor("vendor", "Overhead Door"));

    }

    /**
     * Builds a one-entry map, for example key vendor with value Genie for one row.
     */
    private HashMap<String, String> createVendor(String key, String value) {
        HashMap<String, String> vendor = new HashMap<String, String>();
        vendor.put(key, value);
        return vendor;
    }

 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doorvendorslist);

        initList();
        

        // The adapter maps the key 'vendor' to android.R.id.text1 in the stock one-line row
        // layout.
        final ListView lv = (ListView) findViewById(R.id.listViewVendors);
        lv.setAdapter(new SimpleAdapter(this, _vendors,
                android.R.layout.simple_list_item_1,
                new String[] {"vendor"}, new int[] {android.R.id.text1}));
        
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view,
            int position, long id) {
            // The brand read here becomes the next screen's title and the key for its rows.
            final String item = ((HashMap<String, String>) parent.getItemAtPosition(position)).get("vendor");
            Log.v(TAG, "Position :" + position + "  ListItem : " + item);
            Intent i = new Intent(DoorVendorListActivity.this, DoorModelListActivity.class);
            i.putExtra("brand", item);        
            startActivity(i);
            	
            }
        	});
        setTitle("Select Brand");
    }
}
