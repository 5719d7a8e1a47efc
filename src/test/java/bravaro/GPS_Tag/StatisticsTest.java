/*
 * Tests W_statistics. The screen shows GPS, network and service state as accept/deny icons. It
 * formats the counters stored in "STATISTICS", and it reloads when those preferences change. The
 * test seeds the preferences, opens the screen, checks each view, then changes a counter and the
 * GPS state and checks that the screen updates.
 */
package bravaro.GPS_Tag;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** W_statistics shows the state and the counters in "STATISTICS", reloaded as they change. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private static String text(W_statistics screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int icon(W_statistics screen, int id) {
        Drawable drawable = ((ImageView) screen.findViewById(id)).getDrawable();
        // Robolectric records the resource id a drawable was loaded from, so the icon can be
        // compared with R.drawable ids.
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void stateLastFixAndCountersReloadedLive() {
        // GPS is turned off and no network is active, so both of those icons should show deny
        // while the service shows accept.
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Host.setRunning(true);
        // lost_img_count is not seeded, so the image counter below reads 2/0.
        Host.prefs("STATISTICS").edit().putLong("bb_size", 12).putFloat("last_lat", 55.75f).putFloat("last_speed", 12.9f)
                .putInt("last_sats", 7).putLong("send_msg_count", 120).putLong("lost_msg_count", 3)
                .putLong("send_img_count", 2).putLong("send_text_count", 5).putLong("lost_text_count", 1).commit();
        W_statistics screen = Robolectric.buildActivity(W_statistics.class).setup().get();

        assertEquals(R.drawable.deny, icon(screen, R.id.gps));
        assertEquals(R.drawable.deny, icon(screen, R.id.internet));
        assertEquals(R.drawable.accept, icon(screen, R.id.service));
        assertEquals("12", text(screen, R.id.bb_size));
        assertEquals("55.75" + screen.getString(R.string.symb_degree), text(screen, R.id.last_lat));
        // 12.9 km/h appears as "12", so the speed is cut to a whole number rather than rounded.
        assertEquals("12" + screen.getString(R.string.kph), text(screen, R.id.last_speed));
        assertEquals("7", text(screen, R.id.last_sats));
        // Each counter shows sent/lost, for example 120 sent and 3 lost give "120/3".
        assertEquals("120/3", text(screen, R.id.msg_count));
        assertEquals("2/0", text(screen, R.id.img_count));
        assertEquals("5/1", text(screen, R.id.text_count));

        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Collecting garbage here only passes if the screen keeps its own strong reference to the
        // listener; otherwise the update below would never arrive.
        System.gc(); // the preferences hold the screen's listener only weakly
        Host.prefs("STATISTICS").edit().putLong("send_msg_count", 121).commit();
        // The change callback is posted to the main looper. Idling runs it, and it also refreshes
        // the GPS icon.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("121/3", text(screen, R.id.msg_count));
        assertEquals(R.drawable.accept, icon(screen, R.id.gps));
    }
}
