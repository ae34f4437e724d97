/*
 * Runs one start of the device list against a local box. The box is started and advertised, and
 * Wi-Fi is joined, before the activity is built, so that discovery can find the box. The test then
 * waits a fixed time and prints the title and each row's name. It asserts nothing, so it passes
 * unless a step throws.
 */
package com.selveto.gdb;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gdbstubs.Box;
import gdbstubs.Stubs;

/**
 * Starts the app the way its host does: the box stand-in runs and advertises itself, the phone's
 * Wi-Fi is on 127.0.0.1, Robolectric creates GDBApp and launches the launcher activity, and what
 * "My Devices" shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Box box = Stubs.startBox();
        Phone.joinWifi(RuntimeEnvironment.getApplication(), "HomeWifi");
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // The deadline comes from the start.seconds system property, in whole seconds: for
        // example, -Dstart.seconds=3 gives now plus 3000 ms, and no property gives 10 s.
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 10) * 1000;
        // The condition depends only on the clock, so the wait always lasts the whole period,
        // however soon the list fills.
        Phone.waitFor(() -> System.currentTimeMillis() > end);
        System.out.println("== " + activity.getTitle());
        // The adapter is checked again on each pass. With no adapter set, only the title is
        // printed.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Passing null as the recycled view makes the adapter build a fresh row for each
            // index.
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.textViewGdbName);
            System.out.println("  " + name.getText());
        }
        // Stopping the box removes it from the device-id map, closes its mDNS and socket, and
        // waits for its accepting thread, so the port is free afterwards.
        box.stop();
    }
}
