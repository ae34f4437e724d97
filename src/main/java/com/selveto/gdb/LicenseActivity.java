/*
 * Shows the license text in a scrollable view and records the user's decision as a "transition"
 * state. Accepting goes through a Yes/No confirmation. The answer is written both to preferences
 * and to the shared GDBApp.gDeviceData object, which is then saved with its device id when one is
 * set. The cancel button writes INIT to preferences only, returns RESULT_OK and closes the screen.
 */
package com.selveto.gdb;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selveto.util.DOPreferences;
import com.selveto.util.DialogUtil;
import com.selveto.util.Log;

public class LicenseActivity extends Activity
{
    private Button _acceptButton;
    private Button _cancelButton;

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license);


        TextView licView=(TextView) findViewById(R.id.textViewLic);
        setTitle("License Agreement");
        // Without a scrolling movement method, license text longer than the view would be cut off
        // and could not be read.
        licView.setMovementMethod(new ScrollingMovementMethod());
		Log.addEvent("license agreement started",this);

        _acceptButton = (Button) findViewById(R.id.licAcceptButton) ;
        _acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
              // Tapping accept records nothing by itself; the state changes only once the
              // confirmation dialog reports a button.
              DialogUtil.showYesNo("By clicking Yes, I have read this Agreement and agree to the Terms and Conditions.",LicenseActivity.this,new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    // Any choice other than the positive button is treated as declining and
                    // resets the state to INIT.
                    if(which == DialogInterface.BUTTON_POSITIVE) {
                      // Preferences are written before the in-memory object, so the stored setting
                      // reads ACCEPTED even when no device record is saved below.
                      DOPreferences.commitSetting(LicenseActivity.this, "transition", "ACCEPTED");

                      GDBApp.gDeviceData.setTransitionState("ACCEPTED");
                      // The object is saved with its device id, so saving is skipped when the id
                      // is null or empty; preferences and memory still change.
                      if ((GDBApp.gDeviceData.getDeviceId() != null) &&
                          !GDBApp.gDeviceData.getDeviceId().equals("")) {
                              DODeviceData.saveCustomObject(LicenseActivity.this, GDBApp.gDeviceData,
                                      GDBApp.gDeviceData.getDeviceId());
                      }
                      finish();
                    }
                    else {
                      DOPreferences.commitSetting(LicenseActivity.this, "transition", "INIT");
                      GDBApp.gDeviceData.setTransitionState("INIT");

                      if ((GDBApp.gDeviceData.getDeviceId() != null) &&
                          !GDBApp.gDeviceData.getDeviceId().equals("")) {
                              DODeviceData.saveCustomObject(LicenseActivity.this, GDBApp.gDeviceData,
                                      GDBApp.gDeviceData.getDeviceId());
                      }
                      // Both branches close the activity, so any dialog answer ends the license
                      // screen.
                      finish();
                    }
                  }
              });
            }
        });

        _cancelButton = (Button) findViewById(R.id.licCancelButton) ;
        _cancelButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            // Only the preference is reset here; GDBApp.gDeviceData and any saved copy keep
            // whatever transition state they had.
            DOPreferences.commitSetting(LicenseActivity.this,"transition","INIT");
            Intent licenseIntent = new Intent();
            // The accept path never calls setResult, so it returns the default RESULT_CANCELED,
            // while cancelling reports RESULT_OK with an intent that has no extras.
            setResult(RESULT_OK, licenseIntent);
            finish();
          }
        });
    }
}
