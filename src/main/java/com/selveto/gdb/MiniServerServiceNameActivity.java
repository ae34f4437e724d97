/*
 * Sets a service name on the device. The button handler checks the entered length on the UI
 * thread, then sends setServiceName through the app's shared control protocol on a single
 * background executor. It posts a dialog, chosen by the returned error code, back to the UI thread
 * through a Handler.
 */
package com.selveto.gdb;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selveto.util.DialogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MiniServerServiceNameActivity extends Activity 
{
	
	/**
	 * Obtained from the application in onCreate, so this screen uses the same protocol instance as
	 * the other screens.
	 */
	private DOControlProtocolInterface _protocol = null;
	private final ExecutorService _executor = Executors.newSingleThreadExecutor();
	private Handler _uihandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.servicename);
		
		_protocol = ((GDBApp)getApplication()).getControlProtocol();
	
		Button button = (Button)findViewById(R.id.buttonSetServicename);
		button.setOnClickListener(new View.OnClickListener() 
	    {
	           public void onClick(View v) 
	           {
	        	   EditText text = (EditText)findViewById(R.id.servicenameEditText);
	        	   final String serviceName = text.getText().toString();
	        	   
	        	   // Accepted lengths run from 1 to 10 characters inclusive. For example, a
	        	   // 7-character name is sent, while an empty field or an 11-character name only
	        	   // raises the alert, without any network call.
	        	   if((serviceName.length() > 10) || (serviceName.length() == 0))
                   {
                       DialogUtil.showAlert("Service name must be greater than 0 and less than 10 characters", MiniServerServiceNameActivity.this);
                   }
                   else
                   {
                       _executor.submit(new Runnable() 
                       {						           
							@Override
							public void run()
							{
								// This call blocks, so it runs on the executor. DO_OK,
								// DO_ERROR_BAD_NETWORK and DO_ERROR_BAD_SIZE each get their own
								// dialog, and every other code gets a generic retry message.
								ERRORCODE errorcode = _protocol.setServiceName(serviceName);
								
								if(ERRORCODE.DO_OK == errorcode)
								{
									_uihandler.post(new Runnable()
									{
										public void run()
										{
											DialogUtil.showInfo("Servicename has setup successfully, please restart the Garage Door Buddy Box.", MiniServerServiceNameActivity.this, null);
										}
									});
									
								}
                                else if(ERRORCODE.DO_ERROR_BAD_NETWORK == errorcode)
                                {
                                    _uihandler.post(new Runnable()
                                    {
										public void run()
										{
						            	   DialogUtil.showAlert("Service name has failed to setup, network is bad, please check if your Garage Door Buddy Box is connected", 
						            			   MiniServerServiceNameActivity.this);
                                        }
                                    });
                                }
                                else if(ERRORCODE.DO_ERROR_BAD_SIZE == errorcode)
                                {
                                    _uihandler.post(new Runnable()
                                    {
										public void run()
										{
						            	   DialogUtil.showAlert("Service name has failed to setup, bad size, please check if your Garage Door Buddy Box is connected", 
						            			   MiniServerServiceNameActivity.this);
                                        }
                                    });
                                }
                                else
                                {
                                    _uihandler.post(new Runnable()
                                    {
										public void run()
										{
						            	   DialogUtil.showAlert("Service name has failed to setup, the error is unknown, please try again", MiniServerServiceNameActivity.this);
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
		// Stops further submissions. A setServiceName call already running still completes.
		_executor.shutdown();
	}
}
