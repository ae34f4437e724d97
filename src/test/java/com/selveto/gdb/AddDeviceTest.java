/*
 * Robolectric tests of adding a box: the list's add button, the first-time screen where the device
 * type is chosen, and the license screen. Results are checked through the intents each screen
 * starts, whether it finishes, the dialogs it shows and what it writes to the app's shared
 * preferences. setUp gives every test a fresh GDBApp.gDeviceData in state INIT, which these
 * screens read and change.
 */
package com.selveto.gdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // This is the same preferences file the app writes, so the asserts read exactly what the
        // screens saved.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(GDBApp.GDB_PREF_NAME, 0);
        GDBApp.gDeviceData = new DODeviceData();
        GDBApp.gDeviceData.setTransitionState("INIT");
    }

    /**
     * A negative index checks no radio button, to test saving with nothing chosen. The main looper
     * is drained after the click so posted work and dialogs exist before the caller asserts.
     */
    private static void choose(Activity activity, int index, int saveButton) {
        RadioGroup group = activity.findViewById(R.id.radioGroupselectdevice);
        if (index >= 0) {
            ((RadioButton) group.getChildAt(index)).setChecked(true);
        }
        activity.findViewById(saveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a button of the newest dialog and drains the looper so its listener's effects have
     * run.
     */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void plusButtonOpensConnectionForANewDevice() {
        // Cleared so the test shows the add button itself creates device data in state INIT rather
        // than reusing the one from setUp.
        GDBApp.gDeviceData = null;
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).create().start().get();
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewById(R.id.fab).performClick();
        assertEquals(ConnectionActivityJmdns.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals("INIT", GDBApp.gDeviceData.getTransitionState());
    }

    @Test
    public void newGdb2GoesThroughFirstTimeAndLicenseToSetupHistory() {
        // setup() runs create, start and resume; with no device type saved yet, the connection
        // screen opens the first-time screen.
        ActivityController<ConnectionActivityJmdns> connection = Robolectric.buildActivity(ConnectionActivityJmdns.class).setup();
        Intent first = shadowOf(connection.get()).getNextStartedActivity();
        assertEquals(FirstTimeActivity.class.getName(), first.getComponent().getClassName());

        FirstTimeActivity firstTime = Robolectric.buildActivity(FirstTimeActivity.class, first).setup().get();
        // Index 0 is GDB2: saving it stores the type and finishes the screen.
        choose(firstTime, 0, R.id.buttonsavedeviceoption);
        assertTrue(firstTime.isFinishing());
        assertEquals("GDB2", prefs.getString("gdbdevicetype", ""));

        // Pausing and resuming makes the connection screen decide again, now with a type saved,
        // and this time it opens the license.
        connection.pause().resume();
        Intent license = shadowOf(connection.get()).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), license.getComponent().getClassName());

        LicenseActivity licenseActivity = Robolectric.buildActivity(LicenseActivity.class, license).setup().get();
        assertTrue(((TextView) licenseActivity.findViewById(R.id.textViewLic)).getText().toString().startsWith("License Agreement"));
        licenseActivity.findViewById(R.id.licAcceptButton).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(licenseActivity.isFinishing());
        assertEquals("ACCEPTED", prefs.getString("transition", ""));

        // Once the license is accepted the next resume moves on to choosing the setup history.
        connection.pause().resume();
        Intent setup = Phone.nextStarted(connection.get());
        assertEquals(SetupHistorySelectionActivity.class.getName(), setup.getComponent().getClassName());
    }

    @Test
    public void firstTimeGdb1BuyAndNothingChosen() {
        FirstTimeActivity firstTime = Robolectric.buildActivity(FirstTimeActivity.class).setup().get();
        // Saving with nothing checked does nothing: the screen stays open and starts nothing.
        choose(firstTime, -1, R.id.buttonsavedeviceoption);
        assertFalse(firstTime.isFinishing());
        assertNull(shadowOf(firstTime).getNextStartedActivity());

        // Index 2 opens GDB_BUY_LINK as the intent's data. Index 1 is GDB1, which first shows a
        // refresh hint and only sets RESULT_OK and stores the type once that is answered.
        choose(firstTime, 2, R.id.buttonsavedeviceoption);
        assertEquals(GDBApp.GDB_BUY_LINK, shadowOf(firstTime).getNextStartedActivity().getDataString());

        choose(firstTime, 1, R.id.buttonsavedeviceoption);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Please pull down to refresh"));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(firstTime).getResultCode());
        assertEquals("GDB1", prefs.getString("gdbdevicetype", ""));
    }

    @Test
    public void declineAndCancelLicense() {
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        license.findViewById(R.id.licAcceptButton).performClick();
        // Declining closes the license screen but leaves the transition state at INIT.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(license.isFinishing());
        assertEquals("INIT", GDBApp.gDeviceData.getTransitionState());

        // With HAVEONE saved, Cancel puts the saved transition back to INIT and still returns
        // RESULT_OK.
        prefs.edit().putString("transition", "HAVEONE").commit();
        LicenseActivity cancelled = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        cancelled.findViewById(R.id.licCancelButton).performClick();
        assertEquals("INIT", prefs.getString("transition", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(cancelled).getResultCode());
    }
}
