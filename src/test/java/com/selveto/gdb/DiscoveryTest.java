package com.selveto.gdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import gdbstubs.Box;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    private final List<Box> boxes = new ArrayList<>();

    private Box advertisedBox(String type, String id, int port) throws Exception {
        // Each box gets its own port, and password 111111 and firmware 29; it is advertised on
        // loopback so discovery finds it locally.
        Box box = new Box(type, id, "111111", 29, port).start();
        box.advertise(InetAddress.getByName("127.0.0.1"));
        boxes.add(box);
        return box;
    }

    private final List<ActivityController<DeviceListActivity>> lists = new ArrayList<>();

    private ActivityController<DeviceListActivity> list() {
        // The controller is returned before create, so each test picks the lifecycle steps; it is
        // recorded here for tearDown.
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class);
        lists.add(controller);
        return controller;
    }

    /** Pauses the lists and waits until their shared JmDNS is closed, so the next test starts clean. */
    @After
    public void tearDown() throws Exception {
        // The field is static, which is why it is read with get(null).
        Field jmdns = DeviceListActivity.ListViewFragment.class.getDeclaredField("jmdns");
        jmdns.setAccessible(true);
        for (ActivityController<DeviceListActivity> controller : lists) {
            // Pausing the lists is what releases the shared JmDNS; the poll below waits until that
            // has finished on its own thread.
            controller.pause();
        }
        Phone.waitFor(() -> {
            try {
                return jmdns.get(null) == null;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
        for (Box box : boxes) {
            box.stop();
        }
    }

    private static List<String> rows(DeviceListActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        // The adapter stays null until discovery first fills the list, which gives an empty row
        // list instead of an exception.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textViewGdbName)).getText().toString());
        }
        return rows;
    }

    @Test
    public void resumeAndPullToRefreshFindBoxesOfBothTypes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Phone.joinWifi(app, "HomeWifi");
        advertisedBox(Box.GDB2, "gdb0002", 1984);
        DeviceListActivity activity = list().setup().get();
        // Discovery answers on other threads, so the rows are polled instead of being read once.
        Phone.waitFor(() -> rows(activity).size() == 1);
        assertEquals("[GDB2]", rows(activity).toString());

        advertisedBox(Box.GDB1, "gdb0001", 1985);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh);
        // SwipeRefreshLayout offers no public way to fire its refresh listener, so it is read from
        // mListener by reflection and onRefresh is called directly, as a pull-down would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Phone.waitFor(() -> rows(activity).size() == 2);
        assertTrue(rows(activity).containsAll(List.of("GDB1", "GDB2")));
        // Besides listing them, discovery saves each box found: its id in the devices array, and
        // its port (1985) and type (GDB1) in its own object.
        assertTrue(DODeviceData.loadArray(app, GDBApp.DO_DEVICES_ARRAY).containsAll(List.of("gdb0001", "gdb0002")));
        assertEquals(Integer.valueOf(1985), DODeviceData.loadCustomObjectWithKey(app, "gdb0001").getPort());
        assertEquals("GDB1", DODeviceData.loadCustomObjectWithKey(app, "gdb0001").getCachedDeviceType());
    }

    @Test
    public void olderSetupBecomesAPlaceholderThatTheFirstBoxFoundTakesOver() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Phone.joinWifi(app, "HomeWifi");
        // Preferences from an older setup: a cached IP and a transition, but no devices array.
        app.getSharedPreferences(GDBApp.GDB_PREF_NAME, 0).edit().putString("cached_ip", "10.0.0.7")
                .putString("transition", "MAINCONTROL").commit();
        // Only create and start run, so no discovery happens yet; the older setup becomes one
        // "deviceupgrade" entry shown as "GDB2.0 Device".
        ActivityController<DeviceListActivity> controller = list().create().start();
        DeviceListActivity activity = controller.get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("[GDB2.0 Device]", rows(activity).toString());
        assertEquals("[deviceupgrade]", DODeviceData.loadArray(app, GDBApp.DO_DEVICES_ARRAY).toString());

        advertisedBox(Box.GDB2, "gdb0002", 1984);
        controller.resume();
        // On resume the first box found takes over the placeholder: the array becomes [gdb0002]
        // and the saved transition MAINCONTROL moves to that box.
        Phone.waitFor(() -> DODeviceData.loadCustomObjectWithKey(app, "gdb0002") != null);
        assertEquals("[gdb0002]", DODeviceData.loadArray(app, GDBApp.DO_DEVICES_ARRAY).toString());
        DODeviceData takenOver = DODeviceData.loadCustomObjectWithKey(app, "gdb0002");
        assertEquals("MAINCONTROL", takenOver.getTransitionState());
    }

    @Test
    public void nsdConnectionFindsTheBoxAndOpensMainActivity() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectionActivity connection = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        NsdManager nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("gdb0002");
        found.setServiceType("_brocelgdb2._tcp.");
        // The activity's discovery listener is fed a found service and then its resolve listener
        // is fed the address; the activity then opens MainActivity with that ip and port as
        // extras.
        shadowOf(nsd).getDiscoveryListeners(NsdHelper.SERVICE_TYPE).get(0).onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("gdb0002");
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(1984);
        shadowOf(nsd).getResolveListeners(found).get(0).onServiceResolved(resolved);

        android.content.Intent main = Phone.nextStarted(connection);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("127.0.0.1", main.getStringExtra("ip"));
        assertEquals(1984, main.getIntExtra("port", 0));
    }

    private static final String NOT_FOUND = "Can not connect to garage door buddy. Check if you are connected to your home WIFI and connect again";

    private static long notFoundAlertsOn(Activity activity) {
        // A dialog's context wraps its activity, so comparing the base context counts only the
        // alerts shown on that activity.
        return Phone.alertsShown(NOT_FOUND).filter(dialog -> ((ContextWrapper) dialog.getContext()).getBaseContext() == activity).count();
    }

    @Test
    public void nsdTimeoutAlertsOnlyASearchStillRunningThatFoundNothing() throws Exception {
        // One screen is stopped while its search runs and must never alert. On the other, the
        // address found earlier must not stop the timeout alert of the search that starts again on
        // resume and finds nothing; exactly one alert is expected.
        Activity left = Robolectric.buildActivity(ConnectionActivity.class).setup().pause().stop().get();
        ActivityController<ConnectionActivity> controller = Robolectric.buildActivity(ConnectionActivity.class).setup();
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(1984);
        controller.get().foundGDBAddress(resolved);
        controller.pause().stop().restart().resume();
        Phone.waitFor(30, () -> notFoundAlertsOn(controller.get()) == 1);
        assertEquals(0, notFoundAlertsOn(left));
    }

    @Test
    public void savedStaticIpSkipsNsdDiscovery() {
        Context app = RuntimeEnvironment.getApplication();
        // With a static IP saved, the connection screen opens the next screen at once with that ip
        // and never searches.
        app.getSharedPreferences(GDBApp.GDB_PREF_NAME, 0).edit().putString("staticip", "127.0.0.1").commit();
        ConnectionActivity connection = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        android.content.Intent main = shadowOf(connection).getNextStartedActivity();
        assertEquals("127.0.0.1", main.getStringExtra("ip"));
    }
}
