/*
 * Presents a one-time device setup screen whose single button reads the chosen radio option and
 * acts on it. Each press first stores the discovery mode and hotspot preferences. Then, by the
 * option's position in its group, it either records the device type and transition state in stored
 * preferences and in the shared GDBApp.gDeviceData, or opens the purchase page in a browser. The
 * caller gets RESULT_OK when the screen is closed by the back key or by the info dialog's OK
 * button.
 */
package com.selveto.gdb;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selveto.util.DOPreferences;
import com.selveto.util.DialogClicked;
import com.selveto.util.DialogUtil;
import com.selveto.util.Log;

public class FirstTimeActivity extends Activity {

    /**
     * Called when the activity is first created.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.first);

        Button btn_saveoptionsettingdevice = (Button) findViewById(R.id.buttonsavedeviceoption);

        btn_saveoptionsettingdevice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroupselectdevice);

                // Returns -1 when no option is checked; findViewById then gives null and
                // indexOfChild gives -1, so no branch below runs, though the two settings below
                // are still written.
                int mSelected = rg.getCheckedRadioButtonId();
                RadioButton button = (RadioButton) findViewById(mSelected);

                // Branches key off the child position, not the view id, so the order of the
                // buttons in the layout decides what 0, 1 and 2 mean.
                int rid = rg.indexOfChild(button);

                // Written on every press, even for the buy link, before the choice is looked at.
                DOPreferences.commitSetting(FirstTimeActivity.this, GDBApp.GDB_PREF_DISCOVER_MODE,
                        GDBApp.GDB_PREF_DISCOVER_MODE_USE_BONJOUR);
                DOPreferences.commitSetting(FirstTimeActivity.this, GDBApp.GDB_PREF_HOTSPOT, GDBApp.GDB_PREF_HOTSPOT_NO);

                if (rid == 0) {
                    // GDB 2.0 remote
                    DOPreferences.commitSetting(FirstTimeActivity.this, GDBApp.GDB_PREF_TRANSITION,
                            GDBApp.GDB_PREF_TRANSITION_HAVEONE);

                    DOPreferences.commitSetting(FirstTimeActivity.this, GDBApp.GDB_PREF_CACHED_DEVICE_TYPE,
                            GDBApp.GDB_PREF_CACHED_DEVICE_TYPE_GDB2);

                    // The in-memory copy is set alongside the stored setting so the running
                    // session sees the new state without rereading preferences.
                    GDBApp.gDeviceData.setTransitionState(GDBApp.GDB_PREF_TRANSITION_HAVEONE);
                    GDBApp.gDeviceData.setCachedDeviceType(GDBApp.GDB_PREF_CACHED_DEVICE_TYPE_GDB2);

                    Log.addEvent("selected GDB 2.0 device", FirstTimeActivity.this);

                    // Finishes without setResult, so the caller gets the default cancelled result;
                    // the log call after finish still runs because finish does not return early.
                    FirstTimeActivity.this.finish();

                    Log.addEvent("FirstTimeActivity finish", FirstTimeActivity.this);
                } else if (rid == 1) { // GDB 1.0
                    DOPreferences.commitSetting(FirstTimeActivity.this, GDBApp.GDB_PREF_TRANSITION,
                            GDBApp.GDB_PREF_TRANSITION_HAVEONE);

                    DOPreferences.commitSetting(FirstTimeActivity.this, GDBApp.GDB_PREF_CACHED_DEVICE_TYPE,
                            GDBApp.GDB_PREF_CACHED_DEVICE_TYPE_GDB1);

                    GDBApp.gDeviceData.setTransitionState(GDBApp.GDB_PREF_TRANSITION_HAVEONE);
                    GDBApp.gDeviceData.setCachedDeviceType(GDBApp.GDB_PREF_CACHED_DEVICE_TYPE_GDB1);

                    // The activity stays open until the dialog's OK is pressed; only then are
                    // RESULT_OK set and the activity finished.
                    DialogUtil.showInfo(
                            "Please pull down to refresh in 'My Devices' screen. The device will automatically show up if it has been added to your home network.",
                            FirstTimeActivity.this, new DialogClicked() {

                                public void okClicked() {
                                    Intent returnIntent = new Intent();
                                    FirstTimeActivity.this.setResult(RESULT_OK, returnIntent);
                                    FirstTimeActivity.this.finish();
                                }
                            });

                    Log.addEvent("selected GDB 1.0 device", FirstTimeActivity.this);
                } else if (rid == 2) { // buy a new one
                    Log.addEvent("selected buy a new one link", FirstTimeActivity.this);
                    // Opens the page in a browser and leaves this screen open.
                    Uri u = Uri.parse(GDBApp.GDB_BUY_LINK);
                    Intent i = new Intent(Intent.ACTION_VIEW, u);
                    startActivity(i);
                }
            }
        });

        this.setTitle("Device Setup");
    }

    @Override
    protected void onStop() {

        Log.addEvent("FirstTimeActivity onStop", FirstTimeActivity.this);

        super.onStop();
    }

    @Override
    protected void onDestroy() {

        Log.addEvent("FirstTimeActivity onDestroy", FirstTimeActivity.this);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();

        // The result must be set before super.onBackPressed finishes the activity, so a back press
        // also reports RESULT_OK.
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
    }
}
