/*
 * Application object that runs once per process before any activity. On start it opens Aes, logs
 * the Android and app versions, creates a random v2 seed if none is stored, and installs a handler
 * that dumps the system log to a file and exits on any uncaught exception. It also holds the
 * preference keys and values used across the app, fixed service addresses, and static state that
 * activities share, such as gDeviceData and the device id map. The control protocol object is kept
 * here and passed between callers through its setter and getter.
 */
package com.selveto.gdb;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import com.selveto.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

public class GDBApp extends Application {
    static private final String TAG = "GDBApp";

    /**
     * Lives as long as the process; getControlProtocol returns null until setControlProtocol has
     * been called.
     */
    private DOControlProtocolInterface _protocol = null;
    /**
     * Name of the private SharedPreferences file that holds the GDB_PREF_ keys below.
     */
    public final static String GDB_PREF_NAME = "gdb_preference";

    /**
     * Key whose stored value is one of the GDB_PREF_TRANSITION_ constants that follow;
     * FirstTimeActivity writes HAVEONE.
     */
    public final static String GDB_PREF_TRANSITION = "transition";
    public final static String GDB_PREF_TRANSITION_USER_SELECT_FIRST_TIME = "TRANSITION_USER_SELECT_FIRST_TIME";
    public final static String GDB_PREF_TRANSITION_INIT = "INIT";
    public final static String GDB_PREF_TRANSITION_USER_SELECT_ACCESS_POINT_MODE = "TRANSITION_USER_SELECT_ACCESS_POINT";
    public final static String GDB_PREF_TRANSITION_USER_SELECT_CLIENT_MODE = "TRANSITION_USER_SELECT_CLIENT_MODE";
    public final static String GDB_PREF_TRANSITION_ACCEPTED = "ACCEPTED";
    public final static String GDB_PREF_TRANSITION_HAVEONE = "HAVEONE";
    public final static String GDB_PREF_TRANSITION_MAINCONTROL = "MAINCONTROL";
    public final static String GDB_PREF_TRANSITION_PROGRAMMED_CLIENT_SUCCESS = "PROGRAM_CLIENT_SUCCESS";
    public final static String GDB_PREF_TRANSITION_PROGRAMMED_AP_SUCCESS = "PROGRAM_AP_SUCCESS";

    public final static String GDB_PREF_CACHED_IP = "cached_ip";// save IP for local wifi connection

    public final static String GDB_PREF_PD = "ok";
    /**
     * onCreate reads this key to decide whether a seed must be made, and resets the two v2 entries
     * next to it at the same time.
     */
    public final static String GDB_PREF_PD_SEED_V2 = "okrv2";
    public final static String GDB_PREF_PD_V2 = "okv2";
    public final static String GDB_PREF_PD_EN = "okenable";
    public final static String GDB_PREF_PD_EN_V2 = "okenablev2";

    public final static String GDB_PREF_DO_DISPLAY_NAME = "displayName";

    public final static String GDB_PREF_CACHED_DEVICE_TYPE = "gdbdevicetype";
    public final static String GDB_PREF_CACHED_DEVICE_TYPE_GDB1 = "GDB1";
    public final static String GDB_PREF_CACHED_DEVICE_TYPE_GDB2 = "GDB2";

    public final static String GDB_PREF_HOTSPOT = "gdbhotspot";
    public final static String GDB_PREF_HOTSPOT_YES = "YES";
    public final static String GDB_PREF_HOTSPOT_NO = "NO";

    public final static String GDB_PREF_AUTOLOGOUT = "autologout";
    public final static String GDB_PREF_AUTOLOGOUT_YES = "YES";
    public final static String GDB_PREF_AUTOLOGOUT_NO = "NO";

    public final static String GDB_PREF_DISCOVER_MODE = "discovermode";
    public final static String GDB_PREF_DISCOVER_MODE_USE_BONJOUR = "discovermodebonjour";
    public final static String GDB_PREF_DISCOVER_MODE_USE_BACKEND = "discovermodebackend";
    public final static String GDB_PREF_DISCOVER_MODE_USE_DOMAIN_NAME = "discovermodedomain";
    public final static String GDB_PREF_DISCOVER_MODE_USE_STATIC_IP = "discovermodestaticip";

    public final static String GDB_PREF_DOMAIN_NAME = "domainname";
    public static boolean static_ip_config_changed = false;

    public final static String GDB_PREF_SERVICE_NAME = "servicename";
    /**
     * Both names hold the same key, so either one reads and writes the same stored entry.
     */
    public final static String GDB_PREF_STATITC_IP = "staticip";
    public final static String GDB_PREF_STATIC_IP = "staticip";

    public final static String GDB_PREF_STATIC_IP_IP1 = "sip1";
    public final static String GDB_PREF_STATIC_IP_IP2 = "sip2";
    public final static String GDB_PREF_STATIC_IP_IP3 = "sip3";
    public final static String GDB_PREF_STATIC_IP_IP4 = "sip4";

    public final static String GDB_BUY_LINK = "http://shop.vendor.example";
    public final static String GDB_TUTORIAL_LINK = "http://shop.vendor.example/index.html?section=getstarted";
    public final static String DO_GDB2_TROUBLESHOOT_LINK = "http://forum.vendor.example/troubleshoot-guide/";
    public final static String DO_COMPATIBILITY_CHECK = "http://forum.vendor.example/compatibility-check/";
    public final static String DO_IFTTT_INSTRUCTIONS = "http://forum.vendor.example/ifttt-setup-guide/";
    public final static String DO_DEVICES_ARRAY = "devicesArray";

    public final static int RESULT_CODE_CONNECTION_ACTIVITY_TO_MAIN_ACTIVITY = 100;
    public final static int RESULT_CODE_CONNECTION_ACTIVITY_TO_SETUP_HISTORY = 300;

    /**
     * Shared current device state; FirstTimeActivity sets it alongside the stored preferences.
     */
    public static DODeviceData gDeviceData;

    public final static int MAX_PASS_SIZE = 10;
    public final static int MIN_PASS_SIZE = 4;

    public final static String DO_DEVICE_ACCESS_POINT_ID = "deviceaccesspoint";
    public final static String DO_DEVICE_UPGRADE_TEMP_ID = "deviceupgrade";

    /**
     * Static, so the map lasts for the process and is shared by every activity; gAllDeviceIds
     * stays null until assigned.
     */
    public static HashMap<String, DODeviceData> gDeviceIdToDeviceData = new HashMap<String, DODeviceData>();
    public static ArrayList<String> gAllDeviceIds;

    public final static String DO_BACKEND_IP = "server.vendor.example";
    public final static int DO_BACKEND_MODE_PORT = 19811;
    /**
     * The box's address on its own Wi-Fi; the system property gdb.ap.address points it elsewhere.
     */
    public final static String DO_ACCESS_POINT_IP = System.getProperty("gdb.ap.address", "192.168.4.1");

    public void setControlProtocol(DOControlProtocolInterface protocol) {
        _protocol = protocol;
    }

    public DOControlProtocolInterface getControlProtocol() {
        return _protocol;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        /*
         * Open Aes once here so that it is ready before any encryption takes place.
         */
        Aes.open();

        String versionName;
        int versionCode;
        // Looks up this app's own package; the version name and code only feed the launch log
        // line.
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        versionName = packageInfo.versionName;
        versionCode = packageInfo.versionCode;
        Log.addEvent(
                "android:" + android.os.Build.VERSION.SDK_INT + " App launched " + versionName + "(" + versionCode
                        + ")", GDBApp.this);

        SharedPreferences prefs = GDBApp.this.getSharedPreferences(GDBApp.GDB_PREF_NAME, Context.MODE_PRIVATE);
        // The empty default makes a missing key and a stored empty string take the same path.
        String seedExist = prefs.getString(GDBApp.GDB_PREF_PD_SEED_V2, "");
        if (seedExist.equals("")) { // only runs while no seed has been stored yet

            // 32 random bytes are Base64 encoded so they fit a string preference: 44 characters,
            // plus the line break Base64.DEFAULT appends.
            SecureRandom sr = new SecureRandom();
            byte[] bytesSeed = new byte[32];
            sr.nextBytes(bytesSeed);

            String seed = Base64.encodeToString(bytesSeed, Base64.DEFAULT);

            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(GDBApp.GDB_PREF_PD_SEED_V2, seed);
            // The v2 entries are reset to empty in the same commit, so they start blank whenever a
            // new seed is made.
            editor.putString(GDBApp.GDB_PREF_PD_V2, "");
            editor.putString(GDBApp.GDB_PREF_PD_EN_V2, "");

            // commit writes synchronously, so the seed is stored before onCreate returns.
            editor.commit();
        }

        // Applies to every thread that has no handler of its own, so a crash on such a thread goes
        // through handleUncaughtException.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable e) {

                GDBApp.this.handleUncaughtException(thread, e);
            }
        });

    }

    /**
     * If there is any unhandled exception, log to file.
     */
    public void handleUncaughtException(Thread thread, Throwable e) {
        e.printStackTrace();

        // The stack trace was printed first so the logcat dump in extractLogToFile picks it up.
        Log.addEvent(e.getMessage(), GDBApp.this);
        extractLogToFile();

        // Status 1 ends the process here; the replaced default handler is never called.
        System.exit(1);
    }

    /**
     * Appends a header with Android version, device model and app version code, followed by the
     * dumped system log, to the eventhistory file in the app's private files directory.
     */
    private void extractLogToFile() {
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e2) {
        }
        String model = Build.MODEL;
        // Adds the manufacturer only when the model lacks it, e.g. model "X1" with manufacturer
        // "Acme" becomes "Acme X1".
        if (!model.startsWith(Build.MANUFACTURER))
            model = Build.MANUFACTURER + " " + model;

        File path = getFilesDir();
        File file = new File(path, "eventhistory");

        // Extract to file.
        InputStreamReader reader = null;
        FileWriter writer = null;
        try {
            // For Android 4.0 and earlier, you will get all app's log output, so filter it to
            // mostly limit it to your own app's output. In later versions, the filtering isn't needed.
            String cmd = (android.os.Build.VERSION.SDK_INT <= 15) ? "logcat -d -v time GDBApp:v dalvikvm:v System.err:v *:s"
                    : "logcat -d -v time";

            // get input stream
            Process process = Runtime.getRuntime().exec(cmd);
            // The -d flag makes logcat dump its buffer and exit, so the read loop below reaches
            // end of stream instead of waiting.
            reader = new InputStreamReader(process.getInputStream());

            // write output stream
            writer = new FileWriter(file, true); // appending to existing log file
            writer.write("Android version: " + android.os.Build.VERSION.SDK_INT + "\n");
            writer.write("Device: " + model + "\n");
            // info is null when the package lookup failed, and is then written as "(null)".
            writer.write("App version: " + (info == null ? "(null)" : info.versionCode) + "\n");

            char[] buffer = new char[10000];
            // Copies in chunks of up to 10000 chars until read returns -1; only the n chars
            // actually read are written.
            do {
                int n = reader.read(buffer, 0, buffer.length);
                if (n == -1)
                    break;
                writer.write(buffer, 0, n);
            } while (true);

            reader.close();
            writer.close();
        } catch (IOException e) {
            // Whichever streams were opened are closed and close errors ignored, so the crash path
            // still reaches exit.
            if (writer != null)
                try {
                    writer.close();
                } catch (IOException e1) {
                }
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e1) {
                }
        }
    }

    @Override
    public void onTerminate() {

        super.onTerminate();
    }

}
