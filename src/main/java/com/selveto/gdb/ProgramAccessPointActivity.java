/*
 * Lets the user choose access point mode. The click records the choice in the preferences, adds a
 * fixed access point device to the stored devices and finishes with RESULT_OK.
 * addAccessPointDevice needs only a Context and can run again without duplicating the id.
 */
package com.selveto.gdb;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selveto.util.DOPreferences;

import java.util.ArrayList;

/**
 * Access point mode: the box is used through its own Wi-Fi. Adds the access point device to the
 * saved devices and returns RESULT_OK.
 */
public class ProgramAccessPointActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accesspoint);
		setTitle("Access Point Mode");

		Button button = (Button) findViewById(R.id.useaccesspointbutton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DOPreferences.commitSetting(ProgramAccessPointActivity.this, GDBApp.GDB_PREF_TRANSITION,
						GDBApp.GDB_PREF_TRANSITION_USER_SELECT_ACCESS_POINT_MODE);
				DOPreferences.commitSetting(ProgramAccessPointActivity.this, GDBApp.GDB_PREF_HOTSPOT, GDBApp.GDB_PREF_HOTSPOT_YES);
				addAccessPointDevice(ProgramAccessPointActivity.this);
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	/**
	 * Adds the access point device to the saved list and the shared map the way DeviceListActivity
	 * adds a found device.
	 */
	public static void addAccessPointDevice(Context context) {
		String deviceId = GDBApp.DO_DEVICE_ACCESS_POINT_ID;
		// Uses the in-memory list when it is loaded, so the new id shows there at once. Otherwise
		// it loads the stored list, or starts a new one when nothing is stored.
		ArrayList<String> deviceIds = GDBApp.gAllDeviceIds;
		if (deviceIds == null) {
			deviceIds = DODeviceData.loadArray(context, GDBApp.DO_DEVICES_ARRAY);
			if (deviceIds == null) {
				deviceIds = new ArrayList<String>();
			}
		}
		// The contains check keeps the id at most once, and storage is rewritten only when the id
		// was actually added.
		if (!deviceIds.contains(deviceId)) {
			deviceIds.add(deviceId);
			DODeviceData.saveArray(context, deviceIds, GDBApp.DO_DEVICES_ARRAY);
		}

		DODeviceData deviceData = new DODeviceData();
		deviceData.setDeviceId(deviceId);
		deviceData.setDisplayName("GDB2.0 Access Point");
		deviceData.setCachedDeviceType(GDBApp.GDB_PREF_CACHED_DEVICE_TYPE_GDB2);
		deviceData.setCachedIP(GDBApp.DO_ACCESS_POINT_IP);
		deviceData.setPort(1984);
		deviceData.setHotspotEnable(GDBApp.GDB_PREF_HOTSPOT_YES);
		deviceData.setTransitionState(GDBApp.GDB_PREF_TRANSITION_USER_SELECT_ACCESS_POINT_MODE);
		deviceData.setDiscoverMode(GDBApp.GDB_PREF_DISCOVER_MODE_USE_BONJOUR);
		deviceData.setStaticIP("");
		deviceData.setDomainName("");
		// The shared map is updated only if it exists; the stored object below is what a later
		// load sees either way.
		if (GDBApp.gDeviceIdToDeviceData != null) {
			GDBApp.gDeviceIdToDeviceData.put(deviceId, deviceData);
		}
		// Saved under the device id, so a repeated call overwrites the earlier entry with the same
		// values.
		DODeviceData.saveCustomObject(context, deviceData, deviceId);
	}
}
