/*
 * Guides the phone through giving a GDB device the name and password of a home WiFi network, while
 * the phone is joined to the device's own access point. On creation it picks the device address
 * and starts a WiFi scan whose results fill the SSID field's drop-down list. The Join button
 * checks the input and the phone's current WiFi, then sendSSID runs on a single-thread executor:
 * it binds the process to WiFi, opens or reuses the control protocol, unlocks the device and posts
 * the credentials with Volley. Depending on the reply it either reports success or waits 30
 * seconds and polls the device through checkWifiConfigStatus. Results from background threads
 * reach the screen by posting to the main-thread handler, and the shared protocol field is reset
 * to null once an attempt ends.
 */
package com.selveto.gdb;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.selveto.util.DOPreferences;
import com.selveto.util.DialogClicked;
import com.selveto.util.DialogUtil;
import com.selveto.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the permission callback so the result of the location request made with code 100 in
 * checkPermission arrives in onRequestPermissionsResult.
 */
public class ProgramSSIDFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback  {

    private static final String TAG = "ProgramSSIDFragment";
    /**
     * Session with the device, or null when none is open. sendSSID creates one against the
     * access-point address when it is null, and the reply handlers turn unlock mode off and clear
     * it again.
     */
    private DOControlProtocolInterface _protocol = null;
    /**
     * One worker thread, so the blocking protocol calls (verifyPass and both updateUnlockMode
     * calls) run off the main thread, one at a time, in the order they were submitted.
     */
    private final ExecutorService _executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the looper of the thread that constructs the fragment. Runnables posted here touch
     * dialogs and views, which must happen on that thread.
     */
    private Handler _uihandler = new Handler();
    /**
     * Set in onCreate and used to build every request URL on port 1984.
     */
    private String _gdbIPAddress = "";
    private RequestQueue _queue = null;
    /**
     * Runs only the delayed status check, 30 seconds after a credential post that failed with a
     * message.
     */
    private final ScheduledExecutorService _worker = Executors.newSingleThreadScheduledExecutor();

    /**
     * Set true by create(). onCreate reads it to ignore any protocol the app already holds, so a
     * new setup always starts against the access-point address.
     */
    private Boolean _newSetup = false;
    /**
     * Set when the access-point activity returns RESULT_OK. onResume then finishes the host
     * activity with RESULT_OK too.
     */
    private Boolean _needToPopToRoot = false;

    private WifiManager mWifiManager = null;
    private List<ScanResult> mScanResults = null;
    /**
     * Backing list for the SSID drop-down. The scan receiver appends unique SSIDs across every
     * scan, and the list is only emptied in onCreate.
     */
    private List<String> wifiList = new ArrayList<>();

    private AutoCompleteTextView ssidEditText = null;

    private ArrayAdapter<String> adapter = null;

    /**
     * Incremented on every denied or cancelled location request.
     */
    private int _userDeniedCount = 0;


    /**
     * Factory for the new-setup flow. The flag is set before the fragment is attached, so onCreate
     * sees it.
     */
    public static ProgramSSIDFragment create() {
        ProgramSSIDFragment nwf = new ProgramSSIDFragment();
        nwf.setNewSetupFlag(true);
        return nwf;
    }

    /**
     * Has an effect only if it is called before onCreate, because onCreate is the only place that
     * reads _newSetup.
     */
    public void setNewSetupFlag(Boolean value) {
        _newSetup = value;
    }

    /**
     * Order matters here. The protocol is fetched and possibly dropped before the address is
     * chosen from it, and the scan receiver is registered before startScan so the broadcast for
     * this scan is not missed. onDestroy unregisters the same receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain protocol for communication with device
        _protocol = ((GDBApp)getActivity().getApplicationContext()).getControlProtocol();

        // A new setup starts without a protocol
        if (_newSetup)
            _protocol = null;

        // Shared request queue built from the application context, so requests are not tied to
        // this activity's context.
        _queue = VolleySingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue();

        // Use the device's IP address, or the factory default address without a protocol
        if (_protocol != null) {
            _gdbIPAddress = _protocol.getGDBIPAddress();
        } else {
            _gdbIPAddress = GDBApp.DO_ACCESS_POINT_IP;
        }

        // Starts each fragment instance with an empty suggestion list before the first scan
        // arrives.
        wifiList.clear();
        mWifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        getActivity().registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        mWifiManager.startScan();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = null;

        rootView = (ViewGroup) inflater.inflate(R.layout.fragmentwificlientprogram, container, false);

        // The SSID field is kept as a field because checkPermission and the scan receiver use it.
        // The password field is only read inside the Join handler, so a final local is enough.
        ssidEditText = (AutoCompleteTextView) rootView.findViewById(R.id.clientssid);
        final EditText passwordEditText = (EditText) rootView.findViewById(R.id.clientpassword);

        // Suggestions appear after a single typed character.
        ssidEditText.setThreshold(1);

        // The adapter wraps wifiList itself. The scan receiver builds a new adapter over the same
        // list when new results arrive while the field has focus.
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, wifiList);

        ssidEditText.setAdapter(adapter);

        // Check the permission and show the scanned networks when the field is clicked
        ssidEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "wifilist:" + wifiList.size());
                checkPermission();
            }
        });



        ssidEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v,boolean hasFocus)
            {
                if (hasFocus)
                {
                    // on focus
                    Log.v(TAG, "wifilist:" + wifiList.size());
                    checkPermission();
                }
            }
        });


        // Join runs its checks in this order, and any failure shows an alert and returns without
        // contacting the device: internet mode, empty fields, password length, then the phone's
        // current WiFi.
        Button btn = (Button) rootView.findViewById(R.id.submitclientssid);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getActivity().getSharedPreferences("gdb_preference",
                        Context.MODE_PRIVATE);
                // The mode comes from the "gdb_preference" store. The value "discovermodebackend"
                // blocks programming, and a missing key reads as "" and passes.
                String mode = prefs.getString("discovermode", "");
                if (mode.equals("discovermodebackend")) {
                    DialogUtil.showAlert("Please turn off internet mode to program SSID and password",
                            getActivity());
                    return;
                }

                String ssid = ssidEditText.getText().toString();
                String password = passwordEditText.getText().toString();

                if (ssid == null || password == null ||
                        ssid.equals("") || password.equals("")) {
                    DialogUtil.showAlert("Network Name(SSID) or Password is empty", getActivity());
                    return;
                }

                // Rejects only lengths above 64. A 64-character password passes and a 65-character
                // one is refused. The length is measured before trimming.
                if (password.length() > 64) {
                    DialogUtil.showAlert("Password must be less than 64 characters", getActivity());
                    return;
                }


                // WifiManager returns the SSID in quotes, for example "\"HomeNet\"", or "<unknown
                // ssid>" when it cannot be read. Unreadable values are let through. Otherwise the
                // name must contain GDB, so "\"HomeNet\"" is refused here.
                String currentSSID = mWifiManager.getConnectionInfo().getSSID();
                Log.v(TAG, "currentSSID:" + currentSSID);
                Log.addEvent("currentSSID:" + currentSSID, getActivity());

                // An unknown SSID is accepted as well as a GDB one
                if (currentSSID == null ||
                        currentSSID.equals("<unknown ssid>") ||
                        currentSSID.trim().contains("GDB")) { // pass test
                } else {
                    Log.addEvent("error on ssid:" + currentSSID, getActivity());
                    DialogUtil.showAlert("Make sure your phone's WiFi is connected to GDB's WiFi.",
                            getActivity());
                    return;
                }


                // Surrounding spaces are removed only now, after the empty and length checks ran
                // on the raw text.
                ssid = ssid.trim();
                password = password.trim();
                sendSSID(ssid, password);

            }
        });

        Button btn1 = (Button) rootView.findViewById(R.id.tryaccesspointbutton);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), ProgramAccessPointActivity.class);
                intent.putExtra("caller", "guide");
                // Request code 800 is matched in onActivityResult.
                startActivityForResult(intent, 800);
            }
        });


        return rootView;
    }

    /**
     * Asks the device for its station status with a GET to the cstatus command and turns the reply
     * into a message. A failed request gets the same LED question as STATION_GOT_IP. Both paths
     * turn unlock mode off, clear _protocol and undo the process network binding, so this must run
     * while the protocol from sendSSID is still set.
     */
    public void checkWifiConfigStatus () {
        String requestString = "http://" + _gdbIPAddress + ":1984/client?command=cstatus";
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), "","Checking Wifi Connection Status");
        Log.addEvent("checkWifiConfigStatus", getActivity());

        JsonObjectRequest cstatusReq = new JsonObjectRequest(Request.Method.GET,requestString,null,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Stays 0 when "Status" or "status" is missing from the reply, and is then
                // compared with the status constants like any value from the device.
                Integer stationStatus = 0;
                try {
                    JSONObject statusObject = response.getJSONObject("Status");
                    stationStatus = statusObject.getInt("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Locking is queued on the executor behind any pending protocol work instead of
                // blocking this callback.
                _executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        _protocol.updateUnlockMode(false);
                        _protocol = null;
                    }
                });

                Log.addEvent("program ssid error code " + stationStatus, getActivity());

                // A final copy is needed so the posted runnable can read the status.
                final Integer finalStatus = stationStatus;
                _uihandler.post(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println(finalStatus);
                        if (finalStatus == GDB_STATION_SATUS.STATION_WRONG_PASSWORD) {
                            DialogUtil.showAlert("Wrong Password, Please try again", getActivity());
                        } else if (finalStatus == GDB_STATION_SATUS.STATION_NO_AP_FOUND) {
                            DialogUtil.showAlert("Cannot find the the SSID you provided, please try again", getActivity());
                        } else if (finalStatus == GDB_STATION_SATUS.STATION_GOT_IP) {
                            // Records that the device is no longer acting as a hotspot before
                            // asking about the LED.
                            DOPreferences.commitSetting(getActivity(), "gdbhotspot", "NO");
                            DialogUtil.showYesNo("Is the LED on the GDB device solid green? If it is not solid green, check your WiFi SSID and password and try again.", getActivity(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only a Yes answer saves the PROGRAM_CLIENT_SUCCESS
                                    // transition, stores the device data under its id and closes
                                    // the host with RESULT_OK. No leaves the user on this screen
                                    // to try again.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // Set the next transition state
                                        DOPreferences.commitSetting(getActivity(), "transition", "PROGRAM_CLIENT_SUCCESS");
                                        GDBApp.gDeviceData.setTransitionState("PROGRAM_CLIENT_SUCCESS");
                                        DODeviceData.saveCustomObject(getActivity(), GDBApp.gDeviceData, GDBApp.gDeviceData.getDeviceId());
                                        Intent output = new Intent();
                                        getActivity().setResult(Activity.RESULT_OK, output);
                                        getActivity().finish();
                                    }
                                }});
                        } else {
                            DialogUtil.showAlert("Error code" + String.valueOf(finalStatus) + "check your router's SSID and password and please try again", getActivity());

                        }
                    }
                });
                dialog.dismiss();
                // Clears the process-wide binding to WiFi made in sendSSID, so later traffic uses
                // the system's default network again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Log.addEvent("restore default network 5", getActivity());
                    ConnectivityManager.setProcessDefaultNetwork(null);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                _executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        _protocol.updateUnlockMode(false);
                        _protocol = null;
                    }
                });

                Log.addEvent("program ssid success2", getActivity());

                _uihandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DOPreferences.commitSetting(getActivity(), "gdbhotspot", "NO");
                        DialogUtil.showYesNo("Is the LED on the GDB device solid green? If it is not solid green, check your WiFi SSID and password and try again.", getActivity(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // Set the next transition state
                                    DOPreferences.commitSetting(getActivity(), "transition", "PROGRAM_CLIENT_SUCCESS");
                                    GDBApp.gDeviceData.setTransitionState("PROGRAM_CLIENT_SUCCESS");
                                    DODeviceData.saveCustomObject(getActivity(), GDBApp.gDeviceData, GDBApp.gDeviceData.getDeviceId());
                                    Intent output = new Intent();
                                    getActivity().setResult(Activity.RESULT_OK, output);
                                    getActivity().finish();
                                }
                            }});
                    }
                });
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Log.addEvent("restore default network 6", getActivity());
                    ConnectivityManager.setProcessDefaultNetwork(null);
                }

                dialog.dismiss();
            }
        });
        // 5000 ms first timeout and one retry. With a backoff multiplier of 1, Volley doubles the
        // timeout to 10000 ms for the retry, so the error handler can take about 15 seconds to
        // run.
        cstatusReq.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));

        _queue.add(cstatusReq);

    }

    /**
     * Shows a progress dialog at once and does the rest on _executor. Every exit path dismisses
     * the dialog, though the reply that waits 30 seconds for checkWifiConfigStatus does so only
     * after that delay.
     */
    public void sendSSID(final String ssid, String password) {

        // Indicate that something is happening
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), "","Joining " + ssid);

        // JSONObject.quote adds the surrounding quotes and escapes characters, so an SSID such as
        // Home"1 becomes "Home\"1" and the body stays valid JSON. The token is a fixed value sent
        // with every request.
        final String body = "{\"Request\":{" +
                "\"Station\":{" +
                "\"Connect_Station\":{" +
                "\"ssid\":" + JSONObject.quote(ssid) + ", " +
                "\"password\":" + JSONObject.quote(password) + "," +
                "\"token\":\"1234567890123456789012345678901234567890\"" +
                "}" +
                "}" +
                "}" +
                "}";

        final String requestString = "http://" + _gdbIPAddress + ":1984/" + "config?command=wifi";


        // Runs on the executor because verifyPass and updateUnlockMode block, and those calls must
        // not run on the main thread.
        Runnable backgroundtask = new Runnable() {
            @Override
            public void run() {

                // Walks all networks and binds the process to the first WIFI one that accepts the
                // binding. Networks of other types are skipped, and a failed binding is logged
                // before the loop tries the next WIFI entry. Every exit path below clears this
                // binding again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().
                            getSystemService(Context.CONNECTIVITY_SERVICE);
                    for (final Network network : connectivityManager.getAllNetworks()) {
                        final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                        Log.v(TAG, networkInfo.getTypeName());
                        if (networkInfo.getTypeName().equals("WIFI")) {
                            boolean result = ConnectivityManager.setProcessDefaultNetwork(network);
                            if (result == true) {
                                Log.addEvent("setDefaultNetwork Success",getActivity() );
                                break;
                            } else {
                                Log.addEvent("setDefaultNetwork failed", getActivity());
                            }
                        }
                    }
                }

                // Without a protocol, connect to the factory default address
                if (_protocol == null) {

                    // Use the factory default IP address
                    DONetwork network = new DONetwork(GDBApp.DO_ACCESS_POINT_IP, 1984);
                    // Opens a fresh session to the access-point address on port 1984 when no
                    // protocol exists, and must pass the password check before any unlock.
                    _protocol = new DOControlProtocol20(network);

                    // Verify handshake
                    if (_protocol.verifyPass("111111") != ERRORCODE.DO_OK) {
                        // The failure message depends on the phone's current SSID. A name
                        // containing "GDB2_" gets the Error 5 advice, and any other name gets
                        // Error 1.
                        _uihandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                if (mWifiManager.getConnectionInfo().getSSID().contains("GDB2_")) {
                                    Log.addEvent("program ssid, verify default pass failed, 5 Error", getActivity());
                                    DialogUtil.showAlert("Error 5: Please turn on Airplane mode for your phone. Then turn on your phone's WiFi while still keep Airplane mode on. Connect your phone's WiFi to GDB's WiFi. Click 'Join' button to try again." +
                                            "Turn off Airplane mode once the setup is done. If the problem remains, contact us at support@helpdesk.example", getActivity());
                                } else {
                                    Log.addEvent("program ssid, verify default pass failed, 1 Error", getActivity());
                                    DialogUtil.showAlert("Error 1: Make sure your phone's WiFi is connected to GDB's WiFi. If the problem remains, contact us at support@helpdesk.example", getActivity());
                                }
                            }
                        });
                        // Cleared so the next Join builds a new session instead of reusing one
                        // that failed verification.
                        _protocol = null;
                        // Restore the default network binding
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Log.addEvent("restore default network 1", getActivity());
                            ConnectivityManager.setProcessDefaultNetwork(null);
                        }

                        return;
                    }
                }


                // Send unlock request
                if (_protocol.updateUnlockMode(true) != ERRORCODE.DO_OK) {
                    // Unlocking failed, so the credentials are never posted. The session is
                    // dropped and the binding is undone before returning.
                    _uihandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.addEvent("unlock gdb failed", getActivity());
                            dialog.dismiss();
                            DialogUtil.showAlert("Error 2: Make sure your phone's WiFi is connected to GDB's WiFi and click 'Join' button to try again. If the problem remains, contact us at support@helpdesk.example", getActivity());
                        }
                    });
                    _protocol = null;

                    // Restore the default network binding
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Log.addEvent("restore default network 2", getActivity());
                        ConnectivityManager.setProcessDefaultNetwork(null);
                    }

                    return;
                }

                // If parsing fails, the event is logged and jsonBody stays null.
                JSONObject jsonBody = null;
                try {
                    jsonBody = new JSONObject(body);
                } catch (JSONException e) {
                    Log.addEvent("error: sendSSID json", getActivity());
                }

                // Volley delivers these callbacks on the main thread. Protocol calls are therefore
                // sent back to _executor, and dialog calls go through the handler.
                JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,requestString,jsonBody,new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        System.out.println(response);
                        _uihandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.addEvent("program ssid success1", getActivity());
                                dialog.dismiss();
                                DialogUtil.showAlert("Success", getActivity());

                            }
                        });

                        // After a successful post, unlock mode is turned off, the session is
                        // dropped and the network binding is cleared, all on the executor.
                        _executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                _protocol.updateUnlockMode(false);
                                _protocol = null;

                                // Restore the default network binding
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    Log.addEvent("restore default network 3", getActivity());
                                    ConnectivityManager.setProcessDefaultNetwork(null);
                                }

                            }
                        });



                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failure without a message is reported as Error 3 at once. Locking and
                        // clearing the session are queued on the executor, and the binding is
                        // cleared here.
                        if (error.getMessage() == null) {
                            Log.addEvent("error 3: program ssid error null", getActivity());
                            _executor.submit(new Runnable() {
                                @Override
                                public void run() {
                                    _protocol.updateUnlockMode(false);
                                    _protocol = null;
                                }
                            });
                            _uihandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();

                                    DialogUtil.showAlert("Error 3: Make sure your phone's WiFi is connected to GDB's WiFi and click 'Join' button to try again. If the problem remains, contact us at support@helpdesk.example", getActivity());
                                }
                            });

                            // Restore the default network binding
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Log.addEvent("restore default network 4", getActivity());
                                ConnectivityManager.setProcessDefaultNetwork(null);
                            }

                            return;

                        }



                            // A failure with a message keeps the session and network binding open.
                            // After 30 seconds the dialog is dismissed and checkWifiConfigStatus
                            // runs, and that method closes both.
                            if (error != null && error.getMessage() !=null) {
                                Log.v(TAG, "z1:" + error.getMessage());

                            if (error.networkResponse != null) {
                                Log.v(TAG, "z2:" + error.networkResponse.statusCode);
                            }
                                // The delay runs on _worker, and the work is posted to the main
                                // thread because it dismisses the dialog and opens a new one.
                                _worker.schedule(new Runnable() {
                                    @Override
                                    public void run() {
                                        _uihandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                                // Check connection status.
                                                checkWifiConfigStatus();
                                            }
                                        });
                                    }
                                }, 30, TimeUnit.SECONDS);


                        }

                    }
                });
                // Same timing as the status request: 5 s, then one retry at 10 s.
                req.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));

                _queue.add(req);
            }
        };
        _executor.submit(backgroundtask);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the access-point activity started with code 800 is handled here.
        if (requestCode == 800) {

            if (resultCode == Activity.RESULT_OK) {

                // Finishing is deferred to onResume, which runs after a fragment's
                // onActivityResult when control returns from the other activity.
                _needToPopToRoot = true;

            }
        }
    }

    @Override
    public void onResume () {
        super.onResume();

        if (_needToPopToRoot) {


            Intent output = new Intent();
            getActivity().setResult(Activity.RESULT_OK, output);
            getActivity().finish();
        }
    }

    /**
     * Unregisters the receiver registered in onCreate. shutdown() refuses new tasks but does not
     * cancel ones already queued.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mWifiScanReceiver);
        _executor.shutdown();
        _worker.shutdown();
    }


    // Collects SSIDs from the WiFi scan results.
    private final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        // Runs on the main thread for every completed scan. It appends new SSIDs and, if the field
        // has focus, refreshes the drop-down.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any other action is ignored, though only the scan-results action was registered.
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                mScanResults = mWifiManager.getScanResults();

                for (ScanResult result :mScanResults)
                {
                    Log.d(TAG, result.SSID);
                    Log.d(TAG, result.BSSID);
                    Log.d(TAG, result.frequency + "");

                    // Skip GDB access points, 5 GHz networks, duplicates and empty SSIDs.
                    Pattern p = Pattern.compile("GDB2_......");

                    // find() searches the whole SSID, so any name containing "GDB2_" followed by
                    // six more characters is left out. Frequencies are in MHz, so 2437 is kept and
                    // 5180 is skipped.
                    Matcher m = p.matcher(result.SSID) ;


                    if (!m.find() && result.frequency < 5000 && !wifiList.contains(result.SSID) && !result.SSID.equals ("")) {
                        wifiList.add(result.SSID);
                    }



                    // One refresh is posted per scan result, not once per scan. Each refresh that
                    // runs while the field has focus builds a new adapter over wifiList and
                    // reopens the drop-down.
                    _uihandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ssidEditText.hasFocus()) {
                                Log.v(TAG, "BroadcastReceiver");
                                Log.v(TAG, "wifilist:" + wifiList.size());
                                Log.v(TAG, ssidEditText.getAdapter().getCount() + "");
                                adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, wifiList);
                                ssidEditText.setAdapter(adapter);
                                ssidEditText.showDropDown();
                            }
                        }
                    });
                }


            }
        }
    };




    /**
     * On Android 8.0 (API 26) and later, scan results need ACCESS_FINE_LOCATION. When scanning is
     * allowed, a new scan starts and the drop-down opens at once with the SSIDs already collected,
     * and new ones arrive later through the receiver.
     */
    private void checkPermission() {
        // On Android 8.0 or above, location permission is needed for the scan results.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                Log.addEvent("requesting permission for WiFi", getActivity());
                // True after the user has denied the permission before without choosing not to be
                // asked again. The explanation dialog then makes the request only after OK is
                // pressed.
                if (shouldShowRequestPermissionRationale(
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    DialogUtil.showInfo( "For Android 8 and later, location permission is required for accessing the WiFi info. You can turn off location permission after the initial setup.", getActivity(), new DialogClicked() {
                        @Override
                        public void okClicked ()
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // Request code 100 is the only code onRequestPermissionsResult
                                // handles.
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                            }
                        }
                        });
                } else {
                    // No explanation needed, we can request the permission.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                }
            } else {
                // Permission had been granted
                Log.addEvent("permission for WiFi enabled 1", getActivity());
                mWifiManager.startScan();
                ssidEditText.showDropDown();
            }
        } else {
            // No permission check needed
            Log.addEvent("permission for WiFi enabled 2", getActivity());
            mWifiManager.startScan();
            ssidEditText.showDropDown();
        }
    }


    /**
     * A grant starts a new scan and opens the drop-down. A denial only increments
     * _userDeniedCount, so the next tap or focus asks again through checkPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        Log.v(TAG, "onRequestPermissionsResult");
        switch (requestCode) {
            case 100: {
                // An empty grantResults array, from a cancelled request, falls to the denial
                // branch.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.v(TAG, "onRequestPermissionsResult: start scan again");
                    // Scan again
                    mWifiManager.startScan();

                    // Posted so the drop-down opens after this callback returns. It shows whatever
                    // wifiList holds at that point, before the new scan completes.
                    _uihandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.v(TAG, "wifilist:" + wifiList.size());
                            ssidEditText.showDropDown();

                        }
                    });



                } else {
                    Log.v(TAG, "onRequestPermissionsResult: denied");

                    _userDeniedCount++;

                }
                return;
            }


        }
    }

}
