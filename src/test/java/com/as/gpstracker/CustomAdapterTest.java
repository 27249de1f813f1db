/*
 * Checks the text CustomAdapter puts into a MainActivity list row: label and value lines joined by
 * newlines, units that follow the locale, optional values that drop out, and a checkbox that
 * follows MainActivity.selectMode. Each test starts from an empty table with tracking off and the
 * app language en, and ends by restoring the default locale and emptying the table again.
 */
package com.as.gpstracker;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** List rows of MainActivity's list, drawn by CustomAdapter. */
@RunWith(RobolectricTestRunner.class)
public class CustomAdapterTest {
    /**
     * Saved because the de-rDE qualifier switch changes the default locale, and tearDown must
     * restore it for later tests.
     */
    private final Locale locale = Locale.getDefault();
    private MainActivity activity;

    @Before
    public void setUp() {
        DataBaseHelper.recreateTable();
        UtilsApp.putBoolean(UtilsApp.PREF_TRACKING, false);
        UtilsApp.putString(UtilsApp.KEY_LANGUAGE, "en");
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        DataBaseHelper.recreateTable();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listRowShowsTodaysFixWithUnits() {
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 34);
        noon.set(Calendar.SECOND, 56);
        // Traced into the row below: 52.5 becomes N 52°30'0" and -13.25 becomes W 13°15'0", 34.6
        // rounds to 35 m, 4.4 to +/- 4 m, 12.5 to 13 m, 10 shows as 22 Mph and 271 as 271.0°.
        DataBaseHelper.insertRecord(noon.getTimeInMillis(), "GPS", "52.5", "-13.25", "34.6", "4.4", "10", "271", "12.5");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        View row = list.getAdapter().getView(0, null, list);

        assertTrue(text(row, R.id.textViewtime), text(row, R.id.textViewtime).contains("12:34:56"));
        assertEquals("Latitude:\nLongitude:\nAltitude:\nAccuracy:\nDistance:\nSpeed:\nBearing:\nSource:",
                text(row, R.id.textView3));
        // the phone's locale is en_US; the app's language "en" does not hide it
        assertEquals("N 52°30'0\"\nW 13°15'0\"\n35 m\n+/- 4 m\n13 m\n22 Mph\n271.0°\nGPS",
                text(row, R.id.textView5));
        assertEquals(View.GONE, row.findViewById(R.id.checkBox).getVisibility());

        // Redrawing the row under de-rDE shows the same speed of 10 as 36 Km/h, that is 10 × 3.6,
        // where en_US showed 22 Mph.
        RuntimeEnvironment.setQualifiers("de-rDE");
        row = list.getAdapter().getView(0, null, list);
        assertTrue(text(row, R.id.textView5), text(row, R.id.textView5).contains("\n36 Km/h\n"));
    }

    @Test
    public void zeroOrEmptyValuesAreHiddenAndCheckboxFollowsSelectMode() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<List<String>> rows = new ArrayList<>();
        // Columns by index: 0 id, 1 time in seconds, 2 latitude, 3 longitude, 10 selection flag.
        // Row 0 holds "0", "", "0.0", "x", "" and null in columns 4 to 9, and none of those lines
        // appear. Latitude and longitude stay even when they are 0.
        rows.add(Arrays.asList("1", "1700000000", "-0.5", "0", "0", "", "0.0", "x", "", null, "1"));
        rows.add(Arrays.asList("2", "1700000000", "1", "1", "0", "0", "0", "0", "GPS", "0", "true"));
        ListView list = activity.findViewById(R.id.listView);
        CustomAdapter adapter = new CustomAdapter(activity, rows);
        // Set before any getView call, so both rows below are drawn with the checkbox visible.
        activity.selectMode = true;

        View row = adapter.getView(0, null, list);
        assertEquals("Latitude:\nLongitude:", text(row, R.id.textView3));
        assertEquals("S 0°30'0\"\nE 0°0'0\"", text(row, R.id.textView5));
        CheckBox box = row.findViewById(R.id.checkBox);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertTrue(box.isChecked());

        // Passing the first row back as convertView reuses it, so box is the same CheckBox. It is
        // now unchecked because flag "true" is not "1". Row 1's zeros hide altitude, accuracy,
        // distance and speed, yet Bearing and Source stay.
        row = adapter.getView(1, row, list);
        assertEquals("Latitude:\nLongitude:\nBearing:\nSource:", text(row, R.id.textView3));
        assertFalse(box.isChecked());
    }
}
