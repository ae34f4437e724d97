/*
 * Changes the device password from three masked, number-only fields. On click, the input is
 * checked on the main thread in a fixed order, and each failure shows an alert and stops. Only a
 * request that passes every check calls changePassword, on a background thread. The outcome is
 * posted back as a dialog, and on success the "okv2" preference is emptied and the app returns to
 * ConnectionActivityJmdns.
 */
package com.selveto.gdb;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.selveto.util.DialogClicked;
import com.selveto.util.DialogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChangepasswordActivity extends Activity {

	DOControlProtocolInterface _protocol;
	
	private Handler _uihandler = new Handler();
	
	private String TAG = "ChangepasswordActivity";
	
	private final ExecutorService _executor = Executors.newSingleThreadExecutor();
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changepassword);		
		setTitle(GDBApp.gDeviceData.getDisplayName());
		 _protocol = ((GDBApp)getApplication()).getControlProtocol();
        
        final EditText oldpasswordText = (EditText) findViewById(R.id.editTextOldPassword);
        final EditText newpasswordText1 = (EditText) findViewById(R.id.editTextNewPass1);
        final EditText newpasswordText2 = (EditText) findViewById(R.id.editTextNewPass2);
        // A number-only keyboard is used for all three fields, and the transformation below hides
        // what is typed.
        oldpasswordText.setInputType(InputType.TYPE_CLASS_NUMBER);
        newpasswordText1.setInputType(InputType.TYPE_CLASS_NUMBER);
        newpasswordText2.setInputType(InputType.TYPE_CLASS_NUMBER);
        
        oldpasswordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        newpasswordText1.setTransformationMethod(PasswordTransformationMethod.getInstance() );
        newpasswordText2.setTransformationMethod(PasswordTransformationMethod.getInstance() );
        
        ImageButton button = (ImageButton)this.findViewById(R.id.buttonchangepassword);
        button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				final String oldPassword =  oldpasswordText.getText().toString();
				final String newPassword1 = newpasswordText1.getText().toString();
				final String newPassword2 = newpasswordText2.getText().toString();
			
				// The order decides which message shows: empty fields, then a length under 6, then
				// the old password, then a mismatch, then the GDBApp size limits. Example: old
				// "123456" with new "12345" twice fails at the length check, before the old
				// password is looked at.
				if (oldPassword.equals("")||newPassword1.equals("")||newPassword2.equals("")){
					DialogUtil.showAlert("Password can not be empty.", ChangepasswordActivity.this);
					return;
				}
				else if(newPassword1.length()<6){
					DialogUtil.showAlert("Password must be greater than 6 digits.", ChangepasswordActivity.this);
					return;					
				}
				else if(!_protocol.verifyCachedPass(oldPassword)){
					DialogUtil.showAlert("The old password is wrong.", ChangepasswordActivity.this);
					return;
				}
				else if(!newPassword1.equals(newPassword2)){
					DialogUtil.showAlert("The new passwords don't match.", ChangepasswordActivity.this);
					return;
				}
				else if(newPassword1.length()<GDBApp.MIN_PASS_SIZE){
					DialogUtil.showAlert("the new password must be equal or greater than 6 digits.", ChangepasswordActivity.this);
					return;					
				}
				else if(newPassword1.length()>GDBApp.MAX_PASS_SIZE){
					DialogUtil.showAlert("the new password must be equal or less than 10 digits", ChangepasswordActivity.this);
					return;					
				}
				else{
					// changePassword runs off the main thread, and its boolean result decides
					// which dialog is posted back.
					_executor.submit(new Runnable(){
						public void run(){
					boolean ret = _protocol.changePassword(newPassword1);
					if (ret){
						_uihandler.post(new Runnable(){
							public void run(){
					DialogUtil.showInfo("You have successfully changed the password!", 
							ChangepasswordActivity.this, new DialogClicked(){
							            public void okClicked(){
				SharedPreferences settings = getSharedPreferences("gdb_preference", 0);
	  		  	SharedPreferences.Editor editor = settings.edit();
	  		  	// The "okv2" entry of gdb_preference is set to an empty string, and commit writes
	  		  	// it before the next screen starts.
	  		  	editor.putString("okv2", "");
	  		   	editor.commit(); 	
				Intent myIntent = new Intent(ChangepasswordActivity.this, 
							ConnectionActivityJmdns.class);      		
				// Clears the activities above the connection screen if it is already in the back
				// stack.
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		     			
				startActivity(myIntent);				        
							}		    		
					});				
							}
						});					
	
					}
					else{
						_uihandler.post(new Runnable(){
							public void run(){
						DialogUtil.showAlert("Failed to change password,try again", ChangepasswordActivity.this);
							}
						});
						
					}
						}
					});
					
				}
			}
        	
        });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the executor from taking more work; a change that was already submitted still
		// runs.
		_executor.shutdown();
	}
}
