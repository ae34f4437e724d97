/*
 * Command-line sample that creates a JmDNS instance and prints the services of type
 * _airport._tcp.local. every five seconds until the thread is interrupted. The finally block
 * closes JmDNS whether the loop ends through an interruption or through an IOException.
 */
package samples;

import java.io.IOException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class ListServices {
    public static void main(String[] args) {

        JmDNS jmdns = null;
        try {
            // Create a JmDNS instance
            jmdns = JmDNS.create();

            while (true) {
                // List all services of type _airport._tcp.local.
                ServiceInfo[] serviceInfos = jmdns.list("_airport._tcp.local.");

                System.out.println("List _airport._tcp.local.");
                for (int i = 0; i < serviceInfos.length; i++) {
                    System.out.println(serviceInfos[i]);
                }
                System.out.println();

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // Leaving the loop on interruption lets the finally block close jmdns.
                    break;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (jmdns != null) {
                try {
                    // A failure here is ignored because the program is ending anyway.
                    jmdns.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
