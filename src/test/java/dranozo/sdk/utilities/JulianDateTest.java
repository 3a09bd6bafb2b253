/*
 * Checks JulianDate conversions between {year, month, day, hour, minute, second} arrays and Julian
 * day numbers, along with rounding carry, February lengths and the UTC basis of now. A last test
 * checks that DeviceID.make produces canonical UUID strings that isValid accepts, while other
 * strings are rejected.
 */
package dranozo.sdk.utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.Timestamp;
import java.util.TimeZone;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JulianDateTest {
    @Test
    public void encodesAndDecodesCalendarTimes() {
        // Julian days begin at noon, so noon on 1 Jan 2000 is the whole number 2451545.
        assertEquals(2451545.0, JulianDate.encodeJD(2000, 1, 1, 12, 0, 0), 1e-9);
        // Midnight is half a day earlier: 2451544.5 decodes to 2000-01-01 00:00:00.
        assertArrayEquals(new int[]{2000, 1, 1, 0, 0, 0}, JulianDate.decodeJD(2451544.5, null));
        int[] leapEvening = {2024, 2, 29, 18, 45, 30};
        assertArrayEquals(leapEvening, JulianDate.decodeJD(JulianDate.encodeJD(leapEvening), null));
        int[] morning = {2023, 11, 5, 3, 7, 9};
        assertArrayEquals(morning, JulianDate.decodeJD(JulianDate.encodeJD(morning), null));
    }

    @Test
    public void roundingToTheSecondCarriesIntoTheNextYear() {
        // 23:59:59 plus 0.6 s rounds up to the next second, and the carry runs through seconds,
        // minutes, hours, day and month into the year 2000.
        double almostNewYear = JulianDate.encodeJD(1999, 12, 31, 23, 59, 59) + 0.6 / 86400;
        assertArrayEquals(new int[]{2000, 1, 1, 0, 0, 0}, JulianDate.decodeJD(almostNewYear, null));
    }

    @Test
    public void februaryFollowsTheLeapYearRules() {
        // Gregorian rules: 2024 is divisible by 4, 2023 is not, 1900 is a century not divisible by
        // 400, and 2000 is divisible by 400.
        assertEquals(29, JulianDate.getLastDayOfMonth(2024, 2));
        assertEquals(28, JulianDate.getLastDayOfMonth(2023, 2));
        assertEquals(28, JulianDate.getLastDayOfMonth(1900, 2));
        assertEquals(29, JulianDate.getLastDayOfMonth(2000, 2));
    }

    @Test
    public void nowIsUniversalTime() {
        TimeZone zone = TimeZone.getDefault();
        // A non-UTC default zone would shift a local-time result by hours; the finally block
        // restores the original zone for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            double now = JulianDate.now();
            // The Unix epoch, 1970-01-01 00:00 UTC, is JD 2440587.5, and a day holds 86,400,000
            // ms; the tolerance is 2 seconds.
            assertEquals(System.currentTimeMillis() / 86400000.0 + 2440587.5, now, 2.0 / 86400);
            assertEquals(now, JulianDate.encodeJD(JulianDate.decodeJD(now, null)), 1.0 / 86400);
            assertEquals(now, new JulianDate(new Timestamp(System.currentTimeMillis())).get(), 2.0 / 86400);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void madeDeviceIdsAreValidAndOthersAreNot() {
        String id = DeviceID.make();
        // Round-tripping through UUID.fromString gives back the same text only when the id is in
        // canonical lowercase UUID form.
        assertEquals(id, UUID.fromString(id).toString());
        assertTrue(DeviceID.isValid(id));
        assertNotEquals(id, DeviceID.make());
        // A random UUID is rejected, so isValid checks more than the UUID shape.
        assertFalse(DeviceID.isValid(UUID.randomUUID().toString()));
        assertFalse(DeviceID.isValid(""));
        assertFalse(DeviceID.isValid("not-a-device-id"));
    }
}
