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
        MainActivity.needReload = MainActivity.needRecreate = false;
    }

    @After
    public void tearDown() {
        UtilsApp.putString(UtilsApp.KEY_LANGUAGE, "en");
        TimeZone.setDefault(savedZone);
        Locale.setDefault(savedLocale);
    }

    private static long at(int day, int h, int m, int s) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, day, h, m, s);
        return c.getTimeInMillis();
    }

    private static void insert(long t, String lat, String lon, String speed, String bearing) {
        assertTrue(DataBaseHelper.insertRecord(t, "GPS", lat, lon, "100", "5", speed, bearing, "10"));
    }

    private static MainActivity launch() {
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.INTERNET);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String flags(MainActivity a) {
        StringBuilder b = new StringBuilder();
        for (List<String> r : a.records) b.append(r.get(10));
        return b.toString();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** Runs the main looper until done (a worker thread posts its end to it), at most 5 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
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
        UtilsApp.putInt(UtilsApp.KEY_ZOOM, 12);
        insert(at(5, 14, 7, 9), "52.5", "-13.25", "3.5", "270.0");
        insert(at(5, 9, 0, 0), "52.4", "-13.1", "0.0", "0.0");
        MainActivity a = launch();
        File cache = a.getCacheDir();
        File map = new File(cache, "map.html");

        a.findViewById(R.id.toggleButton2).performClick();
        String html = read(map);
        assertTrue(html.contains("var current = 0;"));
        assertTrue(html.contains("[-13.25,52.5,'") && html.contains("[-13.1,52.4,'"));
        assertTrue(html.contains("/green.png'") && html.contains("/red.png'"));
        assertTrue(html.contains(".transform(epsg4326,projectTo),12);"));
        for (String f : new String[]{"red.png", "green.png", "OpenLayers.js", "theme/default/style.css"}) {
            assertTrue(f, new File(cache, f).length() > 0);
        }
        assertEquals("file:///" + map.getAbsolutePath(), shadowOf(a.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, a.webView.getVisibility());

        a.findViewById(R.id.toggleButton1).performClick();
        assertEquals(View.VISIBLE, a.listView.getVisibility());
        a.listView.performItemClick(null, 1, 1);
        assertTrue(read(map).contains("var current = 1;"));
        assertEquals(View.VISIBLE, a.webView.getVisibility());
        assertFalse(a.mapButton.isEnabled());
    }

    @Test
    public void longPressTapsAndMenuActionsSetSelection() {
        insert(at(5, 14, 0, 0), "52.5", "13.5", "0.0", "0.0");
        insert(at(5, 13, 0, 0), "52.5", "13.5", "0.0", "0.0");
        insert(at(5, 12, 0, 0), "52.5", "13.5", "0.0", "0.0");
        MainActivity a = launch();
        ListView lv = a.listView;

        assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1));
        assertTrue(a.selectMode);
        assertEquals("010", flags(a));
        lv.performItemClick(null, 0, 0);
        lv.performItemClick(null, 1, 1);
        assertEquals("100", flags(a));
        assertEquals(View.VISIBLE, lv.getVisibility());
        assertTrue(((CheckBox) a.adapter.getView(0, null, lv).findViewById(R.id.checkBox)).isChecked());
        Menu menu = new MenuBuilder(a);
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_delete).isVisible());
        assertTrue(menu.findItem(R.id.action_export).isEnabled());

        selectMenu(a, R.id.action_cancel);
        assertFalse(a.selectMode);
        assertEquals("000", flags(a));
        a.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_delete).isVisible());
        assertFalse(menu.findItem(R.id.action_export).isEnabled());

        selectMenu(a, R.id.action_select_all);
        assertTrue(a.selectMode);
        assertEquals("111", flags(a));
        selectMenu(a, R.id.action_select_mode);
        assertFalse(a.selectMode);
        assertEquals("000", flags(a));
        selectMenu(a, R.id.action_select_mode);
        assertTrue(a.selectMode);
        assertEquals("000", flags(a));

        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 2, 2);
        assertFalse(a.selectMode);
        assertEquals("000", flags(a));
    }

    private static void deleteConfirmed(MainActivity a) throws InterruptedException {
        selectMenu(a, R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        waitFor(() -> !progress.isShowing());
    }

    @Test
    public void deleteSelectedAfterOkAndEmptiedDayMovesToNearestDay() throws Exception {
        insert(at(4, 10, 0, 0), "1.0", "1.0", "0.0", "0.0");
        insert(at(5, 14, 0, 0), "2.0", "2.0", "0.0", "0.0");
        insert(at(5, 9, 0, 0), "3.0", "3.0", "0.0", "0.0");
        MainActivity a = launch();
        assertEquals(UtilsApp.getDayStart(at(5, 12, 0, 0)), a.currentDate);
        ListView lv = a.listView;

        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        deleteConfirmed(a);
        assertEquals(1, a.records.size());
        assertEquals("3.0", a.records.get(0).get(2));
        assertFalse(a.selectMode);
        assertEquals(UtilsApp.getDayStart(at(5, 12, 0, 0)), a.currentDate);

        selectMenu(a, R.id.action_select_all);
        deleteConfirmed(a);
        long day4 = UtilsApp.getDayStart(at(4, 12, 0, 0));
        assertEquals(day4, a.currentDate);
        assertEquals(1, a.records.size());
        assertEquals("1.0", a.records.get(0).get(2));
        assertEquals(android.text.format.DateFormat.getDateFormat(a).format(day4),
                a.dateButton.getText().toString());
        assertFalse(DataBaseHelper.haveRecordsForDay(UtilsApp.getDayStart(at(5, 12, 0, 0))));
    }

    @Test
    public void exportWritesExactGprmcLinesOfSelectedRowsAndSharesFile() throws Exception {
        // minutes below 10, in a language that writes a decimal comma
        UtilsApp.putString(UtilsApp.KEY_LANGUAGE, "de");
        insert(at(5, 14, 7, 9), "52.5", "-13.25", "3.5", "270.0");
        insert(at(5, 9, 0, 0), "-33.75", "151.12", "0.0", "45.0");
        insert(at(5, 8, 0, 0), "1.0", "1.0", "0.0", "0.0");
        MainActivity a = launch();
        ListView lv = a.listView;
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        lv.performItemClick(null, 1, 1);

        selectMenu(a, R.id.action_export);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());

        String first = "$GPRMC,140709,A,5230,N,1315,W,3.5,270.0,050324,,,A";
        String second = "$GPRMC,090000,A,3345,S,15107.2,E,0.0,45.0,050324,,,A";
        File file = new File(a.getCacheDir(), "05032024.nmea");
        assertEquals(first + "*58\r\n" + second + "*4A\r\n", read(file));
        assertEquals("*58", UtilsApp.getNmeaChecksum(first));
        assertEquals("*17", UtilsApp.getNmeaChecksum("$GP*GP"));
        assertEquals("*5A", UtilsApp.getNmeaChecksum("$Z"));
        assertFalse(a.selectMode);

        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.as.gpstracker2.ShareContentProvider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/05032024.nmea"));
    }

    @Test
    public void privacyPolicyAndHomepageFallbackDialog() {
        MainActivity a = launch();
        selectMenu(a, R.id.action_privacypolicy);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("https://") && view.getDataString().contains("privacy-policy"));

        shadowOf(a.getApplication()).checkActivities(true);
        a.findViewById(R.id.l11).performClick();
        AlertDialog fallback = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(fallback).getMessage().toString().contains("install a web browser"));
        shadowOf(a.getApplication()).checkActivities(false);
        fallback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent web = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(UtilsApp.getSiteRoot() + "/?app=com.as.gpstracker2", web.getDataString());
    }
}
