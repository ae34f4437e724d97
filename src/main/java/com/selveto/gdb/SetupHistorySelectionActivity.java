/*
 * Lets the user choose one of three device setup paths from a radio group, and usually reports
 * RESULT_OK back to the calling screen. Choice 0 starts ScreenSlideActivity for a result; when
 * that returns OK, a flag makes onResume close this screen as well. Choices 1 and 2 write the
 * transition and hotspot values both to preferences and to the shared GDBApp.gDeviceData, and save
 * that data when it has a device id. Choice 1 then shows an info dialog, and choice 2 starts
 * access-point setup and closes.
 */
package com.selveto.gdb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selveto.util.DOPreferences;
import com.selveto.util.DialogClicked;
import com.selveto.util.DialogUtil;

public class SetupHistorySelectionActivity extends Activity {

	/**
	 * Set only in onActivityResult and read in onResume, which runs after the result is delivered,
	 * so this screen closes as soon as it is shown again.
	 */
	private Boolean _needToPopToRoot = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setuphistoryselection);
	
		Button btnUserselectsetupmode = (Button) findViewById(R.id.buttonsaveuserselection);
		btnUserselectsetupmode.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				RadioGroup rgp = (RadioGroup) findViewById(R.id.radioGroupselectdevice);
				int selectedRadioButtonId = rgp.getCheckedRadioButtonId();
				// The index follows the order of children in the layout. With nothing checked, the
				// id is -1, no view is found and the index is -1, so no branch runs.
				int indexOfSelectedId = rgp.indexOfChild((RadioButton) findViewById(selectedRadioButtonId));

				if(indexOfSelectedId==0)
				{
					Intent intent = new Intent(SetupHistorySelectionActivity.this, ScreenSlideActivity.class);
					// onActivityResult checks for request code 100.
					startActivityForResult(intent, 100);
				}
				else if(indexOfSelectedId==1)//Select Client
				{
					DOPreferences.commitSetting(SetupHistorySelectionActivity.this, "transition", "TRANSITION_USER_SELECT_CLIENT_MODE");
					DOPreferences.commitSetting(SetupHistorySelectionActivity.this, "gdbhotspot",
							"NO");

					GDBApp.gDeviceData.setTransitionState("TRANSITION_USER_SELECT_CLIENT_MODE");

					GDBApp.gDeviceData.setHotspotEnable("NO");
					// Saving is skipped unless a non-empty device id exists, and that id is the
					// save key.
					if(GDBApp.gDeviceData.getDeviceId()!=null && !GDBApp.gDeviceData.getDeviceId().equals("")) {
						DODeviceData.saveCustomObject(SetupHistorySelectionActivity.this, GDBApp.gDeviceData,GDBApp.gDeviceData.getDeviceId());
					}
					// The result is set and the screen closed only once OK is tapped.
					DialogUtil.showInfo("Please pull down to refresh in 'My Devices' screen. The device will automatically show up if it has been added to your home network.", SetupHistorySelectionActivity.this, new DialogClicked() {
						public void okClicked() {
							Intent returnIntent = new Intent();
							setResult(RESULT_OK, returnIntent);
							finish();
						}
					});
				}
				else if(indexOfSelectedId==2)//Hotspot
				{
					DOPreferences.commitSetting(SetupHistorySelectionActivity.this, "transition", "TRANSITION_USER_SELECT_ACCESS_POINT");
					DOPreferences.commitSetting(SetupHistorySelectionActivity.this, "gdbhotspot",
							"YES");

					GDBApp.gDeviceData.setTransitionState("TRANSITION_USER_SELECT_ACCESS_POINT");

					GDBApp.gDeviceData.setHotspotEnable("YES");
					if(GDBApp.gDeviceData.getDeviceId()!=null && !GDBApp.gDeviceData.getDeviceId().equals("")) {
						DODeviceData.saveCustomObject(SetupHistorySelectionActivity.this, GDBApp.gDeviceData,GDBApp.gDeviceData.getDeviceId());
					}
					ProgramAccessPointActivity.addAccessPointDevice(SetupHistorySelectionActivity.this);
					// This screen closes right after access-point setup starts, and no result is
					// set here.
					finish();
				}

			}

		});

		setTitle("Device Setup");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(_needToPopToRoot) {
			Intent returnIntent = new Intent();
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, or a non-OK result, leave the flag false, so the screen stays open.
		if(requestCode == 100 && resultCode == RESULT_OK) {
			_needToPopToRoot = true;
		}

	}

	@Override
	public void onBackPressed() {
		// Back also reports RESULT_OK, the same result a completed choice gives.
		Intent returnIntent = new Intent();
		setResult(RESULT_OK, returnIntent);
		super.onBackPressed();
	}

}
