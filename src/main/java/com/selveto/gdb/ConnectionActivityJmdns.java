/*
 * A connection screen that finds a device, checks its password and opens MainActivity. On each
 * resume it copies GDBApp.gDeviceData into the "gdb_preference" preferences and uses the stored
 * "transition" value to choose what happens next: the first-time screen, the license screen, or
 * discover() on a new background thread. discover() tries addresses in a fixed order and pings
 * each through ping(), which builds the protocol object and records the device type that answered.
 * The first success goes to foundGDBAddress(), which then checks a stored password on a
 * single-thread executor or opens the password screen. Background work changes widgets only
 * through runnables posted to _uihandler, and _protocol is shared by these threads.
 */
package com.selveto.gdb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selveto.util.DOPreferences;
import com.selveto.util.DialogClicked;
import com.selveto.util.DialogUtil;
import com.selveto.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectionActivityJmdns extends Activity {

	protected static final String TAG = "ConnectionActivityJmdns";

	// widgets
	private ProgressBar _progressBar = null;
	private TextView _statusTextView = null;
	private Button _okButton = null;
	private Button _watchTutorialButton;
	private Button _setDiscoverModeButton;
	private Button _setANewGDB2Button;
	private Button _sendDiagButton;
	/**
	 * Created with no arguments while the activity is constructed on the main thread, so every
	 * runnable posted here runs on the UI thread where the widgets may be touched.
	 */
	private Handler _uihandler = new Handler();
	/**
	 * One worker thread runs password checks one at a time, so two checks for the same screen
	 * cannot overlap.
	 */
	private final ExecutorService _executor = Executors.newSingleThreadExecutor();
	private DISCOVER_STATE _discoverState = DISCOVER_STATE.DISCOVER_STATE_JMDNS;
	/**
	 * Each ping attempt replaces this with a new object, so after discover() it holds whatever the
	 * last attempt built, whether or not that attempt succeeded.
	 */
	private DOControlProtocolInterface _protocol = null;
	private String _deviceId=null;		// protocol needs this to talk to GDB
	/**
	 * Set by onActivityResult when a child screen returns RESULT_OK. The next onResume clears it
	 * and finishes this screen instead of starting discovery again.
	 */
	private Boolean _needToPopToRoot = false;


	/**
	 * A copy of GDBApp.gDeviceData taken in onResume. discover() reads its port, so discovery must
	 * start only after onResume has set it.
	 */
	private DODeviceData _deviceData = null;

	/**
	 * Runs on a background thread and blocks on each ping. The order is access point (if the
	 * hotspot is on), backend server, static IP, domain name, then cached IP. Each success returns
	 * at once, so later modes are tried only after earlier ones fail.
	 */
	private void discover() {
		Log.v(TAG, "start discover");

		// first set UI to the connect progress image and startup message
		_uihandler.post(new Runnable() {
			@Override
			public void run() {
				setUIStatusToConnecting("Connecting...");
			}
		});

		// Clears any network binding left by an earlier access-point attempt, so the checks below
		// start on the system default network.
		if(Build.VERSION.SDK_INT >= 21) {
			Log.addEvent("discover: restore default network", this);
			ConnectivityManager.setProcessDefaultNetwork(null);
		}

		Log.v(TAG, "3 set discover state to true");

		SharedPreferences pref = this.getSharedPreferences("gdb_preference",Context.MODE_PRIVATE);
		// With the default "discovermodebonjour", or any value not matched below, only the hotspot
		// check and the cached IP check can run.
		String discoverMode = pref.getString("discovermode","discovermodebonjour");
		// Read before any ping because pingGDB2 attaches this id to each DONetwork it builds.
		_deviceId = GDBApp.gDeviceData.getDeviceId();

		// access point mode, if hotspot is enabled
		String hotspotEnable = pref.getString("gdbhotspot", "NO");
		// "GDB2" is written before pinging because ping() reads "gdbdevicetype". This makes the
		// access point attempt try pingGDB2 first and fall back to pingGDB1.
		if (hotspotEnable.equals("YES")) {
			// always set device type to GDB2
			DOPreferences.commitSetting(ConnectionActivityJmdns.this,
					"gdbdevicetype",
					"GDB2");

			_uihandler.post(new Runnable() {
				@Override
				public void run() {
					setUIStatusToConnecting("Checking Access Point Mode Connection");
				}
			});


			if (Build.VERSION.SDK_INT >= 21) {
				final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				for (Network network : connectivityManager.getAllNetworks()) {
					NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);

					Log.v(TAG, networkInfo.getTypeName());
					if (networkInfo.getTypeName().equals("WIFI")) {
						// Binds this process's sockets to the first Wi-Fi network that accepts the
						// binding, so the ping to the access point address goes over Wi-Fi even
						// when another network is the default. The binding is dropped again if the
						// ping fails.
						if (ConnectivityManager.setProcessDefaultNetwork(network)) {
							Log.addEvent("setDefaultNetwork Success", this);
							break;
						} else {
							Log.addEvent("setDefaultNetwork failed", this);
						}
					}
				}
			}

			// The access point always uses port 1984. The saved device port is not applied to this
			// attempt.
			if (ping(GDBApp.DO_ACCESS_POINT_IP, 1984) == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
				hotspotDiscover();
				return;
			} else {
				Log.addEvent("Access point ping failure", this);
				// Drops the Wi-Fi binding made above so the remaining modes use the default
				// network.
				if (Build.VERSION.SDK_INT >= 21) {
					ConnectivityManager.setProcessDefaultNetwork(null);
				}
			}
		}

		// internet mode through the backend server
		if (discoverMode.equals("discovermodebackend") &&
				!(_deviceId==null || _deviceId.equals(""))) {
			_uihandler.post(new Runnable() {
				@Override
				public void run() {
					setUIStatusToConnecting("Checking Internet Mode\nConnection");
				}
			});
			if (ping("backend.example", GDBApp.DO_BACKEND_MODE_PORT) == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
				// serviceName is null here, but with isFoundByBonjour false it is never written to
				// preferences.
				foundGDBAddress(null, "backend.example", GDBApp.DO_BACKEND_MODE_PORT, true, false);
				return;
			}
			else {
				Log.addEvent("Internet mode failed", this);
			}
		}

		// GDB port
		int port = 1984;
		if (_deviceData !=null && _deviceData.getPort()!=null) {
			port = _deviceData.getPort();
		}

		// static IP mode
		if (discoverMode.equals("discovermodestaticip")) {
			// An unset value gives an empty host, which is still pinged.
			final String staticIP = pref.getString("staticip", "");
			_uihandler.post(new Runnable() {
				@Override
				public void run() {
					setUIStatusToConnecting("Checking Static IP Mode Connection");
				}
			});
			if (ping(staticIP, port) == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
				staticIpDiscover(staticIP, port);
				return;
			}
			else {
				Log.addEvent("Static IP ping failure " + staticIP, this);
			}
		}

		// domain name mode
		if (discoverMode.equals("discovermodedomain")) {
			final String domainName = pref.getString("domainname", "");
			_uihandler.post(new Runnable() {
				@Override
				public void run() {
					setUIStatusToConnecting("Checking Domain Mode\nConnection");
				}
			});
			if (ping(domainName, port) == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
				// Domain mode reuses staticIpDiscover because that method only forwards a host
				// string and port.
				staticIpDiscover(domainName, port);
				return;
			}
			else {
				Log.addEvent("Domain ping failure " + domainName, this);
			}
		}

		// last known address
		final String cachedIP = pref.getString("cached_ip", "");
		Log.v("ConnectionActivityJmdns", "cached IP:" + cachedIP);
		// Skipped when cached_ip is empty. Also skipped when the hotspot is "YES" and the cached
		// address is the access point address, because that address was already tried above. With
		// the hotspot "NO", the same address is pinged here on the saved port.
		if (!(hotspotEnable.equals("YES") && cachedIP.equals(GDBApp.DO_ACCESS_POINT_IP)) && !cachedIP.equals("")) {
			_uihandler.post(new Runnable() {
				@Override
				public void run() {
					setUIStatusToConnecting("Checking IP address\n" + cachedIP);
				}
			});

			if (ping(cachedIP, port) == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
				foundGDBAddress("", cachedIP, port, false, false);
				return;
			}
			else {
				Log.addEvent("cached IP address failure " + cachedIP, this);
			}
		}

		// Every mode has failed at this point. The failure screen is posted, then the protocol
		// built by the last failed attempt is dropped.
		connectionFailed();
		_protocol = null;
		Log.v("ConnectionActivityJmdns", "reset _protocol to null");
	}

	/**
	 * Builds a new DOControlProtocol and stores it in _protocol, even if the ping fails. Only on
	 * success does it record "GDB1" as the device type and register the protocol with the
	 * application.
	 */
	private DO_NETWORK_STATUS pingGDB1(String ip, int port) {

		DONetwork dONetwork = new DONetwork(ip, port);

		_protocol = new DOControlProtocol(dONetwork);
		DO_NETWORK_STATUS status = _protocol.ping();
		if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
			DOPreferences.commitSetting(this,
					"gdbdevicetype",
					"GDB1");
			((GDBApp) getApplication()).setControlProtocol(_protocol);
		}

		return status;
	}

	/**
	 * Works like pingGDB1 but uses DOControlProtocol20 and the device id. The backend switch is
	 * turned on only when the port is the backend port.
	 */
	private DO_NETWORK_STATUS pingGDB2(String ip, int port) {
		DONetwork dONetwork = new DONetwork(ip, port);
		dONetwork.setDeviceId(_deviceId);

		_protocol = new DOControlProtocol20(dONetwork);
		if(port == GDBApp.DO_BACKEND_MODE_PORT) {
			((DOControlProtocol20)_protocol).setEnableBackEnd(true);
		}
		DO_NETWORK_STATUS status = _protocol.ping();
		if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {

			DOPreferences.commitSetting(this,
					"gdbdevicetype",
					"GDB2");
			((GDBApp) getApplication()).setControlProtocol(_protocol);
		}
		return status;
	}

	/**
	 * Picks which protocol to try first from the stored device type. "GDB2" tries pingGDB2 and
	 * then pingGDB1. "GDB1", an empty value or any other value tries pingGDB1 and then pingGDB2.
	 * The backend port tries only pingGDB2. When the fallback succeeds, it overwrites the stored
	 * type; for example, stored "GDB1" becomes "GDB2".
	 */
	private DO_NETWORK_STATUS ping(String ip, int port) {

		SharedPreferences pref = this.getSharedPreferences(
				"gdb_preference",
				Context.MODE_PRIVATE);
		String deviceType = pref.getString(
				"gdbdevicetype",
				"");

		if (port == GDBApp.DO_BACKEND_MODE_PORT) {
			return pingGDB2(ip,port);
		} else if (deviceType.equals("GDB1")) {
			if (pingGDB1(ip,port) == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
				return DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK;
			}
			else {
				return pingGDB2(ip, port);
			}
		}
		else if (deviceType.equals("GDB2")) {
			if (pingGDB2(ip, port) == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
				return DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK;
			} else {
				return pingGDB1(ip, port);
			}
		}
		else {
			if (pingGDB1(ip, port) == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
				return DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK;
			} else {
				return pingGDB2(ip, port);
			}
		}
	}

	/**
	 * Uses the fixed access point address on port 1984, without the backend. Because
	 * isFoundByBonjour is false, cached_ip is not rewritten.
	 */
	private void hotspotDiscover() {
		foundGDBAddress("",
						GDBApp.DO_ACCESS_POINT_IP,
						1984,
						false,
				false);
	}

	/**
	 * Same hand-off as hotspotDiscover, but for a host and port the caller supplies.
	 */
	private void staticIpDiscover(String staticIP, int port) {
		foundGDBAddress("",
						staticIP,
						port,
						false,
				false);
	}

	/**
	 * Finishes immediately when no device record exists, because the rest of the screen reads
	 * GDBApp.gDeviceData. Widgets are looked up only when a record is present.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connection);
		Log.addEvent("onCreate connectionActivity", this);
		if (savedInstanceState != null) {
			Log.addEvent("connectionActivity savedInstance is not null", this);
		}

		if(GDBApp.gDeviceData==null) {
			Log.addEvent("connectionActivty deviceData is null, finish this activity", this);
			finish();
			return;
		}

		// Status widgets start hidden. Only the setup-new and send-diagnostics buttons are visible
		// until discovery posts a status.
		_progressBar = (ProgressBar) findViewById(R.id.progressBarConnecting);
		_statusTextView = (TextView) findViewById(R.id.textViewStatus);
		_progressBar.setVisibility(View.INVISIBLE);
		_statusTextView.setVisibility(View.INVISIBLE);

		_okButton = (Button) findViewById(R.id.connectButton);
		_okButton.setVisibility(View.INVISIBLE);
		_watchTutorialButton = (Button)findViewById(R.id.buttonTutorial);
		_watchTutorialButton.setVisibility(View.INVISIBLE);
		_watchTutorialButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri webpage = Uri.parse("http://vendor.example/index.html?section=getstarted");
				Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
				startActivity(intent);
			}
		});
		_setDiscoverModeButton = (Button)findViewById(R.id.buttonSetDiscoveryMode);
		_setDiscoverModeButton.setVisibility(View.INVISIBLE);
		_setDiscoverModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ConnectionActivityJmdns.this, StaticIpActivity.class);
				startActivity(intent);
			}
		});

		_setANewGDB2Button = (Button)findViewById(R.id.buttonSetupNewGDB2);
		_setANewGDB2Button.setVisibility(View.VISIBLE);
		_setANewGDB2Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the application's protocol before first-time setup so the previous
				// connection is no longer registered.
				GDBApp gDBApp = (GDBApp) getApplicationContext();
				gDBApp.setControlProtocol(null);
				Intent intent = new Intent(ConnectionActivityJmdns.this,FirstTimeActivity.class);
				startActivity(intent);

			}
		});

		_sendDiagButton = (Button)findViewById(R.id.buttonsenderrorlog);
		_sendDiagButton.setVisibility(View.VISIBLE);
		_sendDiagButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds an email whose body is Log.getHistory(), shown through a chooser so the
				// user picks the sending app.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("vnd.android.cursor.dir/email");
				String to[] = {"support@example.com"};
				i.putExtra(Intent.EXTRA_EMAIL, to);
				i.putExtra(Intent.EXTRA_SUBJECT, "GDB diagnostics log");
				i.putExtra(Intent.EXTRA_TEXT, Log.getHistory(ConnectionActivityJmdns.this));
				startActivity(Intent.createChooser(i, "Sending Diagnostic Email..."));
			}
		});

		// Finishes the screen on ACTION_UP. Returning false lets the button go on with its normal
		// touch handling.
		_okButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN) {
					Log.v(TAG,"touch down");
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// user acknowledges the error, close this screen
					Log.v(TAG, "touch up");

					finish();
				}
				return false;
			}
		});

		// init default transition
		SharedPreferences pref = this.getSharedPreferences("gdb_preference",Context.MODE_PRIVATE);
		String transition = pref.getString("transition", "");
		if (transition.equals("")) {
			SharedPreferences.Editor ed = pref.edit();
			ed.putString("transition", "INIT");
			ed.commit();
		}
	}

	/**
	 * Copies the device record's settings into the shared preferences that discover(), ping() and
	 * the error texts read. It uses _deviceData, so onResume must set that first. commit() writes
	 * synchronously, so the values are in place before the discovery thread starts.
	 */
	public void loadDeviceDataToCurrentPref() {
		SharedPreferences pref = this.getSharedPreferences("gdb_preference",Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putString("transition", _deviceData.getTransitionState());
		ed.putString("cached_ip", _deviceData.getCachedIP());
		ed.putString("discovermode", _deviceData.getDiscoverMode());
		Log.addEvent(_deviceData.getDeviceId() + " load ip " + _deviceData.getCachedIP() + " to cached IP",this);
		ed.putString("staticip", _deviceData.getStaticIP());
		ed.putString("sip1", _deviceData.getStaticIP1());
		ed.putString("sip2", _deviceData.getStaticIP2());
		ed.putString("sip3", _deviceData.getStaticIP3());
		ed.putString("sip4", _deviceData.getStaticIP4());
		ed.putString("domainname", _deviceData.getDomainName());
		ed.putString("gdbhotspot",	_deviceData.getHotspotEnable());
		ed.putString("gdbdevicetype",
				_deviceData.getCachedDeviceType());
		ed.putString(
				"displayName",
				_deviceData.getDisplayName());
		ed.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.addEvent("ConnectionActivity onResume", this);
		Log.v(TAG, "onResume called");
		if(_needToPopToRoot) {
			_needToPopToRoot = false;
			finish();
			return;
		}

		_deviceData = GDBApp.gDeviceData;
		Log.addEvent("connection Activity transition state from gDeviceData:" + _deviceData.getTransitionState(),this);
		loadDeviceDataToCurrentPref();

		SharedPreferences pref =this. getSharedPreferences(
				"gdb_preference",
				Context.MODE_PRIVATE);
		String transition = pref.getString("transition", "");
		Log.addEvent("transition state: " + transition, this);

		// This promotion to "HAVEONE" is local only and is not written back. For example, "INIT"
		// with device id "abc" leads to the license screen, while "INIT" with an empty id leads to
		// the first-time screen.
		if(transition.equals("INIT")) {
			if (GDBApp.gDeviceData.getDeviceId() != null &&
					!GDBApp.gDeviceData.getDeviceId().equals("")) {
				transition = "HAVEONE";
			}
		}

		// Brand-new state opens first-time setup with request code 200. "INIT" matches none of the
		// branches below, so no discovery starts.
		if(transition.equals("INIT")) {
			// this is a brand new app running
			startActivityForResult(new Intent(this, FirstTimeActivity.class), 200);
		}

		// Access-point and client-style transitions both start the same discover() on a new
		// thread. Any other value, such as an empty string, starts nothing.
		if(transition.equals("HAVEONE")) {
			Log.addEvent("start license agreement", this);
			startActivityForResult(
					new Intent(this, LicenseActivity.class),
					400);
		} else if(transition.equals("TRANSITION_USER_SELECT_ACCESS_POINT") ||
				transition.equals("PROGRAM_AP_SUCCESS")){
			// for access point, we do discover and try to do a pingGDB
			new Thread(new Runnable() {
				@Override
				public void run() {
					discover();
				}
			}).start();
		} else if(transition.equals("MAINCONTROL") ||
				transition.equals("ACCEPTED") ||
				transition.equals("TRANSITION_USER_SELECT_CLIENT_MODE") ||
				transition.equals("PROGRAM_CLIENT_SUCCESS")) {
			// send out discover in a separate thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					discover();
				}
			}).start();
		}

	}

	/**
	 * Records "GDB2" in both the preferences and the shared device record. The record is saved
	 * under its device id only when that id is non-empty.
	 */
	private void updateSettingsToGDB2() {
		DOPreferences.commitSetting(this,
				"gdbdevicetype",
				"GDB2");
		GDBApp.gDeviceData.setCachedDeviceType("GDB2");
		if(GDBApp.gDeviceData.getDeviceId()!=null &&
				!GDBApp.gDeviceData.getDeviceId().equals("")) {
			DODeviceData.saveCustomObject(this,
					GDBApp.gDeviceData,
					GDBApp.gDeviceData.getDeviceId());
		}
	}

	/**
	 * The preferences are read when the posted runnable runs on the UI thread. The result from the
	 * setup history screen comes back through onActivityResult.
	 */
	private void connectionFailed() {
		// an accepted GDB2 goes to the setup history, otherwise offer to connect again
		_uihandler.post(new Runnable() {
			@Override
			public void run() {
				SharedPreferences pref = getSharedPreferences(
						"gdb_preference",
						Context.MODE_PRIVATE);
				String transition = pref.getString("transition", "");
				String deviceType = pref.getString(
						"gdbdevicetype",
						"");

				if (transition.equals("ACCEPTED") &&
						deviceType.equals("GDB2")
						) {
					Intent intent = new Intent(ConnectionActivityJmdns.this, SetupHistorySelectionActivity.class);
					startActivityForResult(intent, GDBApp.RESULT_CODE_CONNECTION_ACTIVITY_TO_SETUP_HISTORY);
				} else {
					setUIStatusToTryConnectAgain();
				}
			}
		});
	}

	/**
	 * Hides the progress, status and OK widgets so a returning user does not see an old status
	 * before discovery posts a new one.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		_progressBar.setVisibility(View.INVISIBLE);
		_statusTextView.setVisibility(View.INVISIBLE);
		_okButton.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.addEvent("Connection Activity onSaveInstanceState", this);
	}

	/**
	 * Null checks are needed because onCreate can finish before the widgets are looked up.
	 */
	@Override
	protected void onDestroy() {
		Log.addEvent("Connection Activity onDestroy", this);
		if(_progressBar!=null) {
			_progressBar.setVisibility(View.INVISIBLE);
		}
		if(_statusTextView!=null) {
			_statusTextView.setVisibility(View.INVISIBLE);
		}

		if(_okButton!=null) {
			_okButton.setVisibility(View.INVISIBLE);
		}

		super.onDestroy();
	}

	/**
	 * Returns true for every item, so all menu selections are consumed, including ones that match
	 * nothing here.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		if (item.getItemId() == R.id.setstaticipmenu) {
			startActivity(new Intent(this, StaticIpActivity.class));
		}

		return true;
	}

	private void foundGDBAddress(final String serviceName,
								 final String ip,
								 final int port,
								 final Boolean enableBackEnd,
								 final Boolean isFoundByBonjour) {
		// create the protocol if needed, then verify the saved password or ask for one
		Log.v(TAG, "foundGDBAddress ip:"+ip+ " port:"+port);
		Log.v(TAG, "2 set discover state to false");
		// protocol can be null under certain condition, if so, we must build it again
		if(_protocol==null) {
			Log.v(TAG, "null protocol, rebuild protocol");
			SharedPreferences pref = ConnectionActivityJmdns.this.
					getSharedPreferences("gdb_preference",
							Context.MODE_PRIVATE);
			String deviceType = pref.getString(
					"gdbdevicetype",
					"");
			if(deviceType.equals("GDB1")){
				DONetwork dONetwork = new DONetwork(ip,port);
				_protocol = new DOControlProtocol(dONetwork);
				// we always need to ping and get pass from GDB before we show up
				// next screen, so just do it here
				DO_NETWORK_STATUS status = _protocol.ping();
				if(status!=DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
					Log.addEvent("bonjour discovered but ping failed", this);
					return;
				}
			} else if(deviceType.equals("GDB2")) {
				DONetwork dONetwork = new DONetwork(ip,port);
				dONetwork.setDeviceId(_deviceId);
				_protocol = new DOControlProtocol20(dONetwork);
				Log.v(TAG, "new protocol is rebuilt with ip:" + ip );
				((DOControlProtocol20)_protocol).setEnableBackEnd(enableBackEnd);
				DO_NETWORK_STATUS status = _protocol.ping();
				if(status!=DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
					Log.addEvent("bonjour discovered but ping failed", this);
					return;
				}
			}

			((GDBApp)getApplication()).setControlProtocol(_protocol);

		}
		else {
			Log.v(TAG, "cached protocol info:"+_protocol.getGDBIPAddress());
			Log.v(TAG, "protocol:"+_protocol);
			Log.v(TAG, "instance:"+this);
		}
		// Preference reads, password handling and screen changes all happen in this posted
		// runnable on the UI thread.
		_uihandler.post(new Runnable() {
			@Override
			public void run() {
				SharedPreferences pref = getSharedPreferences("gdb_preference",Context.MODE_PRIVATE);
				// remember the address found by Bonjour
				if(isFoundByBonjour) {
					Log.v(TAG, "isFoundByBonjour");
					SharedPreferences.Editor ed = pref.edit();
					ed.putString("cached_ip",ip);
					ed.putString("servicename", serviceName);
					ed.commit();
				}
				else {
					Log.v(TAG, "is NOT found by Bonjour");
				}

                // A stored password is used only when "okenablev2" is "yes". On any decrypt
                // exception the stored value is cleared and the flag is reset to "no", so the next
                // connection asks for a password instead of failing the same way.
                String encryptedstring = pref.getString("okv2", "");
                String oldpass;

                String okenable = pref.getString("okenablev2", "no");
				if (okenable.equals("yes")) {
                    try {
                        String okr = pref.getString("okrv2", "12345678901234567890123456789012");
                        oldpass = SimpleCrypto.decrypt(encryptedstring, okr);
                    } catch (Exception e) {
                        Log.addEvent("error 101", ConnectionActivityJmdns.this);
                        SharedPreferences.Editor ed = pref.edit();
                        ed.putString("okv2","");
                        ed.putString("okenablev2","no");
                        ed.commit();
                        oldpass = "";
                    }
                } else {
                    oldpass = "";
                }

				// A non-empty password is checked in the background. An empty one hides the status
				// widgets and opens the password screen.
				if(!oldpass.equals("")){
					if(_protocol==null) {
						Log.v(TAG,"Error: protocol should not be null!!");
					}
					processPassword(oldpass, _protocol);
				}
                else {
					// hide the progress UI and ask for the password
					_progressBar.setVisibility(View.INVISIBLE);
					_statusTextView.setVisibility(View.INVISIBLE);
					_okButton.setVisibility(View.INVISIBLE);
                    Intent intent =  new Intent(ConnectionActivityJmdns.this, EnterpasswordActivity.class);
                    startActivity(intent);
                }
			}
		});
	}

	/**
	 * Any of the four request codes with RESULT_OK sets the finish flag, which the next onResume
	 * consumes. Other results leave the flag unchanged, so onResume runs the transition logic
	 * again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.addEvent("Connection Activity onActivityResult " + resultCode, this);
		if(requestCode == GDBApp.RESULT_CODE_CONNECTION_ACTIVITY_TO_MAIN_ACTIVITY ||
				requestCode == GDBApp.RESULT_CODE_CONNECTION_ACTIVITY_TO_SETUP_HISTORY ||
				requestCode == 200 ||
				requestCode==400) {
			if(resultCode==RESULT_OK) {
				_needToPopToRoot = true;
			}
		}
	}

	/**
	 * verifyPass blocks, so it runs on the executor. DO_OK registers the protocol and opens
	 * MainActivity with no transition animation. A bad network shows the retry screen with an info
	 * dialog. A wrong password shows the retry screen and reopens the password screen. Any other
	 * error code is only logged, and the current UI stays as it is.
	 */
	private void processPassword(final String password, final DOControlProtocolInterface protocol) {
		Log.e(TAG, "process password scheduled:"+protocol.getGDBIPAddress());
		Log.e(TAG, "process password scheduled:"+protocol);
		Log.v(TAG, "instance:"+this);
		_executor.submit(new Runnable() {
			@Override
			public void run() {
				Log.e(TAG, "processPassword running:"+protocol.getGDBIPAddress());
				ERRORCODE error = protocol.verifyPass(password);
				if(error==ERRORCODE.DO_OK) {
					((GDBApp)getApplication()).setControlProtocol(protocol);
					_uihandler.post(new Runnable() {
						@Override
						public void run() {
							_progressBar.setVisibility(View.INVISIBLE);
							_statusTextView.setVisibility(View.INVISIBLE);
							_okButton.setVisibility(View.INVISIBLE);
							Intent intent =  new Intent(ConnectionActivityJmdns.this, MainActivity.class);
							startActivityForResult(intent, GDBApp.RESULT_CODE_CONNECTION_ACTIVITY_TO_MAIN_ACTIVITY);
							overridePendingTransition(0,0);
						}
					});
				}
				else {
					Log.v(TAG, "error code:" + error);
					Log.addEvent("ConnectionScreen process password failure error code:" + error,ConnectionActivityJmdns.this);
					if(error==ERRORCODE.DO_ERROR_BAD_NETWORK) {
						_uihandler.post(new Runnable() {
							@Override
							public void run() {
								setUIStatusToTryConnectAgain();
								DialogUtil.showInfo("network is bad", ConnectionActivityJmdns.this, new DialogClicked() {
									@Override
									public void okClicked() {
									}
								});
							}
						});
					}
					else if(error==ERRORCODE.DO_ERROR_WRONG_PASS) {
						_uihandler.post(new Runnable() {
							@Override
							public void run() {
								setUIStatusToTryConnectAgain();
								Intent intent =  new Intent(ConnectionActivityJmdns.this, EnterpasswordActivity.class);
								startActivity(intent);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Sets only the text. The caller is responsible for making the status view visible.
	 */
	private void updateErrorMessageToConnectToRouter()
	{
		_statusTextView.setText("Error connecting the device\nIs your phone connected to\nthe router's WiFi?\n");
	}

	private void updateErrorMessageToConnectToGDBAccessPoint()
	{
		_statusTextView.setText("Error connecting the device\nIs your phone connected to\nGDB WiFi Access Point?\n");
	}

	/**
	 * Chooses the message in order: hotspot "YES" first, then the discovery mode, then the device
	 * type with the transition. For example, hotspot "NO", mode "discovermodebonjour", type "GDB2"
	 * and transition "MAINCONTROL" give the router message. Every branch replaces the placeholder
	 * text. The discovery-mode and setup-new buttons stay hidden here.
	 */
	private void setUIStatusToTryConnectAgain() {
		_progressBar.setVisibility(View.INVISIBLE);
		_statusTextView.setVisibility(View.VISIBLE);
		_statusTextView.setText("Connect again\nConnect Again\nConnect Again\n");
		_okButton.setVisibility(View.VISIBLE);

		SharedPreferences pref = this.getSharedPreferences(
				"gdb_preference",
				Context.MODE_PRIVATE);
		String transtion = pref.getString("transition", "");
		String deviceType = pref.getString(
				"gdbdevicetype",
				"");
		String discoverMode = pref.getString("discovermode", "discovermodebonjour");
		String hotspotEnable = pref.getString("gdbhotspot", "NO");
		if (hotspotEnable.equals("YES")) {
			updateErrorMessageToConnectToGDBAccessPoint();
		} else if (discoverMode.equals("discovermodebackend")) {
			_statusTextView.setText("Error connecting the device\nIs your phone's celluar\nnetwork or WiFi turned on?");
		} else if (discoverMode.equals("discovermodestaticip")) {
			_statusTextView.setText("Error connecting GDB.\nYou are using static IP\nCheck if the static IP has changed");
		} else if (discoverMode.equals("discovermodedomain")) {
			_statusTextView.setText("Error connecting GDB.\nYou are using a domain name\nCheck if the domain name has changed");
		} else if(deviceType.equals("GDB1")) {
			if(transtion.equals("ACCEPTED")) {
				_statusTextView.setText("Error connecting GDB.\nIs GDB connected to your router?\nIs your phone connected your router's WiFi?");
			} else {
				_statusTextView.setText("Error connecting GDB.\nIs your phone connected to\nthe router's WiFi?");
			}
		} else if (deviceType.equals("GDB2")) {
			if(transtion.equals("TRANSITION_USER_SELECT_CLIENT_MODE")) {
				updateErrorMessageToConnectToRouter();
			} else if (transtion.equals("TRANSITION_USER_SELECT_ACCESS_POINT")) {
				updateErrorMessageToConnectToGDBAccessPoint();
			} else if (transtion.equals("MAINCONTROL")) {
				if (hotspotEnable.equals("YES")) {
					updateErrorMessageToConnectToGDBAccessPoint();
				}
				else {
					updateErrorMessageToConnectToRouter();
				}
			} else if (transtion.equals("PROGRAM_AP_SUCCESS")) {
				updateErrorMessageToConnectToGDBAccessPoint();
			} else if (transtion.equals("PROGRAM_CLIENT_SUCCESS")) {
				updateErrorMessageToConnectToRouter();
			} else {
				_statusTextView.setText("Error connecting the device");
			}
		} else {
			_statusTextView.setText("Error connecting the device, please try again");
		}

		// The tutorial button is shown only for a "GDB1" device whose transition is not
		// "MAINCONTROL".
		if (!transtion.equals("MAINCONTROL") && deviceType.equals("GDB1")) {
			_watchTutorialButton.setVisibility(View.VISIBLE);
		}

		_sendDiagButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Touches widgets directly, so callers reach it only through runnables posted to _uihandler.
	 * It hides every action button while a check is in progress.
	 */
	private void setUIStatusToConnecting(String msg) {
		_progressBar.setVisibility(View.VISIBLE);
		_statusTextView.setVisibility(View.VISIBLE);
		_statusTextView.setText(msg);
		_okButton.setVisibility(View.INVISIBLE);

		// these buttons should be hidden
		_watchTutorialButton.setVisibility(View.INVISIBLE);
		_setDiscoverModeButton.setVisibility(View.INVISIBLE);
		_setANewGDB2Button.setVisibility(View.INVISIBLE);
		_sendDiagButton.setVisibility(View.INVISIBLE);
	}
}
