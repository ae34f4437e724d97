/*
 * Checks the typed password locally, then asks the box through the app's control protocol on a
 * background thread. On success the password is stored encrypted in the app preferences with a
 * flag marking it remembered. The activity then finishes, so the previous screen resumes. A wrong
 * password or any other failure only shows an alert and leaves the user here to retry.
 */
package com.selveto.gdb;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selveto.util.DialogUtil;
import com.selveto.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asks for the box's password, verifies it with the box and remembers it encrypted, then returns
 * to the connection screen, which verifies the remembered password and opens the main control
 * screen for its result (so Back from there goes back to the device list).
 */
public class EnterpasswordActivity extends Activity {

	private final ExecutorService _executor = Executors.newSingleThreadExecutor();
	private Handler _uihandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enterpassword);
		setTitle("Enter Password");

		final EditText passwordText = (EditText) findViewById(R.id.editTextPassword);
		Button button = (Button) findViewById(R.id.buttonEnterPassword);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String password = passwordText.getText().toString();
				// Empty input gets its own message before the length check, which would also
				// refuse it.
				if (password.equals("")) {
					DialogUtil.showAlert("Password can not be empty.", EnterpasswordActivity.this);
					return;
				} else if (password.length() < GDBApp.MIN_PASS_SIZE || password.length() > GDBApp.MAX_PASS_SIZE) {
					DialogUtil.showAlert("Password must be " + GDBApp.MIN_PASS_SIZE + " to " + GDBApp.MAX_PASS_SIZE
							+ " characters.", EnterpasswordActivity.this);
					return;
				}
				// Fetched at click time, so a protocol set up after this screen opened is still
				// used.
				final DOControlProtocolInterface protocol = ((GDBApp) getApplication()).getControlProtocol();
				if (protocol == null) {
					DialogUtil.showAlert("network is bad", EnterpasswordActivity.this);
					return;
				}
				_executor.submit(new Runnable() {
					public void run() {
						final ERRORCODE error = protocol.verifyPass(password);
						_uihandler.post(new Runnable() {
							public void run() {
								// The result is handled on the UI thread because it shows dialogs
								// and finishes the activity.
								passwordVerified(protocol, password, error);
							}
						});
					}
				});
			}
		});
	}

	private void passwordVerified(DOControlProtocolInterface protocol, String password, ERRORCODE error) {
		Log.addEvent("Enter password result " + error, this);
		if (error == ERRORCODE.DO_OK) {
			SharedPreferences pref = getSharedPreferences(GDBApp.GDB_PREF_NAME, MODE_PRIVATE);
			try {
				// The seed comes from the preferences, and SimpleCrypto.decrypt needs the same
				// seed to read the password back.
				String encrypted = SimpleCrypto.encrypt(password, pref.getString(GDBApp.GDB_PREF_PD_SEED_V2, ""));
				// commit writes synchronously, so the password is stored before finish lets the
				// previous screen read it.
				pref.edit().putString(GDBApp.GDB_PREF_PD_V2, encrypted).putString(GDBApp.GDB_PREF_PD_EN_V2, "yes").commit();
			} catch (Exception e) {
				// An encryption failure only skips remembering the password; the verified protocol
				// is still kept and the screen still closes.
				Log.addEvent("password not remembered", this);
			}
			((GDBApp) getApplication()).setControlProtocol(protocol);
			finish();
		} else if (error == ERRORCODE.DO_ERROR_WRONG_PASS) {
			DialogUtil.showAlert("The password is wrong.", this);
		} else {
			DialogUtil.showAlert("network is bad", this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		_executor.shutdown();
	}
}
