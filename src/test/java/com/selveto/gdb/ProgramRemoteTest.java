/*
 * Walks the auto-program flow: from the main menu through the brand and model lists into
 * AutoProgramActivity, then the test page, against a Box stub on localhost port 1984. setUp starts
 * the box and verifies the password with a DOControlProtocol before giving the protocol to the
 * app, so screens open already connected; tearDown stops the box. Tests check box.presses, the
 * box's record of down/up commands per door index, to confirm what was sent. The lost-box test
 * stops the box mid-run and starts a new one before returning, so tearDown still has a box to
 * stop.
 */
package com.selveto.gdb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import gdbstubs.Box;

@RunWith(RobolectricTestRunner.class)
public class ProgramRemoteTest {

    private Box box;

    @Before
    public void setUp() throws Exception {
        GDBApp app = (GDBApp) RuntimeEnvironment.getApplication();
        DODeviceData device = new DODeviceData();
        device.setDeviceId("gdb0001");
        device.setDisplayName("GDB1");
        device.setTransitionState("MAINCONTROL");
        GDBApp.gDeviceData = device;
        // Box arguments: type, device id, password, firmware 29 and port 1984; the protocol below
        // must use the same port and password.
        box = new Box(Box.GDB1, "gdb0001", "111111", 29, 1984).start();
        DOControlProtocol protocol = new DOControlProtocol(new DONetwork("127.0.0.1", 1984));
        // Fails setUp early if the box cannot be reached or rejects the password, instead of
        // failing later inside a screen.
        assertEquals(ERRORCODE.DO_OK, protocol.verifyPass("111111"));
        app.setControlProtocol(protocol);
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    private static Intent pick(Activity list, int position) {
        ListView rows = list.findViewById(R.id.listViewVendors);
        // The row view comes straight from the adapter, and the position is also passed as the
        // item id.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        return shadowOf(list).getNextStartedActivity();
    }

    private static Activity programming() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.autoprogrammenu);
        Activity brands = Robolectric.buildActivity(DoorVendorListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Brand position 1 must map to the brand constant asserted next, and model position 0 must
        // carry 2 in the "clicks" extra.
        Intent models = pick(brands, 1);
        assertEquals(GarageDoorModels.BRAND_CHAMBERLAIN, models.getStringExtra("brand"));
        Intent program = pick(Robolectric.buildActivity(DoorModelListActivity.class, models).setup().get(), 0);
        assertEquals(2, program.getIntExtra("clicks", 0));
        return Robolectric.buildActivity(AutoProgramActivity.class, program).setup().get();
    }

    private static void okLatest() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void programsDoorOneWithTheModelsSequence() {
        Activity program = programming();
        program.findViewById(R.id.autoprogramLeftButton).performClick();
        // Waits for the first command to reach the box, so the back press lands while programming
        // is running.
        Phone.waitFor(() -> box.presses.size() > 0);
        // Pressing back mid-programming shows the please-wait alert instead of leaving; the
        // sequence still finishes and the test page starts for door 1.
        program.onBackPressed();
        Phone.waitForMessage("Please wait until the programming process to be done");
        Intent testPage = Phone.nextStarted(program);
        assertEquals(AutoProgramTestPageActivity.class.getName(), testPage.getComponent().getClassName());
        assertEquals(1, testPage.getIntExtra("door", 0));
        // The exact order recorded by the box is five down/up pairs on door indices 0, 1, 1, 0, 1.
        // Any change to the model's sequence or to the door mapping changes this string.
        assertEquals("[down:0, up:0, down:1, up:1, down:1, up:1, down:0, up:0, down:1, up:1]", box.presses.toString());
    }

    @Test
    public void boxLostMidSequenceGoesBackToConnecting() throws Exception {
        Activity program = programming();
        program.findViewById(R.id.autoprogramRightButton).performClick();
        Phone.waitFor(() -> box.presses.size() > 0);
        // Stopping the box makes the app's next command fail, which shows the network-error alert;
        // pressing OK returns to ConnectionActivityJmdns.
        box.stop();
        Phone.waitForMessage("Network connection error, please check if your android device's WIFI is connected, and try again");
        okLatest();
        assertEquals(ConnectionActivityJmdns.class.getName(), shadowOf(program).getNextStartedActivity().getComponent().getClassName());
        // A fresh box so that tearDown's stop has a running box.
        box = new Box(Box.GDB1, "gdb0001", "111111", 29, 1984).start();
    }

    private Activity testPress() {
        // Clears the shown dialogs so that the wait below cannot match the question left over from
        // an earlier testPress call.
        ShadowDialog.reset();
        Activity page = Robolectric.buildActivity(AutoProgramTestPageActivity.class, new Intent().putExtra("door", 2)).setup().get();
        // The test page is driven by raw touch down and up events; the box must record exactly
        // down:2, up:2 for door 2.
        Phone.touch(page.findViewById(R.id.buttonTestAutoProgramResult), MotionEvent.ACTION_DOWN);
        Phone.touch(page.findViewById(R.id.buttonTestAutoProgramResult), MotionEvent.ACTION_UP);
        Phone.waitForMessage("Is the garage door opened?");
        return page;
    }

    @Test
    public void testPageAsksWhetherTheDoorOpened() {
        Activity page = testPress();
        assertEquals("[down:2, up:2]", box.presses.toString());
        // A yes answer goes to MainActivity. A no answer first asks the user to check the chosen
        // model and then returns to the vendor list.
        okLatest();
        assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        page = testPress();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Phone.waitForMessage("Please double check you selected the right garage door model and year and pair again");
        okLatest();
        assertEquals(DoorVendorListActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
