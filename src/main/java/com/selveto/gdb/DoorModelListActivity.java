/*
 * Lists the models of the brand named by the 'brand' extra and, on a tap, starts
 * AutoProgramActivity with that model's click count. onCreate reads the brand, asks
 * GarageDoorModels for its sub-models and wraps each model in a one-entry map keyed by the brand
 * name. A SimpleAdapter bound to that same key shows the models. The tap handler reads the model
 * back with the key and sends the count from getClicksByExactModel as the 'clicks' extra.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DoorModelListActivity extends Activity {


	
    private Handler _uihandler = new Handler();
    private String TAG = "DoorModelListActivity";
    private List<Map<String, String>> _vendorModels = new ArrayList<Map<String, String>>();
    private String _brand;

    private void initList() {

    
    }

    /**
     * Builds a one-entry row map; here the key is the brand name itself, so brand Genie gives each
     * row the single key Genie with a model name as its value.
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
        
        // Needs the 'brand' extra that DoorVendorListActivity sends; the value serves as the title
        // and as the key for every row and lookup.
        Bundle extras = getIntent().getExtras();
        _brand = (String) extras.get("brand");           
        
        android.app.ActionBar actionBar = getActionBar();
        actionBar.setTitle(_brand);
        
        
        GarageDoorModels gdm = new GarageDoorModels();
        List<String> keyset;
        // The iteration order of this list decides the row order.
        keyset = gdm.getSubModelsbyBrand(_brand);
        Iterator<String>  iter = keyset.iterator(); 
        while(iter.hasNext()){
        	String model = iter.next();	
        	_vendorModels.add(createVendor(_brand, model));	
        }     
        
        
        final ListView lv = (ListView) findViewById(R.id.listViewVendors);
        // The from key is the brand name, matching the key createVendor used, so each row's model
        // name lands in text1.
        lv.setAdapter(new SimpleAdapter(this, _vendorModels,
                android.R.layout.simple_list_item_1,
                new String[] {_brand}, new int[] {android.R.id.text1}));
        
        
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view,
            int position, long id) {
            final String item = ((HashMap<String, String>) parent.getItemAtPosition(position)).get(_brand);
            Log.v(TAG, "Position :" + position + "  ListItem : " + item);
            // The count comes from an exact match on the tapped model's name and is passed on
            // unchanged.
            int clicks = gdm.getClicksByExactModel(item);
            Log.v(TAG, "clicks:"+clicks);
            
            Intent i = new Intent(DoorModelListActivity.this, AutoProgramActivity.class);
            i.putExtra("clicks", clicks);        
            startActivity(i);  		
            	
            }
        	});        
        
    }
    



}
