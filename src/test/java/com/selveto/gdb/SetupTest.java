/*
 * Covers first-time setup: choosing new-GDB2, client or access-point mode in
 * SetupHistorySelectionActivity, then joining the box to home Wi-Fi from ScreenSlideActivity.
 * setUp starts a GDB2 Box on its default password that can see "HomeWifi". It also makes the phone
 * appear joined to the box's own network and names network types so the app's Wi-Fi checks pass.
 * choose checks one radio button by index and saves; join resets dialogs and then submits an SSID
 * and password. Results are read from the saved "transition" and "gdbhotspot" values, the saved
 * device array, and the box's fields.
 */
package com.selveto.gdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import gdbstubs.Box;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    private GDBApp app;
    private Box box;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = (GDBApp) RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(GDBApp.GDB_PREF_NAME, 0);
        DODeviceData device = new DODeviceData();
        device.setDeviceId("gdb0001");
        device.setTransitionState("ACCEPTED");
        device.setCachedDeviceType("GDB2");
        GDBApp.gDeviceData = device;
        // The box starts with DEFAULT_PASSWORD, as a box that has not yet been set up.
        box = new Box(Box.GDB2, "gdb0001", Box.DEFAULT_PASSWORD, 29, 1984).start();
        // Networks the box can see, keyed by SSID with the password that joining needs.
        box.visibleNetworks.put("HomeWifi", "secret123");
        // The SSID is quoted the way WifiInfo reports it, so the app sees the phone as joined to
        // the box's network.
        Phone.joinWifi(app, "\"GDB2_123456\"");
        Phone.nameNetworks(app);
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    private static Activity choose(int index) {
        Activity setup = Robolectric.buildActivity(SetupHistorySelectionActivity.class).setup().get();
        RadioGroup group = setup.findViewById(R.id.radioGroupselectdevice);
        ((RadioButton) group.getChildAt(index)).setChecked(true);
        setup.findViewById(R.id.buttonsaveuserselection).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return setup;
    }

    private static void join(Activity slide, String ssid, String password) {
        ShadowDialog.reset();
        ((EditText) slide.findViewById(R.id.clientssid)).setText(ssid);
        ((EditText) slide.findViewById(R.id.clientpassword)).setText(password);
        slide.findViewById(R.id.submitclientssid).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ScanResult network(String ssid, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "00:11:22:33:44:55";
        result.frequency = frequency;
        return result;
    }

    @Test
    public void newGdb2JoinsTheHomeWifi() {
        Activity setup = choose(0);
        ShadowActivity.IntentForResult slideIntent = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(ScreenSlideActivity.class.getName(), slideIntent.intent.getComponent().getClassName());
        // The slide screen is started for a result with request code 100, which it later answers
        // with RESULT_OK.
        assertEquals(100, slideIntent.requestCode);
        Activity slide = Robolectric.buildActivity(ScreenSlideActivity.class, slideIntent.intent).setup().get();

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Of the three scan results (home on 2412 MHz, another box's network and a 5180 MHz
        // network), only "HomeWifi" must end up offered.
        shadowOf(wifi).setScanResults(Arrays.asList(network("HomeWifi", 2412), network("GDB2_654321", 2412), network("Fast", 5180)));
        // The scan-results broadcast makes the app read the shadow's results; idle delivers the
        // broadcast.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter offered = ((AutoCompleteTextView) slide.findViewById(R.id.clientssid)).getAdapter();
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < offered.getCount(); i++) {
            names.add(offered.getItem(i));
        }
        assertEquals("[HomeWifi]", names.toString());

        join(slide, "", "secret123");
        Phone.waitForMessage("Network Name(SSID) or Password is empty");
        // 65 characters is refused by the password-length check.
        join(slide, "HomeWifi", "x".repeat(65));
        Phone.waitForMessage("Password must be less than 64 characters");
        // The phone is moved to another network, so the app refuses to submit until it is back on
        // the box's Wi-Fi.
        Phone.joinWifi(app, "\"OfficeWifi\"");
        join(slide, "HomeWifi", "secret123");
        Phone.waitForMessage("Make sure your phone's WiFi is connected to GDB's WiFi.");

        Phone.joinWifi(app, "\"GDB2_123456\"");
        join(slide, "HomeWifi", "secret123");
        // Waits up to 60 seconds, longer than the default 20, for the join to finish and the LED
        // question to appear.
        Phone.waitFor(60, () -> ShadowAlertDialog.getLatestAlertDialog() != null && String.valueOf(shadowOf(ShadowAlertDialog
                .getLatestAlertDialog()).getMessage()).startsWith("Is the LED on the GDB device solid green?"));
        // By the time the question shows, the box's stationStatus must read 5, and the box is
        // awaited until it is locked again.
        assertEquals(5, box.stationStatus);
        Phone.waitFor(() -> !box.unlocked);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Answering yes saves PROGRAM_CLIENT_SUCCESS and finishes the slide screen with RESULT_OK.
        assertEquals("PROGRAM_CLIENT_SUCCESS", prefs.getString("transition", ""));
        assertTrue(slide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(slide).getResultCode());
    }

    @Test
    public void accessPointModeAddsTheDeviceAndConnectsThroughIt() {
        // Choosing access point finishes the screen at once and saves a device under
        // DO_DEVICE_ACCESS_POINT_ID with hotspot set to "YES".
        Activity setup = choose(2);
        assertTrue(setup.isFinishing());
        assertTrue(DODeviceData.loadArray(app, GDBApp.DO_DEVICES_ARRAY).contains(GDBApp.DO_DEVICE_ACCESS_POINT_ID));
        DODeviceData device = DODeviceData.loadCustomObjectWithKey(app, GDBApp.DO_DEVICE_ACCESS_POINT_ID);
        assertEquals("YES", device.getHotspotEnable());

        // With that device current, the connection screen uses DO_ACCESS_POINT_IP as the box's
        // address and moves on to the password screen.
        GDBApp.gDeviceData = device;
        ConnectionActivityJmdns connection = Robolectric.buildActivity(ConnectionActivityJmdns.class).setup().get();
        assertEquals(EnterpasswordActivity.class.getName(), Phone.nextStarted(connection).getComponent().getClassName());
        assertEquals(GDBApp.DO_ACCESS_POINT_IP, app.getControlProtocol().getGDBIPAddress());
    }

    @Test
    public void accessPointFromTheWifiSetupReturnsOk() {
        Activity slide = Robolectric.buildActivity(ScreenSlideActivity.class).setup().get();
        slide.findViewById(R.id.tryaccesspointbutton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(slide).getNextStartedActivityForResult();
        // The "caller" extra "guide" marks a start from the Wi-Fi setup screen; using the access
        // point there returns RESULT_OK and saves the access-point device.
        assertEquals("guide", started.intent.getStringExtra("caller"));
        Activity accessPoint = Robolectric.buildActivity(ProgramAccessPointActivity.class, started.intent).setup().get();
        accessPoint.findViewById(R.id.useaccesspointbutton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(accessPoint).getResultCode());
        assertEquals("YES", prefs.getString("gdbhotspot", ""));
        assertTrue(DODeviceData.loadArray(app, GDBApp.DO_DEVICES_ARRAY).contains(GDBApp.DO_DEVICE_ACCESS_POINT_ID));
    }

    @Test
    public void clientModeIsRecorded() {
        // Client mode saves TRANSITION_USER_SELECT_CLIENT_MODE with hotspot "NO" and shows an
        // alert beginning "Please pull down".
        choose(1);
        assertEquals("TRANSITION_USER_SELECT_CLIENT_MODE", prefs.getString("transition", ""));
        assertEquals("NO", prefs.getString("gdbhotspot", ""));
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Please pull down"));
    }
}
