/*
 * Wraps NsdManager discovery for one DNS-SD service type and resolves every matching service it
 * sees. Each resolved address, and each discovery or resolve failure, goes to a single listener.
 * initializeNsd must run before discoverServices or stopDiscovery, since both hand NsdManager the
 * listener it creates. That same listener object is reused for every start and stop.
 */
package com.selveto.gdb;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.selveto.util.Log;

/**
 * Finds the box through Android's NsdManager: discovers its service type, resolves the first
 * service found and hands the result to the listener.
 */
public class NsdHelper {

    private static final String TAG = "NsdHelper";
    /**
     * The trailing dot is part of the type as passed to discoverServices.
     */
    public static final String SERVICE_TYPE = "_brocelgdb2._tcp.";

    private final NsdManager _nsdManager;
    private NsdManager.DiscoveryListener _discoveryListener;
    /**
     * Only one listener is kept: addListener replaces any earlier one, and with none set all
     * reports are dropped.
     */
    private NsdHelperListener _listener;

    public NsdHelper(Context context) {
        _nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    public void addListener(NsdHelperListener listener) {
        _listener = listener;
    }

    public void initializeNsd() {
        _discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.v(TAG, "discovery started " + serviceType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                // Compares without the trailing dot, so a reported type matches whether or not it
                // ends in one.
                if (service.getServiceType().startsWith(SERVICE_TYPE.substring(0, SERVICE_TYPE.length() - 1))) {
                    _nsdManager.resolveService(service, new NsdManager.ResolveListener() {
                        @Override
                        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                            // Resolve failures report the service's name, while discovery start
                            // failures below report the service type in the same parameter.
                            report(serviceInfo.getServiceName(), errorCode);
                        }

                        @Override
                        public void onServiceResolved(NsdServiceInfo serviceInfo) {
                            if (_listener != null) {
                                _listener.foundGDBAddress(serviceInfo);
                            }
                        }
                    });
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                report(serviceType, errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }
        };
    }

    private void report(String serviceName, int errorCode) {
        if (_listener != null) {
            _listener.failedToFindGDBAddress(serviceName, errorCode);
        }
    }

    public void discoverServices() {
        // Found services come back through the listener built in initializeNsd, which is null
        // until that has run.
        _nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, _discoveryListener);
    }

    /** Stops discovery; a discovery already stopped (ConnectionActivity resuming after onStop) is left as it is. */
    public void stopDiscovery() {
        try {
            // NsdManager throws IllegalArgumentException for a listener it is not running; that
            // case is ignored here.
            _nsdManager.stopServiceDiscovery(_discoveryListener);
        } catch (IllegalArgumentException notRunning) {
        }
    }
}
