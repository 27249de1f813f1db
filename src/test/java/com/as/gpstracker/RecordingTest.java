/*
 * Tests WorkerService, RecordGps and AutoDelete against Robolectric's shadow LocationManager and
 * the real database. Recording and deleting run on their own threads, so results are polled with
 * await. setUp grants location permissions, enables all providers, empties the table and stores
 * fixed settings: mode 0, 20 s interval, 100 m distance, 50 m accuracy, 90 days and wake-up on.
 * The assertions below depend on those values. Rows are read back per day; awaitRow finds a row by
 * the latitude text in column 2, column 8 holds the stored provider name and column 9 the
 * distance.
 */
package com.as.gpstracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.util.*;
import java.util.function.BooleanSupplier;

/** WorkerService records fixes through RecordGps and runs AutoDelete. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86400000L;
    /**
     * The order here fixes the order of names in listened's result, for example "gps network".
     */
    private static final String[] PROVIDERS = {"gps", "network", "passive"};
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowLocationManager lm;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        for (String p : PROVIDERS) lm.setProviderEnabled(p, true);
        DataBaseHelper.recreateTable();
        UtilsApp.putInt(UtilsApp.KEY_LOCATION_MODE, 0);
        UtilsApp.putInt(UtilsApp.KEY_INTERVAL, 20);
        UtilsApp.putInt(UtilsApp.KEY_DISTANCE, 100);
        UtilsApp.putInt(UtilsApp.KEY_ACCURACY, 50);
        UtilsApp.putInt(UtilsApp.KEY_AUTO_DELETE_DAYS, 90);
        UtilsApp.putBoolean(UtilsApp.KEY_WAKEUP, true);
        // Stops any deletion thread left by an earlier test so it cannot delete rows under the new
        // settings.
        AutoDelete.stopThread();
    }

    @After
    public void tearDown() {
        WorkerService.stop();
        RecordGps.stop();
        AutoDelete.stopThread();
        WakeUpReceiver.cancelWakeUp();
    }

    @Test
    public void recording_serviceStoresFixAndBroadcastsUpdate() {
        long now = System.currentTimeMillis();
        // A row 200 days old is past the 90-day limit, so AutoDelete must remove it.
        insert(now - 200 * DAY);
        List<String> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i.getStringExtra("message"));
            }
        }, new IntentFilter("com.as.gpstracker2_Broadcast"));
        // The threads alive before the service starts are remembered, so the recorder's thread can
        // be told apart later.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ServiceController<WorkerService> sc = Robolectric.buildService(WorkerService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(sc.get()).getLastForegroundNotification());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The wake-up alarm is expected one interval (20 s) ahead, within 5 s.
        assertEquals(now + 20000, alarms.peekNextScheduledAlarm().triggerAtTime, 5e3); // wake-up at the interval
        // Mode 0 registers two listeners, one for gps and one for network.
        await(() -> lm.getLocationUpdateListeners().size() == 2);
        lm.simulateLocation(fix("gps", 10, 20, 5));
        assertEquals("GPS", awaitRow(10).get(8));
        // The update broadcast is delivered on the main looper, so each poll idles it before
        // checking.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return got.contains("update");
        });
        await(() -> rows(now - 200 * DAY).isEmpty()); // AutoDelete runs

        // The recorder thread is the new thread whose class is named GpsThread; get() throws if
        // none started.
        Thread r = Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t)
                && t.getClass().getSimpleName().equals("GpsThread")).findFirst().get();
        assertFalse(r.isInterrupted());

        sc.destroy(); // notification, wake-up alarm and recorder stop
        assertTrue(shadowOf(sc.get()).isForegroundStopped());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        await(() -> r.isInterrupted() || !r.isAlive());
    }

    @Test
    public void recordGps_filtersAndProviderNames() throws Exception {
        // as in a fresh process: RecordGps keeps lastLocation across stop/start
        Field f = RecordGps.class.getDeclaredField("lastLocation");
        // The static location is reset in place, so the first fix below is treated as having no
        // predecessor.
        f.setAccessible(true);
        ((Location) f.get(null)).reset();
        UtilsApp.putInt(UtilsApp.KEY_INTERVAL, 0); // the shadow holds back updates within the interval
        RecordGps.start();
        await(() -> lm.getLocationUpdateListeners().size() == 2);
        lm.simulateLocation(fix("gps", 0, 30, 5)); // on the equator
        assertEquals("", awaitRow(0).get(9)); // first fix: no distance
        lm.simulateLocation(fix("gps", 31, 30, 80)); // accuracy 80 > 50
        lm.simulateLocation(fix("network", 0, 30.0005, 5)); // ~55 m < 100
        lm.simulateLocation(fix("network", 0.01, 30, 5)); // ~1.1 km
        // Of the four fixes only the first and the last pass the accuracy and distance checks, so
        // the day holds two rows.
        List<String> row = awaitRow(0.01);
        assertEquals(2, rows(System.currentTimeMillis()).size());
        assertEquals("A-GPS", row.get(8));
        // A step of 0.01 degrees of latitude is about 1110 m, checked within 10 m.
        assertEquals(1110, Float.parseFloat(row.get(9)), 10);
    }

    @Test
    public void recording_eachLocationMode() {
        // mode, providers listened to, provider fed, name stored; 3 (fused) falls back to 0
        Object[][] cases = {{0, "gps network", "network", "A-GPS"}, {1, "gps", "gps", "GPS"},
                {2, "network", "network", "A-GPS"}, {3, "gps network", "gps", "GPS"}, {4, "passive", "passive", "PASSIVE"}};
        // One service is created once and restarted per case, so each start command replaces the
        // previous mode's listeners.
        ServiceController<WorkerService> sc = Robolectric.buildService(WorkerService.class).create();
        for (Object[] c : cases) {
            UtilsApp.putInt(UtilsApp.KEY_LOCATION_MODE, (Integer) c[0]);
            // The listeners before the restart are kept, so listened reports only providers that
            // gained new ones.
            List<LocationListener> old = lm.getLocationUpdateListeners();
            sc.startCommand(0, 1);
            await(() -> listened(old).equals(c[1]));
            // The latitude 40 + mode is different in each case, so awaitRow finds that case's row
            // and not an earlier one.
            double lat = 40 + (Integer) c[0];
            lm.simulateLocation(fix((String) c[2], lat, 1, 5));
            assertEquals("mode " + c[0], c[3], awaitRow(lat).get(8));
            // Checked again after the fix, to show no other provider gained a listener meanwhile.
            assertEquals("mode " + c[0], c[1], listened(old));
        }
    }

    @Test
    public void autoDelete_keepsNewRowsAndRestartsOnlyOnChange() throws Exception {
        // 11 * DAY / 2 is 5.5 days; newer is one day later, 4.5 days ago.
        long old = System.currentTimeMillis() - 11 * DAY / 2, newer = old + DAY; // 5.5 and 4.5 days ago
        insert(old);
        insert(newer);
        UtilsApp.putInt(UtilsApp.KEY_AUTO_DELETE_DAYS, 5);
        // With a 5-day limit the 5.5-day row goes and the 4.5-day row stays.
        AutoDelete.updateSchedule();
        await(() -> rows(old).isEmpty());
        assertEquals(1, rows(newer).size());
        insert(old);
        AutoDelete.updateSchedule(); // same value: the running thread (asleep for an hour) is kept
        // A negative check by timing: after 300 ms the re-inserted old row must still be there.
        Thread.sleep(300);
        assertEquals(1, rows(old).size());
        UtilsApp.putInt(UtilsApp.KEY_AUTO_DELETE_DAYS, 4);
        AutoDelete.updateSchedule(); // changed: restarted with 4 days
        // With 4 days both the 5.5-day and the 4.5-day rows are past the limit.
        await(() -> rows(old).isEmpty() && rows(newer).isEmpty());
        insert(old);
        UtilsApp.putInt(UtilsApp.KEY_AUTO_DELETE_DAYS, 0);
        AutoDelete.updateSchedule(); // 0: off
        Thread.sleep(300);
        assertEquals(1, rows(old).size());
    }

    /** Providers that have listeners not in old, e.g. "gps network". */
    private String listened(List<LocationListener> old) {
        // containsAll on an empty list is true, so a provider with no listeners at all is never
        // added.
        StringJoiner s = new StringJoiner(" ");
        for (String p : PROVIDERS)
            if (!old.containsAll(lm.getLocationUpdateListeners(p))) s.add(p);
        return s.toString();
    }

    /**
     * Only provider, position and accuracy are set.
     */
    private static Location fix(String provider, double lat, double lon, int acc) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(acc);
        return l;
    }

    private static void insert(long time) {
        DataBaseHelper.insertRecord(time, "GPS", "1", "1", "", "", "", "", "");
    }

    private static List<String> awaitRow(double lat) {
        List<List<String>> found = new ArrayList<>();
        await(() -> {
            // The latitude is compared as Java prints a double, so 10 matches only the text
            // "10.0".
            for (List<String> r : rows(System.currentTimeMillis())) if (r.get(2).equals("" + lat)) found.add(r);
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private static List<List<String>> rows(long time) {
        List<List<String>> list = new ArrayList<>();
        // All rows of the day containing time are loaded into the list.
        DataBaseHelper.getRecordsForDay(UtilsApp.getDayStart(time), list);
        return list;
    }

    private static void await(BooleanSupplier condition) {
        // Polls every 20 ms and fails with "timed out" after 5 s; an interrupt is rethrown
        // unchecked because BooleanSupplier callers cannot declare it.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
