/*
 * Holds per-device settings as string fields and persists them with Gson as JSON inside the
 * "gdb_preference" SharedPreferences file. Whole objects and string lists are both stored with the
 * device id as key, so the two share one namespace. savePrefSettings copies a set of flat
 * preference keys into an object and then writes it under its device id. erasePrefSettings blanks
 * those same flat keys, and loadCustomObjectWithKey reads a stored object back.
 */
package com.selveto.gdb;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Gson writes and reads the private fields by name, so renaming a field changes the stored JSON
 * keys, and entries saved earlier no longer fill it.
 */
public class DODeviceData implements Serializable {
    private String displayName;
    private String deviceId;
    private String cachedIP;
    private String staticIP;
    /**
     * staticIP1 to staticIP4 are filled from the "sip1" to "sip4" keys by savePrefSettings.
     */
    private String staticIP1;
    private String staticIP2;
    private String staticIP3;
    private String staticIP4;
    private String discoverMode;
    private String domainName;
    private String hotspotEnable;
    private String backendEnable;
    /**
     * port, deviceId and backendEnable are not read from the flat keys by savePrefSettings, so
     * they keep whatever the object already held.
     */
    private Integer port;
    private String cachedDeviceType;
    private String transitionState;

    public String getCachedDeviceType() {
        return cachedDeviceType;
    }

    public void setCachedDeviceType(String cachedDeviceType) {
        this.cachedDeviceType = cachedDeviceType;
    }

    public String getTransitionState() {
        return transitionState;
    }

    public void setTransitionState(String transitionState) {
        this.transitionState = transitionState;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getCachedIP() {
        return cachedIP;
    }

    public void setCachedIP(String cachedIP) {
        this.cachedIP = cachedIP;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getDiscoverMode() {
        return discoverMode;
    }

    public void setDiscoverMode(String discoverMode) {
        this.discoverMode = discoverMode;
    }

    public String getStaticIP() {
        return staticIP;
    }

    public void setStaticIP(String staticIP) {
        this.staticIP = staticIP;
    }

    public String getStaticIP1() {
        return staticIP1;
    }

    public void setStaticIP1(String staticIP1) {
        this.staticIP1 = staticIP1;
    }

    public String getStaticIP2() {
        return staticIP2;
    }

    public void setStaticIP2(String staticIP2) {
        this.staticIP2 = staticIP2;
    }

    public String getStaticIP3() {
        return staticIP3;
    }

    public void setStaticIP3(String staticIP3) {
        this.staticIP3 = staticIP3;
    }

    public String getStaticIP4() {
        return staticIP4;
    }

    public void setStaticIP4(String staticIP4) {
        this.staticIP4 = staticIP4;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getHotspotEnable() {
        return hotspotEnable;
    }

    public void setHotspotEnable(String hotspotEnable) {
        this.hotspotEnable = hotspotEnable;
    }

    public String getBackendEnable() {
        return backendEnable;
    }

    public void setBackendEnable(String backendEnable) {
        this.backendEnable = backendEnable;
    }

    /**
     * Serializes the list to a JSON array and stores it under deviceId, so using the same id as
     * saveCustomObject overwrites that device's object. commit writes synchronously, and its
     * success result is ignored.
     */
    public static void saveArray(Context context, ArrayList<String> array, String deviceId) {
        Gson gson = new Gson();
        String jsonString = gson.toJson(array);

        SharedPreferences sharedPreferences = context.getSharedPreferences("gdb_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(deviceId, jsonString);
        editor.commit();
    }

    public static ArrayList<String> loadArray(Context context, String deviceId) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("gdb_preference", Context.MODE_PRIVATE);
        // A key that was never written yields an empty string, for which Gson returns null, so
        // callers get null rather than an empty list. With the raw ArrayList.class target, Gson
        // chooses element types itself, and JSON strings come back as String.
        String jsonString = sharedPreferences.getString(deviceId, "");
        Gson gson = new Gson();
        ArrayList<String> dataArray = gson.fromJson(jsonString, ArrayList.class);
        return dataArray;
    }

    public static void saveCustomObject(Context context, DODeviceData object, String deviceId) {
        Gson gson = new Gson();
        String jsonString = gson.toJson(object);

        SharedPreferences sharedPreferences = context.getSharedPreferences("gdb_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(deviceId, jsonString);
        editor.commit();
    }

    public static DODeviceData loadCustomObjectWithKey(Context context, String deviceId) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("gdb_preference", Context.MODE_PRIVATE);
        // Uses the same empty-string default as loadArray, so a device id that was never saved
        // returns null.
        String jsonString = sharedPreferences.getString(deviceId, "");
        Gson gson = new Gson();
        DODeviceData customObject = gson.fromJson(jsonString, DODeviceData.class);
        return customObject;
    }

    /**
     * Sets the twelve flat keys to empty strings rather than removing them, so a later
     * savePrefSettings reads empty values, just as it does for absent keys. Entries stored under
     * device ids are not touched.
     */
    public static void erasePrefSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("gdb_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor  = prefs.edit();
        editor.putString("displayName", "");
        editor.putString("transition", "");
        editor.putString("cached_ip", "");
        editor.putString("staticip", "");
        editor.putString("sip1", "");
        editor.putString("sip2", "");
        editor.putString("sip3", "");
        editor.putString("sip4", "");
        editor.putString("discovermode", "");
        editor.putString("domainname", "");
        editor.putString("gdbhotspot", "");
        editor.putString("gdbdevicetype", "");
        editor.commit();
    }

    /**
     * Despite the name, it first overwrites the object's fields from the flat keys, with absent
     * ones becoming "". It then saves the whole object as JSON under the object's current device
     * id.
     */
    public static void savePrefSettings(Context context, DODeviceData customObject) {
        SharedPreferences prefs = context.getSharedPreferences("gdb_preference", Context.MODE_PRIVATE);
        customObject.displayName = prefs.getString("displayName", "");
        customObject.transitionState = prefs.getString("transition", "");
        customObject.cachedIP = prefs.getString("cached_ip", "");
        customObject.staticIP = prefs.getString("staticip", "");
        customObject.staticIP1 = prefs.getString("sip1", "");
        customObject.staticIP2 = prefs.getString("sip2", "");
        customObject.staticIP3 = prefs.getString("sip3", "");
        customObject.staticIP4 = prefs.getString("sip4", "");
        customObject.discoverMode = prefs.getString("discovermode", "");
        customObject.domainName = prefs.getString("domainname", "");
        customObject.hotspotEnable = prefs.getString("gdbhotspot", "");
        customObject.cachedDeviceType = prefs.getString("gdbdevicetype", "");

        saveCustomObject(context, customObject, customObject.getDeviceId());
    }
}
