/*
 * Finds the device on the local network and opens MainActivity with its address and port. A saved
 * "staticip" skips discovery, and onResume goes straight to MainActivity with port 1984.
 * Otherwise, onResume takes a Wi-Fi multicast lock and starts an NsdHelper with this activity as
 * its listener. Each search, whether from onResume or the connect button, also shows a progress
 * dialog and arms a 20 s timer. foundGDBAddress sets _discovered so that the timer only dismisses
 * the dialog; without it, the timer shows a failure alert. onStop cancels the timer, dismisses the
 * dialog, releases the lock and stops discovery.
 */
package com.selveto.gdb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.selveto.util.DialogUtil;
import com.selveto.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public class ConnectionActivity extends Activity implements NsdHelperListener{
	protected static final String TAG = null;
	private static final String PREF_NAME = "gdb_preference";
	private NsdHelper _mNsdHelper;
	private Handler _uihandler = new Handler();
	private WifiManager.MulticastLock _ml;
	/**
	 * Static, so the dialog reference is shared by every instance of this activity; onStop and
	 * onDestroy dismiss it and set it back to null.
	 */
	private static ProgressDialog _progressDiag;
	private Timer _timeOutTimer;
	DONetwork _network;
	DOControlProtocol _protocol;
	private Boolean _discovered = false;
	private JmDNS _jmDNS;
	private ServiceListener listener = null;
	private String _staticIp = "";
	
	/**
	 * Registers a JmDNS listener for "_ssh._tcp.local." on a new thread. Each added service gets a
	 * resolve request with a 1 ms timeout, and resolved services are only logged. _jmDNS must be
	 * set before this runs.
	 */
	private void bonjourDiscover(){
		new Thread(new Runnable(){
		public void run() {
			_jmDNS.addServiceListener("_ssh._tcp.local.",  
					listener = new ServiceListener() {  
			   
			  @Override
			      public void serviceResolved(ServiceEvent event) {
			        Log.v("TAG", "ip" + event.getInfo().getHostAddresses()[0].toString());
			        Log.v("TAG", "port:" + event.getInfo().getPort());
			        Log.v("TAG", "Service resolved: "+ event.getInfo());  
			    }  
			  
			  @Override
			      public void serviceRemoved(ServiceEvent event) {

			    }  
			  
			  @Override
			      public void serviceAdded(ServiceEvent event) {

					_jmDNS.requestServiceInfo(event.getType(), event.getName(), 1);
			    }  
				}); 
		}
		}).start();
	}
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connection);
        // permitAll turns off StrictMode's checks for this thread, so disk or network use on the
        // main thread is not reported or penalised.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        
        SharedPreferences settings = getSharedPreferences(PREF_NAME, 0);
        // An empty string means no static address is saved.
        _staticIp = settings.getString("staticip", "");

        Button grabButton = (Button)this.findViewById(R.id.connectButton);
          grabButton.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                	
                    Log.v("TAG", "touch down");
                }
                else if (event.getAction() == MotionEvent.ACTION_UP){
                    Log.v("TAG", "touch up");
                    
                    // Touch-up restarts the search. stopDiscovery is wrapped because it can fail
                    // when no search is running, and such an error is only logged.
                    if (_mNsdHelper != null){
                    	try{
                    		_mNsdHelper.stopDiscovery();
                    	}
                    	catch(Exception e){
                    		Log.e(TAG, "" + e.getStackTrace());
                    	}
                    	_mNsdHelper.discoverServices();
                    }
                    else{
                    	_mNsdHelper = new NsdHelper(ConnectionActivity.this);
                    	_mNsdHelper.initializeNsd();
                    	_mNsdHelper.addListener(ConnectionActivity.this);
                    	_mNsdHelper.discoverServices();
                    }                
                    timeOutAlert();      
                }
                // Returning false leaves the touch to the button's own handling.
                return false;
			}
			         });
    
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // A static address bypasses the lock, the helper and the timer, which onStop relies on
        // when it returns early.
        if (!_staticIp.equals("")){
			Intent myIntent = new Intent(ConnectionActivity.this, 
            MainActivity.class); 
			myIntent.putExtra( "ip", _staticIp);
			myIntent.putExtra( "port", 1984);
			startActivity(myIntent);
			return;
		}
  
    	WifiManager wifi;
    	wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    	// Wi-Fi drops multicast packets unless a multicast lock is held, and service discovery
    	// depends on them. The lock is released in onStop, or here if no onStop came between.
    	if (_ml != null && _ml.isHeld()) {
    		_ml.release();
    	}
    	_ml = wifi.createMulticastLock("mytest");
    	_ml.acquire();

    	// Both branches end with a new search; an existing helper is stopped and replaced rather
    	// than reused.
    	if (_mNsdHelper == null){
    		_mNsdHelper = new NsdHelper(ConnectionActivity.this);
    		_mNsdHelper.initializeNsd();
    		_mNsdHelper.addListener(ConnectionActivity.this);
    		_mNsdHelper.discoverServices();
    	}
    	else{
    		_mNsdHelper.stopDiscovery();
    		_mNsdHelper = new NsdHelper(ConnectionActivity.this);
    		_mNsdHelper.initializeNsd();
    		_mNsdHelper.addListener(ConnectionActivity.this);
    		_mNsdHelper.discoverServices();
    	}
     	 timeOutAlert();
    }
    
    
    /**
     * Shows the progress dialog if none is showing and restarts the 20000 ms timer, cancelling any
     * earlier one so that only the latest search can raise the alert.
     */
    private void timeOutAlert(){
    	// A new search starts, so a device found by an earlier one no longer counts.
    	_discovered = false;
    	_uihandler.post(new Runnable(){  // show a dialog at the mean time
    		public void run(){                	
    			if(_progressDiag == null || (_progressDiag!= null && !_progressDiag.isShowing())){
    				_progressDiag = ProgressDialog.show(ConnectionActivity.this, "Connect",
    						"Connecting to garage door buddy", false, false);                    		
    			}    			
    		}
    	});
		
			if (_timeOutTimer != null) {
				_timeOutTimer.cancel();
			}
				_timeOutTimer = new Timer();
			_timeOutTimer.schedule(new TimerTask() {
				public void run() {
					_uihandler.post(new Runnable(){
						public void run(){
							// When the timer fires, the dialog is closed either way, and the alert
							// appears only if no device was found since this search began.
							if (_progressDiag != null && _progressDiag.isShowing()) {
							    _progressDiag.dismiss();
							}   
							if (_discovered != true){
					    		DialogUtil.showAlert("Can not connect to garage door buddy. Check if you are connected to your home WIFI and connect again", 
					    				ConnectionActivity.this);
					    	}   
						}
					});
				}
			}, 20000);
    }

    
    @Override
	protected void onPause() {
    	super.onPause();
    }


        
    @Override
    protected void onStop() {
    	if (_timeOutTimer != null) {
    		_timeOutTimer.cancel();
    	}
    	// With a static address, onResume set up nothing to release, so only the timer is
    	// cancelled.
    	if (!_staticIp.equals("")){
    		super.onStop();
    		return;
    	}

    	_progressDiag.dismiss();
    	_progressDiag = null;
 	
    	// Releases the lock taken in onResume; stopDiscovery failures are logged and ignored.
    	_ml.release();
    	try{    		
    		_mNsdHelper.stopDiscovery();
    	}
    	catch(Exception e){
    		Log.v(TAG, ""+e.getStackTrace());
    	}
        super.onStop();
    }

    @Override
	protected void onDestroy(){
    	if (_progressDiag != null){
    		_progressDiag.dismiss();
    		_progressDiag = null;
    	}
    	super.onDestroy();
    }

	/**
	 * Called by NsdHelper with a resolved service, whose host address and port are passed to
	 * MainActivity. The dismissal is posted to the main thread, and _discovered is set so that the
	 * pending timeout shows no alert.
	 */
	@Override
	public void foundGDBAddress(NsdServiceInfo info) {
		DialogUtil.makeToast(this, "address found");
		
    	String ip = info.getHost().getHostAddress();
    	int port = info.getPort();
    	
    	_uihandler.post(new Runnable(){
    		public void run(){
    	    	if (_progressDiag != null && _progressDiag.isShowing()) {
    	            _progressDiag.dismiss();  	          
    	    	}    	            
    		}    
    	});
    	
    	_discovered = true;
    	
		Intent myIntent = new Intent(ConnectionActivity.this, 
									MainActivity.class); 
		myIntent.putExtra( "ip", ip);
		myIntent.putExtra( "port", port);
		startActivity(myIntent);
	}

	@Override
	public void failedToFindGDBAddress(String serviceName, int errorCode) {
		DialogUtil.makeToast(this, "can not find GDB");
		// Resets the flag so that the running timer will show its failure alert.
		_discovered = false;
	}
}
