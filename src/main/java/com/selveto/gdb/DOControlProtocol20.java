/*
 * Drives a networked door controller over a command protocol in which each command is a fixed text
 * prefix, sometimes followed by a value, sent through the DONetwork object, which returns a status
 * code and fills a caller-supplied reply buffer. verifyPass loads the user's password into two
 * 16-byte key arrays. Before each authenticated command, getRandomNumberFromMiniSever fetches a
 * fresh 4-byte random number and mixes it into the combined key, which is then sent with that
 * command. Most methods follow the same order: get the random number, send the command with the
 * combined key, check the one-byte 'O' reply or decode the reply bytes, then turn the network
 * status into an ERRORCODE. The key arrays, the cached password and the back-end flag are instance
 * state shared by every call.
 */
package com.selveto.gdb;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.selveto.util.Log;

public class DOControlProtocol20 implements DOControlProtocolInterface {

    private static final String TAG = "DOControlProtocol";

	/**
	 * Transport used for every exchange; it also supplies the address and port returned by
	 * getGDBIPAddress and getPort.
	 */
	DONetwork _network;
	/**
	 * Length of both password key arrays; verifyPass copies at most this many password bytes and
	 * leaves the rest zero.
	 */
	public final int MAX_KEY_SIZE = 16;
	public final int DO_CMD_GDB_PREFIX_SIZE_20 = 16;
	public final int DO_CMD_GDB_DATA_SIZE_20 = 16;
	/**
	 * Full size of a binary command frame: a 16-byte prefix plus 16 data bytes, as built by
	 * setStaticIp and updatePortNumber.
	 */
	public final int DO_CMD_GDB_SIZE_20 = 32;

    /**
     * Command prefixes are 16 or up to 32 characters long; some 31-character prefixes become 32
     * once a single digit is added, e.g. CMD_UPDATE_BACKEND_MODE + "1" or CMD_RELAY_MODE_SET + a
     * one-digit mode.
     */
    private static final String CMD_GET_RANDOM_NUMBER_20				= "getrandomgetrandomgetrandomgetra";
    private static final String CMD_GET_STATIC_IP_INFO_20				= "getstaticipinfogetstaticipinfoge";
    private static final String CMD_UNLOCK_MODE_20                      = "setunlockmodeset";
    private static final String CMD_UP_BUTTON_STR_20					= "doorbuttonup....";
    private static final String CMD_DOWN_BUTTON_STR_20					= "doorbuttondown..";
    private static final String CMD_VERIFY_PASSWORD_STR_20				= "verifypassword..";
    private static final String CMD_CHANGE_PASSWORD_STR_20				= "changepassword..";
    private static final String CMD_SET_STATIC_IP_STR_20				= "setstaticipaddre";
    private static final String CMD_GET_FW_VERSION_STR_20               = "gfirmwareversiongfirmwareversion";
    private static final String CMD_GET_MAC_ADDR_STR_20                 = "getmacaddr......getmacaddr......";
    private static final String CMD_SET_DHCP_20				            = "setdhcpsetdhcpsetdhcpsetdhcpsetd";
    private static final String CMD_GET_PORT_INFO                       = "getportgetportgetportgetportgetp";
    private static final String CMD_SET_SERVICE_NAME_STR_20             = "servicenamebonjo";
    private static final String CMD_GET_DEVELOPER_MODE_STR_20           = "getdevelopermodegetdevelopermode";
    private static final String CMD_ADD_TEMP_ACCESSCODE_STR_20          = "addtempaccesscod";
    private static final String CMD_UPDATE_DEVELOPER_MODE_STR_20        = "updatedeveloperm";
    private static final String CMD_UPDATE_DOOR_STATUS_2                = "doorstatusupdate";
    private static final String CMD_GET_BACKEND_MODE                    = "getbackendmodegetbackendmodegetb";
    private static final String CMD_UPDATE_BACKEND_MODE                 = "backendmodeupdatebackendmodeupd";
    private static final String CMD_GET_IFFTT_STATUS                    = "iftttenablestatusiftttenablestat";
    private static final String CMD_SET_IFTTT_ENABLE                    = "setiftttenablesetiftttenableset";
    private static final String CMD_GET_DEVICE_ID                       = "getdeviceidgetdeviceidgetdevicei";
    /**
     * This prefix is 30 bytes, so updatePortNumber writes the two port bytes at offsets 30 and 31
     * of the 32-byte frame.
     */
    private static final String CMD_CHANGE_PORT                         = "changelistenportchangelistenpo";
    private static final String CMD_SET_RELAY_CLOSING_TIME_20           = "relayclosingtime";
    private static final String CMD_GET_RELAY_CLOSING_MODE              = "egetrelaymodeegetrelaymodeegetre";
    private static final String CMD_RELAY_MODE_SET                      = "esetrelaymodesetrelaymodesetrel";
    private static final String CMD_GET_RELAY_CLOSING_TIME_20           = "getrelayclosingtimegetrelayclosi";

    /*
     * the password last passed to verifyPass
     */
    String _password = "000000";

    /**
     * Passed as the last argument of every sendString20 call; setServiceName uses sendString and
     * does not pass it.
     */
    private Boolean _enableBackEnd = false;

    public DOControlProtocol20(DONetwork network) {
        _network = network;
    }

    /**
     * Changes only the flag sent with later commands; nothing is sent to the device here.
     */
    public void setEnableBackEnd(Boolean b) {
        _enableBackEnd = b;
    }

    public Boolean getBackendEnable() {
        return _enableBackEnd;
    }

	/* first 4 bytes are unsigned int, convert them into a long */
	public static final long unsignedIntToLong(byte[] b)
	{
		// Builds the value little-endian from b[0..3], e.g. {0x01, 0x02, 0x03, 0x04} gives
		// 0x04030201; masking each byte with 0xFF keeps bytes such as 0xFF from sign-extending, so
		// the result is always in 0..0xFFFFFFFF. b needs at least 4 elements.
		long l = 0;
		l |= b[3] & 0xFF;
		l <<= 8;
		l |= b[2] & 0xFF;
		l <<= 8;
		l |= b[1] & 0xFF;
		l <<= 8;
		l |= b[0] & 0xFF;
		return l;
	}

    public static String hex(int n) {
        // Pads the hex digits to eight places, e.g. 255 gives "ff", formatted as "0x      ff" and
        // then "0x000000ff"; a negative int prints its full two's-complement form, so -1 gives
        // "0xffffffff".
        return String.format("0x%8s", Integer.toHexString(n)).replace(' ', '0');
    }

	public static final void longToBytes(long a, byte[] b)
	{
		// Writes only the low 32 bits of a into b[0..3], least significant byte first, so any
		// carry above bit 31 is dropped, e.g. 0x100000001 becomes {0x01, 0x00, 0x00, 0x00}; b[4]
		// and later are left untouched.
		b[0] = (byte) (a & 0xFF);
		b[1] = (byte) ((a & 0xFF00) >> 8);
		b[2] = (byte) ((a & 0xFF0000) >> 16);
		// The long literal 0xFF000000L keeps the mask at bits 24..31 instead of a sign-extended
		// int mask.
		b[3] = (byte) ((a & 0xFF000000L) >> 24);
	}
	/* original password, and the password combined with the random number */
	byte[] _combineBytesPassword	= new byte[MAX_KEY_SIZE];
	/**
	 * Both arrays are filled by verifyPass; _combineBytesPassword is then rewritten by each
	 * successful getRandomNumberFromMiniSever call, so verifyPass must run before authenticated
	 * commands carry the user's password.
	 */
	byte[] _originalBytesPassword	= new byte[MAX_KEY_SIZE];

	/*
    * The 4 bytes random number is provided by mini server to create a new
    * password When open the door, send password to mini server to open door.
    */

    @Override
    public Boolean doorButtonDown(int number) {
        // Returns true only when both the random-number request and the button command report OK;
        // the content of the one reply byte is not examined.
        Boolean result = false;
        int numBytesToReceive = 1;
        String command;
        byte[] dataBytes = new byte[numBytesToReceive];
        dataBytes[0] = 0;

        command = CMD_DOWN_BUTTON_STR_20;
        // The button number is appended as decimal text, e.g. number 2 gives "doorbuttondown..2".
        command += number;

        // Fetching a new random number regenerates the combined key that is sent with the command
        // below.
        DO_NETWORK_STATUS status = getRandomNumberFromMiniSever();

        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            status = _network.sendString20(command, _combineBytesPassword,
                    dataBytes, numBytesToReceive, true, _enableBackEnd);
        }

        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            result = true;
        }

        return result;
    }

    @Override
    public Boolean doorButtonUp(int number) {

        // Mirrors doorButtonDown with the up-button prefix, e.g. number 1 gives
        // "doorbuttonup....1".
        Boolean result = false;
        int numBytesToReceive = 1;
        String command;
        byte[] dataBytes = new byte[numBytesToReceive];
        dataBytes[0] = 0;

        command = CMD_UP_BUTTON_STR_20;
        command += number;

        DO_NETWORK_STATUS status = getRandomNumberFromMiniSever();

        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            status = _network.sendString20(command, _combineBytesPassword,
                    dataBytes, numBytesToReceive, true, _enableBackEnd);
        }

        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            result = true;
        }

        return result;
    }

    /* check to see if GDB is connected */
	@Override
    public DO_NETWORK_STATUS ping() {
        // Uses the same request as getRandomNumberFromMiniSever but ignores the 4 returned bytes
        // and leaves the key arrays unchanged, so it only reports whether the exchange succeeded.
        int numBytesToReceive = 4;
        String command = CMD_GET_RANDOM_NUMBER_20;
        byte[] dataBytes = new byte[numBytesToReceive];

        // Sent with a null key and a false flag, so no password is needed for this request.
        DO_NETWORK_STATUS status = _network.sendString20(command, null,
                dataBytes, numBytesToReceive, false, _enableBackEnd);
        return status;
    }

    @Override
	public DO_NETWORK_STATUS getRandomNumberFromMiniSever() {
        int numBytesToReceive = 4;
        String command = CMD_GET_RANDOM_NUMBER_20;
        // The buffer starts at zero and its 4 bytes are read as an unsigned little-endian number
        // only after an OK status.
        byte[] dataBytes = new byte[] { 0, 0, 0, 0 };

        DO_NETWORK_STATUS status = _network.sendString20(command, null,
                dataBytes, numBytesToReceive, false, _enableBackEnd);
        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            // The first 4 bytes of the password are read as a little-endian number and added to
            // the random value, e.g. password "123456" gives 0x34333231, and random {1, 0, 0, 0}
            // makes the sum 0x34333232.
            long resultLong = DOControlProtocol20.unsignedIntToLong(dataBytes)
                    + DOControlProtocol20.unsignedIntToLong(_originalBytesPassword);
            // Only bytes 0..3 of the combined key change; bytes 4..15 keep the password bytes
            // copied in by verifyPass. A carry past 32 bits is dropped by longToBytes.
            DOControlProtocol20.longToBytes(resultLong, _combineBytesPassword);
        }
        return status;
    }

    @Override
    public Boolean changePassword(String newPassword) {
        Boolean result = false;
        int numBytesToReceive = 1;
        String command = CMD_CHANGE_PASSWORD_STR_20;
        // The new password is appended as text after the 16-character prefix.
        command += newPassword;
        byte[] dataBytes = new byte[numBytesToReceive];
        dataBytes[0] = 0;

        DO_NETWORK_STATUS status = getRandomNumberFromMiniSever();

        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            status = _network.sendString20(command, _combineBytesPassword,
                    dataBytes, numBytesToReceive, true, _enableBackEnd);

            if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                /* 'O' means the password was changed */
                if (dataBytes[0] == 'O') {
                    result = true;
                }
            }
        }

        // After the device accepts the change, verifyPass reloads the key arrays and _password
        // from the new password so that later commands use it; if that check fails, the method
        // reports false even though the device replied 'O'.
        if (result == true) {
            ERRORCODE e = verifyPass(newPassword);
            if (e != ERRORCODE.DO_OK)
                result = false;
        }
        return result;
    }


    @Override
    public ERRORCODE verifyPass(String password) {
        ERRORCODE ret = ERRORCODE.DO_OK;
        DO_NETWORK_STATUS status = DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK;
        Boolean done = false;
        int numBytesToReceive = 1;
        int index = 0;

        String command;

        // _password is set before any network exchange, so getPassword and verifyCachedPass
        // reflect the last password tried, even one that the device rejects.
        _password = password;

        byte[] tempPass = password.getBytes();

        // Both key arrays are cleared first, so a shorter password does not leave bytes from a
        // longer earlier password behind.
        for (index = 0; index < MAX_KEY_SIZE; index++) {
            _combineBytesPassword[index] = 0;
            _originalBytesPassword[index] = 0;
        }
        // Copies at most 16 password bytes; e.g. "123456" fills indexes 0..5, and indexes 6..15
        // stay zero.
        for (index = 0; (index < _password.length()) && (index < MAX_KEY_SIZE); index++) {
            _combineBytesPassword[index] = tempPass[index];
            _originalBytesPassword[index] = tempPass[index];
        }

        byte dataBytes[] = new byte[1];
        dataBytes[0] = 0;

        Log.v(TAG, "verify pass before call get random");
        // Besides checking that the device responds, this mixes the random number into the freshly
        // loaded combined key.
        status = getRandomNumberFromMiniSever();

        // A failure at the random-number step maps SEND_TIMEOUT to BAD_NETWORK, RECV_TIMEOUT or
        // BAD_SIZE to WRONG_PASS, and anything else to UNKNOWN.
        if (status != DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            done = false;
            if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_SEND_TIMEOUT) {
                /* bad wifi */
                Log.e(TAG, "bad network");
                if (ret != null) {
                    ret = ERRORCODE.DO_ERROR_BAD_NETWORK;
                }
            } else if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_RECV_TIMEOUT
                    || status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_BAD_SIZE) {
                Log.e(TAG, "zifu: wrong pass");
                /* user sends wrong password */
                if (ret != null) {
                    ret = ERRORCODE.DO_ERROR_WRONG_PASS;
                }
            } else {
                ret = ERRORCODE.DO_ERROR_UNKNOWN;
            }
            return ret;
        }

        numBytesToReceive = 1;

        command = CMD_VERIFY_PASSWORD_STR_20;
        // The command carries the password as text as well as the combined key passed beside it.
        command += password;

        status = _network.sendString20(command, _combineBytesPassword,
                dataBytes, numBytesToReceive, true, _enableBackEnd);

        // Any reply byte other than 'O' counts as a rejected password; a RECV_TIMEOUT also counts
        // as WRONG_PASS here, while BAD_SIZE gets its own code.
        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            /* 'O' means the password is accepted */
            if (dataBytes[0] == 'O') {
                done = true;
            } else {
                /* wrong password */
                Log.v(TAG, "set error code, wrong pass");
                ret = ERRORCODE.DO_ERROR_WRONG_PASS;
                done = false;
            }

        } else if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_SEND_TIMEOUT) {
            /* bad wifi */
            Log.v(TAG, "zifu: bad network");
            ret = ERRORCODE.DO_ERROR_BAD_NETWORK;
            done = false;
        } else if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_RECV_TIMEOUT) {
            /* user sends wrong password */
            Log.v(TAG, "zifu: wrong pass");
            ret = ERRORCODE.DO_ERROR_WRONG_PASS;
            done = false;
        } else if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_BAD_SIZE) {
            ret = ERRORCODE.DO_ERROR_BAD_SIZE;
            done = false;
        } else {
            ret = ERRORCODE.DO_ERROR_UNKNOWN;
            done = false;
        }

        return ret;
    }

    @Override
    public Boolean verifyCachedPass(String password) {
        // Compares only with the locally stored string and sends nothing, so it checks against the
        // last verifyPass argument rather than against the device.
        return _password.equals(password);
    }



    @Override
	public ERRORCODE setStaticIp(byte[] ipaddr, byte[] mask,
                                 byte[] gateway) {
        DO_NETWORK_STATUS status = DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK;
        Boolean done = false;
        byte[] dataBytes = new byte[1];
        dataBytes[0] = 0;

        ERRORCODE ret = ERRORCODE.DO_OK;
        int index;

        // Frame layout: bytes 0..15 prefix, 16..19 IP address, 20..23 mask, 24..27 gateway, 28..31
        // left zero; each input array must hold at least 4 bytes.
        byte[] allBytes = new byte[DO_CMD_GDB_SIZE_20];
        byte[] data = CMD_SET_STATIC_IP_STR_20.getBytes();

        for (index = 0; index < DO_CMD_GDB_PREFIX_SIZE_20; index++)
            allBytes[index] = data[index];

        for (index = 0; index < 4; index++)
            allBytes[index + DO_CMD_GDB_PREFIX_SIZE_20] = ipaddr[index];
        for (index = 0; index < 4; index++)
            allBytes[index + DO_CMD_GDB_PREFIX_SIZE_20 + 4] = mask[index];
        for (index = 0; index < 4; index++)
            allBytes[index + DO_CMD_GDB_PREFIX_SIZE_20 + 8] = gateway[index];

        status = getRandomNumberFromMiniSever();

        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            // Uses the byte-array overload of sendString20 because the address bytes are raw
            // binary, not text.
            status = _network.sendString20(allBytes, _combineBytesPassword,
                    dataBytes, 1, true, _enableBackEnd);
        }
        // An OK status still fails with UNKNOWN unless the reply byte is 'O'.
        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            done = true;

            if (dataBytes[0] != 'O') {
                done = false;
                ret = ERRORCODE.DO_ERROR_UNKNOWN;
            }
        } else if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_SEND_TIMEOUT
                || status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_RECV_TIMEOUT) {
            done = false;
            ret = ERRORCODE.DO_ERROR_BAD_NETWORK;
        } else if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_BAD_SIZE) {
            done = false;
            ret = ERRORCODE.DO_ERROR_BAD_SIZE;
        } else {
            done = false;
            ret = ERRORCODE.DO_ERROR_UNKNOWN;
        }

        return ret;
    }

    /*
     * set Service name of this DO
     */
    @Override
	public ERRORCODE setServiceName(String serviceName) {
        DO_NETWORK_STATUS status = DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK;
        byte[] dataBytes = new byte[1];
        dataBytes[0] = 0;

        ERRORCODE ret = ERRORCODE.DO_OK;

        /* max service name size is 10 bytes */
        if ((serviceName.length() == 0) || (serviceName.length() > 10)) {
            return ERRORCODE.DO_ERROR_BAD_SIZE;
        }

        // e.g. "Garage" is sent as "m:Garage".
        String wholeString = "m:" + serviceName;
        status = getRandomNumberFromMiniSever();
        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            // Uses sendString rather than sendString20 and passes no back-end flag.
            status = _network.sendString(wholeString, _combineBytesPassword,
                    dataBytes, 1, true);
        }
        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            ret = dataBytes[0] == 'O' ? ERRORCODE.DO_OK : ERRORCODE.DO_ERROR_UNKNOWN;
        } else if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_SEND_TIMEOUT
                || status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_RECV_TIMEOUT) {
            ret = ERRORCODE.DO_ERROR_BAD_NETWORK;
        } else {
            ret = ERRORCODE.DO_ERROR_UNKNOWN;
        }
        return ret;
    }

    /**
     * Shared by the later methods: BAD_PARAM maps to BAD_PARAM, OK to DO_OK, both timeouts to
     * BAD_NETWORK, and every other status, including BAD_SIZE, falls to UNKNOWN.
     */
    private ERRORCODE networkStatusToErrorCode(DO_NETWORK_STATUS networkStatus) {
        ERRORCODE code = ERRORCODE.DO_OK;

        switch (networkStatus) {
            case DO_NETWORK_STATUS_BAD_PARAM:
                code = ERRORCODE.DO_ERROR_BAD_PARAM;
                break;

            case DO_NETWORK_STATUS_OK:
                code = ERRORCODE.DO_OK;
                break;

            case DO_NETWORK_STATUS_SEND_TIMEOUT:
                code = ERRORCODE.DO_ERROR_BAD_NETWORK;
                break;

            case DO_NETWORK_STATUS_RECV_TIMEOUT:
                code = ERRORCODE.DO_ERROR_BAD_NETWORK;
                break;

            default:
                code = ERRORCODE.DO_ERROR_UNKNOWN;
                break;
        }
        return code;
    }

    @Override
    public ERRORCODE getFirmwareVersionErrorCode() {

        ERRORCODE errorCode = ERRORCODE.DO_OK;

        // Any failure at the random-number step skips the version request and returns the mapped
        // status.
        DO_NETWORK_STATUS status = getRandomNumberFromMiniSever();

        if (status != DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            errorCode = networkStatusToErrorCode(status);
        } else {

            byte dataBytes[] = new byte[1];
            dataBytes[0] = 0;

            status = _network.sendString20(CMD_GET_FW_VERSION_STR_20,
                    _combineBytesPassword, dataBytes, 1, true,
                    _enableBackEnd);

            if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                // The single reply byte is stored in the static GDBVersion.gdbVersion without
                // range checks; on failure the stored version is left unchanged.
                GDBVersion.gdbVersion = dataBytes[0];
            } else {
                errorCode = networkStatusToErrorCode(status);
            }
        }
        return errorCode;
    }

    @Override
    public ERRORCODE updateDeveloperMode(Boolean developerMode) {
        ERRORCODE errorCode = ERRORCODE.DO_OK;

        // The flag is sent as the text digit "1" or "0" after the 16-character prefix.
        String modeString = CMD_UPDATE_DEVELOPER_MODE_STR_20 + (developerMode ? "1" : "0");

        DO_NETWORK_STATUS status = getRandomNumberFromMiniSever();

        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            byte dataBytes[] = new byte[1];
            dataBytes[0] = 0;

            status = _network.sendString20(modeString,
                    _combineBytesPassword, dataBytes, 1, true,
                    _enableBackEnd);

            // The device confirms with 'O'; any other byte yields UNKNOWN even though the exchange
            // succeeded.
            if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                if (dataBytes[0] != 'O') {
                    errorCode = ERRORCODE.DO_ERROR_UNKNOWN;
                }
            } else {
                errorCode = networkStatusToErrorCode(status);
            }
        }
        else {
            errorCode = networkStatusToErrorCode(status);
        }

        return errorCode;
    }

    @Override
    public ERRORCODE readDeveloperMode() {
        ERRORCODE errorCode = ERRORCODE.DO_OK;

        DO_NETWORK_STATUS status = getRandomNumberFromMiniSever();

        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            byte dataBytes[] = new byte[1];
            dataBytes[0] = 1;

            status = _network.sendString20(CMD_GET_DEVELOPER_MODE_STR_20,
                    _combineBytesPassword, dataBytes, 1, true,
                    _enableBackEnd);

            if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                // The reply is a raw byte value 1 or 0, not a text digit; any other value returns
                // UNKNOWN and leaves GDBDeveloperMode.mode unchanged.
                if (dataBytes[0] == 1) {
                    GDBDeveloperMode.mode = true;
                } else if (dataBytes[0] == 0) {
                    GDBDeveloperMode.mode = false;
                } else {
                    errorCode = ERRORCODE.DO_ERROR_UNKNOWN;
                }
            }
            else {
                errorCode = networkStatusToErrorCode(status);
            }
        }
        else {
            errorCode = networkStatusToErrorCode(status);
        }

        return errorCode;
    }


    @Override
    public ERRORCODE updateBackendMode(Boolean mode) {
        ERRORCODE errorCode = ERRORCODE.DO_OK;

        // e.g. true gives the 31-character prefix plus "1", a 32-character command.
        String modeString = CMD_UPDATE_BACKEND_MODE + (mode ? "1" : "0");

        DO_NETWORK_STATUS status = getRandomNumberFromMiniSever();

        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            byte dataBytes[] = new byte[1];
            dataBytes[0] = 0;

            status = _network.sendString20(modeString,
                    _combineBytesPassword, dataBytes, 1, true,
                    _enableBackEnd);

            if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                if (dataBytes[0] != 'O') {
                    errorCode = ERRORCODE.DO_ERROR_UNKNOWN;
                }
            } else {
                errorCode = networkStatusToErrorCode(status);
            }
        }
        else {
            errorCode = networkStatusToErrorCode(status);
        }

        return errorCode;
    }

    @Override
    public ERRORCODE readBackendMode(Boolean[] mode) {
        ERRORCODE errorCode = ERRORCODE.DO_OK;

        DO_NETWORK_STATUS status = getRandomNumberFromMiniSever();

        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            byte dataBytes[] = new byte[1];
            dataBytes[0] = 1;

            status = _network.sendString20(CMD_GET_BACKEND_MODE,
                    _combineBytesPassword, dataBytes, 1, true,
                    _enableBackEnd);

            if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                // Reply byte 1 means enabled and 0 disabled; any other value returns UNKNOWN and
                // leaves mode[0] as the caller set it.
                if (dataBytes[0] == 1) {
                    mode[0] = true;
                } else if (dataBytes[0] == 0) {
                    mode[0] = false;
                } else {
                    errorCode = ERRORCODE.DO_ERROR_UNKNOWN;
                }
            }
            else {
                errorCode = networkStatusToErrorCode(status);
            }
        }
        else {
            errorCode = networkStatusToErrorCode(status);
        }

        return errorCode;
    }

    @Override
    public ERRORCODE updateIFTTTMode(Boolean mode) {
        ERRORCODE errorCode = ERRORCODE.DO_OK;

        // e.g. false gives the 31-character prefix plus "0", which makes 32 characters.
        String modeString = CMD_SET_IFTTT_ENABLE + (mode ? "1" : "0");

        DO_NETWORK_STATUS status = getRandomNumberFromMiniSever();

        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            byte dataBytes[] = new byte[1];
            dataBytes[0] = 0;

            status = _network.sendString20(modeString,
                    _combineBytesPassword, dataBytes, 1, true,
                    _enableBackEnd);

            if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                if (dataBytes[0] != 'O') {
                    errorCode = ERRORCODE.DO_ERROR_UNKNOWN;
                }
            } else {
                errorCode = networkStatusToErrorCode(status);
            }
        }
        else {
            errorCode = networkStatusToErrorCode(status);
        }

        return errorCode;
    }

    @Override
    public ERRORCODE readIFTTTMode(Boolean[] mode) {
        ERRORCODE errorCode = ERRORCODE.DO_OK;

        DO_NETWORK_STATUS status = getRandomNumberFromMiniSever();

        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            byte[] dataBytes = new byte[1];
            dataBytes[0] = 1;

            status = _network.sendString20(CMD_GET_IFFTT_STATUS,
                    _combineBytesPassword, dataBytes, 1, true,
                    _enableBackEnd);

            if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                // Unlike readBackendMode, an unexpected reply byte also sets mode[0] to false, so
                // the caller always gets a defined value along with the UNKNOWN code.
                if (dataBytes[0] == 1) {
                    mode[0] = true;
                } else if (dataBytes[0] == 0) {
                    mode[0] = false;
                } else {
                    mode[0] = false;
                    errorCode = ERRORCODE.DO_ERROR_UNKNOWN;
                }
            }
            else {
                errorCode = networkStatusToErrorCode(status);
            }
        }
        else {
            errorCode = networkStatusToErrorCode(status);
        }

        return errorCode;
    }

    @Override
    public ERRORCODE updateUnlockMode(Boolean enable) {
        ERRORCODE errorCode = ERRORCODE.DO_OK;

        // The 16-character prefix plus "1" or "0".
        String modeString = CMD_UNLOCK_MODE_20 + (enable ? "1" : "0");

        DO_NETWORK_STATUS status = getRandomNumberFromMiniSever();

        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            byte dataBytes[] = new byte[1];
            dataBytes[0] = 0;

            status = _network.sendString20(modeString,
                    _combineBytesPassword, dataBytes, 1, true,
                    _enableBackEnd);

            if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                if (dataBytes[0] != 'O') {
                    errorCode = ERRORCODE.DO_ERROR_UNKNOWN;
                }
            } else {
                errorCode = networkStatusToErrorCode(status);
            }
        }
        else {
            errorCode = networkStatusToErrorCode(status);
        }

    return errorCode;
    }

    @Override
    public ERRORCODE getDeviceId(byte[] deviceId) {
        ERRORCODE errorCode = ERRORCODE.DO_OK;

        DO_NETWORK_STATUS status = getRandomNumberFromMiniSever();

        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            byte[] dataBytes = new byte[11];
            for (int i = 0; i < 11; i++) {
                dataBytes[i] = 0;
            }

            status = _network.sendString20(CMD_GET_DEVICE_ID,
                    _combineBytesPassword, dataBytes, 11, true,
                    _enableBackEnd);

            if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
              for (int i = 0; i < 11; i++) {
                deviceId[i] = dataBytes[i];
              }
            }
            else {
                errorCode = networkStatusToErrorCode(status);
            }
        }
        else {
            errorCode = networkStatusToErrorCode(status);
        }
        return errorCode;
    }

    @Override
    public ERRORCODE readGDBStaticIPSetting(byte[] setting) {
        ERRORCODE errorCode = ERRORCODE.DO_OK;

        DO_NETWORK_STATUS status = getRandomNumberFromMiniSever();

        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            byte[] dataBytes = new byte[13];
            for (int i = 0; i < dataBytes.length; i++) {
                dataBytes[i] = 0;
            }

            status = _network.sendString20(CMD_GET_STATIC_IP_INFO_20,
                    _combineBytesPassword, dataBytes, dataBytes.length, true,
                    _enableBackEnd);

            if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                for (int i = 0; i < dataBytes.length; i++) {
                    setting[i] = dataBytes[i];
                }
            }
            else {
                errorCode = networkStatusToErrorCode(status);
            }
        }
        else {
            errorCode = networkStatusToErrorCode(status);
        }
        return errorCode;
    }

    @Override
    public ERRORCODE readGDBPortSetting(int[] port) {
        ERRORCODE errorCode = ERRORCODE.DO_OK;

        // A null array is rejected before any network traffic.
        if (port == null) {
            return ERRORCODE.DO_ERROR_BAD_SIZE;
        }

        DO_NETWORK_STATUS status = getRandomNumberFromMiniSever();

        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            byte[] dataBytes = new byte[2];
            for (int i = 0; i < dataBytes.length; i++) {
                dataBytes[i] = 0;
            }

            status = _network.sendString20(CMD_GET_PORT_INFO,
                    _combineBytesPassword, dataBytes, dataBytes.length, true,
                    _enableBackEnd);

            if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                // The port arrives little-endian and is decoded as unsigned, e.g. {0x90, 0x1F}
                // gives 31 * 256 + 144 = 8080.
                port[0] = ((dataBytes[1] & 0xff) * 256) + (dataBytes[0] & 0xff);
            }
            else {
                errorCode = networkStatusToErrorCode(status);
            }
        }
        else {
            errorCode = networkStatusToErrorCode(status);
        }
        return errorCode;
    }


    @Override
    public ERRORCODE updatePortNumber(int port) {
        ERRORCODE errorCode = ERRORCODE.DO_OK;

        byte[] dataBytes = new byte[1];
        dataBytes[0] = 0;

        byte[] allBytes = new byte[DO_CMD_GDB_SIZE_20];

        // Only the low 16 bits of port are sent, low byte first, e.g. 8080 (0x1F90) gives 0x90
        // then 0x1F; higher bits are dropped.
        byte low = (byte) (port & 0xff);
        byte high = (byte) ((port & 0xff00) >> 8);

        byte[] data = CMD_CHANGE_PORT.getBytes();

        for (int index = 0; index < data.length && index < DO_CMD_GDB_SIZE_20; index++) {
         allBytes[index] = data[index];
        }

        // The port bytes go right after the prefix, at indexes 30 and 31 for this 30-byte prefix,
        // so the prefix must stay at most 30 bytes to fit the 32-byte frame.
        allBytes[data.length] = low;
        allBytes[data.length + 1] = high;

        DO_NETWORK_STATUS status = getRandomNumberFromMiniSever();

        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            // Sent as raw bytes because the port bytes are binary and may not form valid text.
            status = _network.sendString20(allBytes,
                    _combineBytesPassword, dataBytes, 1, true,
                    _enableBackEnd);
            if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                if (dataBytes[0] != 'O') {
                    errorCode = ERRORCODE.DO_ERROR_UNKNOWN;
                }
            }
            else {
                errorCode = networkStatusToErrorCode(status);
            }
        }
        else {
            errorCode = networkStatusToErrorCode(status);
        }
        return errorCode;
    }

    @Override
    public ERRORCODE enableDHCP() {
        ERRORCODE errorCode = ERRORCODE.DO_OK;

        DO_NETWORK_STATUS status = getRandomNumberFromMiniSever();

        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            byte[] dataBytes = new byte[1];
            dataBytes[0] = 0;

            // The 32-character command carries no extra value; success requires an OK status and
            // an 'O' reply.
            status = _network.sendString20(CMD_SET_DHCP_20,
                    _combineBytesPassword, dataBytes, 1, true,
                    _enableBackEnd);

            if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                if (dataBytes[0] != 'O') {
                    errorCode = ERRORCODE.DO_ERROR_UNKNOWN;
                }
            } else {
                errorCode = networkStatusToErrorCode(status);
            }
        }
        else {
            errorCode = networkStatusToErrorCode(status);
        }
        return errorCode;
    }

    @Override
    public ERRORCODE getMacAddress(byte[] macAddress) {
        ERRORCODE errorCode = ERRORCODE.DO_OK;

        DO_NETWORK_STATUS status = getRandomNumberFromMiniSever();

        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            // The reply is 12 bytes, all copied into macAddress, which must hold at least 12
            // elements and is written only on success.
            byte[] dataBytes = new byte[12];
            for (int i = 0; i < dataBytes.length; i++) {
                dataBytes[i] = 0;
            }

            status = _network.sendString20(CMD_GET_MAC_ADDR_STR_20,
                    _combineBytesPassword, dataBytes, dataBytes.length, true,
                    _enableBackEnd);

            if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                for (int i = 0; i < dataBytes.length; i++) {
                    macAddress[i] = dataBytes[i];
                }
            }
            else {
                errorCode = networkStatusToErrorCode(status);
            }
        }
        else {
            errorCode = networkStatusToErrorCode(status);
        }
        return errorCode;
    }

    @Override
    public ERRORCODE readRelayClosingMode(Boolean[] enabled) {
        ERRORCODE errorCode = ERRORCODE.DO_OK;

        DO_NETWORK_STATUS status = getRandomNumberFromMiniSever();

        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            byte[] dataBytes = new byte[1];
            dataBytes[0] = 0;

            status = _network.sendString20(CMD_GET_RELAY_CLOSING_MODE,
                    _combineBytesPassword, dataBytes, 1, true,
                    _enableBackEnd);

            if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                if (dataBytes[0] == 1)
                {
                    if (enabled != null) {
                        enabled[0] = true;
                    }
                }
                else if (dataBytes[0] == 0)
                {
                    if (enabled != null) {
                        enabled[0] = false;
                    }
                }
                else {
                    errorCode = ERRORCODE.DO_ERROR_UNKNOWN;
                }
            } else {
                errorCode = networkStatusToErrorCode(status);
            }
        }
        else {
            errorCode = networkStatusToErrorCode(status);
        }
        return errorCode;
    }

    @Override
    public ERRORCODE updateRelayClosingMode(int mode) {
        ERRORCODE errorCode = ERRORCODE.DO_OK;
        // The mode is appended as decimal text without range checks, e.g. 2 gives
        // "esetrelaymodesetrelaymodesetrel2".
        String command = CMD_RELAY_MODE_SET + mode;

        DO_NETWORK_STATUS status = getRandomNumberFromMiniSever();

        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            byte[] dataBytes = new byte[1];
            dataBytes[0] = 0;

            status = _network.sendString20(command,
                    _combineBytesPassword, dataBytes, 1, true,
                    _enableBackEnd);

            if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                if (dataBytes[0] != 'O') {
                    errorCode = ERRORCODE.DO_ERROR_UNKNOWN;
                }
            } else {
                errorCode = networkStatusToErrorCode(status);
            }
        }
        else {
            errorCode = networkStatusToErrorCode(status);
        }

        return errorCode;
    }


    @Override
    public ERRORCODE updateDefaultButtonClickInterval(int seconds) {
        ERRORCODE errorCode = ERRORCODE.DO_OK;

        // Only 1 to 6 seconds are accepted; anything else returns BAD_PARAM, through
        // networkStatusToErrorCode, before any network traffic.
        if ((seconds < 1) || (seconds > 6)) {
            return networkStatusToErrorCode(DO_NETWORK_STATUS.DO_NETWORK_STATUS_BAD_PARAM);
        }

        // e.g. 3 gives "relayclosingtime3".
        String command = CMD_SET_RELAY_CLOSING_TIME_20 + seconds;

        DO_NETWORK_STATUS status = getRandomNumberFromMiniSever();

        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            byte[] dataBytes = new byte[1];
            dataBytes[0] = 0;

            status = _network.sendString20(command,
                    _combineBytesPassword, dataBytes, 1, true,
                    _enableBackEnd);

        }

        // The result depends only on the last network status, from either the random-number step
        // or the send; the reply byte is not examined.
        errorCode = networkStatusToErrorCode(status);

        return errorCode;
    }

    @Override
    public ERRORCODE readRelayClosingInterval(int[] seconds) {

        DO_NETWORK_STATUS status = getRandomNumberFromMiniSever();
        ERRORCODE errorCode = ERRORCODE.DO_OK;

        if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
            byte[] dataBytes = new byte[1];
            dataBytes[0] = 0;

            status = _network.sendString20(CMD_GET_RELAY_CLOSING_TIME_20,
                    _combineBytesPassword, dataBytes, 1, true,
                    _enableBackEnd);

            if (status == DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK) {
                if (seconds != null) {
                    // The reply byte is stored as a signed Java byte, so values above 127 come out
                    // negative; a null array skips the store.
                    seconds[0] = dataBytes[0];
                }
            }
            else {
                errorCode = networkStatusToErrorCode(status);
            }
         }
         else {
            errorCode = networkStatusToErrorCode(status);
         }

        return errorCode;
    }


    private void volleytest(Context context) {
        // Instantiate the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(context);
        final String url = "http://updates.example/firmware/version.txt";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

    // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /** GDB IP address */
    @Override
    public String getGDBIPAddress() {
        // Both getters delegate to the network object and start no exchange.
        return _network.getIPAddress();
    }

    @Override
    public int getPort() {
        return _network.getPort();
    }

    /**
     * Get password.
     */
    @Override
    public String getPassword() {
        // Returns the last password passed to verifyPass, whether or not the device accepted it,
        // or "000000" if verifyPass has not run.
        return _password;
    }
}
