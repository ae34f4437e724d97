/*
 * Lets the user try the door that was just programmed: touching the test button sends a press for
 * _testDoorNumber, and lifting it sends a release, both queued on one background thread. After the
 * release, it asks whether the door opened. A yes returns to MainActivity, while a no shows advice
 * and goes back to DoorVendorListActivity, each clearing the activities above the target.
 */
package com.selveto.gdb;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.selveto.util.DialogClicked;
import com.selveto.util.DialogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AutoProgramTestPageActivity extends Activity{
	
	private Handler _uihandler = new Handler();
	
	private String TAG = "AutoProgramTestPageActivity";

	/**
	 * A single thread runs tasks in submission order, so a release is never sent before its press.
	 */
	private final ExecutorService _executor = Executors.newSingleThreadExecutor();

    private DOControlProtocolInterface _protocol;
    
	private Button _testButton;
	
	 private Button _finishButton;
	 
	 /**
	  * The door that was just programmed, handed on by AutoProgramActivity; button 0 without it.
	  */
	 private int _testDoorNumber = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.testpage); 
        
        _protocol = ((GDBApp)getApplication()).getControlProtocol();
        _testDoorNumber = getIntent().getIntExtra("door", 0);
        
        _testButton = (Button)findViewById(R.id.buttonTestAutoProgramResult);

        _testButton.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN and ACTION_UP send commands; moves and cancels are ignored.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                	_executor.submit(new Runnable(){

						public void run() {
							_protocol.doorButtonDown(_testDoorNumber);
						}                		
                	});                	
                }
                else if (event.getAction() == MotionEvent.ACTION_UP){
                	_executor.submit(new Runnable(){
						public void run() {
							_protocol.doorButtonUp(_testDoorNumber);
							// The question waits until doorButtonUp has returned, and it is posted
							// because dialogs must be shown on the main thread.
							_uihandler.post(new Runnable(){
								public void run(){
					           	DialogUtil.showYesNo("Is the garage door opened?", 
					           			AutoProgramTestPageActivity.this, 								          
							         new DialogInterface.OnClickListener(){
								         @Override
								         	public void onClick(DialogInterface dialog, int which) {
								         		if (which == DialogInterface.BUTTON_POSITIVE){
								         			Intent myIntent = new Intent(AutoProgramTestPageActivity.this, 
						            						MainActivity.class);
								         			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					            					startActivity(myIntent);
				            			    	}
								         		else{
								         	       DialogUtil.showInfo("Please double check you selected the right garage door model and year and pair again", 
								         	   						AutoProgramTestPageActivity.this,
								         	       new DialogClicked(){
						     		   	              public void okClicked(){
						     		   	           Intent myIntent = new Intent(AutoProgramTestPageActivity.this, 
						     		   	   										DoorVendorListActivity.class);      		
							     	   	        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		     			
				            			 		startActivity(myIntent);				        
								         	   	}		    		
								         	   });
								         	  }
								         	}});
								}
							});
						}                		
                	});
                }
                // Returning false leaves the event to the button itself, so its normal pressed
                // look still works.
                return false;
			}
			
		});
        setTitle(GDBApp.gDeviceData.getDisplayName());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// No new commands are accepted once the screen is gone.
		_executor.shutdown();
	}
}
