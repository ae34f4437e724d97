/*
 * Runs the main control screen for a networked door device. Touches on two image buttons become
 * press and release commands sent through the app's shared control protocol. Each command runs on
 * a single background executor, so commands go out one at a time and in order. Results come back
 * to the UI thread through a Handler, which hides the progress bar or returns to the connection
 * screen on failure. On creation the screen reads the device record held by the app, and when the
 * user arrives from another page and the device uses the newer protocol, it asks through yes/no
 * dialogs whether to turn on internet mode. The options menu opens settings screens, shows version
 * info, sends a diagnostics email and logs out by clearing stored credentials.
 */
package com.selveto.gdb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.selveto.util.DOPreferences;
import com.selveto.util.DialogClicked;
import com.selveto.util.DialogUtil;
import com.selveto.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity 
{
	
	private String _ip;
	private int _port;
	private String _password = "";
	private ImageButton _rightButton;
	private ImageButton _leftButton;
	private ProgressBar _bar;
	/**
	 * The single thread serializes every protocol call from this screen, so a button-up task
	 * queued during a button-down call always runs after it. It is shut down in onDestroy.
	 */
	private final ExecutorService _executor = Executors.newSingleThreadExecutor();
	/**
	 * The Handler is built while the activity is constructed on the UI thread, so runnables posted
	 * from worker threads run on the UI thread.
	 */
	private Handler _uihandler = new Handler();
	DOControlProtocolInterface _protocol;
	DONetwork _network;
	/**
	 * These two flags gate touches. A new press starts only when both are false, and a release
	 * only when the up flag is false. They are assigned in onCreate before any touch can arrive,
	 * so they are never unboxed as null.
	 */
	private Boolean _buttonDownInProgress;
	private Boolean _buttonUpInProgress;
	/**
	 * The press task sets this when doorButtonDown fails, so the release task that follows exits
	 * without sending an up command.
	 */
	private Boolean _buttonDownFailed = false;
	private static ProgressDialog _progressDiag;
	private String TAG = "MainActivity";
	/**
	 * A copy of the reference in GDBApp.gDeviceData, taken in onCreate after the null check there.
	 */
	private DODeviceData _deviceData = null;
	/**
	 * Set by onActivityResult for request code 700 with RESULT_OK. onResume then ends this screen
	 * with RESULT_OK instead of pinging the device.
	 */
	private Boolean _needToPopToRoot = false;

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// onActivityResult runs before onResume when returning from a child screen, so the flag is
		// already set by the time this check runs.
		if(_needToPopToRoot)
		{
			setResult(Activity.RESULT_OK, new Intent());
		    finish();
		}
		else
		{
			// Both buttons stay disabled and the bar stays visible until a ping confirms the link.
			// The ping runs on its own thread rather than on the executor.
			_bar.setVisibility(View.VISIBLE);
			_rightButton.setEnabled(false);
			_leftButton.setEnabled(false);
			new Thread(new Runnable() {
				public void run() {
					// Any status other than OK counts as a lost connection. The user must
					// acknowledge the dialog before the connection screen opens.
					if (_protocol
							.ping() != DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
						_uihandler.post(new Runnable() {
							public void run() {
								DialogUtil.showInfo(
										"The network connection lost",
										MainActivity.this, new DialogClicked() {
											@Override
											public void okClicked() {
												goBackToConnectionPage();
											}
										});
							}
						});
					} else {
						_uihandler.post(new Runnable() {
							public void run() {
								_bar.setVisibility(View.INVISIBLE);
								_rightButton.setEnabled(true);
								_leftButton.setEnabled(true);
								Log.addEvent("Enter main Control screen success", MainActivity.this);
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * If the connection screen is already in the back stack, FLAG_ACTIVITY_CLEAR_TOP closes every
	 * activity above it, including this one.
	 */
	private void goBackToConnectionPage()
	{
		Log.v(TAG, "goBackToConnection page");
		
		Intent mintent = new Intent(this,
                    ConnectionActivityJmdns.class);
		mintent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mintent);
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // A non-null bundle means the system recreated the activity after destroying it. That case
        // is only logged here.
        if(savedInstanceState != null)
        {
        	Log.addEvent("MainActivity was killed", this);
        }
        
        // When the process has died, the app-wide device data is gone. The screen closes before
        // touching any view or starting the protocol.
        if(GDBApp.gDeviceData == null)
        {
        	Log.addEvent("MainActivity App process was killed, start from scratch", this);
        	finish();
        	return;
        }
        
    	_buttonUpInProgress = false;
    	_buttonDownInProgress = false;
        _protocol = ((GDBApp)getApplication()).getControlProtocol();
        
		_bar = (ProgressBar) findViewById(R.id.Progress);
		_bar.setVisibility(View.INVISIBLE);
		
		// Record that the current page is the main control page.
		DOPreferences.commitSetting(this, "transition", "MAINCONTROL");
		
		_rightButton = (ImageButton)findViewById(R.id.ImageButtonRight);
		// The right button sends index 2 and the left button sends index 1. Returning false leaves
		// the event to the button's own handling, so its pressed look still shows.
		_rightButton.setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				buttonHandler(event, 2);
				return false;
			}
		});
		
		_leftButton = (ImageButton)findViewById(R.id.ImageButtonLeft);
		_leftButton.setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				buttonHandler(event, 1);
				return false;
			}
		});
		
		_deviceData = GDBApp.gDeviceData;
		
		// Ask user if they want to enable internet access mode.
		if((_deviceData.getTransitionState() != null) && (!_deviceData.getTransitionState().equals("MAINCONTROL")))
		{
			if(_protocol instanceof DOControlProtocol20)
			{
				askForEnableInternet();
			}
		}
		
		_deviceData.setTransitionState("MAINCONTROL");
		DODeviceData.saveCustomObject(this,_deviceData,_deviceData.getDeviceId());
		
		setTitle(_deviceData.getDisplayName());
    }
    
    public void askForEnableInternet()
    {
    	// Yes enables internet mode. No opens askForSure, whose No answer comes back here, so the
    	// two questions alternate until the user either enables the mode or confirms the refusal.
    	DialogUtil.showYesNo("Do you like to enable internet mode?", this, new OnClickListener(){
    		public void onClick(DialogInterface dialog, int which)
    		{
    			if (which == DialogInterface.BUTTON_POSITIVE)
    			{
    				enableOneClickInternet(true);
    			}
    			else if (which == DialogInterface.BUTTON_NEGATIVE)
    			{
    				askForSure();
    			}
    		}
	    });
    }
    
    /**
     * Shown once the user confirms they do not want internet access. It only gives information and
     * sends nothing to the device.
     */
    public void promptInternetInfo()
    {
    	DialogUtil.showInfo("If you want to change the configuration of internet access later, go to 'Settings',"
				 + "then select 'Remote Access Mode'", this,null);
    }
    
	public void askForSure()
	{
    	DialogUtil.showYesNo("Are you sure you don't want internet access?", this, new OnClickListener(){
    		public void onClick(DialogInterface dialog, int which)
    		{
    			if (which == DialogInterface.BUTTON_POSITIVE)
    			{
    				promptInternetInfo();
    			}
    			else if (which == DialogInterface.BUTTON_NEGATIVE)
    			{
    				askForEnableInternet();
    			}
    		}
	    });
    }
	
	/**
	 * A non-cancelable dialog blocks input while the worker runs through four steps in order:
	 * check that a protocol exists, read the firmware version, require version 21 or later, then
	 * send updateBackendMode. Each early stop dismisses the dialog on the UI thread and shows an
	 * alert only when enabling. A failed final command alerts in both directions.
	 */
	private void enableOneClickInternet(final Boolean enable)
	{
		final ProgressDialog updateBackendModeProgressDialog = new ProgressDialog(this);
		updateBackendModeProgressDialog.setIndeterminate(true);
		updateBackendModeProgressDialog.setMessage("Update settings...");
		updateBackendModeProgressDialog.setCancelable(false);
		updateBackendModeProgressDialog.show();
		_executor.submit(new Runnable()
		{
			@Override
			public void run()
			{
				if(_protocol == null)
				{
					_uihandler.post(new Runnable()
					{
						public void run()
						{
							updateBackendModeProgressDialog.dismiss();
							if(enable)
							{
								DialogUtil.showAlert("Failed to get firmware version. To enable internet access again, go to 'Settings',"
										+ "then select 'Remote Access Mode'.", MainActivity.this);
							}
						}
					});
					return;
				}
				
				// GDBVersion.gdbVersion is consulted only after this call reports DO_OK.
				if(_protocol.getFirmwareVersionErrorCode() != ERRORCODE.DO_OK)
				{
					_uihandler.post(new Runnable()
					{
						public void run()
						{
							updateBackendModeProgressDialog.dismiss();
							if(enable)
							{
							DialogUtil.showAlert("Failed to get firmware version. To enable internet access again, go to 'Settings',"
									+ "then select 'Remote Access Mode'.", MainActivity.this);
							}
						}
					});
				}
				else
				{
					// For example, firmware version 20 gets the upgrade message and no backend
					// command is sent.
					if(GDBVersion.gdbVersion < 21)
					{
						_uihandler.post(new Runnable()
						{
							public void run()
							{
								updateBackendModeProgressDialog.dismiss();
								if(enable)
								{
								DialogUtil.showAlert("Please upgrade your firmware to have this feature. After firmware upgrade, go to 'Settings',"
										+ "then select 'Remote Access Mode' to enable internet access.", MainActivity.this);
								}
							}
						});
					}
					else
					{
						// When enabling succeeds, discover mode is stored in shared preferences
						// and in the saved device record. After the user taps OK there is a
						// 20-second wait, then the connection screen opens. A successful disable
						// only dismisses the dialog.
						if(_protocol.updateBackendMode(enable) == ERRORCODE.DO_OK)
						{
							_uihandler.post(new Runnable()
							{
								public void run()
								{
									updateBackendModeProgressDialog.dismiss();
									if(enable)
									{
										Editor editor = getSharedPreferences("gdb_preference",0).edit();
										editor.putString("discovermode", "discovermodebackend");
										editor.commit();
										
										GDBApp.gDeviceData.setDiscoverMode("discovermodebackend");
										DODeviceData.saveCustomObject(MainActivity.this,GDBApp.gDeviceData,GDBApp.gDeviceData.getDeviceId());
										
										DialogUtil.showInfo("Set Internet Access Mode Successfully, If you want to change the configuration of internet"
												 + " access later, go to 'Settings',then select 'Remote Access Mode'.", MainActivity.this,new DialogClicked()
											{

												@Override
												public void okClicked()
												{
													final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
													progressDialog.setIndeterminate(true);
													progressDialog.setMessage("Wait for 20 seconds...");
													progressDialog.setCancelable(false);
													progressDialog.show();
													
													// The timer fires once after 20000 ms. Cancelling it
													// inside its own task ends the timer's background
													// thread. The UI work is posted to the Handler
													// because TimerTask runs off the UI thread.
													Timer timer = new Timer();
													timer.schedule(new TimerTask()
													{
														@Override
														public void run()
														{
															timer.cancel();
															_uihandler.post(new Runnable()
															{
																public void run()
																{
																	progressDialog.dismiss();
																	Intent intent = new Intent(MainActivity.this,
		                                                                    ConnectionActivityJmdns.class);
																	intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                                                            startActivity(intent);
																}
															});
														}
													}, 20000L);
												}
											});
									}
								}
							});
						}
						else
						{
							_uihandler.post(new Runnable()
							{
								public void run()
								{
									updateBackendModeProgressDialog.dismiss();
									if(enable)
									{
										DialogUtil.showAlert("Failed to turn on Internet Access Mode. To enable internet access again, "
												+ "go to 'Settings',then select 'Remote Access Mode'", MainActivity.this);
									}
									else
									{
										DialogUtil.showAlert("Failed to turn off Internet Access Mode", MainActivity.this);
									}
								}
							});
						}
					}
				}
			}
		}); 
	}
    
    /**
     * A press sends doorButtonDown and a release sends doorButtonUp for the given index, both on
     * the executor. A press is ignored while either a press or a release is still in flight. In
     * backend mode no release is sent, and the flags are reset right after the press succeeds.
     */
    private void buttonHandler(MotionEvent event, final int bIndex)
    {
    	if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
    		Log.v("TAG","touch down");
    		if(!_buttonDownInProgress && !_buttonUpInProgress)
    		{
    			_buttonDownInProgress = true;
    			_bar.setVisibility(View.VISIBLE);
    			_executor.submit(new Runnable() 
    			{
    	           public void run() 
    	           {
    	        	   // The failure flag is written before any later task runs. A release queued
    	        	   // behind this task therefore sees it and skips the up command.
    	        	   if(!_protocol.doorButtonDown(bIndex))
                       {
    	   					_buttonDownFailed = true;
    	        		   	_uihandler.post(new Runnable()
    						{
    							public void run()
    							{
    								goBackToConnectionPage();
    							}
    						});
                       }
                       else
                       {
                    	   _buttonDownFailed = false;
                    	   
                    	   // With backend mode enabled no button up is sent, so reset the state here
                    	   if ((_protocol instanceof DOControlProtocol20) && ((DOControlProtocol20) _protocol).getBackendEnable())
                    	   {
                    		   _uihandler.post(new Runnable()
                    		   {
                    			   public void run()
                    			   {
                    				   _buttonDownInProgress = false;
                    				   _buttonUpInProgress = false;
                    				   _bar.setVisibility(View.INVISIBLE);
                    			   }
                    		   });
                    	   }
                       }
    	           }
    			 });
    		}
    		else
    		{
    			Log.v("TAG", "skip touch down");
    		}
		}
		else if(event.getAction() == MotionEvent.ACTION_UP) 
		{
			Log.v("TAG","touch up");
			
			// In backend mode the release is dropped entirely, and the press task has already
			// scheduled the flag reset.
			if((_protocol instanceof DOControlProtocol20) && ((DOControlProtocol20) _protocol).getBackendEnable())
			{
				return;
			}
			
			if(!_buttonUpInProgress)
			{
				_buttonUpInProgress = true;
				_executor.submit(new Runnable() 
				{
		           public void run() 
		           {
		        	   // Because the executor is single-threaded, this check always sees the
		        	   // outcome of the preceding down call.
		        	   if(_buttonDownFailed)
		        	   {
		        		   return;
		        	   }
		   
		        	   if(!_protocol.doorButtonUp(bIndex))
                       {
		        		   _uihandler.post(new Runnable()
	    					{
	    						public void run()
	    						{
	    							goBackToConnectionPage();
	    						}
	    					});
                       }
                       else
                       {
                    	   // Both flags are cleared on the worker thread. Only the bar change and
                    	   // the log entry are posted to the UI thread.
                    	   _buttonDownInProgress = false;
                    	   _buttonUpInProgress = false;
                    	   _uihandler.post(new Runnable()
     					{
     						public void run()
     						{
     							_bar.setVisibility(View.INVISIBLE);
     							Log.addEvent("button click success", MainActivity.this);
     						}
     					});
                       }
		           }
				 });
			}
			else
			{
				Log.v("TAG", "skip touch up");
			}
		}
    }
    
    
    /**
     * The menu is rebuilt on every preparation. The newer protocol hides the auto-program and
     * tutorial items, and other protocols hide the firmware item.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_main, menu);
		
		if(_protocol instanceof DOControlProtocol20)
		{
			menu.removeItem(R.id.autoprogrammenu);
			menu.removeItem(R.id.tutorial);
		}
		else
		{
			menu.removeItem(R.id.firmwaremenu);
		}
		
		MenuItem item = menu.findItem(R.id.gotomonitor);
		Drawable newIcon = item.getIcon();
		if(newIcon != null)
		{
			// The icon is mutated before tinting so the white filter does not carry over to other
			// users of the same drawable state.
			newIcon.mutate();
			newIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        PackageInfo pinfo;
        Intent intent;
		switch (item.getItemId())
		{
			case R.id.about:
				try
				{
					// The firmware query talks to the device, so it runs on the executor. When the
					// query fails, the info text leaves out the firmware line. The cached IP
					// defaults to an empty string when none is stored.
					pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					final String versionName = pinfo.versionName;
					final int versionCode = pinfo.versionCode;
					
					SharedPreferences settings = getSharedPreferences("gdb_preference", Activity.MODE_PRIVATE);;
					final String ipstring = (settings.getString("cached_ip", ""));
					
					_executor.submit(new Runnable() 
					{
					           public void run() 
					           {
					        	   if(_protocol.getFirmwareVersionErrorCode() != ERRORCODE.DO_OK)
					        	   {
					        		   String showInfoStr = "App version:" + versionName + "(" + versionCode + ")\n" + "gdb IP Address:" + ipstring + "\nwww.vendor.example";
									   
					        		   _uihandler.post(new Runnable()
										{
											public void run()
											{
												DialogUtil.showInfo(showInfoStr, MainActivity.this, null);
											}
										});
					        	   }
					        	   else
					        	   {
					        		   String firmwareversionStr = "Firmware version:" + GDBVersion.gdbVersion;
									   String showInfoStr = "App version:" + versionName + "(" + versionCode + ")\n" + firmwareversionStr + "\n" + "gdb IP Address:" + ipstring + "\nwww.vendor.example";
									   
									   _uihandler.post(new Runnable()
										{
											public void run()
											{
												DialogUtil.showInfo(showInfoStr , MainActivity.this, null);
											}
										});
					        	   }
					           }
					});
				}
				catch (NameNotFoundException e)
				{
					// If the app's own package info cannot be found, the error is only printed and
					// no dialog appears.
					e.printStackTrace();
				}
				break;
			case R.id.firmwaremenu:
				startActivity(new Intent(MainActivity.this, FirmwareUpgradeActivity.class));
				break;
			case R.id.autoprogrammenu:
				startActivity(new Intent(this, DoorVendorListActivity.class));
				break;
			case R.id.changepasswordmenu:
				startActivity(new Intent(this, ChangepasswordActivity.class));
				break;
			case R.id.changeswitchclosingtime:
				startActivity(new Intent(this, SwitchClosingTimeSettingActivity.class));
				break;

			case R.id.setstaticipmenu:
				startActivity(new Intent(this, StaticIpActivity.class));
				break;

			case R.id.miniserverIPmenu:
				startActivity(new Intent(this, MiniServerStaticIPActivity.class));
				break;
			
			case R.id.gotomonitor:
				// Opens a separate app by its package name through startNewActivity.
				startNewActivity(this, "com.selveto.gdbmonitor");
				break;
				
			case R.id.developermode:
				startActivity(new Intent(this, DeveloperModeActivity.class));
				break;
			
			case R.id.ifttt:
				startActivity(new Intent(this, IFTTTSettingsActivity.class));
				break;
				
			case R.id.discovermode:
				// The static IP screen is reused for discover mode. The extra tells it the screen
				// was opened from this menu.
				intent = new Intent(this, StaticIpActivity.class);
				intent.putExtra("from", "menu");
				startActivity(intent);
				break;
				
			case R.id.tutorial:
				Uri uri = Uri.parse("http://www.vendor.example/index.html?section=getstarted");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				break;
			
			case R.id.menusenddiagnostics:
				getFilesDir();
				// The chooser offers apps that handle the send intent. The diagnostics history
				// from Log.getHistory becomes the message body.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("vnd.android.cursor.dir/email");
				String[] emailAddress = new String[1];
				emailAddress[0] = "support@vendor.example";
				intent.putExtra(Intent.EXTRA_EMAIL, emailAddress);
				intent.putExtra(Intent.EXTRA_SUBJECT, "GDB diagnostics log");
				intent.putExtra(Intent.EXTRA_TEXT, Log.getHistory(this));
				startActivity(Intent.createChooser(intent, "Sending Diagnostic Email..."));
				
				break;
				
			case R.id.logoutmenu:
				
				// Logout happens only after the user confirms with the positive button.
				DialogUtil.showYesNo("Are you sure you want to logout?", MainActivity.this, new OnClickListener(){
		    		public void onClick(DialogInterface dialog, int which)
		    		{
		    			if (which == DialogInterface.BUTTON_POSITIVE)
		    			{
		    				doLogout();	
		    			}
		    		}
			    });
				break;
				
			default:
				break;
		}
		// Returns true for every item, including ids that reach the default branch.
		return true;
	}
	
	/**
	 * If the package has no launch intent, it falls back to a market details URI for the same
	 * package. FLAG_ACTIVITY_NEW_TASK lets the start work from any Context, not just an Activity.
	 */
	public void startNewActivity(Context context, String packageName)
    {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            // Not installed: open its store page instead
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
	
	/**
	 * Stored credentials for both protocol generations are blanked and their enable flags set to
	 * "no". commit writes them synchronously before the screen closes.
	 */
	private void doLogout()
	{
		 SharedPreferences expire = getSharedPreferences("gdb_preference",0);
	     Editor editor = expire.edit();
	     
	     editor.putString("okenable","no");
	     editor.putString("ok", "");
	     
	     editor.putString("okenablev2","no");
	     editor.putString("okv2", "");
	     
	     editor.commit();
	     finish();
	}
	
	@Override
	public void onBackPressed()
	{
	    Intent intent = new Intent();
	    // The caller receives RESULT_OK, the same result onResume returns when unwinding.
	    setResult(Activity.RESULT_OK, intent);
	    super.onBackPressed();
	}
	
	
	/**
	 * When the autologout setting is exactly "YES", leaving the foreground logs out and also
	 * finishes this screen.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		SharedPreferences settings = getSharedPreferences("gdb_preference", Activity.MODE_PRIVATE);
		String ID = settings.getString("autologout", "");
		if(ID.equals("YES"))
		{
			doLogout();
		}
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		Log.addEvent("Mainactivity onSaveInstanceState called", this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// After shutdown, queued tasks still run, but any new submission is rejected.
		_executor.shutdown();
		
		Log.addEvent("Mainactivity onDestroy", this);	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 700 with RESULT_OK sets the flag. The flag is acted on in onResume.
		if (requestCode == 700 && resultCode == Activity.RESULT_OK)
		{
			_needToPopToRoot = true;
		}
	}
}
