/*
 * Reads the box's developer mode when the screen opens and writes the switch's state back on Save.
 * Both protocol calls run on one background thread, so a save always follows the initial read.
 * Their results are posted to the UI thread through the Handler. GDBDeveloperMode.mode holds the
 * last known mode across screens.
 */
package com.selveto.gdb;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import com.selveto.util.DialogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows and switches the box's developer mode.
 */
public class DeveloperModeActivity extends Activity {

	private DOControlProtocolInterface _protocol;
	/**
	 * A single thread keeps the read and any saves strictly in submission order.
	 */
	private final ExecutorService _executor = Executors.newSingleThreadExecutor();
	/**
	 * Created while the activity is built on the main thread, so work posted to it runs there.
	 */
	private Handler _uihandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.developermode);
		setTitle("Developer Mode");
		_protocol = ((GDBApp) getApplication()).getControlProtocol();

		final Switch modeSwitch = (Switch) findViewById(R.id.developermodeswitch);
		_executor.submit(new Runnable() {
			public void run() {
				final ERRORCODE error = _protocol.readDeveloperMode();
				_uihandler.post(new Runnable() {
					public void run() {
						if (error == ERRORCODE.DO_OK) {
							// The switch takes GDBDeveloperMode.mode only after the read succeeds;
							// on failure it keeps the state the layout gave it.
							modeSwitch.setChecked(GDBDeveloperMode.mode);
						} else {
							DialogUtil.showAlert("Failed to read developer mode", DeveloperModeActivity.this);
						}
					}
				});
			}
		});

		Button saveButton = (Button) findViewById(R.id.savedevelopermode);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Read on the UI thread before submitting, since Android views are not meant to be
				// touched from the worker.
				final Boolean enable = modeSwitch.isChecked();
				_executor.submit(new Runnable() {
					public void run() {
						final ERRORCODE error = _protocol.updateDeveloperMode(enable);
						_uihandler.post(new Runnable() {
							public void run() {
								if (error == ERRORCODE.DO_OK) {
									// The shared mode changes only after the box confirmed it, so
									// a failed save leaves the last known value in place.
									GDBDeveloperMode.mode = enable;
									DialogUtil.showAlert("Saved developer mode successfully.", DeveloperModeActivity.this);
								} else if (error == ERRORCODE.DO_ERROR_VERSION_TOO_LOW) {
									DialogUtil.showAlert("Please upgrade your firmware to have this feature.", DeveloperModeActivity.this);
								} else {
									DialogUtil.showAlert("Failed to save developer mode", DeveloperModeActivity.this);
								}
							}
						});
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// shutdown lets a queued task finish but accepts no new ones.
		_executor.shutdown();
	}
}
