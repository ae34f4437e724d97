/*
 * Wires the support screen's buttons. Three of them open fixed links in whatever app handles
 * ACTION_VIEW. The fourth builds a diagnostics mail whose body is the event history and lets the
 * user pick the sending app.
 */
package com.selveto.gdb;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.selveto.util.Log;

/**
 * Customer support: troubleshooting, compatibility and tutorial links, and the diagnostics mail.
 */
public class CustomerSupportActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customersupport);
		setTitle("Customer Support");

		openLinkOnClick(R.id.troubleshootbutton, GDBApp.DO_GDB2_TROUBLESHOOT_LINK);
		openLinkOnClick(R.id.compatibilitybutton, GDBApp.DO_COMPATIBILITY_CHECK);
		openLinkOnClick(R.id.tutorialbutton, GDBApp.GDB_TUTORIAL_LINK);

		findViewById(R.id.senddiagnosticsbutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("vnd.android.cursor.dir/email");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@vendor.example"});
				intent.putExtra(Intent.EXTRA_SUBJECT, "GDB diagnostics log");
				// The history is read when the button is tapped, so the mail holds every event up
				// to that moment.
				intent.putExtra(Intent.EXTRA_TEXT, Log.getHistory(CustomerSupportActivity.this));
				// The chooser asks each time which app sends the mail, instead of using a
				// remembered default.
				startActivity(Intent.createChooser(intent, "Sending Diagnostic Email..."));
			}
		});
	}

	private void openLinkOnClick(int buttonId, final String link) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The link is captured as a final value when the listener is built, so each button
				// keeps the constant it was wired with.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
			}
		});
	}
}
