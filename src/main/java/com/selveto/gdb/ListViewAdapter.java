/*
 * Turns an array of DODeviceData records into list rows, each showing the record's display name
 * and a white-tinted settings icon. The array alone drives the count, the items and the row text.
 * The device-id list and the id-to-data map are only carried along and handed to GDBApp's static
 * fields when a row is tapped. Tapping the icon opens UpdateDeviceLabelActivity and tapping the
 * row opens ConnectionActivityJmdns, after publishing the row's record. The setters only swap
 * references, so the list shows new data only after it queries the adapter again.
 */
package com.selveto.gdb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ListViewAdapter extends BaseAdapter
{
	private static final String TAG = "ListViewAdapter";
	private final Context mContext;
	/**
	 * The list reads its count, items and row text from this array, so it must be non-null before
	 * the list first asks for its count.
	 */
	private DODeviceData[] mDeviceDataArray;
	private ArrayList<String> mAllDeviceIds = null;
	private HashMap<String, DODeviceData> mDeviceIdToDeviceData = null;

	public ListViewAdapter(Context context, DODeviceData[] objects,
			ArrayList<String> deviceIds, HashMap<String, DODeviceData>
					deviceIdToDeviceData)
	{
		super();
		this.mContext = context;
		this.mDeviceDataArray = objects;
		this.mAllDeviceIds = deviceIds;
		this.mDeviceIdToDeviceData = deviceIdToDeviceData;
	}
	
	public void setDeviceData(DODeviceData[] devicedata) 
	{
		mDeviceDataArray = devicedata;
	}
	
	public void setDeviceIds(ArrayList<String> deviceidlist) 
	{
		mAllDeviceIds = deviceidlist;
	}
	
	public void setDeviceIdToDeviceData(HashMap<String,DODeviceData> deviceidtodeviceinfo) 
	{
		mDeviceIdToDeviceData = deviceidtodeviceinfo;
	}
	
	@Override
	public int getCount()
	{
		return mDeviceDataArray.length;
	}

	@Override
	public Object getItem(int position)
	{
		return mDeviceDataArray[position];
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so an id names a different record once the array is
		// replaced or reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row is reused without inflating again; its text and both listeners are
		// replaced below, so a reused row acts on its new position.
		if (convertView == null)
		{
			LayoutInflater layoutInflater = LayoutInflater.from(mContext);
			convertView = layoutInflater.inflate(R.layout.list_item_relative, parent,
					false);
		}
		
		TextView textView = (TextView) convertView.findViewById(R.id.textViewGdbName);
		
		textView.setText(mDeviceDataArray[position].getDisplayName());

		// The drawable is loaded and tinted on every call. SRC_ATOP paints white over the icon's
		// opaque pixels and keeps its transparent ones.
		Drawable imgIcon = convertView.getResources().getDrawable( R.drawable.settings );
        imgIcon.setColorFilter( Color.WHITE, PorterDuff.Mode.SRC_ATOP );
        ImageButton ib = (ImageButton) convertView.findViewById( R.id.imageDeviceSetting );
        ib.setImageDrawable(imgIcon);
        ib.setOnClickListener (new View.OnClickListener() 
        {	
			@Override
			public void onClick(View view) 
			{
				// The array field is read at click time, so after setDeviceData the index refers
				// into whatever array is current.
				GDBApp.gDeviceData = mDeviceDataArray[position];
				GDBApp.gAllDeviceIds = mAllDeviceIds;
				GDBApp.gDeviceIdToDeviceData = mDeviceIdToDeviceData;
	        	// This listener starts the activity from the parent's context, whereas the row
	        	// listener uses mContext.
	        	Intent intent = new Intent(parent.getContext(), UpdateDeviceLabelActivity.class);
	        	parent.getContext().startActivity(intent);
			}
		});
        
        convertView.setOnClickListener((new View.OnClickListener() {
			@Override 
            public void onClick(View v)
            {
               Intent connectIntent = new Intent(mContext, ConnectionActivityJmdns.class);
               DODeviceData selectedgdb = mDeviceDataArray[position];
               GDBApp.gAllDeviceIds = mAllDeviceIds;
               GDBApp.gDeviceData = selectedgdb;
               GDBApp.gDeviceIdToDeviceData = mDeviceIdToDeviceData;
               // The GDBApp fields are set before the activity starts, so the new screen finds the
               // selected record already published.
               mContext.startActivity(connectIntent);
            }
         }));
		return convertView;
	}


}
