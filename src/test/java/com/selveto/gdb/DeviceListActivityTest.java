/*
 * One Robolectric test: with Wi-Fi joined and one device saved, DeviceListActivity shows the title
 * "My Devices" and lists the device by its display name.
 */
package com.selveto.gdb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    @Test
    public void startListsSavedDevice() {
        GDBApp app = (GDBApp) RuntimeEnvironment.getApplication();
        Phone.joinWifi(app, "HomeWifi");
        DODeviceData device = new DODeviceData();
        device.setDeviceId("box1");
        device.setDisplayName("Garage");
        // The id array and the object stored under the same id are both written; the row shows
        // that object's display name, "Garage", not its id.
        DODeviceData.saveArray(app, new ArrayList<>(Arrays.asList("box1")), GDBApp.DO_DEVICES_ARRAY);
        DODeviceData.saveCustomObject(app, device, "box1");

        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("My Devices", activity.getTitle().toString());
        // Startup also leaves a 45-character value under GDB_PREF_PD_SEED_V2 in the app's
        // preferences.
        assertEquals(45, app.getSharedPreferences(GDBApp.GDB_PREF_NAME, 0).getString(GDBApp.GDB_PREF_PD_SEED_V2, "").length());
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.textViewGdbName);
        assertEquals("Garage", name.getText().toString());
    }
}
