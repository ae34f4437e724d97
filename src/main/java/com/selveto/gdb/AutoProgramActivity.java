/*
 * Runs a timed sequence of press-and-release commands that programs door 1 or door 2, chosen by
 * the right or left button. A click resets the state to STATE_PROGRAM_INIT, disables both buttons
 * and schedules programStateHandler on a single-thread scheduler. Each call sends one command
 * through the protocol, moves _programState on and schedules the next call with its own delay. The
 * door button is pulsed until _clickedCounter reaches the "clicks" extra. A failed command goes to
 * reportError, which stops the scheduler and leads back to ConnectionActivityJmdns; the final
 * state opens AutoProgramTestPageActivity with the door number.
 */
package com.selveto.gdb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.selveto.util.DialogClicked;
import com.selveto.util.DialogUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AutoProgramActivity extends Activity{

	private Handler _uihandler = new Handler();
	
	private ProgressBar _bar;
	
	private String TAG = "AutoProgramActivity";
	
	private ImageButton _leftButton, _rightButton;
	
	private int _clickedCounter;
	
	private int _programNumber = 0;
	
	private int _doorNumberBeingProgrammed;
	
	private REMOTE_PROGRAM_STATE _programState;
	
    private DOControlProtocolInterface _protocol;

	/**
	 * One thread runs every step, so steps never overlap and _programState is read and advanced by
	 * only one step at a time.
	 */
	private final ScheduledExecutorService _worker = 
	  Executors.newSingleThreadScheduledExecutor();

	private Boolean _programStarted = false;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.program);
        setTitle("Programming");
        
        _protocol = ((GDBApp)getApplication()).getControlProtocol();
        
        _leftButton = (ImageButton)findViewById(R.id.autoprogramLeftButton);
        _rightButton = (ImageButton)findViewById(R.id.autoprogramRightButton);
        _bar = (ProgressBar) findViewById(R.id.programProgress);
        _bar.setVisibility(View.INVISIBLE);
    		
        // The "clicks" extra must be present as an Integer; without an extras bundle or without
        // the key, this line throws.
        _programNumber = (Integer)getIntent().getExtras().get("clicks");
          
        _rightButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				_programState = REMOTE_PROGRAM_STATE.STATE_PROGRAM_INIT;
				_clickedCounter = 0;
				_doorNumberBeingProgrammed = 2;
				_leftButton.setEnabled(false);
				_rightButton.setEnabled(false);
				// Delay 0 starts the first step at once but on the worker thread, so protocol
				// calls do not block the UI thread.
				_worker.schedule(new Runnable(){
					  public void run(){
						  programStateHandler(_doorNumberBeingProgrammed);
					  }
					}, 0, TimeUnit.SECONDS);		
				_bar.setVisibility(View.VISIBLE);
			}
        });
     
    	_leftButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				_programState = REMOTE_PROGRAM_STATE.STATE_PROGRAM_INIT;
				_clickedCounter = 0;
				_doorNumberBeingProgrammed = 1;
				_leftButton.setEnabled(false);
				_rightButton.setEnabled(false);
				_worker.schedule(new Runnable(){
					  public void run(){
						  programStateHandler(_doorNumberBeingProgrammed);
					  }
					}, 0, TimeUnit.SECONDS);
				_bar.setVisibility(View.VISIBLE);
		}
    });
    }

    private void reportError(final String err){
    	_programStarted = false;
    	// shutdownNow drops the steps still waiting, and a shut-down scheduler accepts no new
    	// tasks, so no later click can restart the sequence in this activity.
    	_worker.shutdownNow();
    	_uihandler.post(new Runnable(){
			public void run(){
		    	DialogUtil.showInfo(err, AutoProgramActivity.this, new DialogClicked(){
		     		 public void okClicked(){
		     			 Intent myIntent = new Intent(AutoProgramActivity.this, 
		     								ConnectionActivityJmdns.class);
		     			  myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		     			
		     			  startActivity(myIntent);
		     		 }		    		
		    	});
			}
		});
    }
    
    private String ERROR_PROGRAMMING = "Network connection error, please check if your android device's WIFI is connected, and try again";

	/**
	 * Performs one step per call and schedules the next. With "clicks" = 2: press 0, 2 s, release
	 * 0, 1 s, press door, 0.3 s, release (count 1), 1.5 s, press door, 0.3 s, release (count 2),
	 * 1.5 s, press 0, 0.3 s, release 0, 2 s, press door, 5 s, release door, then finish. The count
	 * is checked only after a release, so at least one door pulse is sent even when "clicks" is 0.
	 */
	private void programStateHandler(final int number) {
		_programStarted = true;
		if (_programState == REMOTE_PROGRAM_STATE.STATE_PROGRAM_INIT){
			if(!_protocol.doorButtonDown(0)){
				reportError(ERROR_PROGRAMMING);
				return;
			}
			_worker.schedule(new Runnable(){
				  public void run(){
					  programStateHandler(number);
				  }
				}, 2, TimeUnit.SECONDS);
			// Setting the state after scheduling still works, because with a single worker the
			// next step cannot start until this call returns.
			_programState = REMOTE_PROGRAM_STATE.PROGRAM_BUTTON_DOWN;
		}
		else if(_programState == REMOTE_PROGRAM_STATE.PROGRAM_BUTTON_DOWN){
			if (!_protocol.doorButtonUp(0)){
				reportError(ERROR_PROGRAMMING);
				return;
			}
			_programState = REMOTE_PROGRAM_STATE.PROGRAM_BUTTON_UP;
			_worker.schedule(new Runnable(){
				  public void run(){
					  programStateHandler(number);
				  }
				}, 1, TimeUnit.SECONDS);
		}
		else if(_programState == REMOTE_PROGRAM_STATE.PROGRAM_BUTTON_UP){
			if(!_protocol.doorButtonDown(number)){
				reportError(ERROR_PROGRAMMING);
				return;
			}
			
			_programState = REMOTE_PROGRAM_STATE.USER_BUTTON_DOWN;
			_worker.schedule(new Runnable(){
				  public void run(){
					  programStateHandler(number);
				  }
				}, 300, TimeUnit.MILLISECONDS);

		}
		else if(_programState == REMOTE_PROGRAM_STATE.USER_BUTTON_DOWN){
			if(!_protocol.doorButtonUp(number)){
				reportError(ERROR_PROGRAMMING);
				return;
			}
			
			_programState = REMOTE_PROGRAM_STATE.USER_BUTTON_UP;
			_worker.schedule(new Runnable(){
				  public void run(){
					  programStateHandler(number);
				  }
				}, 1500, TimeUnit.MILLISECONDS);
			// Counted after the release, so the USER_BUTTON_UP branch compares completed pulses
			// with the target.
			_clickedCounter++;
		}
		else if(_programState == REMOTE_PROGRAM_STATE.USER_BUTTON_UP){
			// Once enough pulses are done, button 0 is pressed again to close the sequence;
			// otherwise another door pulse starts.
			if (_clickedCounter >= _programNumber){
				if(!_protocol.doorButtonDown(0)){
					reportError(ERROR_PROGRAMMING);
					return;
				}

				_programState = REMOTE_PROGRAM_STATE.LAST_PROGRAM_BUTTON_DOWN;
				_worker.schedule(new Runnable(){
					  public void run(){
						  programStateHandler(number);
					  }
					}, 300, TimeUnit.MILLISECONDS);				
			}
			else{				
				if(!_protocol.doorButtonDown(number)){
					reportError(ERROR_PROGRAMMING);
					return;
				}
				
				_programState = REMOTE_PROGRAM_STATE.USER_BUTTON_DOWN;
				_worker.schedule(new Runnable(){
					  public void run(){
						  programStateHandler(number);
					  }
					}, 300, TimeUnit.MILLISECONDS);
			}
		}	
		else if(_programState == REMOTE_PROGRAM_STATE.LAST_PROGRAM_BUTTON_DOWN){
			if(!_protocol.doorButtonUp(0)){
				reportError(ERROR_PROGRAMMING);
				return;
			}
			
			_programState = REMOTE_PROGRAM_STATE.LAST_PROGRAM_BUTTON_UP;
			_worker.schedule(new Runnable(){
				  public void run(){
					  programStateHandler(number);
				  }
				}, 2000, TimeUnit.MILLISECONDS);
		}
		else if(_programState == REMOTE_PROGRAM_STATE.LAST_PROGRAM_BUTTON_UP){
			if(!_protocol.doorButtonDown(number)){
				reportError(ERROR_PROGRAMMING);
				return;
			}

			_programState = REMOTE_PROGRAM_STATE.EXTRA_USER_BUTTON_DOWN;
			// The door button is held for five seconds before the last release.
			_worker.schedule(new Runnable(){
				  public void run(){
					  programStateHandler(number);
				  }
				}, 5000, TimeUnit.MILLISECONDS);
		}
		else if(_programState == REMOTE_PROGRAM_STATE.EXTRA_USER_BUTTON_DOWN){
			if(!_protocol.doorButtonUp(number)){
				reportError(ERROR_PROGRAMMING);
				return;
			}
			
			_programState = REMOTE_PROGRAM_STATE.EXTRA_USER_BUTTON_UP;
			_worker.schedule(new Runnable(){
				  public void run(){
					  programStateHandler(number);
				  }
				}, 0, TimeUnit.MILLISECONDS);
		}
		else if(_programState == REMOTE_PROGRAM_STATE.EXTRA_USER_BUTTON_UP){
			
			// Views may only be changed on the main thread, so the finish is posted there.
			_uihandler.post(new Runnable(){
				public void run(){
					_bar.setVisibility(View.INVISIBLE);
					_leftButton.setEnabled(true);
					_rightButton.setEnabled(true);
					_programStarted = false;
					Intent myIntent = new Intent(AutoProgramActivity.this, 
							AutoProgramTestPageActivity.class);
					myIntent.putExtra("door", _doorNumberBeingProgrammed);
					startActivity(myIntent);				
				}
			});
			
		}
	}
	
    @Override
	public void onBackPressed(){
    	// Leaving is refused while a sequence runs; _programStarted is cleared at the finish or by
    	// reportError.
    	if (_programStarted)
    		DialogUtil.showInfo("Please wait until the programming process to be done", this, null);
        else
        	super.onBackPressed();	        	
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _worker.shutdown();
    }
}
