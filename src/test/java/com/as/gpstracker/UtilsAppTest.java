/*
 * Checks UtilsApp's time and formatting helpers against fixed instants and strings: local day
 * starts, the offset gap between two zones, hemisphere-prefixed degree-minute-second text and NMEA
 * checksums. The day-start tests switch the JVM-wide default zone, so the field and tearDown put
 * the original zone back after each test.
 */
package com.as.gpstracker;

import static org.junit.Assert.*;

import java.time.Instant;
import java.util.TimeZone;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UtilsApp rules: local day starts, offsets, coordinate and NMEA formatting. */
@RunWith(RobolectricTestRunner.class)
public class UtilsAppTest {
    /**
     * Holds the default zone as it was before the test changed it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        // Without this, the changed default zone would carry over into later tests.
        TimeZone.setDefault(zone);
    }

    private static long at(String instant) {
        return Instant.parse(instant).toEpochMilli();
    }

    @Test
    public void dayStartIsLocalMidnightEastAndWestOfUtc() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // In Tokyo (UTC+9), 16:00Z is 01:00 local on March 11, so that local day begins at 15:00Z
        // on March 10.
        assertEquals(at("2024-03-10T15:00:00Z"), UtilsApp.getDayStart(at("2024-03-10T16:00:00Z")));
        assertEquals(at("2024-03-09T15:00:00Z"), UtilsApp.getDayStart(at("2024-03-10T14:59:59Z")));
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        assertEquals(at("2024-01-14T05:00:00Z"), UtilsApp.getDayStart(at("2024-01-15T03:00:00Z")));
        // In New York in July (UTC-4), 04:00Z is exactly local midnight, so the instant is its own
        // day start.
        assertEquals(at("2024-07-15T04:00:00Z"), UtilsApp.getDayStart(at("2024-07-15T04:00:00Z")));
    }

    @Test
    public void offsetDifferenceIsTargetMinusSourceOffset() {
        long winter = at("2024-01-15T12:00:00Z");
        TimeZone utc = TimeZone.getTimeZone("UTC");
        TimeZone tokyo = TimeZone.getTimeZone("Asia/Tokyo");
        TimeZone ny = TimeZone.getTimeZone("America/New_York");
        TimeZone la = TimeZone.getTimeZone("America/Los_Angeles");
        // Tokyo to UTC gives 0 minus 9 hours, which is -32,400,000 ms.
        assertEquals(-32400000, UtilsApp.getOffsetDifference(winter, tokyo, utc));
        assertEquals(32400000, UtilsApp.getOffsetDifference(winter, utc, tokyo));
        assertEquals(-50400000, UtilsApp.getOffsetDifference(winter, tokyo, ny));
        assertEquals(50400000, UtilsApp.getOffsetDifference(winter, ny, tokyo));
        assertEquals(18000000, UtilsApp.getOffsetDifference(winter, ny, utc));
        assertEquals(-10800000, UtilsApp.getOffsetDifference(winter, ny, la));
        assertEquals(-7200000, UtilsApp.getOffsetDifference(at("2024-07-01T12:00:00Z"),
                TimeZone.getTimeZone("Europe/Berlin"), utc));
    }

    @Test
    public void coordinatesAsDegreesMinutesSecondsWithHemisphere() {
        assertEquals("N 52°30'0\"", UtilsApp.formatLatitude(52.5));
        // 0.5125 degrees is 30.75 minutes, which gives 30 minutes and 45 seconds.
        assertEquals("S 12°30'45\"", UtilsApp.formatLatitude(-12.5125));
        assertEquals("N 0°0'0\"", UtilsApp.formatLatitude(0));
        assertEquals("W 122°15'0\"", UtilsApp.formatLongitude(-122.25));
        assertEquals("E 13°30'36\"", UtilsApp.formatLongitude(13.51));
        // Negative zero still shows as E, not W.
        assertEquals("E 0°0'0\"", UtilsApp.formatLongitude(-0.0));
    }

    @Test
    public void nmeaChecksumSkipsDollarStopsAtStarAndIsPaddedUpperHex() {
        assertEquals("*6A", UtilsApp.getNmeaChecksum(
                "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A"));
        // 'A' (0x41) XOR 'B' (0x42) is 0x03, so the result is "*03".
        assertEquals("*03", UtilsApp.getNmeaChecksum("$AB*"));
        assertEquals("*03", UtilsApp.getNmeaChecksum("AB*CD"));
        assertEquals("*00", UtilsApp.getNmeaChecksum("$"));
    }
}
