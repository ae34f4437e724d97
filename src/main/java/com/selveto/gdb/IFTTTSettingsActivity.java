/*
 * Lets the user turn the device's IFTTT mode on or off. Each time the screen comes to the
 * foreground, onResume runs a chain of checks on a background thread: protocol present, not the
 * plain DOControlProtocol, firmware version readable, and GDBVersion.gdbVersion at least 29. If
 * all pass, it reads the current mode into the switch; any failed check disables the controls.
 * Save sends the switch state to the device. All device calls share one single-thread executor, so
 * a save and a resume check never overlap, and results come back through _uihandler.
 */
package com.selveto.gdb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import com.android.volley.RequestQueue;
import com.selveto.util.DialogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class IFTTTSettingsActivity extends Activity{
	private final static String TAG = "IFTTTSettingsActivity";
	private DOControlProtocolInterface _protocol = null;
	/**
	 * A single worker thread queues every device call; after onDestroy shuts it down, further
	 * submissions are rejected.
	 */
	private final ExecutorService _executor = Executors.newSingleThreadExecutor();
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run there,
	 * where views and dialogs may be touched.
	 */
	private Handler _uihandler = new Handler();
	private String _gdbIPAddress = "";
	private RequestQueue _queue = null;
	private final ScheduledExecutorService _worker = Executors.newSingleThreadScheduledExecutor();
	private Button _saveButton = null;
	private Button _gotoInstructionsButton = null;
	private Switch _toggleSwitch = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iftttsettings);
        _protocol = ((GDBApp)getApplication()).getControlProtocol();
        _queue = VolleySingleton.getInstance(getApplicationContext()).getRequestQueue();
        _gdbIPAddress = _protocol.getGDBIPAddress();
        setTitle("IFTTT");
        _toggleSwitch = (Switch)findViewById(R.id.iftttswitch);
        _saveButton = (Button)findViewById(R.id.saveiftttbutton);
        _saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	final ProgressDialog progressDialog = ProgressDialog.show(IFTTTSettingsActivity.this, "", "Saving settings...");
            	// Reads the switch on the main thread before handing off, so the background task
            	// never touches views and sends the state shown at click time.
            	final Boolean enable = _toggleSwitch.isChecked();
            	
            	_executor.submit(new Runnable() {
    		    	public void run() {
    		    		// On success only the dialog is closed; any other error code also disables
    		    		// the controls through disableButtons.
    		    		if( _protocol.updateIFTTTMode( enable ) == ERRORCODE.DO_OK ){
        	    			_uihandler.post( new Runnable() {
    		    			    	public void run() {
    		    			    		progressDialog.dismiss();
    		    			    		DialogUtil.showAlert("Saved IFTTT settings successfully.", IFTTTSettingsActivity.this);
    		    			    	}
    		    			    });
    		    			}
    		    			else{
    		    	    			_uihandler.post( new Runnable() {
    		    					    	public void run() {
    		    				    		disableButtons();
    		    					    	progressDialog.dismiss();
    		    					    	DialogUtil.showAlert("Error saving IFTTT settings.", IFTTTSettingsActivity.this);
    		    					    }
    		    	    			});
    		    			}
    		    		}
    		    });
            	
            }
        });
        _gotoInstructionsButton = (Button)findViewById(R.id.getiftttinstructionbutton);
        _gotoInstructionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	Intent intent = new Intent(IFTTTSettingsActivity.this, IFTTTInstructionsActivity.class);
            	startActivity(intent);
            }
        });
 
    }
	
	
    /**
     * Unchecks the switch and disables both buttons; nothing in this class enables them again.
     */
    private void disableButtons(){
		_toggleSwitch.setChecked(false);
		_saveButton.setEnabled(false);
		_gotoInstructionsButton.setEnabled(false);
    }    
    
	@Override
	protected void onResume(){
		super.onResume();
	    // The dialog is not cancelable, so the user cannot use the screen until one of the
	    // background paths dismisses it.
	    final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate( true );
		progressDialog.setMessage("Checking firmware version...");
		progressDialog.setCancelable(false);
		progressDialog.show();

    	_executor.submit(new Runnable() {
	    	public void run() {
	    		if( _protocol == null ){
	    			_uihandler.post( new Runnable() {
	    		        public void run() {
	    		        	disableButtons();
	    		            progressDialog.dismiss();
	    		            DialogUtil.showAlert("Error reading device Firmware Version.", IFTTTSettingsActivity.this);
	    		        }
	    		    });
	    		    return;	    			    			
	    		}
	    		
	    		// The plain DOControlProtocol implementation is turned away before any firmware
	    		// query is made.
	    		if( _protocol instanceof DOControlProtocol ){
	    			_uihandler.post( new Runnable() {
	    		        public void run() {
	    		        	disableButtons();
	    		            progressDialog.dismiss();
	    		            DialogUtil.showAlert("OneClick Internet Access is only available for GDB2.0", IFTTTSettingsActivity.this);
	    		        }
	    		    });
	    		    return;	    			    			    			
	    		}
	    		
	    		// GDBVersion.gdbVersion is consulted only after the protocol reports a successful
	    		// firmware read.
	    		if( _protocol.getFirmwareVersionErrorCode() != ERRORCODE.DO_OK ){
	    			_uihandler.post( new Runnable() {
	    		        public void run() {
	    		        	disableButtons();
	    		            progressDialog.dismiss();
	    		            DialogUtil.showAlert("Error reading device Firmware Version", IFTTTSettingsActivity.this);
	    		        }
	    		    });
	    		    return;
	    		}
	    		// The threshold is strict: a value of 28 blocks the feature, while 29 or higher
	    		// goes on to read the mode.
	    		if( GDBVersion.gdbVersion < 29 ){
	    			_uihandler.post( new Runnable() {
	    		        public void run() {
	    		        	disableButtons();
	    		            progressDialog.dismiss();
	    				    DialogUtil.showAlert("Please upgrade your firmware to get IFTTT feature", IFTTTSettingsActivity.this);
	    		        }
	    		    });
	    		    return;
	    		}

    		    // A one-element array works as an out parameter: readIFTTTMode fills index 0, and
    		    // the final array reference can still be read inside the posted runnable. It stays
    		    // false if nothing is written.
    		    final Boolean[] iftttEnable = {false};
    		    if( _protocol.readIFTTTMode(iftttEnable) == ERRORCODE.DO_OK ){
    		    	_uihandler.post( new Runnable() {
    			        public void run() {
    		    	       	progressDialog.dismiss();
    		    	       	_toggleSwitch.setChecked(iftttEnable[0]);
    			        }
    			    });
    		    }
    		    else{
    				// A failed read only reports the error and, unlike the checks above, leaves
    				// the controls enabled.
    				_uihandler.post( new Runnable() {
    			        public void run() {
    			            progressDialog.dismiss();
    			            DialogUtil.showAlert("Error reading current IFTTT settings from device", IFTTTSettingsActivity.this);
    			        }
    			    });	    					    		    	
    		    }

	    	}
    	});
	}	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops both executors so their threads do not outlive the activity; a task already
		// running still finishes and may still post to _uihandler.
		_executor.shutdown();
		_worker.shutdown();
	}
}
