/*
 * Declares the device command set that DOControlProtocol implements, so callers can work against
 * this contract instead of the network-backed class. Most operations report an ERRORCODE, and
 * several read methods take array parameters.
 */
package com.selveto.gdb;

public interface DOControlProtocolInterface {
    // press and release a door button
    Boolean doorButtonDown(int number);
    Boolean doorButtonUp(int number);
    // ping the device
    DO_NETWORK_STATUS ping();
    // get the random number
    DO_NETWORK_STATUS getRandomNumberFromMiniSever();
    // send change password
    Boolean changePassword(String newPassword);

    // verify the password with the device
    ERRORCODE verifyPass(String password);
    // compare with the cached password
    Boolean verifyCachedPass(String password);
    // get the ip address
    String getGDBIPAddress();
    // get password
    String getPassword();
    // get port
    int getPort();

    /**
     * Each array supplies four address bytes, sent in a single binary message.
     */
    ERRORCODE setStaticIp(byte[] ipaddr, byte[] mask, byte[] gateway);

    /**
     * DOControlProtocol accepts names of 1 to 10 characters.
     */
    ERRORCODE setServiceName(String serviceName);

    /**
     * DOControlProtocol also caches the reported version in GDBVersion.gdbVersion.
     */
    ERRORCODE getFirmwareVersionErrorCode();

    ERRORCODE readGDBStaticIPSetting(byte[] staticIpSetting) ;

    ERRORCODE enableDHCP();

    ERRORCODE updateBackendMode(Boolean backendMode);

    ERRORCODE readBackendMode(Boolean[] backendMode);

    ERRORCODE getDeviceId(byte [] deviceIdBytes);

    ERRORCODE getMacAddress(byte[] value);

    ERRORCODE readGDBPortSetting(int[] value);

    ERRORCODE updatePortNumber(int value);

    ERRORCODE updateDeveloperMode(Boolean enable);
    ERRORCODE readDeveloperMode();
    ERRORCODE updateUnlockMode(Boolean enable);


    ERRORCODE updateIFTTTMode(Boolean enable);

    ERRORCODE readIFTTTMode(Boolean[] enabled);

    ERRORCODE updateRelayClosingMode(int mode);

    ERRORCODE updateDefaultButtonClickInterval(int interval);

    ERRORCODE readRelayClosingMode(Boolean[] enabled);

    ERRORCODE readRelayClosingInterval(int[] interval);
}
