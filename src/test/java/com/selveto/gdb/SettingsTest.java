/*
 * Exercises the settings screens (discovery mode, switch closing time, box network and service
 * name, developer mode and IFTTT) against a Box stub. Each test checks both the alerts shown and
 * the values the box or the shared preferences end up holding. setUp makes a GDB2 device in
 * bonjour mode current and calls useBox. useBox replaces any running box and installs a protocol
 * already verified with it, the state a finished connection leaves. Tests needing another box type
 * or firmware call useBox again mid-test; tearDown stops whichever box is current.
 */
package com.selveto.gdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import gdbstubs.Box;
import gdbstubs.Relay;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private GDBApp app;
    private Box box;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = (GDBApp) RuntimeEnvironment.getApplication();
        // Mode 0 is Context.MODE_PRIVATE; the tests read saved keys such as "staticip" and
        // "discovermode" from this file.
        prefs = app.getSharedPreferences(GDBApp.GDB_PREF_NAME, 0);
        DODeviceData device = new DODeviceData();
        device.setDeviceId("gdb0001");
        device.setDisplayName("GDB2");
        device.setTransitionState("MAINCONTROL");
        device.setCachedIP("");
        device.setPort(1984);
        device.setDiscoverMode("discovermodebonjour");
        device.setHotspotEnable("NO");
        GDBApp.gDeviceData = device;
        useBox(Box.GDB2, 29);
    }

    /** A box of this type and firmware, and a protocol verified with it, as connecting leaves them. */
    private void useBox(String type, int firmware) throws Exception {
        if (box != null) {
            // The old box is stopped first so the new box can use the same port 1984.
            box.stop();
        }
        box = new Box(type, "gdb0001", "111111", firmware, 1984).start();
        DONetwork network = new DONetwork("127.0.0.1", 1984);
        network.setDeviceId("gdb0001");
        // The protocol class follows the box type: GDB2 uses DOControlProtocol20 and every other
        // type uses DOControlProtocol.
        DOControlProtocolInterface protocol = type.equals(Box.GDB2) ? new DOControlProtocol20(network) : new DOControlProtocol(network);
        // Verifying before installing means every test starts with the password already accepted.
        assertEquals(ERRORCODE.DO_OK, protocol.verifyPass("111111"));
        app.setControlProtocol(protocol);
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Draining runs work posted by the click; results produced on worker threads still need
        // Phone.waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StaticIpActivity discoveryMode(int radioButton) {
        // Resetting per screen stops a later waitForMessage from matching an alert shown by an
        // earlier screen.
        ShadowDialog.reset();
        // Built with no intent, so no "from" extra is present, unlike the screen opened from the
        // label editor.
        StaticIpActivity screen = Robolectric.buildActivity(StaticIpActivity.class).setup().get();
        ((RadioButton) screen.findViewById(radioButton)).setChecked(true);
        return screen;
    }

    @Test
    public void discoveryModesAreCheckedSavedAndUsedToConnect() {
        StaticIpActivity screen = discoveryMode(R.id.radioButtonUseStaticIP);
        type(screen, R.id.editTextIP1, "127");
        // Only the first of the four IP fields is filled, so the empty-field check fires before
        // any range check.
        click(screen, R.id.buttonSetIp);
        Phone.waitForMessage("static ip can not be empty.");
        type(screen, R.id.editTextIP2, "0");
        // 256 is one past the 0–255 range, so the range message appears even though the other
        // three fields are valid.
        type(screen, R.id.editTextIP3, "256");
        type(screen, R.id.editTextIP4, "1");
        click(screen, R.id.buttonSetIp);
        Phone.waitForMessage("each field should be from 0 to 255.");
        type(screen, R.id.editTextIP3, "0");
        ((CheckBox) screen.findViewById(R.id.checkBoxAutologout)).setChecked(true);
        click(screen, R.id.buttonSetIp);
        Phone.waitForMessage("static ip 127.0.0.1 is set and enabled");
        // A valid entry stores the dotted address, switches the device to static-IP mode and
        // records the checked auto-logout as "YES".
        assertEquals("127.0.0.1", prefs.getString("staticip", ""));
        assertEquals("discovermodestaticip", DODeviceData.loadCustomObjectWithKey(app, "gdb0001").getDiscoverMode());
        assertEquals("YES", prefs.getString("autologout", ""));

        screen = discoveryMode(R.id.radioButtonUseDomainName);
        type(screen, R.id.domainname, "");
        click(screen, R.id.buttonSetIp);
        // An empty domain is refused; "localhost" is then saved on the stored device object.
        Phone.waitForMessage("Domain can not be empty.");
        type(screen, R.id.domainname, "localhost");
        click(screen, R.id.buttonSetIp);
        Phone.waitForMessage("Domain: localhost is set and enabled");
        assertEquals("localhost", DODeviceData.loadCustomObjectWithKey(app, "gdb0001").getDomainName());

        // The connection screen follows the saved domain-name mode: the protocol's address is the
        // domain string itself, and reaching the box moves on to EnterpasswordActivity.
        ConnectionActivityJmdns connection = Robolectric.buildActivity(ConnectionActivityJmdns.class).setup().get();
        assertEquals(EnterpasswordActivity.class.getName(), Phone.nextStarted(connection).getComponent().getClassName());
        assertEquals("localhost", app.getControlProtocol().getGDBIPAddress());
    }


    @Test
    public void internetModeIsSetOnTheBoxAndConnectsThroughTheRelay() throws Exception {
        StaticIpActivity screen = discoveryMode(R.id.radioButtonOneClickInternet);
        click(screen, R.id.buttonSetIp);
        Phone.waitForMessage("Set Internet Access Mode Successfully");
        // Setting OneClick Internet turns on the box's backendMode flag and saves
        // "discovermodebackend" as the phone's discover mode.
        assertTrue(box.backendMode);
        assertEquals("discovermodebackend", prefs.getString("discovermode", ""));

        // The Relay stub must be running before the connection screen is built, because backend
        // mode connects through it. The finally block stops it even when an assert fails.
        Relay relay = new Relay().start();
        try {
            ConnectionActivityJmdns connection = Robolectric.buildActivity(ConnectionActivityJmdns.class).setup().get();
            Phone.nextStarted(connection);
            DOControlProtocol20 protocol = (DOControlProtocol20) app.getControlProtocol();
            assertTrue(protocol.getBackendEnable());
            assertEquals(ERRORCODE.DO_OK, protocol.verifyPass("111111"));
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Phone.touch(main.findViewById(R.id.ImageButtonLeft), MotionEvent.ACTION_DOWN);
            Phone.touch(main.findViewById(R.id.ImageButtonLeft), MotionEvent.ACTION_UP);
            Phone.waitFor(() -> box.presses.size() == 1);
            // After the first recorded press, the 300 ms pause gives any further command time to
            // arrive, so the exact assert proves that only down:1 reached the box.
            SystemClock.sleep(300);
            assertEquals("[down:1]", box.presses.toString());
        } finally {
            relay.stop();
        }
    }

    @Test
    public void internetModeIsRefusedForOldFirmwareAndGdb1() throws Exception {
        // A GDB2 on firmware 20 is asked to upgrade; a GDB1 is told the feature is GDB2-only. The
        // final backendMode check applies only to the last box, the GDB1.
        useBox(Box.GDB2, 20);
        click(discoveryMode(R.id.radioButtonOneClickInternet), R.id.buttonSetIp);
        Phone.waitForMessage("Please upgrade your firmware to get OneClick Internet Access feature");
        useBox(Box.GDB1, 29);
        click(discoveryMode(R.id.radioButtonOneClickInternet), R.id.buttonSetIp);
        Phone.waitForMessage("OneClick Internet Access is only available for GDB2.0");
        assertFalse(box.backendMode);
    }

    @Test
    public void mainActivityPromptEnablesInternetMode() {
        // With the device in state "ACCEPTED", MainActivity shows a prompt; its positive button
        // enables backend mode. Both the box flag and the saved preference are polled because they
        // change asynchronously.
        GDBApp.gDeviceData.setTransitionState("ACCEPTED");
        Robolectric.buildActivity(MainActivity.class).setup();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.waitFor(() -> box.backendMode && "discovermodebackend".equals(prefs.getString("discovermode", "")));
    }

    @Test
    public void switchClosingTimeIsReadAndSaved() {
        // The screen reads these box values on open: closing mode 1 shows the switch on, and
        // interval 3 fills the field once the asynchronous read returns.
        box.relayClosingMode = 1;
        box.clickInterval = 3;
        SwitchClosingTimeSettingActivity screen = Robolectric.buildActivity(SwitchClosingTimeSettingActivity.class).setup().get();
        EditText interval = screen.findViewById(R.id.clickintervaledit);
        Phone.waitFor(() -> interval.getText().toString().equals("3"));
        assertTrue(((Switch) screen.findViewById(R.id.relayclosingmodeswitch)).isChecked());
        // 7 is outside the 1–6 second range and is refused; 5 with the switch off is then saved as
        // clickInterval 5 and relayClosingMode 0.
        type(screen, R.id.clickintervaledit, "7");
        click(screen, R.id.saveclosingtime);
        Phone.waitForMessage("Click interval must be 1 to 6 seconds");
        type(screen, R.id.clickintervaledit, "5");
        ((Switch) screen.findViewById(R.id.relayclosingmodeswitch)).setChecked(false);
        click(screen, R.id.saveclosingtime);
        Phone.waitForMessage("Saved switch closing time successfully.");
        assertEquals(5, box.clickInterval);
        assertEquals(0, box.relayClosingMode);
    }

    @Test
    public void boxNetworkSettingsAndServiceName() {
        MiniServerStaticIPActivity screen = Robolectric.buildActivity(MiniServerStaticIPActivity.class).setup().get();
        EditText port = screen.findViewById(R.id.miniserverport);
        // The port field fills from the box's 1984 and the DHCP box starts checked; unchecking it
        // makes the address fields count.
        Phone.waitFor(() -> port.getText().toString().equals("1984"));
        assertTrue(((CheckBox) screen.findViewById(R.id.miniserverdhcp)).isChecked());
        ((CheckBox) screen.findViewById(R.id.miniserverdhcp)).setChecked(false);
        // 300 is above 255 and the gateway is empty; either one alone brings up the four-numbers
        // message.
        type(screen, R.id.miniserveripaddress, "192.168.1.300");
        type(screen, R.id.miniservermask, "255.255.255.0");
        type(screen, R.id.miniservergateway, "");
        click(screen, R.id.miniserversave);
        Phone.waitForMessage("IP address, mask and gateway need four numbers of 0 to 255");
        type(screen, R.id.miniserveripaddress, "192.168.1.30");
        type(screen, R.id.miniservergateway, "192.168.1.1");
        type(screen, R.id.miniserverport, "2000");
        click(screen, R.id.miniserversave);
        Phone.waitForMessage("Saved, please restart the Garage Door Buddy Box.");
        // The box stores 12 bytes: address, mask and gateway, four each, in that order. The casts
        // are needed for values above 127.
        assertArrayEquals(new byte[] {(byte) 192, (byte) 168, 1, 30, (byte) 255, (byte) 255, (byte) 255, 0, (byte) 192, (byte) 168, 1, 1},
                box.staticIp);
        assertEquals(2000, box.listenPort);

        click(screen, R.id.miniserverservicename);
        Intent serviceName = shadowOf(screen).getNextStartedActivity();
        MiniServerServiceNameActivity nameScreen = Robolectric.buildActivity(MiniServerServiceNameActivity.class, serviceName).setup().get();
        type(nameScreen, R.id.servicenameEditText, "garagedoor1");
        click(nameScreen, R.id.buttonSetServicename);
        // "garagedoor1" is 11 characters, over the limit; "garage" (6) is accepted and reaches the
        // box.
        Phone.waitForMessage("Service name must be greater than 0 and less than 10 characters");
        type(nameScreen, R.id.servicenameEditText, "garage");
        click(nameScreen, R.id.buttonSetServicename);
        Phone.waitForMessage("Servicename has setup successfully, please restart the Garage Door Buddy Box.");
        assertEquals("garage", box.serviceName);
    }

    @Test
    public void serviceNameIsCheckedAndSentWithAFreshKey() throws Exception {
        // Calling the protocol directly: the 11-character name returns DO_ERROR_BAD_SIZE and the
        // box's name stays empty.
        assertEquals(ERRORCODE.DO_ERROR_BAD_SIZE, app.getControlProtocol().setServiceName("garagedoor1"));
        assertEquals("", box.serviceName);

        useBox(Box.GDB1, 29);
        app.getControlProtocol().ping();
        // On a GDB1 box, after a ping, the 6-character name is accepted and stored on the box.
        assertEquals(ERRORCODE.DO_OK, app.getControlProtocol().setServiceName("garage"));
        assertEquals("garage", box.serviceName);
    }

    @Test
    public void developerModeIsReadAndSwitched() {
        box.developerMode = true;
        DeveloperModeActivity screen = Robolectric.buildActivity(DeveloperModeActivity.class).setup().get();
        Switch mode = screen.findViewById(R.id.developermodeswitch);
        // Polled because the switch is set from the box's reply, which arrives asynchronously.
        Phone.waitFor(mode::isChecked);
        mode.setChecked(false);
        click(screen, R.id.savedevelopermode);
        Phone.waitForMessage("Saved developer mode successfully.");
        assertFalse(box.developerMode);
    }

    @Test
    public void iftttModeAndToken() throws Exception {
        IFTTTSettingsActivity screen = Robolectric.buildActivity(IFTTTSettingsActivity.class).setup().get();
        Switch mode = screen.findViewById(R.id.iftttswitch);
        mode.setChecked(true);
        click(screen, R.id.saveiftttbutton);
        Phone.waitForMessage("Saved IFTTT settings successfully.");
        assertTrue(box.iftttMode);

        IFTTTInstructionsActivity instructions = Robolectric.buildActivity(IFTTTInstructionsActivity.class).setup().get();
        // The token is the Base64 of the device id, "::" and the password in UTF-8. DEFAULT adds a
        // trailing newline, so both the shown and the copied text must include it.
        String token = android.util.Base64.encodeToString("gdb0001::111111".getBytes("UTF-8"), android.util.Base64.DEFAULT);
        assertEquals("Token:\n" + token, ((TextView) instructions.findViewById(R.id.ifttttokentextview2)).getText().toString());
        click(instructions, R.id.copytokentoclipboardbutton);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(token, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A GDB2 on firmware 28 gets the IFTTT upgrade message on open. A GDB1 gets the same
        // GDB2-only text as the OneClick check.
        useBox(Box.GDB2, 28);
        Robolectric.buildActivity(IFTTTSettingsActivity.class).setup();
        Phone.waitForMessage("Please upgrade your firmware to get IFTTT feature");
        useBox(Box.GDB1, 29);
        Robolectric.buildActivity(IFTTTSettingsActivity.class).setup();
        Phone.waitForMessage("OneClick Internet Access is only available for GDB2.0");
    }
}
