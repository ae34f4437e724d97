package gdbstubs;

import java.net.InetAddress;
import java.nio.file.Paths;

/**
 * Starts the stand-ins: one box (settings box.type GDB1 or GDB2, box.password, box.id,
 * box.firmware, box.port, box.networks as ssid=password,...), the backend relay and the firmware
 * site (stubs/firmware), and advertises the box over mDNS on 127.0.0.1. Runs until stopped.
 */
public class Stubs {

    public static Box startBox() throws Exception {
        Box box = new Box(System.getProperty("box.type", Box.GDB2), System.getProperty("box.id", "gdb0001"),
                System.getProperty("box.password", Box.DEFAULT_PASSWORD),
                Integer.getInteger("box.firmware", 29), Integer.getInteger("box.port", 1984)).start();
        for (String network : System.getProperty("box.networks", "HomeWifi=secret123").split(",")) {
            String[] parts = network.split("=", 2);
            box.visibleNetworks.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        box.advertise(InetAddress.getByName("127.0.0.1"));
        return box;
    }

    public static void main(String[] args) throws Exception {
        Box box = startBox();
        new Relay().start();
        new FirmwareSite().start(Paths.get(System.getProperty("firmware.folder", "stubs/firmware")).toAbsolutePath());
        System.out.println(box.type + " box " + box.deviceId + " on 127.0.0.1:" + box.port
                + ", relay on 127.0.0.1:" + Relay.PORT + ", firmware site on 127.0.0.1:80");
        Thread.currentThread().join();
    }
}
