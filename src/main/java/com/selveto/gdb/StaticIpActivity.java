/*
 * Lets the user choose how the app reaches the device: local network discovery, a fixed IPv4
 * address, a domain name, or the internet backend. Each choice is saved twice, in the
 * "gdb_preference" SharedPreferences file and in the shared GDBApp.gDeviceData object, which
 * DODeviceData then writes out. onCreate restores the saved state through loadPreviousPreference
 * and only then attaches the listeners. The save button sends work to processStaticOption,
 * processDomainNameOption or setBackendMode. Device protocol calls run on one background executor
 * and post their results back through a Handler. After a success dialog, the user is sent to
 * DeviceListActivity or ConnectionActivityJmdns, chosen by the "from" extra.
 */
package com.selveto.gdb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;

import com.selveto.util.DOPreferences;
import com.selveto.util.DialogClicked;
import com.selveto.util.DialogUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StaticIpActivity extends Activity {
    /**
     * Name of the SharedPreferences file that holds every key below except the auto-logout key,
     * which goes through DOPreferences.
     */
    private static final String GDB_PREFERENCE = "gdb_preference";
    /**
     * Key for the discover mode. Its value is one of the four GDB_DISCOVERMODE_* strings that
     * follow.
     */
    private static final String GDB_DISCOVERMODE = "discovermode";
    private static final String GDB_DISCOVERMODE_BONJOUR = "discovermodebonjour";
    private static final String GDB_DISCOVERMODE_STATICIP = "discovermodestaticip";
    private static final String GDB_DISCOVERMODE_DOMAIN = "discovermodedomain";
    private static final String GDB_DISCOVERMODE_BACKEND = "discovermodebackend";
    private static final String GDB_DOMAIN_NAME = "domainname";
    private static final String GDB_STATIC_IP = "staticip";
    private static final String GDB_STATIC_IP1 = "sip1";
    private static final String GDB_STATIC_IP2 = "sip2";
    private static final String GDB_STATIC_IP3 = "sip3";
    private static final String GDB_STATIC_IP4 = "sip4";
    private static final String GDB_AUTO_LOGOUT = "autologout";
    private static final String GDB_AUTO_LOGOUT_YES = "YES";
    private static final String GDB_AUTO_LOGOUT_NO = "NO";
    private static final String FROM_DEVICE_LABEL = "deviceLabel";
    /**
     * Delay before leaving the screen after the backend mode is switched on, 20000 ms, which
     * matches the "Wait for 20 seconds..." message.
     */
    private static final long DEFAULT_TIMER_MILLISECOND = 20000L;

	// UI elements
    private EditText _staticIPTextEdit1;
    private EditText _staticIPTextEdit2;
    private EditText _staticIPTextEdit3;
    private EditText _staticIPTextEdit4;
    private EditText _domainEditText;
    private TableRow _ipAddressRow;
    private TableRow  _domainNameRow;
    private CheckBox _autoLogoutCheckBox;
    /**
     * Created on the UI thread, so runnables posted from the executor or the Timer thread run on
     * the UI thread, where dialogs and startActivity are allowed.
     */
    private Handler _uihandler = new Handler();
    private String TAG = "StaticIpActivity";
    /**
     * Set in onCreate from the application and may be null. setBackendMode checks for null before
     * using it.
     */
    private DOControlProtocolInterface _protocol;
    /**
     * A single worker thread, so device requests run one at a time in the order they are
     * submitted.
     */
    private final ExecutorService _executor = Executors.newSingleThreadExecutor();
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.staticip);
        Intent intent = getIntent();
        // A missing extra becomes "", so the later _from.equals(FROM_DEVICE_LABEL) calls never run
        // on null.
        _from  = intent.getStringExtra("from") == null ? "" : intent.getStringExtra("from");
        
        _protocol =((GDBApp) getApplication()).getControlProtocol();        
        _staticIPTextEdit1 =  (EditText)this.findViewById(R.id.editTextIP1);		
        _staticIPTextEdit2 =  (EditText)this.findViewById(R.id.editTextIP2);
        _staticIPTextEdit3 =  (EditText)this.findViewById(R.id.editTextIP3);
        _staticIPTextEdit4 =  (EditText)this.findViewById(R.id.editTextIP4);
        // Each octet box accepts at most three characters. processStaticOption still rejects
        // values above 255, so for example 300 passes this filter and is refused there.
        _staticIPTextEdit1.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});
        _staticIPTextEdit2.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});
        _staticIPTextEdit3.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});
        _staticIPTextEdit4.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});
        _domainEditText = (EditText) findViewById(R.id.domainname);
        _autoLogoutCheckBox = (CheckBox)findViewById(R.id.checkBoxAutologout);
        _ipAddressRow = (TableRow)findViewById(R.id.tablerowIPAddress);
        _domainNameRow = (TableRow)findViewById(R.id.tablerowDomainName);
        // Runs before any listener is attached. The setChecked calls inside it therefore do not
        // fire the auto-logout alerts, and it has to set row visibility itself because the radio
        // listener is not yet registered.
        loadPreviousPreference();
        //UI action listener
        Button cancelSetIpButton = (Button)findViewById(R.id.buttonCancelSetIp);
        // Cancel closes the screen without saving anything, including the auto-logout choice.
        cancelSetIpButton.setOnClickListener(new View.OnClickListener() {
        	 public void onClick(View v) {
        		 finish();
        	 }
        });     
                                     
        Button setIpButton = (Button)findViewById(R.id.buttonSetIp);
        setIpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	RadioGroup group = (RadioGroup)findViewById(R.id.radioGroupDiscoverMode);
            	int id = group.getCheckedRadioButtonId();
            	RadioButton checkedRadioButton = (RadioButton)findViewById(id);
            	// The branch depends on the position of the checked button inside the group, not
            	// on its id. Reordering the buttons in the layout changes which mode is saved. An
            	// index outside 0 to 3 matches no branch, so only the auto-logout setting is
            	// stored.
            	int index = group.indexOfChild(checkedRadioButton); // 0: bonjour, 1:local gdb ip, 2: domain Name, 3: GDB Internet Access            	            	
            	if(index==0){ //bonjour
            		SharedPreferences  staticIpSetting =  getSharedPreferences(GDB_PREFERENCE, 0);
            		SharedPreferences.Editor editor =   staticIpSetting.edit();            		
            		editor.putString(GDB_DISCOVERMODE, GDB_DISCOVERMODE_BONJOUR);
            		// commit writes synchronously, so the mode is on disk before the dialog below
            		// is shown.
            		editor.commit();
            		GDBApp.gDeviceData.setDiscoverMode(GDB_DISCOVERMODE_BONJOUR);
            		DODeviceData.saveCustomObject(StaticIpActivity.this, GDBApp.gDeviceData, GDBApp.gDeviceData.getDeviceId());
            		// Navigation waits until the user taps OK. FLAG_ACTIVITY_CLEAR_TOP brings an
            		// existing instance of the target forward and removes the activities above it.
            		DialogUtil.showInfo("Set to local WiFi Access mode successfully",StaticIpActivity.this,new DialogClicked() {
        				@Override
        				public void okClicked() {
        					if(_from.equals(FROM_DEVICE_LABEL)){
        						Intent intent = new Intent(StaticIpActivity.this, DeviceListActivity.class);
        						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        						startActivity(intent);
        					}
        					else{
        						Intent intent = new Intent(StaticIpActivity.this, ConnectionActivityJmdns.class);
        						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            					startActivity(intent);
        					}
        				}        			            			
        			});
            		// Local discovery still calls setBackendMode(false), so a device left in
            		// backend mode is asked to leave it. When disabling, only a failed device
            		// update produces an alert.
            		setBackendMode(false);            		
            	}
            	else if(index== 1){
            		SharedPreferences  staticIpSetting =  getSharedPreferences(GDB_PREFERENCE, 0);
            		SharedPreferences.Editor editor =   staticIpSetting.edit();            		
            		editor.putString(GDB_DISCOVERMODE, GDB_DISCOVERMODE_STATICIP);
            		editor.commit();
            		GDBApp.gDeviceData.setDiscoverMode(GDB_DISCOVERMODE_STATICIP);
            		DODeviceData.saveCustomObject(StaticIpActivity.this, GDBApp.gDeviceData, GDBApp.gDeviceData.getDeviceId());
            		// The mode is saved before the address is checked, so an empty or out-of-range
            		// octet leaves STATICIP as the stored mode while keeping the previous address.
            		processStaticOption();
            		setBackendMode(false);
            	}
            	else if (index==2) {		// domain Name
            		SharedPreferences  staticIpSetting =  getSharedPreferences(GDB_PREFERENCE, 0);
            		SharedPreferences.Editor editor =   staticIpSetting.edit();            		
            		editor.putString(GDB_DISCOVERMODE, GDB_DISCOVERMODE_DOMAIN);
            		editor.commit();
            		GDBApp.gDeviceData.setDiscoverMode(GDB_DISCOVERMODE_DOMAIN);
            		DODeviceData.saveCustomObject(StaticIpActivity.this, GDBApp.gDeviceData, GDBApp.gDeviceData.getDeviceId());
            		// Here the backend is turned off before the domain is checked. As with the
            		// static IP branch, the domain mode is already saved even if the domain turns
            		// out to be empty.
            		setBackendMode(false);
            		processDomainNameOption();
				}
            	else if(index==3){ //Internet
            		// Backend mode saves nothing here. setBackendMode(true) writes the mode itself
            		// and reports every outcome to the user.
            		setBackendMode(true);
            	}          
            
            	// Stored for every mode, including when no branch above ran, as YES or NO.
            	if(_autoLogoutCheckBox.isChecked()){
    				DOPreferences.commitSetting(StaticIpActivity.this, GDB_AUTO_LOGOUT, GDB_AUTO_LOGOUT_YES);
    			}
    			else{
    				DOPreferences.commitSetting(StaticIpActivity.this, GDB_AUTO_LOGOUT, GDB_AUTO_LOGOUT_NO);
    			}
            	
            }
        });
        //BUTTON END
        //change the layout by change the discover mode
        RadioGroup group = (RadioGroup)findViewById(R.id.radioGroupDiscoverMode);
        // Only shows or hides the input rows. Nothing is saved until the save button is pressed.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
        	public void onCheckedChanged(RadioGroup group, int checkedId){
        		switch(checkedId){
        		    case R.id.radioButtonBonjourDiscover:{
        		    	_autoLogoutCheckBox.setVisibility(View.VISIBLE);
        				_ipAddressRow.setVisibility(View.GONE);
        				_domainNameRow.setVisibility(View.GONE);
        		    	break;
        		    }
        			case R.id.radioButtonUseStaticIP:{
        				_autoLogoutCheckBox.setVisibility(View.VISIBLE);
        				_ipAddressRow.setVisibility(View.VISIBLE);
        				_domainNameRow.setVisibility(View.GONE);
        				break;
        			}
        			case R.id.radioButtonUseDomainName:{
        				_autoLogoutCheckBox.setVisibility(View.VISIBLE);
        				_ipAddressRow.setVisibility(View.GONE);
        				_domainNameRow.setVisibility(View.VISIBLE);
        				break;
        			}
        			case R.id.radioButtonOneClickInternet:{
        				_autoLogoutCheckBox.setVisibility(View.VISIBLE);
        				_ipAddressRow.setVisibility(View.GONE);
        				_domainNameRow.setVisibility(View.GONE);
        				break;
        			}
        			// Any unrecognised id shows both rows.
        			default:{
        				_autoLogoutCheckBox.setVisibility(View.VISIBLE);
        				_ipAddressRow.setVisibility(View.VISIBLE);
        				_domainNameRow.setVisibility(View.VISIBLE);
        				break;
        			}
        		}
        	}            	
        });
        
        
        // Only warns the user. The value is saved when the save button is pressed.
        _autoLogoutCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					DialogUtil.showAlert("Automatic logout is enabled for Static IP address mode, Domain mode, and OneClick Internet mode.",StaticIpActivity.this);
				}
				else{
					DialogUtil.showAlert("Automatic logout is disabled for Static IP address mode,  Domain mode, and OneClick Internet mode.",StaticIpActivity.this);
				}
			}     	
        });
        
        // The title comes from the device data shared across the app, not from the intent.
        setTitle(GDBApp.gDeviceData.getDisplayName());
    }
	
	/**
	 * Origin screen taken from the intent's "from" extra. The value "deviceLabel" sends success
	 * navigation to DeviceListActivity, and anything else sends it to ConnectionActivityJmdns.
	 */
	private String _from ="";	
	private void setBackendMode(Boolean enable){
		// enable decides which outcomes are reported. When disabling, the early exits (no
		// protocol, DOControlProtocol, firmware read error, version below 21) close the dialog
		// silently, and only a failed updateBackendMode shows an alert.
		//check the firmware version, too old firmware does not support this feature
		final ProgressDialog updateBackendModeProgressDialog= new ProgressDialog(StaticIpActivity.this);
		// The dialog cannot be cancelled and stays up until one of the posted runnables below
		// dismisses it. Every exit path of the background task posts exactly one dismiss.
		updateBackendModeProgressDialog.setIndeterminate(true);
		updateBackendModeProgressDialog.setMessage("Update settings...");
		updateBackendModeProgressDialog.setCancelable(false);
		updateBackendModeProgressDialog.show();
		// When enabling, the backend mode is saved before any device check, so the local setting
		// is BACKEND even if the device later refuses.
		if(enable){//backend mode
			SharedPreferences  staticIpSetting =  getSharedPreferences(GDB_PREFERENCE, 0);
			SharedPreferences.Editor editor =   staticIpSetting.edit();
			editor.putString(GDB_DISCOVERMODE, GDB_DISCOVERMODE_BACKEND);
			editor.commit();
			GDBApp.gDeviceData.setDiscoverMode(GDB_DISCOVERMODE_BACKEND);
			DODeviceData.saveCustomObject(StaticIpActivity.this, GDBApp.gDeviceData, GDBApp.gDeviceData.getDeviceId());
		}
		// Device I/O runs off the UI thread. Each check returns early after posting its own
		// dismiss and message, so the later checks run only when the earlier ones pass.
		_executor.submit( new Runnable() {
			public void run() {
				if(_protocol== null){
					_uihandler.post( new Runnable() {
						public void run() {	
							updateBackendModeProgressDialog.dismiss();
							if(enable){
								DialogUtil.showAlert("Error reading device Firmware Version. Please make sure you connect to the device using WiFi to enable Internet mode.", StaticIpActivity.this);  
							}
						}
					});
					return;
				}
				// DOControlProtocol is the first-generation device protocol, which does not
				// support backend mode, so nothing is sent to it.
				if(_protocol instanceof DOControlProtocol){// gdb1.0
					_uihandler.post( new Runnable() {
						public void run() {	
							updateBackendModeProgressDialog.dismiss();
							if(enable){
								DialogUtil.showAlert("OneClick Internet Access is only available for GDB2.0", StaticIpActivity.this);
							}
						}
					});
					return;
				}
				//gdb2.0
				if(_protocol.getFirmwareVersionErrorCode()!= ERRORCODE.DO_OK){
					_uihandler.post( new Runnable() {
						public void run() {	
							updateBackendModeProgressDialog.dismiss();
							if(enable){
								DialogUtil.showAlert("Error reading device Firmware Version", StaticIpActivity.this);
							}
						}
					});
					return;
				}	
				//2.0 gdb
				if(GDBVersion.gdbVersion< 21){
					_uihandler.post( new Runnable() {
						public void run() {	
							updateBackendModeProgressDialog.dismiss();
							if(enable){
								DialogUtil.showAlert("Please upgrade your firmware to get OneClick Internet Access feature", StaticIpActivity.this);
							}
						}
					});
					return;
				}
				// This is the only point where the device itself is changed. The result decides
				// between the success and failure messages.
				if( _protocol.updateBackendMode(enable)== ERRORCODE.DO_OK ){//set it to firmware
					_uihandler.post( new Runnable() {
						public void run() {	
							updateBackendModeProgressDialog.dismiss();
							// After a successful disable nothing is shown, because the calling
							// branch already shows its own success dialog.
							if(enable){
								SharedPreferences  staticIpSetting =  getSharedPreferences(GDB_PREFERENCE, 0);
								SharedPreferences.Editor editor =   staticIpSetting.edit();
								editor.putString(GDB_DISCOVERMODE, GDB_DISCOVERMODE_BACKEND);
								editor.commit();
								GDBApp.gDeviceData.setDiscoverMode(GDB_DISCOVERMODE_BACKEND);
								DODeviceData.saveCustomObject(StaticIpActivity.this, GDBApp.gDeviceData, GDBApp.gDeviceData.getDeviceId());
								// After the user taps OK, a second non-cancellable dialog blocks
								// the screen for DEFAULT_TIMER_MILLISECOND before navigating away.
								DialogUtil.showInfo("Set Internet Access Mode Successfully",StaticIpActivity.this,new DialogClicked() {
									public void okClicked() {
										final ProgressDialog progressDialog= new ProgressDialog(StaticIpActivity.this);
										progressDialog.setIndeterminate(true);
										progressDialog.setMessage("Wait for 20 seconds...");
										progressDialog.setCancelable(false);
										progressDialog.show();
										// A new Timer starts its own thread. It fires once after
										// 20000 ms and cancels itself so that thread can end.
										Timer timer = new Timer();
										timer.schedule(new TimerTask() {							
											@Override
											public void run() {
												timer.cancel();
												// TimerTask runs on the Timer thread, so dismissing
												// the dialog and starting the activity are posted to
												// the UI thread.
												_uihandler.post(new Runnable() {		
													public void run() {
														progressDialog.dismiss();
														if(_from.equals(FROM_DEVICE_LABEL)){
															Intent intent = new Intent(StaticIpActivity.this, DeviceListActivity.class);
															intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
															startActivity(intent);
														}
														else{
															Intent intent = new Intent(StaticIpActivity.this, ConnectionActivityJmdns.class);
															intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
															startActivity(intent);
														}
													}
												});
											}
										}, DEFAULT_TIMER_MILLISECOND);	
									}        			            			
								});
							}
						}
					});
				}
				else{
					_uihandler.post( new Runnable() {
						public void run() {	
							updateBackendModeProgressDialog.dismiss();
							if(enable){
								DialogUtil.showAlert("Failed to turn on Internet Access Mode", StaticIpActivity.this);
							}
							else{
								// On disable, only this failure is reported, and the user is asked
								// to save again to retry.
								DialogUtil.showAlert("Failed to turn off Internet Access Mode, please save again", StaticIpActivity.this);
							}
						}
					});
				}
			}
		});
	}
	/**
	 * An empty domain only shows an alert and leaves the stored domain unchanged. Any other text,
	 * including spaces, is saved as typed.
	 */
	private void processDomainNameOption(){
		String domain = _domainEditText.getText().toString();
		if(domain.equals("")){
			DialogUtil.showAlert("Domain can not be empty.",StaticIpActivity.this);  
		}
		else{
			SharedPreferences  staticIpSetting =  getSharedPreferences(GDB_PREFERENCE, 0);
			SharedPreferences.Editor editor =   staticIpSetting.edit();
			editor.putString(GDB_DOMAIN_NAME, domain);
			editor.commit();
			GDBApp.gDeviceData.setDomainName(domain);
			DODeviceData.saveCustomObject(StaticIpActivity.this, GDBApp.gDeviceData, GDBApp.gDeviceData.getDeviceId());
			// The success dialog names the saved domain. Navigation on OK follows the same rule as
			// the other modes.
			DialogUtil.showInfo("Domain: "+domain+" is set and enabled",StaticIpActivity.this,new DialogClicked() {
				public void okClicked() {
					if(_from.equals(FROM_DEVICE_LABEL)){
						Intent intent = new Intent(StaticIpActivity.this, DeviceListActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}else{
						Intent intent = new Intent(StaticIpActivity.this, ConnectionActivityJmdns.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}        			            			
			});
		}
	}	
	
	/**
	 * Checks and saves the four octets of a static IPv4 address, stored both as a dotted string
	 * and as four separate parts.
	 */
	private void processStaticOption(){
		String s1 = _staticIPTextEdit1.getText().toString();
		String s2 = _staticIPTextEdit2.getText().toString();
		String s3 = _staticIPTextEdit3.getText().toString();
		String s4 = _staticIPTextEdit4.getText().toString();
		// Any empty box stops the save before parsing, so Integer.parseInt never gets an empty
		// string.
		if(s1.equals("")|| s2.equals("")|| s3.equals("")|| s4.equals("")){
			DialogUtil.showAlert("static ip can not be empty.",StaticIpActivity.this);  
			return;
		}
		
		int rs1 = Integer.parseInt(s1);
		int rs2 = Integer.parseInt(s2);
		int rs3 = Integer.parseInt(s3);
		int rs4 = Integer.parseInt(s4);
		// Only the upper bound is checked, and each octet must be 255 or less.
		if(rs1>255|| rs2>255|| rs3>255 || rs4>255){
			DialogUtil.showAlert("each field should be from 0 to 255.",StaticIpActivity.this);  
			return;
		}
		SharedPreferences  staticIpSetting =  getSharedPreferences(GDB_PREFERENCE, 0);
		SharedPreferences.Editor editor =   staticIpSetting.edit();
		String staticIp = s1 + "."+s2 + "."+ s3 + "."+s4;
		editor.putString(GDB_STATIC_IP, staticIp);
		editor.putString(GDB_STATIC_IP1, s1);
		editor.putString(GDB_STATIC_IP2, s2);
		editor.putString(GDB_STATIC_IP3, s3);
		editor.putString(GDB_STATIC_IP4, s4);
		// The separate parts are stored so loadPreviousPreference can refill each box without
		// splitting the dotted string.
		editor.commit();
		GDBApp.gDeviceData.setStaticIP(staticIp);
		GDBApp.gDeviceData.setStaticIP1(s1);
		GDBApp.gDeviceData.setStaticIP2(s2);
		GDBApp.gDeviceData.setStaticIP3(s3);
		GDBApp.gDeviceData.setStaticIP4(s4);
		// Saved to the device data object after the preferences are written, so both stores hold
		// the same address.
		DODeviceData.saveCustomObject(StaticIpActivity.this, GDBApp.gDeviceData, GDBApp.gDeviceData.getDeviceId());
		DialogUtil.showInfo("static ip " +staticIp + " is set and enabled",StaticIpActivity.this,new DialogClicked() {
			public void okClicked() {
				if(_from.equals(FROM_DEVICE_LABEL)){
					Intent intent = new Intent(StaticIpActivity.this, DeviceListActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				else{
					Intent intent = new Intent(StaticIpActivity.this, ConnectionActivityJmdns.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}        			            			
		});	
	}
	/**
	 * Fills the form from GDBApp.gDeviceData and picks the radio button and visible rows for the
	 * saved mode. The auto-logout box is read from SharedPreferences instead.
	 */
	private void loadPreviousPreference(){
		SharedPreferences  staticIpSetting =  getSharedPreferences(GDB_PREFERENCE, 0);
		String s1= GDBApp.gDeviceData.getStaticIP1();
		String s2= GDBApp.gDeviceData.getStaticIP2();
		String s3= GDBApp.gDeviceData.getStaticIP3();
		String s4= GDBApp.gDeviceData.getStaticIP4();
		_staticIPTextEdit1.setText(s1);	
		_staticIPTextEdit2.setText(s2);
		_staticIPTextEdit3.setText(s3);
		_staticIPTextEdit4.setText(s4);
		String domain = GDBApp.gDeviceData.getDomainName();
		_domainEditText.setText(domain);
    	
    	// A mode that matches none of the four constants checks no button and leaves the layout's
    	// default visibility.
    	String discoverModeOld = GDBApp.gDeviceData.getDiscoverMode();
    	if(discoverModeOld.equals(GDB_DISCOVERMODE_BONJOUR)){
    	    RadioButton bonjourdiscorRadioButton = (RadioButton)findViewById(R.id.radioButtonBonjourDiscover);
    		bonjourdiscorRadioButton.setChecked(true);
    		_autoLogoutCheckBox.setVisibility(View.VISIBLE);
    		_ipAddressRow.setVisibility(View.GONE);
    		_domainNameRow.setVisibility(View.GONE);
    	}
    	else if(discoverModeOld.equals(GDB_DISCOVERMODE_STATICIP)){
    		RadioButton staticIpradioButton = (RadioButton)findViewById(R.id.radioButtonUseStaticIP);
    		staticIpradioButton.setChecked(true);	  
    		_autoLogoutCheckBox.setVisibility(View.VISIBLE);
    		_ipAddressRow.setVisibility(View.VISIBLE);
    		_domainNameRow.setVisibility(View.GONE);
    	}
    	else if(discoverModeOld.equals(GDB_DISCOVERMODE_DOMAIN)){
    		RadioButton domainradioButton = (RadioButton)findViewById(R.id.radioButtonUseDomainName);
    		domainradioButton.setChecked(true);
    		_autoLogoutCheckBox.setVisibility(View.VISIBLE);
    		_ipAddressRow.setVisibility(View.GONE);
    		_domainNameRow.setVisibility(View.VISIBLE);
    	}
    	else if(discoverModeOld.equals(GDB_DISCOVERMODE_BACKEND)){
    		RadioButton backendradioButton = (RadioButton)findViewById(R.id.radioButtonOneClickInternet);
    		backendradioButton.setChecked(true);
    		_autoLogoutCheckBox.setVisibility(View.VISIBLE);
    		_ipAddressRow.setVisibility(View.GONE);
    		// Backend mode also asks the device, in the background, whether the mode is actually
    		// on, without any progress dialog.
    		_domainNameRow.setVisibility(View.GONE);
    		//check if it is enabled on gdb
    		_executor.submit( new Runnable() {
				public void run() {
					// A failed version read or firmware below 21 ends the check silently, with no
					// warning shown.
					if(_protocol.getFirmwareVersionErrorCode()!= ERRORCODE.DO_OK){
						return;
					}		
					if(GDBVersion.gdbVersion< 21){
						return;
					}
					// A one-element array used as an out parameter, filled by readBackendMode when
					// it returns DO_OK.
					Boolean[] mode = new Boolean[1];
					if(_protocol.readBackendMode(mode)== ERRORCODE.DO_OK){
						// Warns only when the device reports the mode as off. A device reporting
						// it on needs no action.
						if(!mode[0].booleanValue()){ //if it is not enable in current setting, show a warning
							_uihandler.post( new Runnable() {
								public void run() {
									DialogUtil.showAlert("Device Internet mode is not enabled. Please click save again to enable",StaticIpActivity.this);  
								}
							});
						}
					}
					else{
						// dialogs must be shown on the UI thread
						_uihandler.post( new Runnable() {
							public void run() {
								DialogUtil.showAlert("Error reading device's Internet mode setting", StaticIpActivity.this);
							}
						});
						return;
					}
				}
			});
    	} 
 
    	// A missing key gives "". Only "YES" ticks the box, so a missing or unknown value leaves
    	// it unticked.
    	String autoLogout = staticIpSetting.getString(GDB_AUTO_LOGOUT,"");
    	if(autoLogout.equals(GDB_AUTO_LOGOUT_NO)){
    		_autoLogoutCheckBox.setChecked(false);
        }
        else if(autoLogout.equals(GDB_AUTO_LOGOUT_YES) ){
        	_autoLogoutCheckBox.setChecked(true);
        }
        else{        	
        	_autoLogoutCheckBox.setChecked(false);
        }
	}
	/**
	 * Only calls the default back behaviour, so the activity simply finishes without saving.
	 */
	public void onBackPressed(){
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// shutdown stops new tasks from being accepted, but a request already queued or running
		// still finishes and may post to this finished activity.
		_executor.shutdown();
	}
}
