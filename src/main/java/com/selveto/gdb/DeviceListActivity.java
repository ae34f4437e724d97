/*
 * Lists saved devices and finds more on the local Wi-Fi network by multicast DNS, saving each one
 * it finds. The activity's onCreate loads the saved device ids and their records into static maps,
 * or builds a single carried-over entry from an older preference store, and then adds
 * ListViewFragment, which reads those maps to fill its list. The fragment starts discovery in
 * onResume and on pull-to-refresh, and tears it down in onPause. Both jobs run in order on one
 * background thread. Each resolved service goes through foundGDBAddress, which updates the static
 * maps and storage and then posts a list refresh to the UI thread.
 */
package com.selveto.gdb;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selveto.util.Log;
import com.melnykov.fab.FloatingActionButton;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

/**
 * Hosts ListViewFragment in R.id.maincontainer, owns the static device collections the fragment
 * reads, and provides the support menu.
 */
public class DeviceListActivity extends FragmentActivity {
	
	/**
	 * Discovery state and the device maps are static, so a newly created fragment sees what an
	 * earlier instance found; only the adapter, views and listener references belong to one
	 * instance.
	 */
	public static class ListViewFragment extends Fragment {
		/**
		 * A single worker thread runs every discovery start and teardown in the order they are
		 * queued, so a teardown from onPause never overlaps a discovery queued before it.
		 */
		private static final ExecutorService _executor = Executors.newSingleThreadExecutor();		
		private static final String SERVICE_TYPE_GDB1 = "_brocelgdb._tcp.local.";
		private static final String SERVICE_TYPE_GDB2 = "_brocelgdb2._tcp.local.";
		/**
		 * Shared by all fragment instances; set by bonjourDiscover and, after closing, cleared
		 * either by the next discovery or by the onPause teardown.
		 */
		private static JmDNS jmdns = null;
		/**
		 * Wi-Fi drops incoming multicast packets unless a multicast lock is held, so browsing
		 * needs this lock; bonjourDiscover creates it without reference counting.
		 */
		private static WifiManager.MulticastLock _ml = null;
		private ProgressDialog _progressDialog  = null;
		
	    private ListView _list;
	    private SwipeRefreshLayout _mySwipeRefreshLayout;
	    /**
	     * Created with the fragment on the main thread, so runnables posted from the timer and
	     * discovery threads run where views may be changed.
	     */
	    private Handler _uiHandler = new Handler();
	    private ListViewAdapter _listAdapter;
	    /**
	     * Kept so the same listener objects can be handed to removeServiceListener before JmDNS is
	     * closed.
	     */
	    private ServiceListener listenerGDB1;
	    private ServiceListener listenerGDB2;

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                             Bundle savedInstanceState) {
	
	        View v = inflater.inflate(R.layout.fragment_listview, container, false);
	
	        // Find ListView resource
	        _list = (ListView)v.findViewById(android.R.id.list);
	
	   
		    _mySwipeRefreshLayout  = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);
	    
		    // A refresh restarts discovery; the spinner is not tied to any result and simply stops
		    // after a fixed 5 seconds (5*1000 ms).
		    _mySwipeRefreshLayout.setOnRefreshListener(
		        new SwipeRefreshLayout.OnRefreshListener() {
		            @Override
		            public void onRefresh() {
		            	
		            	bonjourDiscover();
		    
		            	//stop refresh view after 5 sec
		            	 Timer timer = new Timer();
		            	 timer.schedule(new TimerTask() {
	            		      @Override
	            		      public void run() {
	            		    	  // Cancelling from inside this one-shot task lets the timer's
	            		    	  // thread end, so each refresh does not leave a thread waiting.
	            		    	  timer.cancel();
	            		    	  // Timer tasks run on the timer's own thread, so the view change
	            		    	  // is posted to the UI handler.
	            		    	  _uiHandler.post(new Runnable() {
		            		    	     @Override
		            		    	     public void run() {
		            		    	    	 _mySwipeRefreshLayout.setRefreshing(false); 
		            		    	     }
		            		    	 });
	            		      }
	            		    }, 5*1000 );
		      
		            }
		        }
		    );

		   

		    // Populating _progressDialog
			_progressDialog  = new ProgressDialog(getActivity());
			
			// populate the screen with the known devices if there are any
			if((DeviceListActivity._allDeviceIds!= null)&&(DeviceListActivity._allDeviceIds.size()>0)) {
				// Runs only when the activity already loaded at least one id; the array is a
				// snapshot of the map's values in HashMap iteration order, which need not match
				// the order of _allDeviceIds.
				Collection<DODeviceData> c = DeviceListActivity._deviceIdToDeviceData.values();
				DODeviceData[] deviceData = c.toArray(new DODeviceData[c.size()]);		        	
	     	    
	     	    // if the list adapter hasn't been created yet, do so, else push changes
		      	if(_listAdapter==null) {
	     	    	_listAdapter = new ListViewAdapter(getActivity(), deviceData, DeviceListActivity._allDeviceIds, DeviceListActivity._deviceIdToDeviceData);
	     	    	_list.setAdapter(_listAdapter);			        	 					
	     	    }
	     	    else {
	     	    	_listAdapter.setDeviceData(deviceData);
	     	    	_listAdapter.setDeviceIds(DeviceListActivity._allDeviceIds);
	     	    	_listAdapter.setDeviceIdToDeviceData(DeviceListActivity._deviceIdToDeviceData);
	     	    	_listAdapter.notifyDataSetChanged();
	     	    }
			}
			
			
			// the plus (Add new) button
		    FloatingActionButton fab = (FloatingActionButton)v.findViewById(R.id.fab);
		    fab.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		                // Logs the tap, then hands a fresh INIT-state record plus the shared id
		                // list and map to ConnectionActivityJmdns through static GDBApp fields
		                // rather than Intent extras.
		                Log.addEvent("Add new device clicked", getActivity());

		                // start the connection activity passing in necessary data
		                GDBApp.gDeviceData = new DODeviceData();
		                GDBApp.gDeviceData.setTransitionState("INIT"); // initialize
		    	      	GDBApp.gAllDeviceIds = DeviceListActivity._allDeviceIds;
		    	      	GDBApp.gDeviceIdToDeviceData = DeviceListActivity._deviceIdToDeviceData;
		    	      	
				        Intent i = new Intent(getActivity(), ConnectionActivityJmdns.class);
				        startActivity(i);		                
		            }
		        }
		    );
		    
	        return v;
	    }
	    
	    @Override
	    public void onResume() {
	    	// Each return to this screen first erases the stored per-device preference settings,
	    	// then redraws from the current static maps and restarts discovery.
	    	super.onResume();
  		      
	    	// clear old prefs so that we don't use em for another device
	    	DODeviceData.erasePrefSettings(this.getActivity());
	    	
	    	// refresh the list with the known devices
	    	if(_listAdapter!=null) {
		        Collection<DODeviceData> c = DeviceListActivity._deviceIdToDeviceData.values();
		        DODeviceData[] deviceData = c.toArray(new DODeviceData[c.size()]);		        			    	     
		        _listAdapter.setDeviceData(deviceData);
		        _listAdapter.setDeviceIds(DeviceListActivity._allDeviceIds);
		        _listAdapter.setDeviceIdToDeviceData(DeviceListActivity._deviceIdToDeviceData);
		        _listAdapter.notifyDataSetChanged();	    	   
	    	}
		    		    
	    	bonjourDiscover();
	    }
	    
	    
	    @Override
	    public void onPause() {
	    	super.onPause();
	    	// Teardown runs on the executor, after any discovery still queued there, because
	    	// closing JmDNS does network I/O and can block.
	    	_executor.execute(new Runnable() {		           
	            @Override
	            public void run() {
	                // The lock was created without reference counting, so one release drops it
	                // however often it was acquired; the field is cleared only when the lock was
	                // actually held.
	                if(_ml!=null)
	                	if(_ml.isHeld()) {
				            _ml.release();
				            _ml=null;
	                	}
	                try {
		            	if(jmdns!=null) {
		            		// Listeners are removed before close, and the static field is cleared
		            		// so a later bonjourDiscover finds no instance left to close.
		            		jmdns.removeServiceListener(SERVICE_TYPE_GDB1, listenerGDB1);
				        	jmdns.removeServiceListener(SERVICE_TYPE_GDB2, listenerGDB2);
				        	jmdns.close(); 
				        	jmdns=null;
			    		  
		            	}
		            }
		            catch (IOException e) {
		    			// If closing throws, jmdns stays set, so the next discovery tries the
		    			// removal and close again.
		    			Log.e(TAG, e.getMessage());
		    			Log.e(TAG, "" + Arrays.toString(e.getStackTrace()));
		    		}
	            }

	        });  
	    }

	    private void bonjourDiscover() {
	    	// The application context is taken here on the calling thread, and the background job
	    	// uses only that context.
	    	final Context context = getActivity().getApplicationContext();
	    	_executor.execute(new Runnable() {            
	            @Override
	            public void run() {
	            	
	            	// On Lollipop and later, a process bound to one network would send its traffic
	            	// there, so any binding is cleared to fall back to the system default network.
	            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		            	if(ConnectivityManager.getProcessDefaultNetwork()!=null) {
		            		Log.addEvent("DevicelistActivity:restore default network", context);
		            		ConnectivityManager.setProcessDefaultNetwork(null);
		            	}
	            	}
	            	
	            	try {
	            	    
	            	    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	       
	                    // Any earlier lock and JmDNS instance are released first, so repeated
	                    // refreshes replace the browser instead of stacking a second one with its
	                    // own listeners.
	                    if(_ml!=null)
	                    	if(_ml.isHeld()) {
					            _ml.release();
					            _ml=null;
		                    }
	                         
	                    if(jmdns!=null) {
	                    	jmdns.removeServiceListener(SERVICE_TYPE_GDB1, listenerGDB1);
				        	jmdns.removeServiceListener(SERVICE_TYPE_GDB2, listenerGDB2);
				        	jmdns.close();
				        	jmdns = null;
					    }
	            	    // Not reference counted, so the single release in onPause or in the next
	            	    // discovery frees it no matter how many acquires came before.
	            	    _ml = wifi.createMulticastLock("com.selveto.gdb.DeviceListActivity.ListViewFragment");
	            	    _ml.setReferenceCounted(false);
	            	    _ml.acquire();
	            	    // getIpAddress puts the first octet in the lowest byte; for example
	            	    // 0x0100A8C0 gives the bytes C0, A8, 00, 01, which is 192.168.0.1.
	            	    int ip = wifi.getConnectionInfo().getIpAddress();
	            		
	            		// the wifi ip address is little endian
	            		byte[] quads = new byte[4];
	            		quads[0] = (byte) (ip & 0xFF);
	            		quads[1] = (byte) ((ip >> 8) & 0xFF);
	            		quads[2] = (byte) ((ip >> 16) & 0xFF);
	            		quads[3] = (byte) ((ip >> 24) & 0xFF);
	            		InetAddress iad = InetAddress.getByAddress(quads);	
	            		
	        	    	// JmDNS is bound to the Wi-Fi address; this and both listener
	        	    	// registrations finish on the worker thread before a teardown queued by
	        	    	// onPause can start.
	        	    	jmdns = JmDNS.create(iad);
	        	    	// Both service types use the same listener shape; only the type string
	        	    	// stored in _deviceIdToServiceType differs, and foundGDBAddress reads it
	        	    	// to set the type and display name of a new entry.
	        	    	jmdns.addServiceListener(SERVICE_TYPE_GDB2, listenerGDB2 = new ServiceListener() {							
							@Override
							public void serviceResolved(ServiceEvent event) {
								Log.v(TAG, "jmdns resolved :" + "ip" + event.getInfo().getHostAddresses()[0]);
								Log.v(TAG, "qualified name:" + event.getInfo().getQualifiedName());
								Log.v(TAG, "server name:" + event.getInfo().getServer());
								Log.v(TAG, "port:" + event.getInfo().getPort());
								Log.v(TAG, "service name:" + event.getInfo().getName());
								// The type is recorded before foundGDBAddress runs because that
								// method looks it up by the same service name; only the first host
								// address is used.
								_deviceIdToServiceType.put(event.getInfo().getName(), "GDB2");
					            foundGDBAddress(event.getInfo().getName(), event.getInfo().getHostAddresses()[0], event.getInfo().getPort(), false, true);	
							}								
							@Override
							public void serviceRemoved(ServiceEvent event) {
							}
							@Override
							public void serviceAdded(ServiceEvent event) {
								Log.v(TAG, "serviceAdded:" + event.getName());
								Log.v(TAG, "serviceAdded:" + event.getType());
								// serviceAdded carries only the name and type, so a resolve is
								// requested; the address and port arrive later through
								// serviceResolved.
								jmdns.requestServiceInfo(event.getType(), event.getName(), 1);
								
								// now listen for jmdns responses
								
							}
						});
	        	    	
	        	    	jmdns.addServiceListener(SERVICE_TYPE_GDB1, listenerGDB1 = new ServiceListener() {							
							@Override
							public void serviceResolved(ServiceEvent event) {
								Log.v(TAG, "jmdns resolved :" + "ip" + event.getInfo().getHostAddresses()[0]);
								Log.v(TAG, "qualified name:" + event.getInfo().getQualifiedName());
								Log.v(TAG, "server name:" + event.getInfo().getServer());
								Log.v(TAG, "port:" + event.getInfo().getPort());
								Log.v(TAG, "service name:" + event.getInfo().getName());
								// For an existing entry foundGDBAddress changes only the address
								// and port, so the type recorded here matters only when the device
								// is first added.
								_deviceIdToServiceType.put(event.getInfo().getName(), "GDB1");
					            foundGDBAddress(event.getInfo().getName(), event.getInfo().getHostAddresses()[0], event.getInfo().getPort(), false, true);
							}								
							@Override
							public void serviceRemoved(ServiceEvent event) {
							}
							@Override
							public void serviceAdded(ServiceEvent event) {
								Log.v(TAG, "serviceAdded:" + event.getName());
								Log.v(TAG, "serviceAdded:" + event.getType());
								jmdns.requestServiceInfo(event.getType(), event.getName(), 1);
								
								// now listen for jmdns responses
								
							}
						});
	        	    	
					} 
					catch (IOException e) {
						// A failure while resolving the address or creating JmDNS is only logged;
						// a lock acquired just before stays held until onPause or the next
						// discovery releases it.
						Log.e(TAG, e.getMessage());
						Log.e(TAG, "" + Arrays.toString(e.getStackTrace()));
					}
	            }

	        });  
	    	
	    }
	    
	    /**
	     * Called on JmDNS callback threads and synchronized on this fragment, so two resolves
	     * reaching it cannot interleave their updates to the static id list and map. The id list
	     * is saved only when the id is new; the device record is saved on every call.
	     */
	    private synchronized void foundGDBAddress(final String deviceId, final String ip, final int port, Boolean isStaticIP, Boolean isIp)
	    {
	        Log.v(TAG, "JMDNS foundGDBAddress ip:" + ip + " port:" + port);
	    	
	        if((_allDeviceIds!=null)&&(!_allDeviceIds.contains(deviceId))) { 
	        	_allDeviceIds.add(deviceId);
	        	DODeviceData.saveArray(getActivity(), _allDeviceIds, "devicesArray");
	        }	
	    	
	    	// initially just update the ip address
	    	DODeviceData deviceData = _deviceIdToDeviceData.get(deviceId);
	    	// A known device has only its address refreshed; its stored type, name and state stay
	    	// as they are.
	    	if(deviceData!=null) {
	    		deviceData.setCachedIP(ip);
	    		deviceData.setPort(port);
	    	}
	    	else { // need to create a device data object
	    		// For a new device, an entry carried over from the older preference store under
	    		// 'deviceupgrade' passes its settings to the real id, including its own cached IP
	    		// rather than the one just found; otherwise a bare INIT record with the discovered
	    		// IP is built.
	    		deviceData = new DODeviceData();
		        // check if we are missing an INIT state GDB device data object, an upgrade, if so, grab it and use the defaults.
		        DODeviceData workingDeviceData = _deviceIdToDeviceData.get("deviceupgrade");
		        if(workingDeviceData!=null) {
	    			deviceData.setTransitionState(workingDeviceData.getTransitionState());
	    			deviceData.setDeviceId(deviceId);
	    			deviceData.setCachedIP(workingDeviceData.getCachedIP());
	    			deviceData.setStaticIP(workingDeviceData.getStaticIP());
	    			deviceData.setStaticIP1(workingDeviceData.getStaticIP1());
	    			deviceData.setStaticIP2(workingDeviceData.getStaticIP2());
	    			deviceData.setStaticIP3(workingDeviceData.getStaticIP3());
	    			deviceData.setStaticIP4(workingDeviceData.getStaticIP4());
	    			deviceData.setDomainName(workingDeviceData.getDomainName());
	    			deviceData.setCachedDeviceType(workingDeviceData.getCachedDeviceType());
	    			deviceData.setDiscoverMode(workingDeviceData.getDiscoverMode());
	    			
	    			// remove the 'upgrade' object
	    	        _allDeviceIds.remove("deviceupgrade");
	    	        DODeviceData.saveArray(getActivity(), _allDeviceIds, "devicesArray");
	    	        // With the placeholder gone from both the list and the map, only the first new
	    	        // device found takes over its settings; later ones take the INIT branch.
	    	        _deviceIdToDeviceData.remove("deviceupgrade");
		        }
		        else {
		        	deviceData.setTransitionState("INIT"); // initialize
	        	    deviceData.setDeviceId(deviceId);
	        	    deviceData.setCachedIP(ip);
	        	    deviceData.setDiscoverMode("discovermodebonjour");
	        	    deviceData.setStaticIP("");
	        	    deviceData.setDomainName("");
		        }
		        
		        // The type comes from the listener that resolved this name; any value other than
		        // GDB1 or GDB2 leaves the type and display name unset and is only logged.
		        String serviceType = _deviceIdToServiceType.get(deviceId);
		        if(serviceType.equals("GDB2")) {
		        	deviceData.setCachedDeviceType("GDB2");
		        	deviceData.setDisplayName("GDB2");
		        }
		        else if(serviceType.equals("GDB1")) {
		        	deviceData.setCachedDeviceType("GDB1");
		        	deviceData.setDisplayName("GDB1");
		        }
		        else {
		        	Log.e(TAG, "error type!!!");
		        }
	        	
	       	  	_deviceIdToDeviceData.put(deviceId, deviceData);
	    	}	    	
	    	// Runs for both existing and new entries, so the stored port always follows the latest
	    	// resolve.
	    	deviceData.setPort(port);  
	        
	        // save the basic changes
	        DODeviceData.saveCustomObject(getActivity(), deviceData, deviceId);
	        
	        // refresh the list with the known devices
	        Collection<DODeviceData> c = _deviceIdToDeviceData.values();
	        // The snapshot is taken here under the lock, so the UI runnable works from a fixed
	        // array even if another resolve changes the map before it runs.
	        final DODeviceData[] deviceDataArray = c.toArray(new DODeviceData[c.size()]);	 
	        
	        // The adapter and list view may only be touched on the main thread, so the update is
	        // posted through _uiHandler.
	        _uiHandler.post(new Runnable() {
	            @Override
	            public void run() {

	     	  	   // if the list adapter hasn't been created yet, do so, else push changes
	     	       if(_listAdapter==null){
	     	    	    _listAdapter = new ListViewAdapter(getActivity(), deviceDataArray, _allDeviceIds, _deviceIdToDeviceData);
	     	           _list.setAdapter(_listAdapter);			        	 					
	     	       }
	     	       else {
	     	    	    _listAdapter.setDeviceData(deviceDataArray);
	     	            _listAdapter.setDeviceIds(_allDeviceIds);
	     	            _listAdapter.setDeviceIdToDeviceData(_deviceIdToDeviceData);
	     	            _listAdapter.notifyDataSetChanged();
	     	       }
	            }
	        });	        
	        
	
	    }
	    


	}
	



		

	protected static final String TAG = "DeviceListActivity";
	/**
	 * Static so the fragment and later activity instances share it; onCreate loads it in saved
	 * order, and foundGDBAddress appends newly found ids.
	 */
	private static ArrayList<String> _allDeviceIds;		
	/**
	 * Keyed by device id; an id whose record fails to load stays in _allDeviceIds but has no entry
	 * here.
	 */
	private static HashMap<String, DODeviceData> _deviceIdToDeviceData = new HashMap<String, DODeviceData>();	
	/**
	 * Filled only by the discovery listeners and never saved, so it holds types only for names
	 * resolved since the process started.
	 */
	private static HashMap<String, String> _deviceIdToServiceType = new HashMap<String, String>();	
    private Fragment _listFragment;  
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
        setContentView(R.layout.mainactivity);
        this.setTitle("My Devices");

        Log.addEvent("DeviceListActivity Create",this);
        		
        // _listFragment is an instance field, so this holds on each onCreate. commit() only
        // schedules the transaction, so the fragment's view is built after the loading below has
        // filled the static maps.
        if (_listFragment == null) {
	        _listFragment = new ListViewFragment();
        	// Add the fragment to the 'maincontainer' layout
	        Bundle args = new Bundle();
			
	        _listFragment.setArguments(args);
	        getSupportFragmentManager().beginTransaction().replace(R.id.maincontainer, _listFragment).commit();	        
        }
        
	    // Retrieve an ArrayList<String> of all the saved device names           
	     _allDeviceIds = DODeviceData.loadArray(this, "devicesArray");
	     // A null result becomes an empty list, so the size checks and add calls here and in
	     // foundGDBAddress always have a list.
	     if(_allDeviceIds==null)
	    	  _allDeviceIds = new ArrayList<String>();

        Log.v(TAG, "number of devices:" + _allDeviceIds);
	     
	     // get all the DODeviceData 
  	     if(_allDeviceIds!=null) {
	         for (String deviceId: _allDeviceIds) {	
	        	  DODeviceData deviceData = DODeviceData.loadCustomObjectWithKey(this, deviceId);
	     		  // Ids whose record fails to load are skipped silently.
	     		  if(deviceData!=null) {
			      	 Log.v(TAG, "deviceId:" + deviceData.getDeviceId());
			      	 Log.v(TAG, "transitionstate:" + deviceData.getTransitionState());
	     			 _deviceIdToDeviceData.put(deviceId, deviceData);	     		  
	     		  }	     		
	         }
  	     }
  	     
  	     // if there are no preferences that we have as devices, check just the upgrade object
  	     if((_allDeviceIds!=null)&&(_allDeviceIds.size()==0)) {
  	    	 // Only when no ids are saved and 'gdb_preference' has a non-empty 'cached_ip' is a
  	    	 // single entry built from that older store, under 'deviceaccesspoint' when
  	    	 // 'gdbhotspot' is 'YES' and under 'deviceupgrade' otherwise. foundGDBAddress consumes
  	    	 // only the 'deviceupgrade' entry.
  	    	 SharedPreferences settings;
  	    	 settings = getSharedPreferences("gdb_preference", MODE_PRIVATE);
  			 String storedIP = settings.getString("cached_ip", "");
  			if((storedIP!=null)&&(!storedIP.equals(""))) {
  			   // create the upgrade object from the previously stored settings
   	           DODeviceData workingDeviceData = new DODeviceData();
   	           workingDeviceData.setDeviceId("deviceupgrade");
  			   DODeviceData.savePrefSettings(this, workingDeviceData);
  			   
  			   // set the device type
    	       if((workingDeviceData.getCachedDeviceType()!=null)&&(workingDeviceData.getCachedDeviceType().equals("GDB1")))
    	       	 	workingDeviceData.setDisplayName("GDB1.0 Device");
    	       else
    	         	workingDeviceData.setDisplayName("GDB2.0 Device");
  			   
  			   // get the gdbhotspot preference
  				String value = settings.getString("gdbhotspot", "");
  	             // Any value other than 'YES', whether another value or empty or missing, files
  	             // the record as 'deviceupgrade'; every branch saves both the id list and the
  	             // record under the chosen id.
  	             if(value!=null && !value.equals("")) {
  	            	 if(value.equals("YES")) {	// check for the gdb pref value
  		      	   	   _allDeviceIds.add("deviceaccesspoint");
  		    	       _deviceIdToDeviceData.put("deviceaccesspoint", workingDeviceData);	    	
  		    	       DODeviceData.saveArray(this, _allDeviceIds, "devicesArray");	
  		    	       // save the basic changes
  		    	       DODeviceData.saveCustomObject(this, workingDeviceData, "deviceaccesspoint");
  	            	 }
  	            	 else {	
  	         	    	_allDeviceIds.add("deviceupgrade");
  	         		   _deviceIdToDeviceData.put("deviceupgrade", workingDeviceData);	    	
  	         		   DODeviceData.saveArray(this, _allDeviceIds, "devicesArray");	
  	         	       // save the basic changes
  	         	       DODeviceData.saveCustomObject(this, workingDeviceData, "deviceupgrade");
  	             	}
  	             }
  	             else { 
  	             	_allDeviceIds.add("deviceupgrade");
  				   _deviceIdToDeviceData.put("deviceupgrade", workingDeviceData);	    	
  				   DODeviceData.saveArray(this, _allDeviceIds, "devicesArray");	
  			       // save the basic changes
  			       DODeviceData.saveCustomObject(this, workingDeviceData, "deviceupgrade");
  	             }  			
  			}
  	     }
         
      	// JMDNS Logging
      	Logger jmdnsLogger = Logger.getLogger(JmDNS.class.getName());
      	ConsoleHandler handler = new ConsoleHandler();
      	// The new handler is attached only when the logger has none, so recreating the activity
      	// does not add another console handler each time.
      	if (jmdnsLogger.getHandlers().length == 0)
      		jmdnsLogger.addHandler(handler);
      	// A log record must pass both the logger's level and the handler's level to be printed, so
      	// both are set to ALL.
      	jmdnsLogger.setLevel(Level.ALL);
      	handler.setLevel(Level.ALL);   
    }
    
    /**
     * Opens the app with the given package name, or its market page when no launch intent exists;
     * FLAG_ACTIVITY_NEW_TASK lets the caller pass a context that is not an Activity.
     */
    public void startNewActivity(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            // not installed, open the market page instead
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu is cleared and inflated again on every preparation, so its items are not added
    	// twice.
    	menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.device_list, menu);
        
        // Changing the Support Icon to White
        MenuItem m =  menu.findItem(R.id.customersupportmenu);
        Drawable d = m.getIcon();
        if (d != null) {
            // mutate gives this icon its own state, so the white filter does not tint other uses
            // of the same drawable resource.
            d.mutate();
            d.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
        
        return super.onPrepareOptionsMenu(menu);    	
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	if (item.getItemId() == R.id.customersupportmenu) {
  		  Intent i = new Intent(this, CustomerSupportActivity.class);
  		  startActivity(i);  			
    	}
    	
    	// Returning true marks every item as handled, including ones not matched above, so
    	// fragments are never offered the selection.
    	return true;
    }
    
    
	
}
