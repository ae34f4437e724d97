/*
 * Builds a fixed-size frame from the message, optionally encrypts it, and runs one blocking
 * request and answer over a new TCP socket on each call. The public send methods only check
 * arguments and pick the frame size: GDB1 rounds up to AES blocks and GDB2 uses one 32-byte
 * command block. All of them meet in exchange. The device id set through setDeviceId is the only
 * state shared across calls, and only backend sends need it. Calls can block for up to the connect
 * and receive timeouts, so they belong off the UI thread.
 */
package com.selveto.gdb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * One exchange with the box per call: connect over TCP, send one frame, read the answer, close.
 * A frame is one length byte and the message, AES-encrypted with the key when asked (padded with
 * zeros to whole 16-byte blocks; GDB2 commands are 32-byte blocks). Through the backend relay the
 * frame follows one length byte and the device id, so the relay can hand it to that box.
 */
public class DONetwork {

    private static final int AES_BLOCK_SIZE = 16;
    private static final int GDB2_COMMAND_SIZE = 32;
    /**
     * The frame length goes out as a single byte, so 255 is the largest size it can carry.
     */
    private static final int MAX_FRAME_SIZE = 255;
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int RECEIVE_TIMEOUT_MS = 5000;

    private final String _ip;
    private final int _port;
    /**
     * Stays null until setDeviceId is called; exchange refuses backend sends while it is null or
     * empty.
     */
    private String _deviceId;

    public DONetwork(String ip, int port) {
        _ip = ip;
        _port = port;
    }

    public void setDeviceId(String deviceId) {
        _deviceId = deviceId;
    }

    public String getIPAddress() {
        return _ip;
    }

    public int getPort() {
        return _port;
    }

    /** GDB1: the message as it is, encrypted in 16-byte blocks when asked. */
    public DO_NETWORK_STATUS sendString(String message, byte[] key, byte[] recvData, int recvLen, boolean encrypt) {
        if (message == null) {
            return DO_NETWORK_STATUS.DO_NETWORK_STATUS_BAD_PARAM;
        }
        return sendString(message.getBytes(), key, recvData, recvLen, encrypt);
    }

    public DO_NETWORK_STATUS sendString(byte[] message, byte[] key, byte[] recvData, int recvLen, boolean encrypt) {
        if (message == null || recvData == null || (encrypt && key == null)) {
            return DO_NETWORK_STATUS.DO_NETWORK_STATUS_BAD_PARAM;
        }
        // Unencrypted frames keep the message's own length, while encrypted ones grow to whole
        // blocks: 20 bytes become 32 and 0 bytes become 16.
        int size = encrypt ? roundUpToBlock(message.length) : message.length;
        return exchange(message, size, key, recvData, recvLen, encrypt, false);
    }

    /** GDB2: the command in one 32-byte block, through the backend relay when backend is on. */
    public DO_NETWORK_STATUS sendString20(String command, byte[] key, byte[] recvData, int recvLen, boolean encrypt,
                                          Boolean backend) {
        if (command == null) {
            return DO_NETWORK_STATUS.DO_NETWORK_STATUS_BAD_PARAM;
        }
        return sendString20(command.getBytes(), key, recvData, recvLen, encrypt, backend);
    }

    public DO_NETWORK_STATUS sendString20(byte[] command, byte[] key, byte[] recvData, int recvLen, boolean encrypt,
                                          Boolean backend) {
        if (command == null || recvData == null || (encrypt && key == null)) {
            return DO_NETWORK_STATUS.DO_NETWORK_STATUS_BAD_PARAM;
        }
        // A null backend counts as false. The frame is always 32 bytes, so a longer command fails
        // the size check in exchange.
        return exchange(command, GDB2_COMMAND_SIZE, key, recvData, recvLen, encrypt, backend != null && backend);
    }

    private static int roundUpToBlock(int length) {
        // Integer division rounds up, as in (20 + 15) / 16 * 16 = 32; the max keeps an empty
        // message at one block instead of zero.
        return Math.max(AES_BLOCK_SIZE, (length + AES_BLOCK_SIZE - 1) / AES_BLOCK_SIZE * AES_BLOCK_SIZE);
    }

    private DO_NETWORK_STATUS exchange(byte[] message, int size, byte[] key, byte[] recvData, int recvLen,
                                       boolean encrypt, boolean backend) {
        // Refuses three cases: a message longer than its frame, a frame larger than one length
        // byte can hold, or an answer larger than the buffer it must fit in.
        if (message.length > size || size > MAX_FRAME_SIZE || recvLen > recvData.length) {
            return DO_NETWORK_STATUS.DO_NETWORK_STATUS_BAD_SIZE;
        }
        if (backend && (_deviceId == null || _deviceId.equals(""))) {
            return DO_NETWORK_STATUS.DO_NETWORK_STATUS_BAD_PARAM;
        }
        // Copying into a freshly zeroed array is what pads the message with zeros up to size
        // bytes.
        byte[] payload = new byte[size];
        System.arraycopy(message, 0, payload, 0, message.length);
        if (encrypt) {
            byte[] encrypted = new byte[size];
            // Aes.encrypt writes size bytes into a separate array, and only that array is sent.
            Aes.encrypt(payload, size, key, encrypted);
            payload = encrypted;
        }

        Socket socket = new Socket();
        try {
            // This inner catch takes every failure up to the flush, a connect timeout included,
            // and reports it as SEND_TIMEOUT.
            try {
                socket.connect(new InetSocketAddress(_ip, _port), CONNECT_TIMEOUT_MS);
                socket.setSoTimeout(RECEIVE_TIMEOUT_MS);
                OutputStream out = socket.getOutputStream();
                // The relay header goes first: one byte with the id's length, then the id bytes,
                // then the frame.
                if (backend) {
                    byte[] id = _deviceId.getBytes();
                    out.write(id.length);
                    out.write(id);
                }
                out.write(size);
                out.write(payload);
                out.flush();
            } catch (IOException e) {
                return DO_NETWORK_STATUS.DO_NETWORK_STATUS_SEND_TIMEOUT;
            }

            InputStream in = socket.getInputStream();
            int received = 0;
            // read can return fewer bytes than asked, so the loop keeps filling from the last
            // offset until recvLen bytes have arrived; a recvLen of zero returns OK without
            // reading.
            while (received < recvLen) {
                int n = in.read(recvData, received, recvLen - received);
                // End of stream before recvLen bytes means the box closed early and the answer is
                // short.
                if (n < 0) {
                    return DO_NETWORK_STATUS.DO_NETWORK_STATUS_BAD_SIZE;
                }
                received += n;
            }
            return DO_NETWORK_STATUS.DO_NETWORK_STATUS_OK;
        } catch (SocketTimeoutException e) {
            return DO_NETWORK_STATUS.DO_NETWORK_STATUS_RECV_TIMEOUT;
        } catch (IOException e) {
            return DO_NETWORK_STATUS.DO_NETWORK_STATUS_BAD_SIZE;
        } finally {
            // finally closes the socket on every return path, including the early returns inside
            // the try.
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
