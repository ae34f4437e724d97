package gdbstubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the firmware site (a server), serving the files of a folder (stubs/firmware) under
 * /firmware/ on 127.0.0.1:80, where the hosts file sends firmware.example.
 */
public class FirmwareSite {

    private HttpServer server;

    public FirmwareSite start(Path folder) throws IOException {
        return start(folder, 80);
    }

    public FirmwareSite start(Path folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/firmware/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/firmware/".length())).normalize();
            byte[] content = file.startsWith(folder) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(content == null ? 404 : 200, content == null ? -1 : content.length);
            if (content != null) {
                exchange.getResponseBody().write(content);
            }
            exchange.close();
        });
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }
}
