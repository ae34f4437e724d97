/*
 * Implements the door-opener command protocol over a DONetwork. Every authenticated command first
 * fetches two fresh bytes from the device with "getrandom:". It stores them right after the
 * password bytes in a shared 16-byte key, then sends the command text or bytes with that key and
 * expects a one-byte reply. verifyPass must run first to place the password bytes in the key,
 * because getRandomNumberFromMiniSever only rewrites the two bytes that follow them. Network
 * statuses become ERRORCODE values, and the mapping differs slightly from method to method, while
 * firmware version and developer-mode results are cached in static fields of GDBVersion and
 * GDBDeveloperMode.
 */
package com.selveto.gdb;

import com.selveto.util.Log;

public class DOControlProtocol implements DOControlProtocolInterface {
    /**
     * Total key length. The password bytes plus the two random bytes must fit, so a command can
     * only be sent when the password is at most 14 characters long.
     */
    final public int MAX_KEY_SIZE = 16;
    /**
     * Cached password. Its length decides where in the key the random bytes are stored.
     */
    String _password;
    DONetwork _network;
    private final String TAG = "DOControlProtocol";
    /**
     * Shared key passed with every authenticated send: password bytes from index 0, then the two
     * random bytes at indices password length and password length plus one. All calls on one
     * instance share it, so each command must be sent right after its own random fetch.
     */
    byte _combineBytesPassword[] =  new byte[MAX_KEY_SIZE];

    public String getGDBIPAddress(){
        return null;
    }
    public String getPassword() {
        return null;
    }
    public int getPort() {
        return 1984;
    }
    // constructor
    public DOControlProtocol(DONetwork network) {
        // Default password. The key is not built from it until verifyPass runs.
        _password = "000000";
        _network = network;
    }

    /**
     * Fetches a fresh random pair, then sends "down:<number>" (for example "down:2") and waits for
     * one reply byte. Returns true on an OK status without checking the reply byte's value, unlike
     * changePassword or setStaticIp, which require 'O'.
     */
    public Boolean doorButtonDown(int number) {
        DO_NETWORK_STATUS status;
        byte []recvData = new byte[1];

        String networkMsg = "down:" + number;

        status = getRandomNumberFromMiniSever();
        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            status = _network.sendString(networkMsg, _combineBytesPassword, recvData, 1, true);
        }

        if  (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            return true;
        }

        return false;
    }

    /**
     * Uses the same two-step exchange as doorButtonDown, with "up:<number>". A failed random fetch
     * skips the send and returns false.
     */
    public Boolean doorButtonUp(int number) {
        DO_NETWORK_STATUS status;
        byte []recvData = new byte[1];

        String networkMsg = "up:" + number;

        status = getRandomNumberFromMiniSever();
        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            status = _network.sendString(networkMsg, _combineBytesPassword, recvData, 1, true);
        }

        if  (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            return true;
        }

        return false;
    }

    // checks that the device answers; returns the network status
    public DO_NETWORK_STATUS ping() {
        // Sends the same "getrandom:" request as getRandomNumberFromMiniSever but discards the two
        // reply bytes, so the key is left untouched and only the status is reported.
        byte data[] = new byte[2];
        data[0] = 0;
        data[1] = 0;
        DO_NETWORK_STATUS status;

        status =  _network.sendString("getrandom:", null, data, 2, false);

        return status;
    }

    // set a random number for the following communication and save it
    public DO_NETWORK_STATUS getRandomNumberFromMiniSever() {
        byte data[] = new byte[2];
        data[0] = 0;
        data[1] = 0;
        DO_NETWORK_STATUS status;

        // The request carries no key and false as the last argument, unlike the authenticated
        // commands; the two reply bytes land in data.
        status =  _network.sendString("getrandom:", null, data, 2, false);
        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            // Example: with the default six-character password, the random bytes go to indices 6
            // and 7, and a 14-character password uses 14 and 15. With 15 characters, 15 + 2 = 17 >
            // 16, so nothing is stored and BAD_SIZE is returned even though the device answered.
            if (_password.length() + 2 <= MAX_KEY_SIZE) {
                _combineBytesPassword[_password.length()] = data[0];
                _combineBytesPassword[_password.length()+1] = data[1];
            } else {
                Log.e(TAG, "password length not supported");
                status = DO_NETWORK_STATUS.DO_NETWORK_STATUS_BAD_SIZE;
            }

            Log.v(TAG,"byte 0: "+data[0]);
            Log.v(TAG,"byte 1: "+data[1]);

        }

        return status;
    }

    /**
     * Sends "c:<new password>" under the current key and needs the reply 'O'. On success it calls
     * verifyPass with the new password, which replaces the cached password, rebuilds the key and
     * checks the new password with the device. The result is true only if both steps succeed.
     */
    public Boolean changePassword(String newPassword) {
        String networkMsg = "c:" + newPassword;
        byte [] result = new byte[2];
        Boolean status  = false;
        DO_NETWORK_STATUS resultStatus;

        result[0] = 0;
        result[1] = 0;

        resultStatus = getRandomNumberFromMiniSever();
        if (resultStatus == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            resultStatus = _network.sendString(networkMsg, _combineBytesPassword, result, 1, true);
            if (resultStatus == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                if (result[0] == 'O') {
                    status = true;
                }
            }

            if (status == true) {
            // also update password
                ERRORCODE  errorcode = verifyPass(newPassword);
                if (errorcode == ERRORCODE.DO_OK) {
                    status = true;
                } else {
                    status = false;
                }
            }
        }

        return status;
    }

    /**
     * Replaces the cached password and rebuilds the key before any network traffic. The new value
     * therefore stays cached even when verification fails, and verifyCachedPass will then match
     * it.
     */
    public ERRORCODE verifyPass(String password) {
        ERRORCODE errorCode = ERRORCODE.DO_OK;

        DO_NETWORK_STATUS networkStatus = DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK;
        String networkMsg;
        byte [] recvData = new byte[1];
        Boolean recvNum = false;

        _password = password;

        // build the combined key from the password
        byte[] byteUtf8Password = _password.getBytes();

        // Clears all 16 bytes first so that bytes of a longer earlier password do not remain past
        // the new one. It then copies at most 16 bytes from getBytes, which uses the platform
        // default charset.
        for (int i = 0; i < MAX_KEY_SIZE; i++) {
            _combineBytesPassword[i] = 0;
        }

        for (int i = 0; i < _password.length() && i < MAX_KEY_SIZE; i++) {
            _combineBytesPassword[i] = byteUtf8Password[i];
        }

        Log.v(TAG, "verify pass before call get random");

        // Errors from the random fetch map differently from errors on the verify command. Here a
        // BAD_SIZE status (password longer than 14 characters) or a receive timeout is reported as
        // a wrong password, and a send timeout means a bad network.
        networkStatus = getRandomNumberFromMiniSever();
        if (networkStatus != DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            // error
            recvNum = false;

            // set the error code and return
            if (networkStatus == DO_NETWORK_STATUS.DO_NETWORK_STATUS_SEND_TIMEOUT)  {
                Log.e(TAG, "bad network");
                if (errorCode != null) {
                    errorCode = ERRORCODE.DO_ERROR_BAD_NETWORK;
                }
            } else if (networkStatus == DO_NETWORK_STATUS.DO_NETWORK_STATUS_RECV_TIMEOUT ||
                    networkStatus == DO_NETWORK_STATUS.DO_NETWORK_STATUS_BAD_SIZE)  {
                Log.e(TAG, "kestrel: wrong pass");
                if (errorCode != null) {
                    errorCode = ERRORCODE.DO_ERROR_WRONG_PASS;
                }
            } else {
                errorCode = ERRORCODE.DO_ERROR_UNKNOWN;
            }
        } else {
            // change to v:xxx.xxx
            networkMsg = "v:" + password;
            recvData[0] = 0;
            // The reply byte must be 'O' for DO_OK, and any other byte gives DO_ERROR_WRONG_PASS.
            // In this branch BAD_SIZE maps to DO_ERROR_BAD_SIZE, unlike the random-fetch branch
            // above.
            networkStatus = _network.sendString(networkMsg, _combineBytesPassword, recvData, 1, true);
            if (networkStatus == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                if (recvData[0] == 'O') {
                    recvNum = true;
                } else {
                    recvNum = false;
                    Log.v(TAG, "set error code, wrong pass");
                    errorCode = ERRORCODE.DO_ERROR_WRONG_PASS;
                }
            } else {
                if (networkStatus == DO_NETWORK_STATUS.DO_NETWORK_STATUS_SEND_TIMEOUT)  {
                    Log.v(TAG, "kestrel: bad network");
                    errorCode = ERRORCODE.DO_ERROR_BAD_NETWORK;
                    recvNum = false;
                } else if (networkStatus == DO_NETWORK_STATUS.DO_NETWORK_STATUS_RECV_TIMEOUT)  {
                    Log.v(TAG, "kestrel: wrong pass");
                    errorCode = ERRORCODE.DO_ERROR_WRONG_PASS;
                    recvNum = false;
                } else if (networkStatus == DO_NETWORK_STATUS.DO_NETWORK_STATUS_BAD_SIZE) {
                    errorCode = ERRORCODE.DO_ERROR_BAD_SIZE;
                    recvNum = false;
                } else {
                    errorCode = ERRORCODE.DO_ERROR_UNKNOWN;
                    recvNum = false;
                }
            }
        }

        return errorCode;
    }

    public Boolean verifyCachedPass(String password) {
        // Compares locally with the password last set by the constructor or verifyPass, without
        // contacting the device. A null argument yields false.
        if (_password.equals(password)) {
            return true;
        }

        return false;
    }

    public ERRORCODE setStaticIp(byte[] ipaddr, byte[] mask, byte[] gateway) {
        DO_NETWORK_STATUS resultStatus = DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK;
        byte [] result = new byte[1];
        result[0] = 0;

        ERRORCODE errorCode = ERRORCODE.DO_OK;
        byte [] networkMsg = new byte[14];
        networkMsg[0] = 's';
        networkMsg[1] = ':';

        // result is 4 + 4 + 4
        for (int i = 2; i < 6; i++) {
            networkMsg[i] = ipaddr[i - 2];
        }

        for (int i = 6; i < 10; i++) {
            networkMsg[i] = mask[i - 6];
        }

        for (int i = 10; i < 14; i++) {
            networkMsg[i] = gateway[i - 10];
        }

        // first get random number and set the master password
        resultStatus = getRandomNumberFromMiniSever();

        if (resultStatus == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            resultStatus = _network.sendString(networkMsg, _combineBytesPassword, result, 1, true);
        }

        if (resultStatus == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            if (result[0] != 'O') {
                errorCode = ERRORCODE.DO_ERROR_UNKNOWN;
            }
        } else {
            // Both timeouts count as a bad network here. A reply other than 'O' on an OK status is
            // DO_ERROR_UNKNOWN.
            if (resultStatus == DO_NETWORK_STATUS.DO_NETWORK_STATUS_SEND_TIMEOUT ||
                    resultStatus == DO_NETWORK_STATUS.DO_NETWORK_STATUS_RECV_TIMEOUT) {
                errorCode = ERRORCODE.DO_ERROR_BAD_NETWORK;
            } else if (resultStatus == DO_NETWORK_STATUS.DO_NETWORK_STATUS_BAD_SIZE) {
                errorCode = ERRORCODE.DO_ERROR_BAD_SIZE;
            } else {
                errorCode = ERRORCODE.DO_ERROR_UNKNOWN;
            }
        }
        return errorCode;
    }

    public ERRORCODE setServiceName(String serviceName) {
        DO_NETWORK_STATUS resultStatus = DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK;
        byte [] result = new byte[1];
        result[0] = 0;
        String networkMsg;

        ERRORCODE errorCode = ERRORCODE.DO_OK;

        // Names of 1 to 10 characters are accepted. An empty or 11-character name returns
        // DO_ERROR_BAD_SIZE before any network traffic.
        if (serviceName.length() <= 0 || serviceName.length() > 10) {
            return ERRORCODE.DO_ERROR_BAD_SIZE;
        }

        networkMsg = "m:" + serviceName;
        resultStatus = getRandomNumberFromMiniSever();
        if (resultStatus == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            resultStatus = _network.sendString(networkMsg, _combineBytesPassword, result, 1, true);
        }
        if (resultStatus == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            errorCode = result[0] == 'O' ? ERRORCODE.DO_OK : ERRORCODE.DO_ERROR_UNKNOWN;
        } else {
            // Unlike setStaticIp, a BAD_SIZE status from either step falls through to
            // DO_ERROR_UNKNOWN.
            if (resultStatus == DO_NETWORK_STATUS.DO_NETWORK_STATUS_SEND_TIMEOUT ||
                    resultStatus == DO_NETWORK_STATUS.DO_NETWORK_STATUS_RECV_TIMEOUT) {
                errorCode = ERRORCODE.DO_ERROR_BAD_NETWORK;
            } else {
                errorCode = ERRORCODE.DO_ERROR_UNKNOWN;
            }
        }
        return errorCode;
    }

    /**
     * Shared mapping for the firmware and developer-mode methods. Either timeout becomes
     * DO_ERROR_BAD_NETWORK, and every other non-OK status, BAD_SIZE included, becomes
     * DO_ERROR_UNKNOWN.
     */
    private ERRORCODE networkStatusToErrorCode(DO_NETWORK_STATUS dsStatus) {
        ERRORCODE errorCode = ERRORCODE.DO_OK;
        switch (dsStatus) {
            case DO_NETWORK_STATUS_OK:
                errorCode = ERRORCODE.DO_OK;
                break;
            case DO_NETWORK_STATUS_SEND_TIMEOUT:
                errorCode = ERRORCODE.DO_ERROR_BAD_NETWORK;
                break;
            case DO_NETWORK_STATUS_RECV_TIMEOUT:
                errorCode = ERRORCODE.DO_ERROR_BAD_NETWORK;
                break;
            default:
                errorCode = ERRORCODE.DO_ERROR_UNKNOWN;
                break;
        }

        return errorCode;
    }
    /**
     * Fetches a random pair, then sends "f:" and stores the single reply byte as the firmware
     * version in GDBVersion.gdbVersion. On any failure the cached version is left as it was.
     */
    public ERRORCODE getFirmwareVersionErrorCode() {
        ERRORCODE errorcode = ERRORCODE.DO_OK;
        byte [] receiveData = new byte[1];
        DO_NETWORK_STATUS result = DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK;

        result = getRandomNumberFromMiniSever();
        // set the error code and return
        if (result != DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            errorcode = networkStatusToErrorCode(result);
        } else {
            result = _network.sendString("f:", _combineBytesPassword, receiveData, 1, true);
            if (result == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                // cache the firmware version globally
                GDBVersion.gdbVersion = receiveData[0];
            } else {
                errorcode = networkStatusToErrorCode(result);
            }
        }
        return errorcode;
    }

    /**
     * Takes four exchanges: a random fetch and "f:" to refresh the version, then another random
     * fetch before "e:1" or "e:0", since each authenticated send uses its own fresh random bytes.
     */
    public ERRORCODE updateDeveloperMode(Boolean enable) {
        ERRORCODE errorCode = ERRORCODE.DO_OK;
        errorCode = getFirmwareVersionErrorCode();

        if (errorCode == ERRORCODE.DO_OK) {
            // Example: a device reporting version 5 gets DO_ERROR_VERSION_TOO_LOW without the mode
            // change being sent, while version 6 or higher proceeds.
            if (GDBVersion.gdbVersion < 6) {
                return ERRORCODE.DO_ERROR_VERSION_TOO_LOW;
            }

            String networkMsg = "e:";

            if (enable == true) {
                networkMsg += "1";
            } else {
                networkMsg += "0";
            }

            DO_NETWORK_STATUS result;

            result = getRandomNumberFromMiniSever();
            if (result == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                byte [] receiveData= new byte[1];
                result = _network.sendString(networkMsg, _combineBytesPassword, receiveData, 1, true);
                if (result == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                    if (receiveData[0] != 'O') {
                        errorCode = ERRORCODE.DO_ERROR_UNKNOWN;
                    }
                } else {
                    errorCode = networkStatusToErrorCode(result);
                }
            } else {
                errorCode = networkStatusToErrorCode(result);
            }
        }
        return errorCode;
    }

    public ERRORCODE readDeveloperMode() {
        ERRORCODE errorCode = ERRORCODE.DO_OK;
        errorCode = getFirmwareVersionErrorCode();
        if (errorCode == ERRORCODE.DO_OK) {
            // Reading the mode needs version 4 or higher, lower than the 6 that
            // updateDeveloperMode needs to change it.
            if (GDBVersion.gdbVersion < 4) {
                return ERRORCODE.DO_ERROR_VERSION_TOO_LOW;
            }
            String networkMsg = "eg:";
            DO_NETWORK_STATUS result;

            result = getRandomNumberFromMiniSever();

            if (result == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                byte [] receiveData= new byte[1];
                receiveData[0] = 1;
                result = _network.sendString(networkMsg, _combineBytesPassword, receiveData, 1, true);
                if (result == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                    // Reply 1 caches true and 0 caches false in GDBDeveloperMode.mode. Any other
                    // byte leaves the cache unchanged and returns DO_ERROR_UNKNOWN.
                    if (receiveData[0] == 1) {
                        // set the global cached value
                        GDBDeveloperMode.mode = true;
                    } else if (receiveData[0] == 0) {
                        GDBDeveloperMode.mode = false;
                    } else {
                        errorCode = ERRORCODE.DO_ERROR_UNKNOWN;
                    }
                } else {
                    errorCode = networkStatusToErrorCode(result);
                }
            } else {
                errorCode = networkStatusToErrorCode(result);
            }
        }
        return errorCode;
    }

    public ERRORCODE updateUnlockMode(Boolean enable) {
        return ERRORCODE.DO_ERROR_UNKNOWN;
    }

    public ERRORCODE readGDBStaticIPSetting(byte[] bytes){
        return ERRORCODE.DO_ERROR_UNKNOWN;}

    public ERRORCODE enableDHCP(){
        return ERRORCODE.DO_ERROR_UNKNOWN;}

    public ERRORCODE updateBackendMode(Boolean enable){
        return ERRORCODE.DO_ERROR_UNKNOWN;}

    public ERRORCODE readBackendMode(Boolean[] backendMode){
        return ERRORCODE.DO_ERROR_UNKNOWN;}

    public ERRORCODE getDeviceId(byte[] bytes){
        return ERRORCODE.DO_ERROR_UNKNOWN;}

    public ERRORCODE getMacAddress(byte[] bytes){
        return ERRORCODE.DO_ERROR_UNKNOWN;}

    public ERRORCODE readGDBPortSetting(int[] value){
        return ERRORCODE.DO_OK;}

    public ERRORCODE updatePortNumber(int value){
        return ERRORCODE.DO_OK;}

    public ERRORCODE updateIFTTTMode(Boolean enable){
        return ERRORCODE.DO_OK;}

    public ERRORCODE readIFTTTMode(Boolean[] value){
        return ERRORCODE.DO_OK;}

    public ERRORCODE updateRelayClosingMode(int value){
        return ERRORCODE.DO_OK;}

    public ERRORCODE updateDefaultButtonClickInterval(int value){
        return ERRORCODE.DO_OK;}

    public ERRORCODE readRelayClosingMode(Boolean[] value){
        return ERRORCODE.DO_OK;}

    public ERRORCODE readRelayClosingInterval(int[] value){
        return ERRORCODE.DO_OK;}

}
