package gdbstubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Stand-in for the relay box (a device): a GDB1 or GDB2 box on 127.0.0.1. It answers the app's
 * frames (one length byte, then the message) with the protocol the app's classes speak: random
 * numbers, the key built from them and the password, AES (javax.crypto), the password check,
 * relays, settings; and on the same port the HTTP side (firmware upgrade, factory reset, Wi-Fi
 * setup). It advertises itself over mDNS and is reachable through the Relay by its device id.
 */
public class Box {

    public static final String DEFAULT_PASSWORD = "111111";
    public static final String GDB1 = "GDB1";
    public static final String GDB2 = "GDB2";
    private static final Map<String, Box> BY_DEVICE_ID = new HashMap<>();

    public final String type;
    public final String deviceId;
    public final int port;
    public String password;
    public int firmware;
    public final byte[] mac = {0x5c, (byte) 0xcf, 0x7f, 0x12, 0x34, 0x56};
    /** Each relay's state (index 1 and 2 are the doors, 0 the remote's program button). */
    public final boolean[] relayDown = new boolean[3];
    /** Every press and release, as "down:N" and "up:N". */
    public final List<String> presses = Collections.synchronizedList(new ArrayList<>());
    public boolean backendMode, developerMode, iftttMode, unlocked, dhcp = true;
    public int relayClosingMode, clickInterval = 1, listenPort;
    public String serviceName = "";
    public final byte[] staticIp = new byte[12];
    /** The Wi-Fi networks the box can see, with their passwords. */
    public final Map<String, String> visibleNetworks = new HashMap<>();
    public String userImage = "user1.bin";
    public int stationStatus = 0;

    private final SecureRandom random = new SecureRandom();
    private byte[] lastRandom = new byte[4];
    private long upgradeChecksum = -1;
    private int upgradeSize = -1;
    private ServerSocket server;
    private Thread acceptor;
    private JmDNS jmdns;

    public Box(String type, String deviceId, String password, int firmware, int port) {
        this.type = type;
        this.deviceId = deviceId;
        this.password = password;
        this.firmware = firmware;
        this.port = port;
        this.listenPort = port;
    }

    public static synchronized Box byDeviceId(String deviceId) {
        return BY_DEVICE_ID.get(deviceId);
    }

    public Box start() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        synchronized (Box.class) {
            BY_DEVICE_ID.put(deviceId, this);
        }
        acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (IOException e) {
                    // one failed exchange; go on with the next
                }
            }
        }, "box-" + deviceId);
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    /** Advertises the box over mDNS on the given address, its device id as the instance name. */
    public void advertise(InetAddress address) throws IOException {
        jmdns = JmDNS.create(address);
        String serviceType = type.equals(GDB2) ? "_brocelgdb2._tcp.local." : "_brocelgdb._tcp.local.";
        jmdns.registerService(ServiceInfo.create(serviceType, deviceId, port, "GDB box"));
    }

    public void stop() throws IOException {
        synchronized (Box.class) {
            BY_DEVICE_ID.remove(deviceId);
        }
        if (jmdns != null) {
            jmdns.close();
        }
        server.close();
        try {
            acceptor.join(); // the port is free once the accepting thread has left accept()
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve(Socket socket) throws IOException {
        socket.setSoTimeout(10000);
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] head = new byte[4];
        int n = in.readNBytes(head, 0, 4);
        String start = new String(head, 0, n, StandardCharsets.US_ASCII);
        if (start.equals("GET ") || start.equals("PUT ") || start.equals("POST")) {
            serveHttp(start, in, out);
            return;
        }
        if (n < 1) {
            return;
        }
        int length = head[0] & 0xff;
        byte[] frame = new byte[length];
        int have = Math.min(n - 1, length);
        System.arraycopy(head, 1, frame, 0, have);
        new DataInputStream(in).readFully(frame, have, length - have);
        byte[] answer = answer(frame);
        if (answer != null) {
            out.write(answer);
            out.flush();
        }
    }

    /** The answer to one frame, or null where the box gives none and closes the connection. */
    public synchronized byte[] answer(byte[] frame) {
        return type.equals(GDB2) ? answer20(frame) : answer10(frame);
    }

    private byte[] newRandom(int size) {
        lastRandom = new byte[size];
        random.nextBytes(lastRandom);
        return lastRandom.clone();
    }

    private static byte[] decrypt(byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(byte[] bytes, int from) {
        int end = from;
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, from, end - from, StandardCharsets.ISO_8859_1);
    }

    private static final byte[] OK = {'O'};
    private static final byte[] REFUSED = {'N'};

    private byte[] answer10(byte[] frame) {
        if (new String(frame, StandardCharsets.ISO_8859_1).equals("getrandom:")) {
            return newRandom(2);
        }
        if (frame.length == 0 || frame.length % 16 != 0) {
            return null;
        }
        byte[] key = new byte[16];
        byte[] pass = password.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(pass, 0, key, 0, Math.min(pass.length, 14));
        key[pass.length] = lastRandom[0];
        key[pass.length + 1] = lastRandom[1];
        byte[] plain = decrypt(frame, key);
        String message = text(plain, 0);
        if (message.startsWith("down:") || message.startsWith("up:")) {
            return press(message);
        } else if (message.startsWith("v:")) {
            return message.substring(2).equals(password) ? OK : REFUSED;
        } else if (message.startsWith("c:")) {
            password = message.substring(2);
            return OK;
        } else if (message.startsWith("s:")) {
            System.arraycopy(plain, 2, staticIp, 0, 12);
            dhcp = false;
            return OK;
        } else if (message.equals("f:")) {
            return new byte[] {(byte) firmware};
        } else if (message.startsWith("eg:")) {
            return new byte[] {(byte) (developerMode ? 1 : 0)};
        } else if (message.startsWith("e:")) {
            developerMode = message.endsWith("1");
            return OK;
        } else if (message.startsWith("m:")) {
            serviceName = message.substring(2);
            return OK;
        }
        return REFUSED;
    }

    private byte[] press(String message) {
        int colon = message.indexOf(':');
        int relay = Integer.parseInt(message.substring(colon + 1).trim());
        boolean down = message.startsWith("down");
        if (relay < 0 || relay >= relayDown.length) {
            return REFUSED;
        }
        relayDown[relay] = down;
        presses.add((down ? "down:" : "up:") + relay);
        return OK;
    }

    private byte[] key20() {
        byte[] key = new byte[16];
        byte[] pass = password.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(pass, 0, key, 0, Math.min(pass.length, 16));
        long sum = (uint(lastRandom) + uint(key)) & 0xffffffffL;
        for (int i = 0; i < 4; i++) {
            key[i] = (byte) (sum >> (8 * i));
        }
        return key;
    }

    private static long uint(byte[] b) {
        return (b[0] & 0xffL) | (b[1] & 0xffL) << 8 | (b[2] & 0xffL) << 16 | (b[3] & 0xffL) << 24;
    }

    private byte[] answer20(byte[] frame) {
        String raw = new String(frame, StandardCharsets.ISO_8859_1);
        if (frame.length == 32 && raw.equals("getrandomgetrandomgetrandomgetra")) {
            return newRandom(4);
        }
        if (frame.length != 32 && frame.length != 16) {
            return null;
        }
        byte[] plain = decrypt(frame, key20());
        String command = text(plain, 0);
        if (frame.length == 16) {
            if (!command.startsWith("m:")) {
                return REFUSED;
            }
            serviceName = command.substring(2);
            return OK;
        }
        String argument = command.length() > 16 ? command.substring(16) : "";
        if (command.startsWith("doorbuttondown..")) {
            return press("down:" + argument);
        } else if (command.startsWith("doorbuttonup....")) {
            return press("up:" + argument);
        } else if (command.startsWith("verifypassword..")) {
            return argument.equals(password) ? OK : REFUSED;
        } else if (command.startsWith("changepassword..")) {
            password = argument;
            return OK;
        } else if (command.startsWith("setstaticipaddre")) {
            System.arraycopy(plain, 16, staticIp, 0, 12);
            dhcp = false;
            return OK;
        } else if (command.equals("getstaticipinfogetstaticipinfoge")) {
            byte[] setting = new byte[13];
            setting[0] = (byte) (dhcp ? 0 : 1);
            System.arraycopy(staticIp, 0, setting, 1, 12);
            return setting;
        } else if (command.startsWith("setunlockmodeset")) {
            unlocked = argument.equals("1");
            return OK;
        } else if (command.equals("gfirmwareversiongfirmwareversion")) {
            return new byte[] {(byte) firmware};
        } else if (command.equals("getmacaddr......getmacaddr......")) {
            return Arrays.copyOf(mac, 12);
        } else if (command.equals("setdhcpsetdhcpsetdhcpsetdhcpsetd")) {
            dhcp = true;
            return OK;
        } else if (command.equals("getportgetportgetportgetportgetp")) {
            return new byte[] {(byte) listenPort, (byte) (listenPort >> 8)};
        } else if (command.equals("getdevelopermodegetdevelopermode")) {
            return new byte[] {(byte) (developerMode ? 1 : 0)};
        } else if (command.startsWith("updatedeveloperm")) {
            developerMode = argument.equals("1");
            return OK;
        } else if (command.equals("getbackendmodegetbackendmodegetb")) {
            return new byte[] {(byte) (backendMode ? 1 : 0)};
        } else if (command.startsWith("backendmodeupdatebackendmodeupd")) {
            backendMode = command.endsWith("1");
            return OK;
        } else if (command.equals("iftttenablestatusiftttenablestat")) {
            return new byte[] {(byte) (iftttMode ? 1 : 0)};
        } else if (command.startsWith("setiftttenablesetiftttenableset")) {
            iftttMode = command.endsWith("1");
            return OK;
        } else if (command.equals("getdeviceidgetdeviceidgetdevicei")) {
            return Arrays.copyOf(deviceId.getBytes(StandardCharsets.ISO_8859_1), 11);
        } else if (new String(plain, 0, 30, StandardCharsets.ISO_8859_1)
                .equals("changelistenportchangelistenpo")) {
            listenPort = (plain[30] & 0xff) | (plain[31] & 0xff) << 8;
            return OK;
        } else if (command.startsWith("relayclosingtime")) {
            clickInterval = Integer.parseInt(argument);
            return OK;
        } else if (command.equals("egetrelaymodeegetrelaymodeegetre")) {
            return new byte[] {(byte) relayClosingMode};
        } else if (command.startsWith("esetrelaymodesetrelaymodesetrel")) {
            relayClosingMode = Integer.parseInt(command.substring(31));
            return OK;
        } else if (command.equals("getrelayclosingtimegetrelayclosi")) {
            return new byte[] {(byte) clickInterval};
        }
        return REFUSED;
    }

    // ---- the HTTP side ----

    private void serveHttp(String start, InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream headBytes = new ByteArrayOutputStream();
        headBytes.write(start.getBytes(StandardCharsets.US_ASCII));
        int c;
        while ((c = in.read()) >= 0) {
            headBytes.write(c);
            String sofar = headBytes.toString(StandardCharsets.ISO_8859_1);
            if (sofar.endsWith("\r\n\r\n")) {
                break;
            }
        }
        String head = headBytes.toString(StandardCharsets.ISO_8859_1);
        String requestLine = head.substring(0, head.indexOf("\r\n"));
        String path = requestLine.split(" ")[1];
        Matcher lengthHeader = Pattern.compile("(?i)content-length:\\s*(\\d+)").matcher(head);
        byte[] body = lengthHeader.find() ? in.readNBytes(Integer.parseInt(lengthHeader.group(1))) : new byte[0];
        String[] reply = http(requestLine.substring(0, requestLine.indexOf(' ')), path, body);
        if (reply == null) {
            return; // the box restarts: the connection drops without an answer
        }
        byte[] content = reply[1].getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + reply[0] + "\r\nContent-Type: application/json\r\nContent-Length: " + content.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(content);
        out.flush();
    }

    private static long number(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\\d+)").matcher(json);
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    private static String string(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    /** The status and body of an HTTP answer, or null for none. */
    synchronized String[] http(String method, String path, byte[] body) {
        String json = new String(body, StandardCharsets.UTF_8);
        if (path.equals("/upgrade?command=getuser")) {
            return new String[] {"200 OK", "{\"user_bin\":\"" + userImage + "\"}"};
        } else if (path.equals("/upgrade?command=start")) {
            if (!unlocked) {
                return new String[] {"403 Forbidden", "{}"};
            }
            upgradeChecksum = number(json, "checksum");
            upgradeSize = (int) number(json, "imagesize");
            return null;
        } else if (method.equals("PUT") && path.equals("/")) {
            CRC32 crc = new CRC32();
            crc.update(body);
            if (upgradeSize < 0 || body.length != upgradeSize || crc.getValue() != upgradeChecksum) {
                return new String[] {"400 Bad Request", "{}"};
            }
            Matcher version = Pattern.compile("version=(\\d+)").matcher(new String(body, StandardCharsets.ISO_8859_1));
            if (version.find()) {
                firmware = Integer.parseInt(version.group(1));
            }
            userImage = userImage.equals("user1.bin") ? "user2.bin" : "user1.bin";
            upgradeSize = -1;
            unlocked = false;
            return new String[] {"200 OK", "{}"};
        } else if (path.equals("/upgrade?command=fctrst")) {
            if (!unlocked) {
                return new String[] {"403 Forbidden", "{}"};
            }
            password = DEFAULT_PASSWORD;
            unlocked = false;
            return new String[] {"200 OK", "{}"};
        } else if (path.equals("/config?command=wifi")) {
            if (!unlocked) {
                return new String[] {"403 Forbidden", "{}"};
            }
            String ssid = string(json, "ssid");
            String wifiPassword = string(json, "password");
            if (!visibleNetworks.containsKey(ssid)) {
                stationStatus = 3; // no access point found
            } else if (!visibleNetworks.get(ssid).equals(wifiPassword)) {
                stationStatus = 2; // wrong password
            } else {
                stationStatus = 5; // got an IP address
            }
            return new String[] {"200 OK", "joining " + ssid};
        } else if (path.equals("/client?command=cstatus")) {
            return new String[] {"200 OK", "{\"Status\":{\"status\":" + stationStatus + "}}"};
        }
        return new String[] {"404 Not Found", "{}"};
    }
}
