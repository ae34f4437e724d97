/*
 * Runs firmware upgrade and factory reset for the GDB device from a screen that shows its firmware
 * version and MAC address. Blocking device calls through the control protocol run one at a time on
 * a single-thread executor, and their results are posted back to the main thread through a
 * Handler. HTTP work goes through a shared Volley queue, both to the firmware server and to the
 * device's upgrade endpoint on port 1984. An upgrade runs as a fixed chain: fetch the server's
 * latest version number, compare it with the device's version, ask the device which image it runs,
 * get the other image and its CRC-32, unlock the device, post the checksum and size, then PUT the
 * raw image. In hotspot mode both images are downloaded ahead of time into fields while the user
 * is on home WiFi, and sent after the user switches back to the device's WiFi.
 */
package com.selveto.gdb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.DODataRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.selveto.util.DialogClicked;
import com.selveto.util.DialogUtil;
import com.selveto.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareUpgradeActivity extends Activity {
    private static final String TAG = "FirmwareUpgradeActivity";

    /**
     * Set from the application object in onCreate before any click handler or background task can
     * use it; every blocking device call (version, MAC, unlock) goes through it on _executor.
     */
    private DOControlProtocolInterface _protocol = null;
    /**
     * One worker thread, so protocol calls run strictly in submission order and never overlap, and
     * none of them block the main thread.
     */
    private final ExecutorService _executor = Executors.newSingleThreadExecutor();
    /**
     * Built while the activity is constructed on the main thread, so runnables posted here run on
     * the UI thread and may touch views and dialogs.
     */
    private Handler _uihandler = new Handler();
    /**
     * Read once in onCreate; it builds every device URL with the fixed port 1984 and is compared
     * with the access-point address to choose the hotspot upgrade path.
     */
    private String _gdbIPAddress = "";
    /**
     * Shared queue from VolleySingleton. Response listeners call dialog and alert methods
     * directly, so they rely on the queue delivering on the main thread, which is Volley's
     * default.
     */
    private RequestQueue _queue = null;
    private final ScheduledExecutorService _worker = Executors.newSingleThreadScheduledExecutor();

    /**
     * Both images are cached here by downloadFirmwareOnlyWithoutUpgrading and read by
     * startUpgradeV2; they stay null until a full download of both succeeds, so startUpgradeV2
     * must only run after that.
     */
    private byte[] _response_user1_bin;
    private byte[] _response_user2_bin;
    /**
     * Values from java.util.zip.CRC32.getValue, an unsigned 32-bit result held in a long, so
     * always between 0 and 4294967295.
     */
    private long _crc_user1;
    private long _crc_user2;
    /**
     * Always equal to the length of the matching cached image array, since both are set from the
     * same response.
     */
    private int _imageSize_user1;
    private int _imageSize_user2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firmwareupgrade);

        // prepare
        _protocol = ((GDBApp)getApplication()).getControlProtocol();
        // Application context is passed so the singleton queue does not hold on to this activity.
        _queue = VolleySingleton.getInstance( getApplicationContext() ).getRequestQueue();
        // Depends on _protocol having been assigned just above; reordering these lines would
        // dereference null.
        _gdbIPAddress = _protocol.getGDBIPAddress();

        setTitle(GDBApp.gDeviceData.getDisplayName());

        final TextView versionText = (TextView) findViewById(R.id.firmwareversion);
        final TextView macText = (TextView) findViewById(R.id.macaddresstextview);

        // Reads the version and then the MAC on the executor; the first failure shows an alert and
        // returns, so the MAC is never requested when the version read fails.
        _executor.submit(new Runnable() {
            @Override
            public void run() {

                // Blocking device call; GDBVersion.gdbVersion is only read after it returns DO_OK.
                ERRORCODE ec = _protocol.getFirmwareVersionErrorCode();

                if( ec != ERRORCODE.DO_OK ) {
                    _uihandler.post(new Runnable(){
                        @Override
                        public void run() {
                            DialogUtil.showAlert("Error getting current firmware version", FirmwareUpgradeActivity.this);
                        }});
                    return;
                }
                _uihandler.post(new Runnable(){

                    @Override
                    public void run() {
                        versionText.setText("Firmware Version: " + GDBVersion.gdbVersion);
                    }});

                // The buffer holds 12 bytes for getMacAddress to fill, but only the first six are
                // shown.
                final byte[] mac = new byte[12];
                ec = _protocol.getMacAddress(mac);
                if( ec != ERRORCODE.DO_OK ) {
                    _uihandler.post(new Runnable(){
                        @Override
                        public void run() {
                            DialogUtil.showAlert("Error getting MAC address", FirmwareUpgradeActivity.this);
                        }});
                    return;
                }

                _uihandler.post(new Runnable(){

                    @Override
                    public void run() {
                        // Java formats a Byte with %02x as unsigned, so a byte of -85 prints as
                        // "ab" rather than a sign-extended value; six bytes give a colon-separated
                        // string such as "MAC Address:  0a:1b:2c:3d:4e:ab".
                        String s = String.format("MAC Address:  %02x:%02x:%02x:%02x:%02x:%02x",mac[0],mac[1],mac[2],mac[3],mac[4],mac[5]);
                        macText.setText(s);
                    }});
            }});

        // button to update firmware to the factory version
        Button fbButton = (Button) findViewById(R.id.firmwarefactory);
        // Factory-update flow: confirm the server is reachable, ask for confirmation, then flash
        // the factory image; the version value itself is ignored here, only success matters.
        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays on screen until either listener dismisses it.
                final ProgressDialog dialog = ProgressDialog.show(FirmwareUpgradeActivity.this, "", "Checking...");

                getLatestFirmwareVersion(FirmwareUpgradeActivity.this, new OnLatestFirmareListener() {
                    @Override
                    public void onLatestVersion(int version) {

                        // Hops from the Volley listener to the executor and straight back to the
                        // UI handler, so the prompt appears only after any protocol task already
                        // queued has finished.
                        _executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                _uihandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        DialogUtil.showYesNo("Are you sure you want to update the factory version?", FirmwareUpgradeActivity.this, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                if (i == DialogInterface.BUTTON_POSITIVE) {

                                                    // Only the positive button starts the update; any
                                                    // other button just closes the prompt.
                                                    startUpdateToFactory(FirmwareUpgradeActivity.this);
                                                }
                                            }
                                        });
                                    }
                                });

                            }
                        });
                    }

                    @Override
                    public void onError() {
                        // Called from the Volley error listener on the main thread, so the dialog
                        // can be dismissed here directly.
                        dialog.dismiss();
                        DialogUtil.showAlert("Error getting the latest firmware version number", FirmwareUpgradeActivity.this);
                    }
                });
            }
        });

        // the factory upgrade button is hidden
        fbButton.setVisibility(View.INVISIBLE);

        // upgrade button - compares the server's version.txt with the device version
        Button upgradeButton = (Button) findViewById(R.id.firmwareupgradebutton);
        // Chooses one of three paths: refuse when the protocol's backend mode is on, a two-network
        // flow when the phone is on the device's own access point with hotspot enabled, or a
        // direct flow when server and device are reachable together.
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a DOControlProtocol20 can report backend mode; any other protocol type
                // falls through to the other checks.
                if (_protocol instanceof DOControlProtocol20 && ((DOControlProtocol20) _protocol).getBackendEnable()) {
                    DialogUtil.showAlert("Firmware Upgrade is not supported on OneClick Internet Access Mode, Please switch to other modes to upgrade firmware.", FirmwareUpgradeActivity.this);
                } else if (_gdbIPAddress.equals(GDBApp.DO_ACCESS_POINT_IP) && (GDBApp.gDeviceData.getHotspotEnable().equals("YES"))) {
                    // Hotspot path: the user first moves to home WiFi so the server can be
                    // reached, and later back to the device's WiFi so the device can be reached;
                    // the images are cached in between.
                    DialogUtil.showInfo("Please switch your phone's WiFi to your home WiFi", FirmwareUpgradeActivity.this, new DialogClicked() {
                        @Override
                        public void okClicked() {
                            final ProgressDialog dialog = ProgressDialog.show(FirmwareUpgradeActivity.this, "", "Checking...");
                            // restore default network
                            if (android.os.Build.VERSION.SDK_INT >= 21) {
                                // On API 21 and above the process may be bound to a single
                                // network; passing null below unbinds it, so the version and image
                                // requests use the system default network.
                                Log.addEvent("firmware download: restore default network", FirmwareUpgradeActivity.this);
                                ConnectivityManager.setProcessDefaultNetwork(null);
                            }
                            // The latest version is fetched before any image is downloaded, so a
                            // server error stops the flow before the larger transfers start.
                            getLatestFirmwareVersion(FirmwareUpgradeActivity.this, new OnLatestFirmareListener() {
                                @Override
                                public void onLatestVersion(int latestV) {

                                    // Both images are fetched because which one to send is only
                                    // learned from the device later, after the phone has switched
                                    // back to its WiFi.
                                    downloadFirmwareOnlyWithoutUpgrading(FirmwareUpgradeActivity.this, new OnFirmwareDownloadCompletedListener() {
                                        @Override
                                        public void completed(Boolean downloadSuccess) {
                                            // On failure the downloader has already shown its
                                            // alert, so this path only closes the progress dialog.
                                            if (!downloadSuccess) {
                                                dialog.dismiss();
                                                return;
                                            }

                                            // Binds the process to the first network whose type
                                            // name is "WIFI" and that accepts the binding, so
                                            // later requests to the device go over WiFi rather
                                            // than another network.
                                            if (android.os.Build.VERSION.SDK_INT >= 21) {
                                                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                                                final Network[] netArray = cm.getAllNetworks();
                                                for (Network network : netArray) {
                                                    NetworkInfo networkInfo = cm.getNetworkInfo(network);
                                                    Log.v(TAG, networkInfo.getTypeName());
                                                    if (networkInfo.getTypeName().equals("WIFI")) {
                                                        // A failed bind is logged and the loop tries the
                                                        // next WiFi network; the first success ends the
                                                        // search, and if nothing binds the process stays
                                                        // unbound.
                                                        if (ConnectivityManager.setProcessDefaultNetwork(network)) {
                                                            Log.addEvent("setDefaultNetwork Success", FirmwareUpgradeActivity.this);
                                                            break;
                                                        } else {
                                                            Log.addEvent("setDefaultNetwork failed", FirmwareUpgradeActivity.this);
                                                        }
                                                    }
                                                }
                                            }

                                            // Device checks only start after the user confirms the
                                            // switch, since the version read needs the device to
                                            // be reachable.
                                            DialogUtil.showInfo("Please switch your phone's WiFi to GDB2 WiFi with the format GDB2_xxxxxx", FirmwareUpgradeActivity.this, new DialogClicked() {
                                                @Override
                                                public void okClicked() {
                                                    _executor.submit(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            // Refreshes the device version after the network
                                                            // switch instead of relying on the value read in
                                                            // onCreate.
                                                            ERRORCODE ec = _protocol.getFirmwareVersionErrorCode();
                                                            if (ec != ERRORCODE.DO_OK) {
                                                                _uihandler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        dialog.dismiss();
                                                                        DialogUtil.showAlert("Error getting the current firmware version from the device", FirmwareUpgradeActivity.this);
                                                                    }
                                                                });
                                                                return;
                                                            }
                                                            Log.v(TAG, "" + GDBVersion.gdbVersion);

                                                            // Only a strictly newer server version offers an
                                                            // upgrade: server 12 against device 11 prompts,
                                                            // while 12 against 12 or 13 shows the "latest"
                                                            // alert.
                                                            if (latestV > GDBVersion.gdbVersion) {
                                                                _uihandler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        dialog.dismiss();
                                                                        DialogUtil.showYesNo("Are you sure you want to upgrade the firmware?", FirmwareUpgradeActivity.this, new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                                if (i == DialogInterface.BUTTON_POSITIVE) {

                                                                                    // Uses the images cached by the download above
                                                                                    // rather than fetching again over the device's
                                                                                    // network.
                                                                                    startUpgradeV2(FirmwareUpgradeActivity.this);

                                                                                }
                                                                            }
                                                                        });
                                                                    }
                                                                });
                                                            } else {
                                                                _uihandler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        dialog.dismiss();
                                                                        DialogUtil.showAlert("Your firmware is the latest", FirmwareUpgradeActivity.this);
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });
                                }

                                @Override
                                public void onError() {
                                    dialog.dismiss();
                                    DialogUtil.showAlert("Error getting the latest firmware version number", FirmwareUpgradeActivity.this);
                                }
                            });
                        }
                    });
                } else {
                    // Direct path: the server and the device are both reachable without switching
                    // networks, so the image is downloaded only after the device names its running
                    // image.
                    final ProgressDialog dialog = ProgressDialog.show(FirmwareUpgradeActivity.this, "", "Checking...");
                    getLatestFirmwareVersion(FirmwareUpgradeActivity.this, new OnLatestFirmareListener() {
                        @Override
                        public void onLatestVersion(final int latestV) {

                            _executor.submit(new Runnable() {
                                @Override
                                public void run() {

                                    // Runs on the executor because it blocks; latestV is captured
                                    // as final so the runnable can use it.
                                    ERRORCODE ec = _protocol.getFirmwareVersionErrorCode();
                                    if (ec != ERRORCODE.DO_OK) {
                                        _uihandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                                DialogUtil.showAlert("Error getting current firmware version", FirmwareUpgradeActivity.this);
                                            }
                                        });
                                        return;
                                    }
                                    Log.v(TAG, "" + GDBVersion.gdbVersion);

                                    // Same strict comparison as the hotspot path: for example 12
                                    // against 11 prompts, 11 against 11 does not.
                                    if (latestV > GDBVersion.gdbVersion) {
                                        _uihandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                                DialogUtil.showYesNo("Are you sure you want to upgrade the firmware?", FirmwareUpgradeActivity.this, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        if (i == DialogInterface.BUTTON_POSITIVE) {

                                                            // startUpgrade asks the device which image it runs,
                                                            // then downloads and sends the other one.
                                                            startUpgrade(FirmwareUpgradeActivity.this);
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        _uihandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                                DialogUtil.showAlert("Your firmware is the latest", FirmwareUpgradeActivity.this);
                                            }
                                        });
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError() {
                            dialog.dismiss();
                            DialogUtil.showAlert("Error getting the latest firmware version number", FirmwareUpgradeActivity.this);
                        }
                    });
                }
            }
        });

        Button factoryReset = (Button) findViewById(R.id.factoryreset);
        // Asks for confirmation first; only the positive button calls factoryReset.
        factoryReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showYesNo("Are you sure you want to do factory reset for this device?", FirmwareUpgradeActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            factoryReset();
                        }
                    }
                });
            }
        });
    }

    /**
     * Unlocks the device on the executor, then posts the reset command to its upgrade endpoint;
     * the progress dialog stays up until a Volley listener closes it.
     */
    public void factoryReset() {
        final ProgressDialog dialog = ProgressDialog.show(FirmwareUpgradeActivity.this, "", "Factory reset");

        _executor.submit(new Runnable() {
            @Override
            public void run() {
                // The reset command is only sent once unlock returns DO_OK; otherwise an alert is
                // shown and nothing is posted.
                if (_protocol.updateUnlockMode(true) != ERRORCODE.DO_OK) {
                    _uihandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            DialogUtil.showAlert("Factory reset failed, authentication error", FirmwareUpgradeActivity.this);
                        }
                    });
                    return;
                }
                // Unlike the upgrade URLs, host and port both come from the protocol here, so with
                // port 1984 the request goes to host:1984/upgrade?command=fctrst.
                final String urlString = String.format("http://%s:%d/upgrade?command=fctrst", _protocol.getGDBIPAddress(), _protocol.getPort());

                JSONObject jsonObj = null;
                try {
                    // The body is an empty JSON object; the catch only logs, leaving jsonObj null.
                    jsonObj = new JSONObject("{}");
                } catch (JSONException e) {

                    Log.addEvent("error:factory reset bad inputJsonObj", FirmwareUpgradeActivity.this);
                }

                // Built and queued on the executor thread; its listeners still run on the queue's
                // delivery thread.
                JsonRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, urlString, jsonObj,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.v(TAG, "success");
                                _uihandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        DialogUtil.showAlert("Factory reset success", FirmwareUpgradeActivity.this);
                                    }
                                });
                            }
                        },

                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                // A failed request still ends in the same success alert, after a
                                // one-second delay and one more post to the same handler.
                                _uihandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        _uihandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                                DialogUtil.showAlert("Factory reset success", FirmwareUpgradeActivity.this);
                                            }
                                        });
                                    }
                                }, 1 * 1000);
                            }
                        });
                _queue.add(jsonRequest);
            }
        });
    }

    /**
     * Callback for getLatestFirmwareVersion: exactly one of the two methods is called for each
     * request.
     */
    public interface OnLatestFirmareListener {
        void onLatestVersion(int version);
        void onError();
    }

    /**
     * Reports true only after both images and their checksums are stored, and false on the first
     * failed download.
     */
    public interface OnFirmwareDownloadCompletedListener {
        void completed(Boolean success);
    }

    /**
     * Fetches a plain-text version number from the firmware server and reports it, or an error, to
     * the listener; the context argument is unused and alerts use this activity.
     */
    private void getLatestFirmwareVersion(final Context context, final OnLatestFirmareListener listener) {
        String versionURL = "http://firmware.example/firmware/version.txt";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, versionURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.v(TAG, response);
                        int version;
                        try {
                            // Surrounding whitespace is trimmed, so "12\n" parses as 12, while
                            // text such as "v12" or an empty body throws and is reported through
                            // onError.
                            version = Integer.parseInt(response.trim());
                        } catch (NumberFormatException e) {
                            Log.addEvent("error:getLatestFirmwareVersion", FirmwareUpgradeActivity.this);
                            listener.onError();
                            return;
                        }
                        listener.onLatestVersion(version);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.addEvent("error:getLatestFirmwareVersion", FirmwareUpgradeActivity.this);
                listener.onError();
            }
        });
        // Ten-second timeout per attempt, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        _queue.add(stringRequest);
    }

    /**
     * Asks the device which image it runs and flashes the factory build of the other one;
     * responses naming neither image, and request errors, leave the flow silently stopped.
     */
    private void startUpdateToFactory(final Context context) {
        String getUpgradeUserInfoURL = "http://" + _gdbIPAddress + ":1984/upgrade?command=getuser";

        JsonRequest request = new JsonObjectRequest(Request.Method.GET, getUpgradeUserInfoURL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String user = response.getString("user_bin");
                            // The image not currently running is the one written: "user1.bin"
                            // selects image 2 and "user2.bin" selects image 1.
                            if (user.equals("user1.bin")) {
                                downloadFirmwareFactory(context, 2);
                            } else if (user.equals("user2.bin")) {
                                downloadFirmwareFactory(context, 1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        _queue.add(request);
    }

    // upgrade using the firmware images downloaded beforehand
    private void startUpgradeV2(final Context context) {

        // Same device query as startUpgrade, but sends the image cached by
        // downloadFirmwareOnlyWithoutUpgrading instead of downloading one.
        String getUpgradeUserInfoURL = "http://" + _gdbIPAddress + ":1984/upgrade?command=getuser";
        final ProgressDialog dialog = ProgressDialog.show(FirmwareUpgradeActivity.this, "", "Get upgrade info from GDB device...");
        Log.addEvent("start firmware upgrade", this);

        JsonRequest request = new JsonObjectRequest(Request.Method.GET, getUpgradeUserInfoURL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String user = response.getString("user_bin");
                            if (user.equals("user1.bin")) {
                                dialog.dismiss();
                                // Device runs image 1, so image 2's cached bytes, CRC and size are
                                // sent; all three must come from the same slot or the device's
                                // checksum would not match.
                                sendChecksumAndLength(_response_user2_bin, _crc_user2, _imageSize_user2);
                            } else if (user.equals("user2.bin")) {
                                dialog.dismiss();
                                sendChecksumAndLength(_response_user1_bin, _crc_user1, _imageSize_user1);
                            }

                        } catch (JSONException e) {
                            // A missing "user_bin" key lands here and is shown as an info error
                            // rather than crashing.
                            e.printStackTrace();
                            dialog.dismiss();
                            DialogUtil.showAlert("Error getting upgrade info from GDB device", FirmwareUpgradeActivity.this);
                            Log.addEvent("firmware upgrade: Error getting upgrade info from GDB device", FirmwareUpgradeActivity.this);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failure reaching the device's getuser command.
                Log.addEvent("firmware upgrade: Error getting upgrade info from GDB remote device", FirmwareUpgradeActivity.this);
                dialog.dismiss();
                DialogUtil.showAlert("Error getting upgrade info from GDB remote device", FirmwareUpgradeActivity.this);

            }
        });
        _queue.add(request);
    }

    /**
     * Asks the device which image it is running, then downloads and sends the other image through
     * downloadFirmware.
     */
    private void startUpgrade(final Context context) {
        String getUpgradeUserInfoURL = "http://" + _gdbIPAddress + ":1984/upgrade?command=getuser";
        final ProgressDialog dialog = ProgressDialog.show(FirmwareUpgradeActivity.this, "", "Get upgrade info from GDB device...");
        Log.addEvent("start firmware upgrade", this);

        JsonRequest request = new JsonObjectRequest(Request.Method.GET, getUpgradeUserInfoURL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getString throws JSONException when "user_bin" is absent, which
                            // sends control to the catch below.
                            String user = response.getString("user_bin");
                            if (user.equals("user1.bin")) {
                                dialog.dismiss();
                                downloadFirmware(context, 2);
                            } else if (user.equals("user2.bin")) {
                                dialog.dismiss();
                                downloadFirmware(context, 1);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            dialog.dismiss();
                            DialogUtil.showAlert("Error getting upgrade info from GDB device", FirmwareUpgradeActivity.this);
                            Log.addEvent("firmware upgrade: Error getting upgrade info from GDB device", FirmwareUpgradeActivity.this);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.addEvent("firmware upgrade: Error getting upgrade info from GDB remote device", FirmwareUpgradeActivity.this);
                dialog.dismiss();
                DialogUtil.showAlert("Error getting upgrade info from GDB remote device", FirmwareUpgradeActivity.this);

            }
        });
        _queue.add(request);
    }

    /**
     * Downloads the factory build of the given image number from a separate server folder,
     * computes its CRC-32 and hands it to sendChecksumAndLength; user is 1 or 2.
     */
    private void downloadFirmwareFactory(Context context, int user) {
        // The image number goes into the file name, so user 2 requests "11/user2.4096.new.6.bin"
        // on the firmware server.
        String firmwareURL = "http://firmware.example/firmware/11/" + "user" + user + ".4096.new.6.bin";

        final ProgressDialog dialog = ProgressDialog.show(FirmwareUpgradeActivity.this, "", "Downloading Firmware...");

        // Request a byte[] response from the provided URL
        DODataRequest byteRequest = new DODataRequest(Request.Method.GET, firmwareURL, null,
                null, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {


                dialog.dismiss();
                Log.v(TAG, "" + response.length);
                // Integer.toHexString sign-extends a negative byte, so 0xE9 is logged as
                // "ffffffe9"; these lines only log the image length and first eight bytes.
                Log.v(TAG, "" + Integer.toHexString(response[0]));
                Log.v(TAG, "" + Integer.toHexString(response[1]));
                Log.v(TAG, "" + Integer.toHexString(response[2]));
                Log.v(TAG, "" + Integer.toHexString(response[3]));
                Log.v(TAG, "" + Integer.toHexString(response[4]));
                Log.v(TAG, "" + Integer.toHexString(response[5]));
                Log.v(TAG, "" + Integer.toHexString(response[6]));
                Log.v(TAG, "" + Integer.toHexString(response[7]));

                // calculate checksum
                CRC32 crc = new CRC32();
                // Checksums the whole image in one call; getValue returns the unsigned result as a
                // long.
                crc.update(response);

                Log.v(TAG, "java crc32 0x" + Long.toHexString(crc.getValue()));

                // The image length goes out as the size, so checksum and size always describe the
                // exact bytes that sendBinary later uploads.
                sendChecksumAndLength(response, crc.getValue(), response.length);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                dialog.dismiss();
                DialogUtil.showAlert("Error downloading firmware from the server", FirmwareUpgradeActivity.this);
            }
        });
        _queue.add(byteRequest);
    }

    /**
     * Downloads image 1 and then image 2 in sequence, storing each image with its CRC-32 and size
     * in fields, and calls the listener once with the overall result.
     */
    private void downloadFirmwareOnlyWithoutUpgrading(final Context context, final OnFirmwareDownloadCompletedListener listener) {

        final ProgressDialog dialog = ProgressDialog.show(FirmwareUpgradeActivity.this, "", "Downloading Firmware...");

        // Only the plain server folder is used here, not the factory subfolder.
        String firmwareURL = "http://firmware.example/firmware/" + "user1.4096.new.6.bin";

        // Request a byte[] response from the provided URL
        DODataRequest byteRequest = new DODataRequest(Request.Method.GET, firmwareURL, null,
                null, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {

                dialog.dismiss();
                Log.v(TAG, "" + response.length);
                Log.v(TAG, "" + Integer.toHexString(response[0]));
                Log.v(TAG, "" + Integer.toHexString(response[1]));
                Log.v(TAG, "" + Integer.toHexString(response[2]));
                Log.v(TAG, "" + Integer.toHexString(response[3]));
                Log.v(TAG, "" + Integer.toHexString(response[4]));
                Log.v(TAG, "" + Integer.toHexString(response[5]));
                Log.v(TAG, "" + Integer.toHexString(response[6]));
                Log.v(TAG, "" + Integer.toHexString(response[7]));

                // Stored before the second download starts; if that download then fails, image 1
                // stays cached while image 2 keeps its previous value.
                _response_user1_bin = response;

                // calculate checksum
                CRC32 crc = new CRC32();
                crc.update(response);

                // The CRC and size are stored from the same response array, keeping image,
                // checksum and size consistent per image.
                _crc_user1 = crc.getValue();
                _imageSize_user1 = response.length;

                //Download the other bin file;
                String firmwareURL = "http://firmware.example/firmware/" + "user2.4096.new.6.bin";

                // Request a byte[] response from the provided URL
                DODataRequest byteRequest = new DODataRequest(Request.Method.GET, firmwareURL, null,
                        null, new Response.Listener<byte[]>() {
                    // Listener for image 2, queued from inside image 1's listener so the two
                    // downloads never run at the same time.
                    @Override
                    public void onResponse(byte[] response) {

                        dialog.dismiss();
                        Log.v(TAG, "" + response.length);
                        Log.v(TAG, "" + Integer.toHexString(response[0]));
                        Log.v(TAG, "" + Integer.toHexString(response[1]));
                        Log.v(TAG, "" + Integer.toHexString(response[2]));
                        Log.v(TAG, "" + Integer.toHexString(response[3]));
                        Log.v(TAG, "" + Integer.toHexString(response[4]));
                        Log.v(TAG, "" + Integer.toHexString(response[5]));
                        Log.v(TAG, "" + Integer.toHexString(response[6]));
                        Log.v(TAG, "" + Integer.toHexString(response[7]));

                        _response_user2_bin = response;

                        CRC32 crc = new CRC32();
                        crc.update(response);

                        _crc_user2 = crc.getValue();
                        _imageSize_user2 = response.length;

                        // Reached only when both downloads succeeded, which is what allows
                        // startUpgradeV2 to read all six fields.
                        listener.completed(true);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        dialog.dismiss();
                        DialogUtil.showAlert("Error downloading the firmware", FirmwareUpgradeActivity.this);
                        // Failure of the second download.
                        listener.completed(false);
                    }
                });
                _queue.add(byteRequest);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                dialog.dismiss();
                DialogUtil.showAlert("Error downloading firmware", FirmwareUpgradeActivity.this);
                // Failure of the first download; the second is never requested.
                listener.completed(false);
            }
        });
        // Queues image 1 only; image 2 is queued from its success listener.
        _queue.add(byteRequest);

    }

    /**
     * Same as downloadFirmwareFactory but reads from the plain firmware folder: user 1 fetches
     * "user1.4096.new.6.bin", checksums it and starts the upload.
     */
    private void downloadFirmware(Context context, int user) {
        String firmwareURL = "http://firmware.example/firmware/" + "user" + user + ".4096.new.6.bin";

        final ProgressDialog dialog = ProgressDialog.show(FirmwareUpgradeActivity.this, "", "Downloading Firmware...");

        // Request a byte[] response from the provided URL
        DODataRequest byteRequest = new DODataRequest(Request.Method.GET, firmwareURL, null,
                null, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {


                dialog.dismiss();
                Log.v(TAG, "" + response.length);
                Log.v(TAG, "" + Integer.toHexString(response[0]));
                Log.v(TAG, "" + Integer.toHexString(response[1]));
                Log.v(TAG, "" + Integer.toHexString(response[2]));
                Log.v(TAG, "" + Integer.toHexString(response[3]));
                Log.v(TAG, "" + Integer.toHexString(response[4]));
                Log.v(TAG, "" + Integer.toHexString(response[5]));
                Log.v(TAG, "" + Integer.toHexString(response[6]));
                Log.v(TAG, "" + Integer.toHexString(response[7]));

                // calculate checksum
                CRC32 crc = new CRC32();
                crc.update(response);

                Log.v(TAG, "java crc32 0x" + Long.toHexString(crc.getValue()));

                // Starts the unlock, checksum and upload sequence with the freshly downloaded
                // bytes.
                sendChecksumAndLength(response, crc.getValue(), response.length);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                dialog.dismiss();
                DialogUtil.showAlert("Error downloading firmware from the server", FirmwareUpgradeActivity.this);
            }
        });
        _queue.add(byteRequest);
    }


    // bitwise CRC-32 over the first msgLen bytes of message
    int crc32b(byte[] message, int msgLen) {
        // Reads only the first msgLen bytes, so msgLen must not exceed message.length; a zero or
        // negative msgLen skips the loop and returns 0, since ~0xFFFFFFFF is 0.
        int byte1, crc, mask;

        int i = 0;
        // Starts from all ones and inverts at the end, the standard CRC-32 setup, so for the ASCII
        // bytes "123456789" it returns 0xCBF43926, the same bits java.util.zip.CRC32 gives.
        crc = 0xFFFFFFFF;

        while (msgLen > 0) {
            // Masking with 0xFF stops a negative byte from sign-extending into the upper 24 bits
            // of the register.
            byte1 = message[i] & 0xFF;
            crc = crc ^ byte1;
            for (int j = 7; j >= 0; j--) {
                // -(crc & 1) is 0 when the low bit is 0 and -1 (all ones) when it is 1, so the
                // polynomial is XORed in only for odd values, without a branch.
                mask = -(crc & 1);
                // The unsigned shift >>> brings in zeros from the left; a signed >> would copy the
                // sign bit and give a wrong checksum.
                crc = (crc >>> 1) ^ (0xEDB88320 & mask);
            }
            i = i + 1;
            msgLen--;

        }
        // Returned as an int, so a checksum of 0xCBF43926 shows as a negative number; it equals
        // the low 32 bits of CRC32.getValue.
        return ~crc;
    }

    /**
     * Unlocks the device, posts the checksum and size to the start command, then uploads the image
     * with sendBinary; the progress dialog opened here is closed only by the unlock failure or by
     * the upload hand-off.
     */
    private void sendChecksumAndLength(final byte[] data, final long checksum, final int imageSize) {
        final ProgressDialog dialog = ProgressDialog.show(FirmwareUpgradeActivity.this, "", "Updating firmware...");

        _executor.submit(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor because updateUnlockMode blocks; the start command is only
                // sent after it returns DO_OK.
                ERRORCODE errorcode = _protocol.updateUnlockMode(true);
                if (errorcode != ERRORCODE.DO_OK) {
                    _uihandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            DialogUtil.showAlert("Error unlock the device", FirmwareUpgradeActivity.this);
                        }
                    });
                } else {
                    Log.v(TAG, "error code is " + errorcode);
                    String sendChecksumURL = "http://" + _gdbIPAddress + ":1984/upgrade?command=start";
                    Log.v(TAG, "start upload with checksum");
                    // The checksum goes in as an unsigned decimal, so a CRC of 0xCBF43926 with
                    // 480000 bytes gives {"checksum":3421780262, "imagesize": 480000}.
                    String jsonString = "{\"checksum\":" + checksum + ", \"imagesize\": " + imageSize + "}";
                    Log.v(TAG, jsonString);

                    JSONObject jsonObj = null;
                    try {
                        // If parsing fails the catch only logs and jsonObj stays null.
                        jsonObj = new JSONObject(jsonString);
                    } catch (JSONException e) {
                        Log.addEvent("Error: sendChecksumAndLength jsonObj", FirmwareUpgradeActivity.this);
                    }

                    // The upload is started only from the error listener below; a successful
                    // response here just logs and leaves the dialog open.
                    JsonRequest request = new JsonObjectRequest(Request.Method.POST, sendChecksumURL, jsonObj,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.v(TAG, "success");

                                }
                            }, new Response.ErrorListener() {

                        // With the 5-second timeout and no retries, a request the device never
                        // answers ends here about 5 seconds in; the image is then sent 15 seconds
                        // later, roughly 20 seconds after the request was queued.
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // send the image after 15 seconds
                            _uihandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    dialog.dismiss();
                                    sendBinary(data);
                                }
                            }, 15 * 1000);

                        }
                    });
                    // Zero retries, so a timeout moves on to the upload path right away instead of
                    // sending the start command again.
                    request.setRetryPolicy(new DefaultRetryPolicy(
                            5 * 1000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    _queue.add(request);
                }
            }
        });
    }

    /**
     * Uploads the raw image bytes with PUT to the device's root path on port 1984 and reports the
     * result.
     */
    private void sendBinary(byte[] data) {
        final ProgressDialog dialog = ProgressDialog.show(FirmwareUpgradeActivity.this, "", "Updating firmware transferring data...");
        String binaryURL = "http://" + _gdbIPAddress + ":1984";
        Map<String, String> params = new HashMap<String, String>();
        params.put("Accept", "application/json");
        params.put("Content-Type", "application/json");
        // The length value matches the body exactly, for example a 480000-byte image gives
        // "480000".
        params.put("Content-Length", "" + data.length);
        // The map is passed to DODataRequest together with the body.
        DODataRequest request = new DODataRequest(Request.Method.PUT, binaryURL, data, params,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        dialog.dismiss();

                        // Any response counts as success; the response bytes are not inspected.
                        DialogUtil.showAlert("Firmware upgraded successfully", FirmwareUpgradeActivity.this);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.addEvent("firmware upgrade failed with sendBinary", FirmwareUpgradeActivity.this);
                dialog.dismiss();
                Log.v(TAG, error.toString());
                DialogUtil.showAlert("Firmware upgraded failed. Please power cycle the GDB remote device and try again.", FirmwareUpgradeActivity.this);
            }
        });

        // Twenty-second timeout with one retry; with the default backoff multiplier the retry gets
        // a longer timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(
                20 * 1000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        _queue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tasks already queued still run, but any later submit to a shut-down executor throws
        // RejectedExecutionException.
        _executor.shutdown();
        _worker.shutdown();
    }
}
