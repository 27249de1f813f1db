/*
 * Tests the settings screen by opening real SettingsActivity instances, tapping rows, typing into
 * number dialogs, and checking both the text shown and the values stored through UtilsApp.
 * WorkerService restarts are counted through ShadowApplication's queues of stopped and started
 * service intents. They occur only where a test sets WorkerService.isRunning. setUp fixes the
 * language to en, turns tracking off, clears MainActivity's flags and empties the table. tearDown
 * stops background work and restores the default locale captured when the test instance was made.
 */
package com.as.gpstracker;

import static com.as.gpstracker.UtilsApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.lang.reflect.*;
import java.util.Calendar;
import java.util.Locale;

/** Settings screen: its rows, their apply rules, and what the recorder then reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Captured per test instance and put back in tearDown, because a language choice may change
     * the default locale.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        putString(KEY_LANGUAGE, "en");
        putBoolean(PREF_TRACKING, false);
        WorkerService.isRunning = false;
        MainActivity.needReload = MainActivity.needRecreate = false;
        DataBaseHelper.recreateTable();
    }

    @After
    public void tearDown() {
        WorkerService.stop();
        RecordGps.stop();
        AutoDelete.stopThread();
        putString(KEY_LANGUAGE, "en");
        Locale.setDefault(locale);
    }

    /**
     * Every call builds a new activity, so it reads the stored settings afresh.
     */
    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    /**
     * For example, with(a, 45, R.string.seconds) gives "45 " followed by the seconds unit string.
     */
    private static String with(Activity a, int n, int unit) {
        return n + " " + a.getString(unit);
    }

    /** Taps a number row and types value into its dialog's field. */
    private static AlertDialog type(Activity a, int row, String value) {
        // The click opens the row's number dialog; the latest alert dialog is taken to be that
        // one.
        a.findViewById(row).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        field(d).setText(value);
        return d;
    }

    private static EditText field(AlertDialog d) {
        // The field is the first child of the dialog's custom view; a different dialog layout
        // would break this lookup.
        return (EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0);
    }

    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the OK handler posted, such as service restarts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** WorkerService was stopped and started again exactly n times. */
    private static void assertRestarts(int n) {
        ShadowApplication s = shadowOf(App.getInstance());
        String w = WorkerService.class.getName();
        // Each restart is one stop followed by one start of WorkerService; the trailing nulls show
        // there were no extra ones.
        for (int i = 0; i < n; i++) {
            assertEquals(w, s.getNextStoppedService().getComponent().getClassName());
            assertEquals(w, s.getNextStartedService().getComponent().getClassName());
        }
        assertNull(s.getNextStoppedService());
        assertNull(s.getNextStartedService());
    }

    private static int get(String key) {
        // -1 stands for a key with no stored value.
        return getInt(key, -1);
    }

    private static void insert(long millis) {
        DataBaseHelper.insertRecord(millis, "GPS", "1", "2", "3", "4", "5", "6", "7");
    }

    private static boolean hasRowAt(long millis) {
        return DataBaseHelper.haveRecordsForDay(millis - 1000);
    }

    @Test
    public void languageChoiceRecreatesSettingsAndMainScreen() {
        // The main screen is set up and then paused, as it would be behind the settings screen.
        var main = Robolectric.buildActivity(MainActivity.class).setup().pause();
        MainActivity oldMain = main.get();
        var c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity old = c.get();
        old.findViewById(R.id.linearLayout5346).performClick();
        RadioGroup rg = ShadowDialog.getLatestDialog().findViewById(R.id.radio_group);
        // The radio buttons are tagged with language codes; checking "de" applies the choice.
        rg.check(rg.findViewWithTag("de").getId());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("de", getString(KEY_LANGUAGE, ""));
        // The controller now holds a recreated settings activity, which shows the new language's
        // display name.
        assertNotSame(old, c.get());
        assertEquals(new Locale("de").getDisplayName(), text(c.get(), R.id.textView98));
        assertTrue(MainActivity.needRecreate);
        // Resuming with needRecreate set recreates the main screen and clears the flag.
        main.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(oldMain, main.get());
        assertFalse(MainActivity.needRecreate);
    }

    @Test
    public void locationModeRowsSaveModesAndDisableUnavailableOnes() {
        WorkerService.isRunning = true;
        // Mode 3 shows as checkbox622; without fine location permission the rows 592 and 623 are
        // disabled.
        putInt(KEY_LOCATION_MODE, 3);
        SettingsActivity a = open();
        assertTrue(checked(a, R.id.checkbox622));
        assertFalse(a.findViewById(R.id.linearLayout592).isEnabled());
        assertFalse(a.findViewById(R.id.linearLayout623).isEnabled());
        int[] rows = {R.id.linearLayout624, R.id.linearLayout328, R.id.linearLayout592, R.id.linearLayout622};
        // Clicking the rows in this order stores modes 2, 4, 3 and 0, each a change from the one
        // before.
        for (int i = 0; i < 4; i++) {
            a.findViewById(rows[i]).performClick();
            assertEquals(new int[]{2, 4, 3, 0}[i], get(KEY_LOCATION_MODE));
        }
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        View gps = open().findViewById(R.id.linearLayout623);
        assertTrue(gps.isEnabled());
        // The second click selects the mode already stored, so it is not a change. That makes five
        // restarts in all: four from the rows above and one for mode 1.
        gps.performClick();
        gps.performClick();
        assertEquals(1, get(KEY_LOCATION_MODE));
        assertRestarts(5);
    }

    @Test
    public void intervalRowAppliesOnlyPositiveChangedValues() {
        WorkerService.isRunning = true;
        putInt(KEY_INTERVAL, 20);
        SettingsActivity a = open();
        // 0 and -5 are not positive and 20 equals the stored value, so none is applied and nothing
        // restarts.
        for (String v : new String[]{"0", "-5", "20"}) ok(type(a, R.id.linearLayout22, v));
        assertEquals(20, get(KEY_INTERVAL));
        assertRestarts(0);
        ok(type(a, R.id.linearLayout22, "45"));
        assertEquals(45, get(KEY_INTERVAL));
        assertEquals(with(a, 45, R.string.seconds), text(a, R.id.textView82));
        assertRestarts(1);
    }

    @Test
    public void recordingRowsRestartRunningServiceZoomCappedNoRestart() {
        WorkerService.isRunning = true;
        putInt(KEY_DISTANCE, 30);
        putInt(KEY_ACCURACY, 100);
        putInt(KEY_ZOOM, 10);
        putBoolean(KEY_WAKEUP, true);
        SettingsActivity a = open();
        // Distance, accuracy and the wake-up toggle each change a recording setting, giving three
        // restarts.
        ok(type(a, R.id.linearLayout21, "12"));
        ok(type(a, R.id.linearLayout9333, "7"));
        a.findViewById(R.id.linearLayout1824).performClick();
        assertEquals(12, get(KEY_DISTANCE));
        assertEquals(7, get(KEY_ACCURACY));
        assertFalse(getBoolean(KEY_WAKEUP, true));
        assertFalse(checked(a, R.id.checkbox1824));
        assertRestarts(3);
        // A zoom of 25 is stored as 18 and restarts nothing.
        ok(type(a, R.id.linearLayout92, "25"));
        assertEquals(18, get(KEY_ZOOM));
        assertEquals("18", text(a, R.id.textView8233));
        assertRestarts(0);
    }

    @Test
    public void defaultsShownAndSavedIntervalAreWhatRecorderUses() throws Exception {
        // Nothing stored: drop the keys from UtilsApp's long-lived prefs.
        Method hash = UtilsApp.class.getDeclaredMethod("hashKey", String.class);
        Field prefs = UtilsApp.class.getDeclaredField("prefs");
        hash.setAccessible(true);
        prefs.setAccessible(true);
        SharedPreferences.Editor e = ((SharedPreferences) prefs.get(null)).edit();
        for (String k : new String[]{KEY_INTERVAL, KEY_DISTANCE, KEY_ACCURACY, KEY_ZOOM, KEY_AUTO_DELETE_DAYS, KEY_WAKEUP})
            e.remove((String) hash.invoke(null, k));
        // commit writes synchronously, so the screen opened next reads no stored values.
        e.commit();
        SettingsActivity a = open();
        assertEquals(with(a, DEFAULT_INTERVAL, R.string.seconds), text(a, R.id.textView82));
        assertEquals(with(a, DEFAULT_DISTANCE, R.string.meters), text(a, R.id.textView81));
        assertEquals(with(a, DEFAULT_ACCURACY, R.string.meters), text(a, R.id.textView8288));
        assertEquals(String.valueOf(DEFAULT_ZOOM), text(a, R.id.textView8233));
        assertEquals(with(a, DEFAULT_AUTO_DELETE_DAYS, R.string.days), text(a, R.id.textView583));
        assertEquals(DEFAULT_WAKEUP, checked(a, R.id.checkbox1824));
        // With nothing stored the recorder's alarm delay is the default interval in milliseconds;
        // after typing 7 it is 7000.
        assertEquals(DEFAULT_INTERVAL * 1000L, recorderWakeUpDelay());
        ok(type(a, R.id.linearLayout22, "7"));
        assertEquals(7000L, recorderWakeUpDelay());
    }

    /** Starts the service and returns the delay of the recorder's wake-up alarm. */
    private static long recorderWakeUpDelay() {
        Robolectric.buildService(WorkerService.class).create().startCommand(0, 1);
        AlarmManager am = (AlarmManager) App.getInstance().getSystemService(Context.ALARM_SERVICE);
        long delay = shadowOf(am).getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        // Rounded to whole seconds, so the time spent scheduling does not count; 6987 ms becomes
        // 7000.
        return Math.round(delay / 1000.0) * 1000;
    }

    @Test
    public void autoDeleteOkOnlyAboveZeroAndNewValueReschedules() throws InterruptedException {
        // The old row is 10 days back, past the 5-day limit set below; the other is one minute
        // old.
        long now = Calendar.getInstance().getTimeInMillis(), old = now - 10 * 86400000L;
        insert(old);
        insert(now - 60000);
        putInt(KEY_AUTO_DELETE_DAYS, 90);
        SettingsActivity a = open();
        AlertDialog d = type(a, R.id.linearLayout3923, "0");
        Button okButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK is disabled while the field holds 0 and enabled once it holds 5.
        assertFalse(okButton.isEnabled());
        field(d).setText("5");
        assertTrue(okButton.isEnabled());
        ok(d);
        assertEquals(5, get(KEY_AUTO_DELETE_DAYS));
        assertEquals(with(a, 5, R.string.days), text(a, R.id.textView583));
        // Deletion runs on another thread, so this polls up to 50 times 100 ms.
        for (int i = 0; i < 50 && hasRowAt(old); i++) Thread.sleep(100);
        assertFalse(hasRowAt(old));
        assertTrue(hasRowAt(now - 60000));
    }

    @Test
    public void notificationRowHiddenAutostartRowOnlyWhereScreenResolves() {
        SettingsActivity a = open();
        // BuildConfig.ENABLED decides whether the notification row is hidden.
        assertEquals(BuildConfig.ENABLED ? View.GONE : View.VISIBLE, a.findViewById(R.id.linearLayout633).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.linearLayout1922).getVisibility());
        // The autostart row shows only when the package manager resolves this component; it is
        // added here and the screen is opened again.
        ComponentName miui = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(App.getInstance().getPackageManager()).addActivityIfNotPresent(miui);
        a = open();
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayout1922).getVisibility());
        a.findViewById(R.id.linearLayout1922).performClick();
        // Confirming the dialog starts the resolved component.
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(miui, shadowOf(a).getNextStartedActivity().getComponent());
    }

    @Test
    public void deleteAllEmptiesTableAndMainScreenReloadsOnReturn() {
        long now = Calendar.getInstance().getTimeInMillis();
        insert(now);
        // With one row stored, the paused main screen hides its no-data text.
        var main = Robolectric.buildActivity(MainActivity.class).setup().pause();
        assertEquals(View.GONE, main.get().findViewById(R.id.nodatatxt).getVisibility());
        SettingsActivity a = open();
        a.findViewById(R.id.lldelall).performClick();
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(hasRowAt(now));
        assertTrue(MainActivity.needReload);
        // Resuming with needReload set reloads the now empty list, shows the no-data text and
        // clears the flag.
        main.resume();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.nodatatxt).getVisibility());
        assertFalse(MainActivity.needReload);
    }
}
