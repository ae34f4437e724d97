/*
 * Checks that the ListServices sample prints an advertised _airport._tcp service. A JmDNS instance
 * on the loopback registers "Base Station". The sample's main runs on its own thread while
 * System.out is captured, and the test polls the captured text for up to 30 seconds.
 */
package samples;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class ListServicesTest {

    @Test
    public void listsAdvertisedAirportService() throws Exception {
        JmDNS advertiser = JmDNS.create(InetAddress.getByName("127.0.0.1"));
        advertiser.registerService(ServiceInfo.create("_airport._tcp.local.", "Base Station", 5009, "test"));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        Thread lister = new Thread(() -> ListServices.main(new String[0]));
        lister.start();
        try {
            long end = System.currentTimeMillis() + 30000;
            // The loop stops as soon as the name appears or the 30 s deadline passes, whichever
            // comes first.
            while (!printed.toString().contains("Base Station") && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
        } finally {
            // The finally block restores System.out and closes the advertiser even when the wait
            // is interrupted.
            lister.interrupt();
            System.setOut(out);
            advertiser.close();
        }
        // The captured output is the failure message, so a failure shows everything the sample
        // printed.
        assertTrue(printed.toString(), printed.toString().contains("Base Station"));
    }
}
