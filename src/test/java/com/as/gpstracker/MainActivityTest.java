/*
 * Exercises MainActivity under Robolectric in the Berlin zone: what launch shows, and the start
 * flow through the disclosure, location and background permission steps. It also covers stopping,
 * moving between days that have data, and the search findDateWithData uses to pick a day. Each
 * test starts from an empty table with tracking off, the disclosure not accepted, WorkerService
 * marked not running and INTERNET granted. open builds the activity and then idles the main
 * looper, so work posted during setup has run before any assertion.
 */
package com.as.gpstracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** MainActivity: launch, start and stop tracking, day navigation and the nearest-day search. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Captured when the test instance is created, before setUp changes the zone.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    private final Locale savedLocale = Locale.getDefault();
    /**
     * Shadow of the application, used to grant permissions and to read started and stopped
     * services.
     */
    private ShadowApplication app;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        DataBaseHelper.recreateTable();
        UtilsApp.putBoolean(UtilsApp.PREF_TRACKING, false);
        UtilsApp.putBoolean(UtilsApp.PREF_DISCLOSURE_ACCEPTED, false);
        UtilsApp.putString(UtilsApp.KEY_LANGUAGE, "en");
        // A static flag, reset so a service left running by another test does not count here.
        WorkerService.isRunning = false;
        app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.INTERNET);
    }

    @After
    public void tearDown() {
        WorkerService.stop();
        TimeZone.setDefault(savedZone);
        Locale.setDefault(savedLocale); // onCreate's setLocale changes it
    }

    private static MainActivity open() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Inserts one row at hh:30 local time on the given day of July 2024 and returns its day start. */
    private static long row(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.JULY, day, hour, 30);
        DataBaseHelper.insertRecord(c.getTimeInMillis(), "gps", "52.5", "13.4", "30", "5", "0", "0", "0");
        // Calendar.clear already zeroed seconds and milliseconds, so zeroing hour and minute gives
        // local midnight of that day.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        return c.getTimeInMillis();
    }

    private static String dateText(MainActivity a, long t) {
        return android.text.format.DateFormat.getDateFormat(a).format(t);
    }

    private static void clickPositive() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void grantLast(MainActivity a, String... perms) {
        // Checks the request the activity made and grants those permissions in the shadow
        // application so later checks pass. It then reports every one as granted back to the
        // activity and idles.
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(perms[0], r.requestedPermissions[0]);
        shadowOf(a.getApplication()).grantPermissions(perms);
        int[] granted = new int[r.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, granted);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launch() {
        // One row now and one on another day, so today is listed, prev is enabled and next is not.
        DataBaseHelper.insertRecord(Calendar.getInstance().getTimeInMillis(), "gps", "1", "2", "3", "4", "5", "6", "7");
        row(5, 12);
        MainActivity a = open();
        ActionBar bar = a.getSupportActionBar();
        // The title is the app name behind two spaces, shown with the logo.
        assertEquals("  " + a.getString(R.string.app_name), bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_USE_LOGO) != 0);
        assertEquals(UtilsApp.getWwwHost(), ((TextView) a.findViewById(R.id.tvwww)).getText().toString());
        long today = UtilsApp.getDayStart(Calendar.getInstance().getTimeInMillis());
        assertEquals(today, a.currentDate);
        // Only today's row is listed.
        assertEquals(1, a.records.size());
        assertEquals(dateText(a, today), ((Button) a.findViewById(R.id.button3)).getText().toString());
        assertTrue(a.prevButton.isEnabled());
        assertFalse(a.nextButton.isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.nodatatxt).getVisibility());

        // With an empty table the activity still opens today, shows the no-data text and disables
        // both buttons.
        DataBaseHelper.recreateTable();
        a = open();
        assertEquals(today, a.currentDate);
        assertEquals(View.VISIBLE, a.findViewById(R.id.nodatatxt).getVisibility());
        assertFalse(a.prevButton.isEnabled());
        assertFalse(a.nextButton.isEnabled());
    }

    @Test
    public void startTracking() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is on, so the location check passes and the permission flow can continue.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity a = open();
        // Start runs as a chain of dialogs and requests, each answered in turn: the disclosure,
        // fine and coarse location, a dialog before the background request, then background
        // location.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_start));
        shadowOf(Looper.getMainLooper()).idle();
        clickPositive(); // disclosure
        grantLast(a, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        clickPositive(); // background dialog: Next
        grantLast(a, Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        // The service is started and the tracking state saved only after the last grant.
        Intent started = app.getNextStartedService();
        assertEquals(WorkerService.class.getName(), started.getComponent().getClassName());
        assertTrue(WorkerService.isRunning);
        assertTrue(UtilsApp.getBoolean(UtilsApp.PREF_TRACKING, false));
        RoboMenu menu = new RoboMenu(a);
        // The menu then offers stop instead of start.
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_stop).isVisible());
        assertFalse(menu.findItem(R.id.action_start).isVisible());
    }

    /** Location off: checkGps asks the Play services settings client, absent here, so nothing starts. */
    @Test
    public void startTrackingWithLocationOffDoesNotStart() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Permissions are granted and the disclosure accepted beforehand, so start goes straight
        // to the location check.
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        UtilsApp.putBoolean(UtilsApp.PREF_DISCLOSURE_ACCEPTED, true);
        MainActivity a = open();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_start));
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is started, and the saved tracking state stays false as setUp wrote it.
        assertNull(app.getNextStartedService());
        assertFalse(WorkerService.isRunning);
        assertFalse(UtilsApp.getBoolean(UtilsApp.PREF_TRACKING, true));
    }

    @Test
    public void stopTracking() {
        MainActivity a = open();
        // The service is marked running and tracking saved as on, as a running tracker would leave
        // them.
        WorkerService.start();
        UtilsApp.putBoolean(UtilsApp.PREF_TRACKING, true);
        // Stop clears isRunning, stops the service and saves tracking as off.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_stop));
        assertFalse(WorkerService.isRunning);
        assertEquals(WorkerService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertFalse(UtilsApp.getBoolean(UtilsApp.PREF_TRACKING, true));
    }

    @Test
    public void dayNavigation() {
        // Days 1, 3 and 5 have data, day 3 with two rows, while days 2 and 4 are empty; open lands
        // on day 5.
        long d1 = row(1, 0);
        long d3 = row(3, 12);
        row(3, 13);
        long d5 = row(5, 23);
        MainActivity a = open();
        assertEquals(d5, a.currentDate);
        // Prev and next skip empty days, and each button is disabled at the first or last day with
        // data.
        a.prevButton.performClick();
        assertEquals(d3, a.currentDate);
        assertEquals(2, a.records.size());
        assertEquals(dateText(a, d3), a.dateButton.getText().toString());
        a.prevButton.performClick();
        assertEquals(d1, a.currentDate);
        assertEquals(1, a.records.size());
        assertFalse(a.prevButton.isEnabled());
        a.nextButton.performClick();
        assertEquals(d3, a.currentDate);
        a.nextButton.performClick();
        assertEquals(d5, a.currentDate);
        assertFalse(a.nextButton.isEnabled());

        // July 4 has no data and is earlier than the shown day 5, so the search goes backwards
        // first and lands on day 3.
        a.onDateSet(null, 2024, Calendar.JULY, 4);
        assertEquals(d3, a.currentDate);
        assertEquals(2, a.records.size());
        assertEquals(dateText(a, d3), a.dateButton.getText().toString());
    }

    @Test
    public void findDateWithDataSearchDirections() {
        long d1 = row(1, 10);
        long d3 = row(3, 10);
        long d5 = row(5, 10);
        MainActivity a = open();
        long day = 86_400_000L;
        // The search direction depends on whether the target lies before or after currentDate; a
        // target day that has data is returned as is.
        a.currentDate = d5;
        assertEquals(d3, a.findDateWithData(d3));
        assertEquals(d1, a.findDateWithData(d1 + day)); // earlier: backwards first
        assertEquals(d1, a.findDateWithData(d1 - day)); // earlier, nothing before: forwards
        a.currentDate = d1;
        assertEquals(d3, a.findDateWithData(d1 + day)); // later: forwards first
        assertEquals(d5, a.findDateWithData(d5 + day)); // later, nothing after: backwards
        // With no data at all, the search falls back to the start of today.
        DataBaseHelper.recreateTable();
        assertEquals(UtilsApp.getDayStart(Calendar.getInstance().getTimeInMillis()), a.findDateWithData(d3));
    }

    @Test
    public void launchResumesTrackingOnlyWhenSavedStateOn() {
        // With tracking saved as off, launch shows no dialog.
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // With tracking saved as on but the disclosure not accepted, launch resumes the start flow
        // by showing the disclosure dialog.
        UtilsApp.putBoolean(UtilsApp.PREF_TRACKING, true);
        MainActivity a = open();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertTrue(shadowOf(d).getMessage().toString().startsWith(a.getString(R.string.disclosure_msg1)));
    }
}
