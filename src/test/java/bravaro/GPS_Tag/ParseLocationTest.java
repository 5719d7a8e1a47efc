/*
 * Tests W_service.ParseLocation, which turns an android Location into an #SD# text packet and
 * stores the fix in the STATISTICS preferences, or returns null when its filter drops a "gps" fix;
 * the "base" cases in these tests skip the filter. The filter compares each new fix with the
 * stored last fix, and ParseLocation overwrites that record, so each filter case first resets it
 * through lastFix. A last test checks W_black_box as a first-in, first-out store of W_message
 * objects.
 */
package bravaro.GPS_Tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** W_service.ParseLocation's filter and the #SD# packet, and the black box it falls back on. */
@RunWith(RobolectricTestRunner.class)
public class ParseLocationTest {
    /**
     * A fixed time makes the packet's date field 020120 and its time field 030405.
     */
    private static final long TIME = 1577934245000L; // 02.01.2020 03:04:05 UTC
    private W_service service;

    @Before
    public void setUp() {
        // The service is only created, not started; ParseLocation is called on it directly.
        service = Robolectric.buildService(W_service.class).create().get();
    }

    private static Location location(double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(TIME);
        return location;
    }

    /**
     * Stored speed is in km/h: a Location speed of 10 m/s is recorded as 36, as the packet test
     * shows.
     */
    private static void lastFix(float lat, float lon, long time, float speed, int course) {
        Host.prefs("STATISTICS").edit().putFloat("last_lat", lat).putFloat("last_lon", lon)
                .putLong("last_time", time).putFloat("last_speed", speed).putInt("last_course", course).commit();
    }

    @Test
    public void gpsFilterChecksAccuracyAndSpeedThenCourseSpeedTimeAndDistance() {
        // The stored fix is 10 s older with the same 36 km/h and course 90, so the near fix
        // differs only by a 111 m distance, and the filter drops it.
        lastFix(55f, 37f, TIME - 10000, 36f, 90);
        Location near = location(55.001, 37.0); // 111 m away, 10 s later, same speed and course
        near.setSpeed(10);
        near.setBearing(90);
        assertNull(service.ParseLocation(near, "gps"));
        assertNotNull("other providers are not filtered", service.ParseLocation(near, "base"));

        lastFix(55f, 37f, TIME - 10000, 36f, 90);
        Location far = location(55.01, 37.0); // 1.1 km away
        far.setSpeed(10);
        far.setBearing(90);
        // Accuracy 31 is rejected and 30 is accepted, so the accuracy limit in use lies between
        // them.
        far.setAccuracy(31);
        assertNull("accuracy over max_accuracy", service.ParseLocation(far, "gps"));
        far.setAccuracy(30);
        // 56 m/s (201.6 km/h) is rejected as too fast; with 10 m/s the 1.1 km jump passes on
        // distance alone.
        far.setSpeed(56);
        assertNull("speed over max_speed", service.ParseLocation(far, "gps"));
        far.setSpeed(10);
        assertNotNull("distance over min_dist", service.ParseLocation(far, "gps"));

        // Course 74 against the stored 90 is a 16-degree turn, enough to keep the near fix.
        lastFix(55f, 37f, TIME - 10000, 36f, 74);
        assertNotNull("course changed by more than change_course", service.ParseLocation(near, "gps"));
        // Stored 25 km/h against the new 36 km/h is a change of 11 km/h, enough to keep the near
        // fix.
        lastFix(55f, 37f, TIME - 10000, 25f, 90);
        assertNotNull("speed changed by more than change_speed", service.ParseLocation(near, "gps"));
        lastFix(55f, 37f, TIME - 31000, 36f, 90);
        assertNotNull("more than min_time since the last fix", service.ParseLocation(near, "gps"));

        // The preference file name is spelled "SETIINGS", as the code reads it.
        Host.prefs("SETIINGS").edit().putBoolean("filtering", false).commit();
        lastFix(55f, 37f, TIME - 10000, 36f, 90);
        assertNotNull("filtering off", service.ParseLocation(near, "gps"));
    }

    @Test
    public void positionPacketInAllFourHemispheres() {
        // Packet fields: ddMMyy; HHmmss; latitude as ddmm.mmmmmmm; N or S; longitude as
        // dddmm.mmmmmmm; E or W; speed in km/h; course; altitude; 0. For example 55.7558 is 55
        // degrees and 0.7558 × 60 = 45.348 minutes, giving "5545.3480000".
        Location location = location(55.7558, 37.6173);
        location.setSpeed(10);
        location.setBearing(90);
        location.setAltitude(120);
        assertEquals("#SD#020120;030405;5545.3480000;N;03737.0380000;E;36.0;90;120;0",
                service.ParseLocation(location, "base"));
        assertEquals(55.7558f, Host.prefs("STATISTICS").getFloat("last_lat", 0), 1e-5);
        assertEquals(TIME, Host.prefs("STATISTICS").getLong("last_time", 0));
        assertEquals(36f, Host.prefs("STATISTICS").getFloat("last_speed", 0), 1e-5);

        // A negative latitude gives S with the absolute value, 0.8688 × 60 = 52.128 minutes; an
        // unset speed, bearing and altitude give 0.0, 0 and 0.
        assertEquals("#SD#020120;030405;3352.1280000;S;15112.5580000;E;0.0;0;0;0",
                service.ParseLocation(location(-33.8688, 151.2093), "base"));
        assertEquals("#SD#020120;030405;4042.7680000;N;07400.3600000;W;0.0;0;0;0",
                service.ParseLocation(location(40.7128, -74.0060), "base"));
        // Below one degree the degree digits stay zero-padded: -0.9068 gives "0054.4080000" and S.
        assertEquals("#SD#020120;030405;0054.4080000;S;04310.3740000;W;0.0;0;0;0",
                service.ParseLocation(location(-0.9068, -43.1729), "base"));
    }

    @Test
    public void blackBoxGivesBackWhatItHoldsAndNothingForZero() {
        W_black_box box = new W_black_box(Host.app());
        ArrayList<W_message> messages = new ArrayList<W_message>();
        for (int i = 0; i < 12; i++)
            messages.add(new W_message(1000 + i, i == 5 ? "M" : "SD", "#SD#" + i));
        box.Add_messages(messages);
        assertEquals(12, box.Get_msgs_col());

        // Asking for zero messages returns null and takes nothing out of the box.
        assertNull(box.Get_messages(0));
        assertEquals(12, box.Get_msgs_col());

        ArrayList<W_message> back = box.Get_messages(5);
        assertEquals(5, back.size());
        assertEquals(7, box.Get_msgs_col());
        // Asking for more than it holds returns the remaining 7 and empties the box; together with
        // the first 5 they come back in insertion order.
        back.addAll(box.Get_messages(50));
        assertEquals(0, box.Get_msgs_col());
        assertEquals(12, back.size());
        for (int i = 0; i < 12; i++) {
            assertEquals(1000 + i, back.get(i).getTime());
            assertEquals(i == 5 ? "M" : "SD", back.get(i).getType());
            assertEquals("#SD#" + i, back.get(i).getMsg());
        }
    }
}
