package com.selveto.gdb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/**
 * The host's part of the phone's state: its Wi-Fi on 127.0.0.1.
 */
public class Phone {

    public static void joinWifi(Context context, String ssid) {
        try {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
            shadowOf(info).setSSID(ssid);
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            shadowOf(wifi).setConnectionInfo(info);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
