/*
 * Pins down DataBaseHelper's day rules under fixed time zones. A day takes rows from its local
 * midnight up to, but not including, the next one. Rows come back newest first with the time in
 * seconds. getNextDate and getPrevDate return the start of the nearest day with data, or 0 when
 * there is none, and deleteOlderThan takes a cutoff in seconds. The table is recreated before and
 * after each test, and the default zone is restored.
 */
package com.as.gpstracker;

import static org.junit.Assert.*;

import java.time.Instant;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DataBaseHelper rules: day windows, nearest day with data, deleting. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {
    private static final long DAY = 86400000L;
    /**
     * Saved so tearDown can undo each test's TimeZone.setDefault.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        DataBaseHelper.recreateTable();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        DataBaseHelper.recreateTable();
    }

    /**
     * Every row gets the same payload and only the time varies; insertRecord must report success.
     */
    private static void insert(long millis) {
        assertTrue(DataBaseHelper.insertRecord(millis, "GPS", "1", "2", "3", "4", "5", "6", "7"));
    }

    private static List<List<String>> day(long start) {
        List<List<String>> rows = new ArrayList<>();
        DataBaseHelper.getRecordsForDay(start, rows);
        return rows;
    }

    @Test
    public void dayWindowTakesRowsFromTheDayStartToBeforeTheNextDayStart() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // 15:00 UTC is midnight in Tokyo (UTC+9), so start is the local start of 10 March.
        long start = Instant.parse("2024-03-09T15:00:00Z").toEpochMilli();
        insert(start);
        insert(start + 1000);
        insert(start + DAY - 1000);
        // Exactly one day after start, so this row falls into the next day's window and not this
        // one.
        insert(start + DAY);
        List<List<String>> rows = day(start);
        assertEquals(3, rows.size());
        // Newest first: row 0 is start + DAY - 1000, stored as (start + DAY) / 1000 - 1 seconds.
        // Columns 8 to 10 are the source, the last inserted value and the flag "0".
        assertEquals(String.valueOf((start + DAY) / 1000 - 1), rows.get(0).get(1));
        assertEquals(Arrays.asList("GPS", "7", "0"), rows.get(1).subList(8, 11));
        assertTrue(DataBaseHelper.haveRecordsForDay(start));
        assertFalse(DataBaseHelper.haveRecordsForDay(start - DAY));
        // True only because of the row inserted at start + DAY.
        assertTrue(DataBaseHelper.haveRecordsForDay(start + DAY));
    }

    @Test
    public void prevAndNextDateGiveNearestDayWithDataOrZero() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // 05:00 UTC is midnight in New York in January (UTC-5), so d1 is a day start and d3 is two
        // days later. The empty day between them is skipped in both directions.
        long d1 = Instant.parse("2024-01-10T05:00:00Z").toEpochMilli();
        long d3 = d1 + 2 * DAY;
        insert(d1 + 3600000);
        insert(d1 + DAY - 1000);
        insert(d3 + 22 * 3600000);
        assertEquals(d3, DataBaseHelper.getNextDate(d1));
        assertEquals(d1, DataBaseHelper.getPrevDate(d3));
        assertEquals(d1, DataBaseHelper.getNextDate(d1 - 5 * DAY));
        assertEquals(d3, DataBaseHelper.getPrevDate(d3 + 5 * DAY));
        // With no data after d3, or before d1, the result is 0 rather than a date.
        assertEquals(0, DataBaseHelper.getNextDate(d3));
        assertEquals(0, DataBaseHelper.getPrevDate(d1));
    }

    @Test
    public void prevAndNextDateFindSummerTimeFixUnderItsOwnDay() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        long fix = Instant.parse("2023-06-30T22:30:00Z").toEpochMilli(); // 00:30 on 1 July
        long july1 = UtilsApp.getDayStart(fix);
        // Berlin is UTC+2 in summer, so the local day starts at 22:00 UTC the evening before. The
        // fix must be found under 1 July, not under 30 June.
        assertEquals(Instant.parse("2023-06-30T22:00:00Z").toEpochMilli(), july1);
        insert(fix);
        assertEquals(july1, DataBaseHelper.getNextDate(july1 - DAY));
        assertEquals(july1, DataBaseHelper.getPrevDate(july1 + DAY));
        assertEquals(1, day(july1).size());
    }

    @Test
    public void deleteOlderThanTakesSecondsAndRecreateTableEmptiesAll() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        long start = Instant.parse("2024-05-01T00:00:00Z").toEpochMilli();
        insert(start + 1000000);
        insert(start + 3000000);
        // Cutoff in seconds is start/1000 + 2000, which removes the row at +1000 s and keeps the
        // one at +3000 s.
        DataBaseHelper.deleteOlderThan((start + 2000000) / 1000);
        List<List<String>> rows = day(start);
        assertEquals(1, rows.size());
        assertEquals(String.valueOf((start + 3000000) / 1000), rows.get(0).get(1));
        // Recreating empties the table and leaves it ready for new inserts.
        DataBaseHelper.recreateTable();
        assertFalse(DataBaseHelper.haveRecordsForDay(start));
        insert(start + 1000);
        assertEquals(1, day(start).size());
    }
}
