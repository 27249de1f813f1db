/*
 * Drives MainActivity's list actions under Robolectric, in the Berlin zone with the app language
 * en. It covers the map button and row taps that write a cached map page and load it into the
 * WebView, and selection by long press, tap and menu. It also covers delete and NMEA export, which
 * run on a worker thread behind a ProgressDialog, and the links to the web site. Tests add rows
 * with insert, start the activity through launch, and wait for worker results with waitFor, which
 * pumps the main looper because the worker posts its end there.
 */
package com.as.gpstracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** Map, selection, delete, NMEA export and web links of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ListActionsTest {
    private TimeZone savedZone;
    private Locale savedLocale;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        savedLocale = Locale.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        DataBaseHelper.recreateTable();
        UtilsApp.putBoolean(UtilsApp.PREF_TRACKING, false);
        UtilsApp.putString(UtilsApp.KEY_LANGUAGE, "en");
        // Both static flags are cleared so a value set by an earlier test cannot leak into this
        // one.
        MainActivity.needReload = MainActivity.needRecreate = false;
    }

    @After
    public void tearDown() {
        // Reset here as well because the export test switches the language to de.
        UtilsApp.putString(UtilsApp.KEY_LANGUAGE, "en");
        TimeZone.setDefault(savedZone);
        Locale.setDefault(savedLocale);
    }

    /**
     * Calendar.clear zeroes every field first, so milliseconds are 0 and the time is local in the
     * zone set in setUp.
     */
    private static long at(int day, int h, int m, int s) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, day, h, m, s);
        return c.getTimeInMillis();
    }

    private static void insert(long t, String lat, String lon, String speed, String bearing) {
        // Altitude 100, accuracy 5 and last value 10 are fixed; only time, position, speed and
        // bearing vary.
        assertTrue(DataBaseHelper.insertRecord(t, "GPS", lat, lon, "100", "5", speed, bearing, "10"));
    }

    private static MainActivity launch() {
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.INTERNET);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String flags(MainActivity a) {
        StringBuilder b = new StringBuilder();
        // Column 10 is each row's selection flag, so three rows give a string such as "010".
        for (List<String> r : a.records) b.append(r.get(10));
        return b.toString();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** Runs the main looper until done (a worker thread posts its end to it), at most 5 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Each pass sleeps 10 ms and then idles the main looper, so a result the worker posted
        // runs before done is checked again. After 5 s the assertion fails the test.
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void selectMenu(MainActivity a, int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
    }

    @Test
    public void mapButtonAndRowTapWriteCentredMapAndLoadIt() throws Exception {
        // The saved zoom is expected to show up in the map page's transform call below.
        UtilsApp.putInt(UtilsApp.KEY_ZOOM, 12);
        // The list is newest first, so position 0 is the 14:07:09 fix and position 1 is the 09:00
        // one.
        insert(at(5, 14, 7, 9), "52.5", "-13.25", "3.5", "270.0");
        insert(at(5, 9, 0, 0), "52.4", "-13.1", "0.0", "0.0");
        MainActivity a = launch();
        File cache = a.getCacheDir();
        File map = new File(cache, "map.html");

        // Opens the map for the current day with position 0 as the current point.
        a.findViewById(R.id.toggleButton2).performClick();
        String html = read(map);
        assertTrue(html.contains("var current = 0;"));
        // Points are written longitude first, so latitude 52.5 with longitude -13.25 appears as
        // [-13.25,52.5.
        assertTrue(html.contains("[-13.25,52.5,'") && html.contains("[-13.1,52.4,'"));
        assertTrue(html.contains("/green.png'") && html.contains("/red.png'"));
        assertTrue(html.contains(".transform(epsg4326,projectTo),12);"));
        // The page's images, script and stylesheet are copied into the cache directory beside
        // map.html and must not be empty.
        for (String f : new String[]{"red.png", "green.png", "OpenLayers.js", "theme/default/style.css"}) {
            assertTrue(f, new File(cache, f).length() > 0);
        }
        assertEquals("file:///" + map.getAbsolutePath(), shadowOf(a.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, a.webView.getVisibility());

        a.findViewById(R.id.toggleButton1).performClick();
        assertEquals(View.VISIBLE, a.listView.getVisibility());
        // Outside select mode, a tap rewrites map.html with the tapped position as current and
        // shows the map again; the map button is left disabled.
        a.listView.performItemClick(null, 1, 1);
        assertTrue(read(map).contains("var current = 1;"));
        assertEquals(View.VISIBLE, a.webView.getVisibility());
        assertFalse(a.mapButton.isEnabled());
    }

    @Test
    public void longPressTapsAndMenuActionsSetSelection() {
        // Three rows on one day; newest first, positions 0, 1 and 2 are 14:00, 13:00 and 12:00.
        insert(at(5, 14, 0, 0), "52.5", "13.5", "0.0", "0.0");
        insert(at(5, 13, 0, 0), "52.5", "13.5", "0.0", "0.0");
        insert(at(5, 12, 0, 0), "52.5", "13.5", "0.0", "0.0");
        MainActivity a = launch();
        ListView lv = a.listView;

        // A long press enters select mode and marks only the pressed row.
        assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1));
        assertTrue(a.selectMode);
        assertEquals("010", flags(a));
        // In select mode a tap toggles its row: 0 on gives 110, then 1 off gives 100. The list
        // stays on screen instead of opening the map.
        lv.performItemClick(null, 0, 0);
        lv.performItemClick(null, 1, 1);
        assertEquals("100", flags(a));
        assertEquals(View.VISIBLE, lv.getVisibility());
        assertTrue(((CheckBox) a.adapter.getView(0, null, lv).findViewById(R.id.checkBox)).isChecked());
        Menu menu = new MenuBuilder(a);
        // With a row selected, delete is visible and export is enabled.
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_delete).isVisible());
        assertTrue(menu.findItem(R.id.action_export).isEnabled());

        // Cancel leaves select mode, clears every flag, hides delete and disables export again.
        selectMenu(a, R.id.action_cancel);
        assertFalse(a.selectMode);
        assertEquals("000", flags(a));
        a.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_delete).isVisible());
        assertFalse(menu.findItem(R.id.action_export).isEnabled());

        // Select all turns select mode on with every flag set. The select-mode item then toggles
        // it off, clearing the flags, and on again with nothing marked.
        selectMenu(a, R.id.action_select_all);
        assertTrue(a.selectMode);
        assertEquals("111", flags(a));
        selectMenu(a, R.id.action_select_mode);
        assertFalse(a.selectMode);
        assertEquals("000", flags(a));
        selectMenu(a, R.id.action_select_mode);
        assertTrue(a.selectMode);
        assertEquals("000", flags(a));

        // A long press while already selecting leaves select mode without marking the pressed row.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 2, 2);
        assertFalse(a.selectMode);
        assertEquals("000", flags(a));
    }

    /**
     * Picks OK on the confirmation and idles once so the ProgressDialog appears. It then takes the
     * last ProgressDialog among the shown dialogs and waits for it to close, which marks the
     * worker's end.
     */
    private static void deleteConfirmed(MainActivity a) throws InterruptedException {
        selectMenu(a, R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) progress = d;
        assertNotNull(progress);
        Dialog shown = progress;
        waitFor(() -> !shown.isShowing());
    }

    @Test
    public void deleteSelectedAfterOkAndEmptiedDayMovesToNearestDay() throws Exception {
        // One row on 4 March and two on 5 March; launch opens 5 March, the latest day with data,
        // listed newest first.
        insert(at(4, 10, 0, 0), "1.0", "1.0", "0.0", "0.0");
        insert(at(5, 14, 0, 0), "2.0", "2.0", "0.0", "0.0");
        insert(at(5, 9, 0, 0), "3.0", "3.0", "0.0", "0.0");
        MainActivity a = launch();
        assertEquals(UtilsApp.getDayStart(at(5, 12, 0, 0)), a.currentDate);
        ListView lv = a.listView;

        // Selects position 0, the 14:00 row, so the 09:00 row with latitude 3.0 remains after the
        // delete.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        deleteConfirmed(a);
        assertEquals(1, a.records.size());
        assertEquals("3.0", a.records.get(0).get(2));
        assertFalse(a.selectMode);
        assertEquals(UtilsApp.getDayStart(at(5, 12, 0, 0)), a.currentDate);

        // Deleting every row of 5 March leaves that day without data. The activity moves to the
        // nearest day with data, 4 March, and the date button shows it.
        selectMenu(a, R.id.action_select_all);
        deleteConfirmed(a);
        long day4 = UtilsApp.getDayStart(at(4, 12, 0, 0));
        assertEquals(day4, a.currentDate);
        assertEquals(1, a.records.size());
        assertEquals("1.0", a.records.get(0).get(2));
        assertEquals(android.text.format.DateFormat.getDateFormat(a).format(day4),
                a.dateButton.getText().toString());
        assertFalse(DataBaseHelper.haveRecordsForDay(UtilsApp.getDayStart(at(5, 12, 0, 0))));

        // a selected row already gone from the database (as auto delete does) stays listed
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        String id = a.records.get(0).get(0);
        // Removing the selected row directly first makes the worker's delete of that id fail. The
        // error dialog names the id and the row stays in the list.
        assertTrue(DataBaseHelper.deleteRecord(id));
        deleteConfirmed(a);
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message.isShowing());
        assertEquals("Error delete record: " + id, shadowOf(message).getMessage().toString());
        assertEquals(1, a.records.size());
    }

    @Test
    public void newFixDuringDeleteLeavesTheRowsToTheWorker() throws Exception {
        // Rows go on today, the day launch opens.
        long today = UtilsApp.getDayStart(System.currentTimeMillis());
        insert(today + 1000, "2.0", "2.0", "0.0", "0.0");
        insert(today + 2000, "3.0", "3.0", "0.0", "0.0");
        MainActivity a = launch();
        selectMenu(a, R.id.action_select_all);
        selectMenu(a, R.id.action_delete);
        synchronized (DataBaseHelper.class) { // the worker waits at its first delete
            // While this thread holds the monitor, OK starts the worker, and a new fix is inserted
            // and announced by the update broadcast before the worker deletes anything.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            insert(today + 3000, "4.0", "4.0", "0.0", "0.0");
            UtilsApp.sendLocalBroadcast("com.as.gpstracker2_Broadcast", "message", "update");
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        waitFor(() -> !progress.isShowing());
        // After the worker ends, the two selected rows are gone and only the fix added during the
        // delete is listed.
        assertEquals(1, a.records.size());
        assertEquals("4.0", a.records.get(0).get(2));
    }

    /**
     * Like at, but for 17 August 2018 local time, in whatever zone the export test has set.
     */
    private static long in2018(int h, int m, int s) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2018, Calendar.AUGUST, 17, h, m, s);
        return c.getTimeInMillis();
    }

    @Test
    public void exportWritesExactGprmcLinesOfSelectedRowsAndSharesFile() throws Exception {
        // UTC time and date, knots, padded degrees and minutes, in a language with a decimal comma
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        // The app language is de, yet the NMEA numbers below still use a decimal point.
        UtilsApp.putString(UtilsApp.KEY_LANGUAGE, "de");
        // Newest first, positions 0, 1 and 2 are 22:30, 12:00 and 00:20:05; position 0 has an
        // empty speed.
        insert(in2018(22, 30, 0), "-33.75", "151.12", "", "45.0");
        insert(in2018(12, 0, 0), "1.0", "1.0", "0.0", "0.0");
        insert(in2018(0, 20, 5), "5.5", "-21.9426", "4.2", "270.0");
        MainActivity a = launch();
        ListView lv = a.listView;
        // Selects positions 0 and 2, so the 12:00 row is left out of the export.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        lv.performItemClick(null, 2, 2);

        selectMenu(a, R.id.action_export);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());

        // Sao Paulo is UTC-3 in August 2018, so 22:30 local on the 17th becomes 013000 on 180818,
        // and 00:20:05 becomes 032005 on 170818. Latitude 33.75 is 33° 45' written 3345, 151.12 is
        // 151° 7.2' written 15107.2, 5.5 is padded to 0530 and 21.9426 gives 02156.556. The empty
        // speed stays empty, and 4.2 m/s gives 8.2 knots.
        String first = "$GPRMC,013000,A,3345,S,15107.2,E,,45.0,180818,,,A";
        String second = "$GPRMC,032005,A,0530,N,02156.556,W,8.2,270.0,170818,,,A";
        // The file is named after the displayed day, 17 August 2018, and is written to the cache
        // directory.
        File file = new File(a.getCacheDir(), "17082018.nmea");
        // Each sentence is followed by its checksum and CRLF, in list order.
        assertEquals(first + "*67\r\n" + second + "*70\r\n", read(file));
        assertEquals("*70", UtilsApp.getNmeaChecksum(second));
        // The checksum XORs the characters after $ up to any *. For example, G 0x47 XOR P 0x50 is
        // 0x17, and a lone Z gives 0x5A.
        assertEquals("*17", UtilsApp.getNmeaChecksum("$GP*GP"));
        assertEquals("*5A", UtilsApp.getNmeaChecksum("$Z"));
        // Export ends select mode.
        assertFalse(a.selectMode);

        // The file is shared through ACTION_SEND with a content Uri from the app's provider rather
        // than a file path.
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.as.gpstracker2.ShareContentProvider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/17082018.nmea"));

        // no app to share to: the message shows and the progress dialog closes
        shadowOf(a.getApplication()).checkActivities(true);
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // activity resolves the share intent, and the exception text reaches the message dialog.
        selectMenu(a, R.id.action_select_all);
        selectMenu(a, R.id.action_export);
        Dialog again = ShadowDialog.getLatestDialog();
        waitFor(() -> !again.isShowing());
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message.isShowing());
        assertTrue(shadowOf(message).getMessage().toString().contains("ActivityNotFoundException"));
    }

    @Test
    public void privacyPolicyAndHomepageFallbackDialog() {
        MainActivity a = launch();
        // The privacy policy opens through an ACTION_VIEW intent on an https page.
        selectMenu(a, R.id.action_privacypolicy);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("https://") && view.getDataString().contains("privacy-policy"));

        // No activity resolves, so tapping l11 shows the fallback dialog instead of opening the
        // site.
        shadowOf(a.getApplication()).checkActivities(true);
        a.findViewById(R.id.l11).performClick();
        AlertDialog fallback = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(fallback).getMessage().toString().contains("install a web browser"));
        // Activities resolve again, so OK on the fallback can start a chooser that wraps a view
        // intent for the site root with the app id.
        shadowOf(a.getApplication()).checkActivities(false);
        fallback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent web = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(UtilsApp.getSiteRoot() + "/?app=com.as.gpstracker2", web.getDataString());
    }
}
