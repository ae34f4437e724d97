/*
 * Reads the box's relay closing mode and click interval on a background thread and shows them. On
 * Save it checks the interval, then writes the mode and after it the interval. Protocol calls run
 * on one worker thread in submission order. Their outcome is posted back to the UI thread, where
 * each pair of calls produces a single alert.
 */
package com.selveto.gdb;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import com.selveto.util.DialogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The relay closing mode and the default button click interval (1 to 6 seconds) of the box.
 */
public class SwitchClosingTimeSettingActivity extends Activity {

	private DOControlProtocolInterface _protocol;
	private final ExecutorService _executor = Executors.newSingleThreadExecutor();
	private Handler _uihandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.switchclosingtime);
		setTitle("Switch Closing Time");
		_protocol = ((GDBApp) getApplication()).getControlProtocol();

		final Switch modeSwitch = (Switch) findViewById(R.id.relayclosingmodeswitch);
		final EditText intervalText = (EditText) findViewById(R.id.clickintervaledit);

		_executor.submit(new Runnable() {
			public void run() {
				// The boxed Boolean array matches the protocol's out-parameter type; these
				// defaults are never shown, since a failed read skips setting the fields.
				final Boolean[] mode = new Boolean[] {false};
				final int[] interval = new int[] {0};
				// && skips the interval read once the mode read has failed.
				final boolean read = _protocol.readRelayClosingMode(mode) == ERRORCODE.DO_OK
						&& _protocol.readRelayClosingInterval(interval) == ERRORCODE.DO_OK;
				_uihandler.post(new Runnable() {
					public void run() {
						if (read) {
							modeSwitch.setChecked(mode[0]);
							intervalText.setText("" + interval[0]);
						} else {
							DialogUtil.showAlert("Failed to read the settings, network is bad", SwitchClosingTimeSettingActivity.this);
						}
					}
				});
			}
		});

		Button saveButton = (Button) findViewById(R.id.saveclosingtime);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int entered;
				try {
					entered = Integer.parseInt(intervalText.getText().toString().trim());
				} catch (NumberFormatException e) {
					entered = 0; // not a number: refused below like any value outside 1 to 6
				}
				final int seconds = entered;
				// Both ends are inclusive: 1 and 6 pass, while 0 and 7 are refused.
				if (seconds < 1 || seconds > 6) {
					DialogUtil.showAlert("Click interval must be 1 to 6 seconds", SwitchClosingTimeSettingActivity.this);
					return;
				}
				// The switch goes to the box as 1 for on and 0 for off.
				final int mode = modeSwitch.isChecked() ? 1 : 0;
				_executor.submit(new Runnable() {
					public void run() {
						// The interval is written only if the mode write succeeded. A failed
						// interval write after a good mode write still reports failure, with the
						// mode already changed.
						final boolean saved = _protocol.updateRelayClosingMode(mode) == ERRORCODE.DO_OK
								&& _protocol.updateDefaultButtonClickInterval(seconds) == ERRORCODE.DO_OK;
						_uihandler.post(new Runnable() {
							public void run() {
								DialogUtil.showAlert(saved ? "Saved switch closing time successfully."
										: "Failed to save the settings, please try again", SwitchClosingTimeSettingActivity.this);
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
		_executor.shutdown();
	}
}
