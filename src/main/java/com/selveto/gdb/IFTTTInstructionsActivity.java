/*
 * Shows a token made from the current device's id and the control protocol's password,
 * Base64-encoded, with one button to copy it to the clipboard and another to open a setup guide in
 * a browser. All work happens in onCreate on the main thread. The encoded token is kept in a field
 * so that the copy listener, which runs later, reads the value computed there.
 */
package com.selveto.gdb;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.selveto.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class IFTTTInstructionsActivity extends Activity{
	private final static String TAG = "IFTTTInstructionsActivity";
	private DOControlProtocolInterface _protocol = null;
	private final ExecutorService _executor = Executors.newSingleThreadExecutor();
	private Handler _uihandler = new Handler();
	private RequestQueue _queue = null;
	private final ScheduledExecutorService _worker = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Set once in onCreate; if encoding throws, the field keeps its initial value and the token
	 * text view is left unchanged.
	 */
	private String _base64 = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iftttinstructions);
        _protocol = ((GDBApp)getApplication()).getControlProtocol();
        _queue = VolleySingleton.getInstance(getApplicationContext()).getRequestQueue();
        final TextView ifttttokentextview = (TextView)findViewById(R.id.ifttttokentextview2);
        final Button godetailedsteps = (Button)findViewById(R.id.godetailedstepsbutton);
        godetailedsteps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	Uri uri = Uri.parse("http://forum.vendor.example/2017/06/18/ifttt-setup-guide/");
        	    // ACTION_VIEW with a web URI lets the system choose which installed app shows the
        	    // page.
        	    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
        	    startActivity(launchBrowser);
            }
        });
        final Button copytokentoclipboardbutton = (Button)findViewById(R.id.copytokentoclipboardbutton);
        copytokentoclipboardbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                // Reads _base64 at click time, so the clip holds whatever onCreate stored.
                ClipData clip = ClipData.newPlainText("token", _base64);
                clipboard.setPrimaryClip(clip);
            }
        });
        
      	setTitle("Instructions");
      	
      	// Before encoding, the token text has the form deviceId::password, and the protocol must
      	// already be set because its password is read here.
      	String secret = GDBApp.gDeviceData.getDeviceId() + "::" + _protocol.getPassword();
      	try{
      		// getBytes with a charset name declares a checked UnsupportedEncodingException, hence
      		// the try. Base64.DEFAULT wraps the output with line breaks, which are kept in both
      		// the shown and the copied token.
      		_base64 = Base64.encodeToString(secret.getBytes("UTF-8"), Base64.DEFAULT);
      		ifttttokentextview.setText("Token:\n" + _base64);
      	}
      	catch (Exception e){
      	    Log.addEvent(e.getStackTrace().toString(), this);
      	}
 
    }
	
}
