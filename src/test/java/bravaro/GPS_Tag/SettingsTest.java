/*
 * Tests W_settings against the "SETIINGS" preferences. change calls a preference's change listener
 * directly, the way the framework would, and expects false: the screen writes the typed value
 * itself and refuses the framework's own write. The tests check each key's preference type and
 * stored type, the ranges that keep the old value, the options menu, and the back-key prompt that
 * leads W_main to restart a running service.
 */
package bravaro.GPS_Tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** W_settings: the keys it stores in "SETIINGS", their checks, its menu and the restart prompt. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Each test method runs on a new instance, so every test gets a freshly created screen.
     */
    private final W_settings screen = Robolectric.buildActivity(W_settings.class).setup().get();
    private final SharedPreferences settings = Host.prefs("SETIINGS");

    private void change(String key, Object value) {
        Preference preference = screen.findPreference(key);
        // A true return would let the framework also store the raw String, which would break the
        // typed getLong/getFloat/getInt reads below.
        assertFalse(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
    }

    private void pressBack() {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void everyKeyIsStoredUnderItsNameAndType() {
        String[] lists = { "mode_of_service", "server_addres", "location_mode" };
        String[] texts = { "mode_timeout", "unit_id", "unit_password", "min_time", "min_dist", "max_accuracy",
                "max_speed", "change_course", "change_speed", "img_packet_size", "gpstag_password" };
        String[] checks = { "data_roaming", "show_notification", "use_sound_and_vibrate", "always_online",
                "use_password", "filtering", "use_stock_camera_app", "debug_mode", "startup", "use_password_gpstag" };
        for (String key : lists)
            assertTrue(key, screen.findPreference(key) instanceof ListPreference);
        for (String key : texts)
            assertTrue(key, screen.findPreference(key) instanceof EditTextPreference);
        for (String key : checks)
            assertTrue(key, screen.findPreference(key) instanceof CheckBoxPreference);

        // The stored value is the address, but the summary shows the matching display entry from
        // entries_serv, which for this value is index 1.
        change("server_addres", "127.0.0.1");
        assertEquals("127.0.0.1", settings.getString("server_addres", ""));
        assertEquals(screen.getResources().getStringArray(R.array.entries_serv)[1],
                screen.findPreference("server_addres").getSummary().toString());
        // mode_timeout only applies in timeout mode, so it stays disabled until mode_of_service
        // becomes timeout_mode.
        assertFalse(screen.findPreference("mode_timeout").isEnabled());
        change("mode_of_service", "timeout_mode");
        assertTrue(screen.findPreference("mode_timeout").isEnabled());
        change("location_mode", "gps_and_wireless");
        assertEquals("gps_and_wireless", settings.getString("location_mode", ""));
        change("unit_id", "unit7");
        assertEquals("unit7", settings.getString("unit_id", ""));
        // Check boxes are also fed Strings here, and the listener still stores a boolean.
        change("startup", "false");
        assertFalse(settings.getBoolean("startup", true));
        // Each numeric key keeps its own type: "250.5" is read as a float, "45" as a long, "1000"
        // as an int. Reading with another getter would throw ClassCastException.
        change("min_dist", "250.5");
        assertEquals(250.5f, settings.getFloat("min_dist", 0), 0);
        change("min_time", "45");
        assertEquals(45L, settings.getLong("min_time", 0));
        change("img_packet_size", "1000");
        assertEquals(1000, settings.getInt("img_packet_size", 0));
        // debug_mode also sets the static W_main.debug_mode, which outlives this test, so it is
        // turned back on afterwards.
        change("debug_mode", "false");
        assertFalse(W_main.debug_mode);
        change("debug_mode", "true");
    }

    @Test
    public void numbersOutOfRangeOrNotParsingKeepTheStoredValue() {
        // Accepted values run from 5 to 65535. "4" is below that range, "65536" is above it and
        // "ten" does not parse, so each leaves the stored 10 in place.
        for (String bad : new String[] { "4", "65536", "ten" }) {
            change("mode_timeout", bad);
            assertEquals(bad, 10L, settings.getLong("mode_timeout", 0));
        }
        change("mode_timeout", "65535");
        assertEquals(65535L, settings.getLong("mode_timeout", 0));
        change("mode_timeout", "5");
        assertEquals(5L, settings.getLong("mode_timeout", 0));
        // The summary is the number followed by the minutes unit string.
        assertEquals("5" + screen.getString(R.string.min), screen.findPreference("mode_timeout").getSummary().toString());

        // Course changes must fall between 0 and 359. Here 360, -1 and a word each keep 15, while
        // both ends of the range are stored.
        for (String bad : new String[] { "360", "-1", "north" }) {
            change("change_course", bad);
            assertEquals(bad, 15, settings.getInt("change_course", 0));
        }
        change("change_course", "359");
        assertEquals(359, settings.getInt("change_course", 0));
        change("change_course", "0");
        assertEquals(0, settings.getInt("change_course", -1));

        // A value that does not parse keeps max_speed at 200.
        change("max_speed", "fast");
        assertEquals(200f, settings.getFloat("max_speed", 0), 0);
    }

    @Test
    public void optionsMenuSendLogResetAndVersion() {
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        assertEquals("GPS Tag 1.0", menu.findItem(R.id.version).getTitle().toString());

        // send_log wraps an ACTION_SEND that carries the log file as EXTRA_STREAM inside a chooser
        // intent.
        shadowOf(screen).clickMenuItem(R.id.send_log);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("file:///sdcard/.GPS Tag/logs/log.txt"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        change("unit_id", "unit7");
        change("max_accuracy", "50");
        // The reset removes the stored keys, so reads fall back to defaults. first_strart is still
        // false afterwards, so the reset does not bring back the first-run flow. max_accuracy's
        // summary returns to 30.0 metres.
        shadowOf(screen).clickMenuItem(R.id.reset_default);
        assertFalse(settings.contains("unit_id"));
        assertFalse(settings.contains("max_accuracy"));
        assertFalse(settings.getBoolean("first_strart", true));
        assertEquals("30.0" + screen.getString(R.string.m), screen.findPreference("max_accuracy").getSummary().toString());
    }

    @Test
    public void backAfterAChangeWhileRunningAsksToRestartAndMainRestartsTheService() {
        // This makes the screen treat the service as running. A change followed by back should
        // then prompt for a restart.
        Host.setRunning(true);
        change("always_online", "false");
        pressBack();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.restart_now), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The finish and result are posted to the main looper, so it must be idled before they can
        // be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Clearing first_strart again keeps W_main out of its first-run flow, because the reset or
        // earlier state may not have it set.
        Host.prefs("SETIINGS").edit().putBoolean("first_strart", false).commit();
        W_main main = Robolectric.buildActivity(W_main.class).setup().get();
        // The screen's result intent is handed to W_main as if returned for request code 1. W_main
        // then stops and starts W_service and shows a toast.
        main.onActivityResult(1, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // The restart completes asynchronously, so the test polls for up to 5 seconds until a
        // toast appears.
        Host.waitFor("restart", 5000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.service_restarted), ShadowToast.getTextOfLatestToast());
        assertEquals(W_service.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        assertNotNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void backWithoutAServiceRunningJustCloses() {
        // Without Host.setRunning, a changed setting still closes the screen on back, but no
        // dialog is shown.
        change("always_online", "false");
        pressBack();
        assertTrue(screen.isFinishing());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
