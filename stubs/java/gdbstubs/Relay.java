package gdbstubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the backend relay (a server that commands other machines), on 127.0.0.1:19811.
 * Each connection brings one length byte and a device id, then one frame for that box; the relay
 * hands the frame to the box with that id, when the box has backend mode on, and returns the
 * box's answer. Boxes are found in this process.
 */
public class Relay {

    public static final int PORT = 19811;
    private ServerSocket server;

    public Relay start() throws IOException {
        server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(10000);
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    byte[] id = new byte[in.readUnsignedByte()];
                    in.readFully(id);
                    byte[] frame = new byte[in.readUnsignedByte()];
                    in.readFully(frame);
                    Box box = Box.byDeviceId(new String(id, StandardCharsets.ISO_8859_1));
                    byte[] answer = box != null && box.backendMode ? box.answer(frame) : null;
                    if (answer != null) {
                        socket.getOutputStream().write(answer);
                    }
                } catch (IOException e) {
                    // one failed exchange; go on with the next
                }
            }
        }, "relay");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
    }
}
