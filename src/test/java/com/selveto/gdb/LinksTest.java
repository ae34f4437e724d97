/*
 * Drives the device list, device label, discovery-mode, customer-support, main-menu and connection
 * screens under Robolectric, and checks which intent each button or menu item starts. setUp stores
 * one device in two places: as the global current device and in the saved device array. It also
 * logs an event so that diagnostics mails contain known text. The click helper presses a view,
 * drains the main looper, then takes the next started intent. The first test chains screens by
 * feeding each captured intent into the next buildActivity call.
 */
package com.selveto.gdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import com.selveto.util.Log;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    private GDBApp app;

    @Before
    public void setUp() {
        app = (GDBApp) RuntimeEnvironment.getApplication();
        DODeviceData device = new DODeviceData();
        device.setDeviceId("gdb0001");
        device.setDisplayName("GDB2");
        device.setDiscoverMode("discovermodestaticip");
        GDBApp.gDeviceData = device;
        // The device list reads the saved id array, and later asserts read the object stored under
        // key "gdb0001", so both must be saved for row 0 to exist and for saved changes to be
        // visible.
        DODeviceData.saveArray(app, new ArrayList<>(Arrays.asList("gdb0001")), GDBApp.DO_DEVICES_ARRAY);
        DODeviceData.saveCustomObject(app, device, "gdb0001");
        // assertDiagnosticsMail looks for this text in the mail body, so every diagnostics path
        // checked here must carry the logged events.
        Log.addEvent("something happened", app);
    }

    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Click handlers may post work to the main looper; without draining it,
        // getNextStartedActivity could still return null.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertDiagnosticsMail(Intent chooser) {
        // The diagnostics action starts a chooser, and the ACTION_SEND intent being checked is
        // wrapped inside it as EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("something happened"));
    }

    @Test
    public void deviceSettingsEditTheLabelAndDiscoveryMode() {
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).create().start().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = list.findViewById(android.R.id.list);
        // Row 0's view is taken straight from the adapter, so no layout pass is needed; clicking
        // its settings icon starts the label screen.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.imageDeviceSetting).performClick();
        Intent settings = shadowOf(list).getNextStartedActivity();
        assertEquals(UpdateDeviceLabelActivity.class.getName(), settings.getComponent().getClassName());

        Activity label = Robolectric.buildActivity(UpdateDeviceLabelActivity.class, settings).setup().get();
        ((EditText) label.findViewById(R.id.devicelabeledit)).setText("Garage");
        // Robolectric does not launch started activities; this intent, carrying "from" =
        // "deviceLabel", is kept and later used to build StaticIpActivity.
        Intent discovery = click(label, R.id.devicediscoverymode);
        assertEquals("deviceLabel", discovery.getStringExtra("from"));
        // Save is pressed after the discovery click, so the typed label must survive that click
        // and still be stored.
        click(label, R.id.savedevicelabel);
        assertEquals("Garage", DODeviceData.loadCustomObjectWithKey(app, "gdb0001").getDisplayName());

        Activity staticIp = Robolectric.buildActivity(StaticIpActivity.class, discovery).setup().get();
        ((RadioButton) staticIp.findViewById(R.id.radioButtonBonjourDiscover)).setChecked(true);
        click(staticIp, R.id.buttonSetIp);
        Phone.waitForMessage("Set to local WiFi Access mode successfully");
        // Picks the dialog by its message rather than taking the latest one, then presses its
        // positive button (button1); that starts DeviceListActivity and changes the saved mode
        // from the static-IP mode set in setUp to bonjour.
        ShadowAlertDialog.getShownDialogs().stream().filter(dialog -> "Set to local WiFi Access mode successfully".equals(
                String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage()))).findFirst().get()
                .findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DeviceListActivity.class.getName(), shadowOf(staticIp).getNextStartedActivity().getComponent().getClassName());
        assertEquals("discovermodebonjour", DODeviceData.loadCustomObjectWithKey(app, "gdb0001").getDiscoverMode());
    }

    @Test
    public void customerSupportLinksAndDiagnostics() {
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).create().start().get();
        shadowOf(list).clickMenuItem(R.id.customersupportmenu);
        Intent support = shadowOf(list).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(CustomerSupportActivity.class, support).setup().get();
        // Each help button starts an intent whose data string is exactly one of GDBApp's link
        // constants.
        assertEquals(GDBApp.DO_GDB2_TROUBLESHOOT_LINK, click(screen, R.id.troubleshootbutton).getDataString());
        assertEquals(GDBApp.DO_COMPATIBILITY_CHECK, click(screen, R.id.compatibilitybutton).getDataString());
        assertEquals(GDBApp.GDB_TUTORIAL_LINK, click(screen, R.id.tutorialbutton).getDataString());
        assertDiagnosticsMail(click(screen, R.id.senddiagnosticsbutton));
    }

    @Test
    public void mainMenuAndConnectionScreenLinks() {
        // MainActivity is given a control protocol aimed at localhost port 1984; no Box runs in
        // this test, so only menu items that start intents are checked.
        app.setControlProtocol(new DOControlProtocol20(new DONetwork("127.0.0.1", 1984)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.gotomonitor);
        assertEquals("market://details?id=com.selveto.gdbmonitor", shadowOf(main).getNextStartedActivity().getDataString());
        shadowOf(main).clickMenuItem(R.id.tutorial);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        shadowOf(main).clickMenuItem(R.id.menusenddiagnostics);
        assertDiagnosticsMail(shadowOf(main).getNextStartedActivity());

        // Only create() runs, so the activity's start and resume callbacks never run; the buttons
        // are pressed on the created layout.
        Activity connection = Robolectric.buildActivity(ConnectionActivityJmdns.class).create().get();
        assertEquals("http://vendor.example/index.html?section=getstarted", click(connection, R.id.buttonTutorial).getDataString());
        assertEquals(FirstTimeActivity.class.getName(), click(connection, R.id.buttonSetupNewGDB2).getComponent().getClassName());
        assertDiagnosticsMail(click(connection, R.id.buttonsenderrorlog));
    }
}
