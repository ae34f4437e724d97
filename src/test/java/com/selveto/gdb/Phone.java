/*
 * Test helpers that stand in for the phone's own state and keep the test in step with the app's
 * background work. joinWifi and nameNetworks shape the Wi-Fi and connectivity shadows that the app
 * reads. touch sends raw press events. waitFor polls a condition and drains the main looper
 * between checks, so results posted by worker threads reach the UI. The message and started-intent
 * helpers are built on waitFor, on ShadowDialog's list of shown dialogs and on the activity's
 * queue of started intents.
 */
package com.selveto.gdb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The host's part of the phone's state (its Wi-Fi on 127.0.0.1), and waiting for the app's
 * worker threads while the main looper runs.
 */
public class Phone {

    public static void joinWifi(Context context, String ssid) {
        try {
            // WifiInfo has no public constructor, so the shadow factory creates one. The SSID is
            // stored exactly as passed, so callers add the quotes themselves, as in
            // "\"GDB2_123456\"".
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
            shadowOf(info).setSSID(ssid);
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            shadowOf(wifi).setConnectionInfo(info);
        } catch (Exception e) {
            // getByName declares a checked exception, so it is rethrown unchecked and callers need
            // no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** Gives the phone's networks the type names a phone reports ("WIFI", "MOBILE"). */
    public static void nameNetworks(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks()) {
            NetworkInfo info = cm.getNetworkInfo(network);
            if (info != null) {
                // Sets the private mTypeName field by reflection; every type other than TYPE_WIFI
                // is named "MOBILE".
                ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            }
        }
    }

    public static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are both now, the position is (0,0) and the meta state is
        // 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    public static void waitFor(BooleanSupplier condition) {
        waitFor(20, condition);
    }

    public static void waitFor(int seconds, BooleanSupplier condition) {
        // The deadline is fixed once; the 1000L literal keeps the multiplication in long
        // arithmetic.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // The condition is tested before the deadline, so a condition that is already true
            // returns at once. The test fails only when the condition is still false after the
            // deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The 20 ms sleep gives worker threads time to progress between looper drains.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until an alert with this message shows. */
    public static void waitForMessage(String message) {
        waitFor(() -> messageShown(message));
    }

    public static boolean messageShown(String message) {
        return alertsShown(message).findAny().isPresent();
    }

    /** The alerts shown so far with this message. */
    public static Stream<AlertDialog> alertsShown(String message) {
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog
                && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))).map(dialog -> (AlertDialog) dialog);
    }

    /** Waits until the activity starts another and returns its intent. */
    public static Intent nextStarted(Activity activity) {
        // A one-element array is used because the lambda can only capture effectively final
        // locals. Each poll removes one intent from the queue, so the first non-null intent is
        // returned.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}
