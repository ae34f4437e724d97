/*
 * Edits the label of the device held in GDBApp.gDeviceData, which must be set before this screen
 * opens, and opens the discovery mode screen.
 */
package com.selveto.gdb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selveto.util.DialogUtil;

/**
 * Device settings from the list: the device's label and its discovery mode.
 */
public class UpdateDeviceLabelActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devicelabel);
		setTitle(GDBApp.gDeviceData.getDisplayName());

		final EditText labelText = (EditText) findViewById(R.id.devicelabeledit);
		labelText.setText(GDBApp.gDeviceData.getDisplayName());

		Button saveButton = (Button) findViewById(R.id.savedevicelabel);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trimmed before the check, so a label made only of spaces counts as empty.
				String label = labelText.getText().toString().trim();
				if (label.equals("")) {
					DialogUtil.showAlert("Label can not be empty.", UpdateDeviceLabelActivity.this);
					return;
				}
				// The shared device object changes in place, then is stored under its id so the
				// new name survives a restart.
				GDBApp.gDeviceData.setDisplayName(label);
				DODeviceData.saveCustomObject(UpdateDeviceLabelActivity.this, GDBApp.gDeviceData,
						GDBApp.gDeviceData.getDeviceId());
				finish();
			}
		});

		Button discoveryButton = (Button) findViewById(R.id.devicediscoverymode);
		discoveryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(UpdateDeviceLabelActivity.this, StaticIpActivity.class);
				// Starts the discovery mode screen with the extra from set to deviceLabel.
				intent.putExtra("from", "deviceLabel");
				startActivity(intent);
			}
		});
	}
}
