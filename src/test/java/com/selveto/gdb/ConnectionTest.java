package com.selveto.gdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import gdbstubs.Box;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private GDBApp app;
    private Box box;

    @Before
    public void setUp() throws Exception {
        app = (GDBApp) RuntimeEnvironment.getApplication();
        box = new Box(Box.GDB2, "gdb0001", "111111", 29, 1984).start();
        DODeviceData device = new DODeviceData();
        device.setDeviceId("gdb0001");
        device.setDisplayName("GDB2");
        device.setTransitionState("ACCEPTED");
        // IP, port and id must match the box started above, or the connection screen would not
        // reach it.
        device.setCachedIP("127.0.0.1");
        device.setPort(1984);
        device.setDiscoverMode("discovermodebonjour");
        device.setHotspotEnable("NO");
        GDBApp.gDeviceData = device;
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(GDBApp.GDB_PREF_NAME, 0);
    }

    /** Connects through ConnectionActivityJmdns and returns the screen it opens. */
    private Intent connect() {
        // A new connection screen is built on every call: before a password is remembered it opens
        // the password screen, and afterwards it opens MainActivity.
        ConnectionActivityJmdns connection = Robolectric.buildActivity(ConnectionActivityJmdns.class).setup().get();
        return Phone.nextStarted(connection);
    }

    private String enterPassword(Intent intent, String password) {
        // Cleared so a dialog left from the previous entry cannot be read as this entry's answer.
        ShadowAlertDialog.reset();
        EnterpasswordActivity enter = Robolectric.buildActivity(EnterpasswordActivity.class, intent).setup().get();
        ((EditText) enter.findViewById(R.id.editTextPassword)).setText(password);
        enter.findViewById(R.id.buttonEnterPassword).performClick();
        // The check runs off the main thread, so this waits until either the screen finishes
        // (password accepted and kept) or an alert appears; the alert's text is returned.
        Phone.waitFor(() -> enter.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        return enter.isFinishing() ? "remembered" : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }


    @Test
    public void connectEnterPasswordAndOpenDoors() {
        Intent enter = connect();
        assertEquals(EnterpasswordActivity.class.getName(), enter.getComponent().getClassName());
        assertEquals("GDB2", prefs().getString("gdbdevicetype", ""));

        assertEquals("remembered", enterPassword(enter, "111111"));
        assertEquals("yes", prefs().getString("okenablev2", ""));
        assertEquals(MainActivity.class.getName(), connect().getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each touch reaches the box as a press: the left button is relay 1. Waiting for
        // relayDown[2] before releasing the right button makes sure its down arrives before its
        // up, so the record is exactly [down:1, up:1, down:2, up:2].
        Phone.touch(main.findViewById(R.id.ImageButtonLeft), MotionEvent.ACTION_DOWN);
        Phone.touch(main.findViewById(R.id.ImageButtonLeft), MotionEvent.ACTION_UP);
        Phone.waitFor(() -> box.presses.size() == 2);
        Phone.touch(main.findViewById(R.id.ImageButtonRight), MotionEvent.ACTION_DOWN);
        Phone.waitFor(() -> box.relayDown[2]);
        Phone.touch(main.findViewById(R.id.ImageButtonRight), MotionEvent.ACTION_UP);
        Phone.waitFor(() -> box.presses.size() == 4);
        assertEquals("[down:1, up:1, down:2, up:2]", box.presses.toString());
    }

    @Test
    public void badPasswordEntriesAreRefusedAndNotRemembered() throws Exception {
        Intent enter = connect();
        // Checks run in this order: empty, then length outside 4 to 10 characters, then the box
        // refusing the password. With the box stopped the correct password gives "network is bad",
        // and none of the attempts store okv2.
        assertEquals("Password can not be empty.", enterPassword(enter, ""));
        assertEquals("Password must be 4 to 10 characters.", enterPassword(enter, "123"));
        assertEquals("Password must be 4 to 10 characters.", enterPassword(enter, "12345678901"));
        assertEquals("The password is wrong.", enterPassword(enter, "222222"));
        box.stop();
        assertEquals("network is bad", enterPassword(enter, "111111"));
        assertEquals("", prefs().getString("okv2", ""));
    }

    @Test
    public void passwordIsNotTakenWhenTheBoxCannotBeAsked() {
        // With the back end enabled, verifyPass returns DO_ERROR_UNKNOWN even for the box's
        // correct password, although the box is running.
        DOControlProtocol20 protocol = new DOControlProtocol20(new DONetwork("127.0.0.1", 1984));
        protocol.setEnableBackEnd(true);
        assertEquals(ERRORCODE.DO_ERROR_UNKNOWN, protocol.verifyPass("111111"));
    }

    @Test
    public void gdb1BoxIsToldApartAndItsDoorsWork() throws Exception {
        box.stop();
        // A GDB1 box on the same port: the app must tell its type by itself, store GDB1 and switch
        // to DOControlProtocol.
        box = new Box(Box.GDB1, "gdb0001", "111111", 29, 1984).start();
        assertEquals("remembered", enterPassword(connect(), "111111"));
        assertEquals("GDB1", prefs().getString("gdbdevicetype", ""));
        assertTrue(app.getControlProtocol() instanceof DOControlProtocol);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.touch(main.findViewById(R.id.ImageButtonLeft), MotionEvent.ACTION_DOWN);
        Phone.touch(main.findViewById(R.id.ImageButtonLeft), MotionEvent.ACTION_UP);
        Phone.waitFor(() -> box.presses.size() == 2);
        assertEquals("[down:1, up:1]", box.presses.toString());
    }

    private MainActivity loggedIn() {
        // The result is ignored; the box's password is correct, so the password is remembered
        // before MainActivity is built.
        enterPassword(connect(), "111111");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An empty string when no dialog exists yet lets waitFor poll before the first dialog
        // appears.
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void aboutShowsVersionsAndAddress() {
        MainActivity main = loggedIn();
        shadowOf(main).clickMenuItem(R.id.about);
        Phone.waitFor(() -> latestMessage().startsWith("App version"));
        // The firmware version (29) comes from the box and the address from the cached IP set in
        // setUp.
        assertEquals("App version:1.0(1)\nFirmware version:29\ngdb IP Address:127.0.0.1\nwww.vendor.example", latestMessage());
    }

    @Test
    public void changePasswordRefusesBadEntriesAndChangesTheBoxPassword() {
        loggedIn();
        ChangepasswordActivity change = Robolectric.buildActivity(ChangepasswordActivity.class).setup().get();
        // Each row is old password, new password, repeat and expected message, run in order on one
        // screen. The new password must be longer than 6 characters: 12345 is refused and 1234567
        // accepted. Only the last row is fully valid, so the box's password changes once, to
        // 1234567.
        String[][] entries = {{"", "1234567", "1234567", "Password can not be empty."},
                {"111111", "12345", "12345", "Password must be greater than 6 digits."},
                {"999999", "1234567", "1234567", "The old password is wrong."},
                {"111111", "1234567", "7654321", "The new passwords don't match."},
                {"111111", "1234567", "1234567", "You have successfully changed the password!"}};
        for (String[] entry : entries) {
            ((EditText) change.findViewById(R.id.editTextOldPassword)).setText(entry[0]);
            ((EditText) change.findViewById(R.id.editTextNewPass1)).setText(entry[1]);
            ((EditText) change.findViewById(R.id.editTextNewPass2)).setText(entry[2]);
            change.findViewById(R.id.buttonchangepassword).performClick();
            Phone.waitFor(() -> latestMessage().equals(entry[3]));
        }
        assertEquals("1234567", box.password);
        // After the change the old password is refused and the new one is remembered.
        assertEquals("The password is wrong.", enterPassword(connect(), "111111"));
        assertEquals("remembered", enterPassword(connect(), "1234567"));
    }

    @Test
    public void logoutAndAutoLogoutForgetThePassword() {
        MainActivity main = loggedIn();
        shadowOf(main).clickMenuItem(R.id.logoutmenu);
        // The logout menu asks first; Yes clears okenablev2 to "no" and okv2 to empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no", prefs().getString("okenablev2", ""));
        assertEquals("", prefs().getString("okv2", ""));

        enterPassword(connect(), "111111");
        // With autologout set to YES, merely stopping MainActivity forgets the password.
        prefs().edit().putString("autologout", "YES").commit();
        Robolectric.buildActivity(MainActivity.class).setup().stop();
        assertEquals("no", prefs().getString("okenablev2", ""));
    }

    @Test
    public void lostBoxSendsUserBackToConnecting() throws Exception {
        enterPassword(connect(), "111111");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the box gone the press fails and the app sends the user back to the connection
        // screen. The box is started again so tearDown has a running box to stop.
        box.stop();
        Phone.touch(main.findViewById(R.id.ImageButtonLeft), MotionEvent.ACTION_DOWN);
        Intent back = Phone.nextStarted(main);
        assertEquals(ConnectionActivityJmdns.class.getName(), back.getComponent().getClassName());
        box = new Box(Box.GDB2, "gdb0001", "111111", 29, 1984).start();
    }
}
