/*
 * Robolectric tests of FirmwareUpgradeActivity against a gdbstubs GDB2 box (password 222222,
 * firmware 29) and a FirmwareSite serving the stubs/firmware folder. setUp checks the password
 * through a DOControlProtocol20 and installs it as the app's control protocol, so the screen
 * reaches the box without the connect flow. Each test then clicks a screen button, waits for every
 * alert in turn and answers yes, and finally checks the box's firmware, image or password.
 */
package com.selveto.gdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import gdbstubs.Box;
import gdbstubs.FirmwareSite;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    private GDBApp app;
    private Box box;
    private FirmwareSite site;

    @Before
    public void setUp() throws Exception {
        app = (GDBApp) RuntimeEnvironment.getApplication();
        DODeviceData device = new DODeviceData();
        device.setDeviceId("gdb0001");
        device.setDisplayName("GDB2");
        device.setHotspotEnable("NO");
        GDBApp.gDeviceData = device;
        box = new Box(Box.GDB2, "gdb0001", "222222", 29, 1984).start();
        // The path is taken relative to the working directory.
        site = new FirmwareSite().start(Paths.get("stubs/firmware").toAbsolutePath());
        verifiedProtocol(false);
    }

    private void verifiedProtocol(boolean backend) {
        DONetwork network = new DONetwork("127.0.0.1", 1984);
        DOControlProtocol20 protocol = new DOControlProtocol20(network);
        // The password must be checked before the protocol is handed to the app; the back-end flag
        // is set only afterwards.
        assertEquals(ERRORCODE.DO_OK, protocol.verifyPass("222222"));
        protocol.setEnableBackEnd(backend);
        app.setControlProtocol(protocol);
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
        // A test may stop the site and leave this null, so there is nothing left to stop.
        if (site != null) {
            site.stop();
        }
    }

    /** Runs the main looper, its clock included (the app waits 15 s for the box to restart), until the alert shows. */
    private static void waitForAlert(String message) {
        Phone.waitFor(() -> {
            // Each poll moves the looper's clock on one second, so posts delayed by the app, such
            // as its 15-second wait, do run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return Phone.messageShown(message);
        });
    }

    private static void answerYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FirmwareUpgradeActivity screen() {
        // Clears the record of shown dialogs so alerts from an earlier screen cannot satisfy the
        // next wait.
        ShadowDialog.reset();
        return Robolectric.buildActivity(FirmwareUpgradeActivity.class).setup().get();
    }

    @Test
    public void showsVersionAndMacAndUpgradesFromTheSite() {
        FirmwareUpgradeActivity screen = screen();
        TextView mac = screen.findViewById(R.id.macaddresstextview);
        Phone.waitFor(() -> mac.getText().length() > 0);
        assertEquals("Firmware Version: 29", ((TextView) screen.findViewById(R.id.firmwareversion)).getText().toString());
        // The MAC comes from the box and arrives after the screen opens, hence the wait for the
        // text above.
        assertEquals("MAC Address:  5c:cf:7f:12:34:56", mac.getText().toString());

        screen.findViewById(R.id.firmwareupgradebutton).performClick();
        waitForAlert("Are you sure you want to upgrade the firmware?");
        answerYes();
        waitForAlert("Firmware upgraded successfully");
        // After the upgrade the box reports firmware 30 and image user2.bin, so a new screen finds
        // nothing newer.
        assertEquals(30, box.firmware);
        assertEquals("user2.bin", box.userImage);

        screen = screen();
        screen.findViewById(R.id.firmwareupgradebutton).performClick();
        waitForAlert("Your firmware is the latest");
    }

    @Test
    public void siteDownAndInternetModeAreTold() throws Exception {
        // A stopped site and a site answering an HTML page instead of a version number both give
        // the same error.
        site.stop();
        site = null;
        screen().findViewById(R.id.firmwareupgradebutton).performClick();
        waitForAlert("Error getting the latest firmware version number");

        site = new FirmwareSite().start(folderWith("<html>Sign in to this network</html>"));
        screen().findViewById(R.id.firmwareupgradebutton).performClick();
        waitForAlert("Error getting the latest firmware version number");

        // Turning the back end on makes the screen refuse to upgrade at all.
        verifiedProtocol(true);
        screen().findViewById(R.id.firmwareupgradebutton).performClick();
        waitForAlert("Firmware Upgrade is not supported on OneClick Internet Access Mode, Please switch to other modes to upgrade firmware.");
    }

    /** A site folder with this version.txt and no images. */
    private static Path folderWith(String version) throws IOException {
        Path folder = Files.createTempDirectory("firmware");
        Files.writeString(folder.resolve("version.txt"), version);
        return folder;
    }

    @Test
    public void accessPointUpgradeDownloadsFirst() throws Exception {
        // In access-point mode the image is downloaded first, on home Wi-Fi, before the phone
        // returns to the box's Wi-Fi.
        GDBApp.gDeviceData.setHotspotEnable("YES");
        Phone.nameNetworks(app);
        site.stop();
        // Version 30 with no image files: the download fails.
        site = new FirmwareSite().start(folderWith("30"));
        screen().findViewById(R.id.firmwareupgradebutton).performClick();
        waitForAlert("Please switch your phone's WiFi to your home WiFi");
        answerYes();
        waitForAlert("Error downloading firmware");
        // After that failure no progress dialog may be left showing.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));

        site.stop();
        site = new FirmwareSite().start(Paths.get("stubs/firmware").toAbsolutePath());
        screen().findViewById(R.id.firmwareupgradebutton).performClick();
        waitForAlert("Please switch your phone's WiFi to your home WiFi");
        answerYes();
        waitForAlert("Please switch your phone's WiFi to GDB2 WiFi with the format GDB2_xxxxxx");
        answerYes();
        waitForAlert("Are you sure you want to upgrade the firmware?");
        answerYes();
        waitForAlert("Firmware upgraded successfully");
        assertEquals(30, box.firmware);
    }

    @Test
    public void factoryResetRestoresTheDefaultPassword() {
        // Answering yes to the reset resets the box, which then holds Box.DEFAULT_PASSWORD.
        screen().findViewById(R.id.factoryreset).performClick();
        answerYes();
        waitForAlert("Factory reset success");
        assertEquals(Box.DEFAULT_PASSWORD, box.password);
    }
}
