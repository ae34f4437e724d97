/*
 * Shows the setup fragment in the activity's whole content view.
 */
package com.selveto.gdb;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts the new GDB2 Wi-Fi setup, which ends in ProgramSSIDFragment; the fragment sets this
 * activity's result, which goes back to SetupHistorySelectionActivity.
 */
public class ScreenSlideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Device Setup");
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(android.R.id.content, ProgramSSIDFragment.create()).commit();
		}
	}
}
