/*
 * Drives the splash screen, W_main's preference and options menus, W_about and the password dialog
 * under Robolectric. Each test seeds the SETIINGS and STATISTICS files before building the
 * activity; first_strart set to false keeps the first-run dialog away in all but the test that
 * checks it. Started activities and services are read from the shadow queues, where each get takes
 * one entry and a peek leaves it.
 */
package bravaro.GPS_Tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, the main menu, about and the password guard. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void splashShowsProgressThenOpensMainThroughItsAction() {
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        // The launcher entry must be the splash screen, not W_main.
        assertEquals(W_splash_screen.class.getName(), launch.getComponent().getClassName());
        W_splash_screen splash = Robolectric.buildActivity(W_splash_screen.class, launch).setup().get();
        ProgressBar bar = splash.findViewById(R.id.progressBar1);
        long began = System.currentTimeMillis();

        Host.waitFor("the next activity", 10000, () -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        // The splash must last at least 1.5 s, end at full progress and finish itself before the
        // next screen starts.
        assertTrue(System.currentTimeMillis() - began >= 1500);
        assertEquals(100, bar.getProgress());
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("bravaro.GPS_Tag.W_main", next.getAction());
        // W_main is opened through an action, so the manifest must resolve that action to it.
        ResolveInfo resolved = Host.app().getPackageManager().resolveActivity(next, 0);
        assertEquals(W_main.class.getName(), resolved.activityInfo.name);
    }

    @Test
    public void mainMenuEntriesFirstStartDialogAndUnreadCount() {
        // Three unread messages must appear as (3) in the send-message title.
        Host.prefs("STATISTICS").edit().putInt("newMsgsCount", 3).commit();
        W_main main = Robolectric.buildActivity(W_main.class).setup().get();
        String[] keys = { "Statistics and status", "Send message", "Send image", "Settings", "Start or stop service", "map" };
        assertEquals(keys.length, main.getPreferenceScreen().getPreferenceCount());
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], main.getPreferenceScreen().getPreference(i).getKey());
            // Rows come from the list adapter, as the screen builds them, so the icon check sees
            // what is shown.
            View row = main.getListView().getAdapter().getView(i, null, main.getListView());
            ImageView icon = row.findViewById(android.R.id.icon);
            assertEquals(keys[i], View.VISIBLE, icon.getVisibility());
            assertNotNull(keys[i], icon.getDrawable());
        }
        assertEquals("Send message(3)", main.send_msg.getTitle().toString());
        assertEquals(main.getString(R.string.title_start), main.start_stop.getTitle().toString());
        assertFalse(main.send_img.isEnabled());

        // No first_strart value is stored here, so the first-run dialog is up; its positive button
        // opens W_settings for a result and saves the flag as false.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.first_run), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(W_settings.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertFalse(Host.prefs("SETIINGS").getBoolean("first_strart", true));

        // Reset drops the first dialog, so the null check sees only what the second W_main shows.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(W_main.class).setup();
        assertNull("no dialog after the first start", ShadowAlertDialog.getLatestAlertDialog());

        // Listeners are called directly instead of through a tap on the row.
        main.map.getOnPreferenceClickListener().onPreferenceClick(main.map);
        assertEquals(W_map.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.statistics.getOnPreferenceClickListener().onPreferenceClick(main.statistics);
        assertEquals(W_statistics.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void optionsMenuAboutHelpAndQuit() {
        Host.prefs("SETIINGS").edit().putBoolean("first_strart", false).commit();
        W_main main = Robolectric.buildActivity(W_main.class).setup().get();

        shadowOf(main).clickMenuItem(R.id.about);
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(W_about.class.getName(), about.getComponent().getClassName());
        W_about aboutScreen = Robolectric.buildActivity(W_about.class, about).setup().get();
        // App name and versionName joined by a space in W_about.
        assertEquals("GPS Tag 1.0", ((TextView) aboutScreen.findViewById(R.id.about_version)).getText().toString());

        shadowOf(main).clickMenuItem(R.id.help);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // Help opens the docs string as a URI.
        assertEquals(main.getString(R.string.docs), help.getDataString());

        shadowOf(main).clickMenuItem(R.id.quit);
        assertTrue(main.isFinishing());
    }

    /**
     * Types into the latest dialog, presses its positive button and runs the looper, so the
     * click's effects are done before the caller checks.
     */
    private static void enterPassword(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.access_password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void passwordGuardsSettingsAndStartStop() {
        // The password guard is on, with 1234 as the password.
        Host.prefs("SETIINGS").edit().putBoolean("first_strart", false)
                .putBoolean("use_password_gpstag", true).putString("gpstag_password", "1234").commit();
        W_main main = Robolectric.buildActivity(W_main.class).setup().get();

        main.settings.getOnPreferenceClickListener().onPreferenceClick(main.settings);
        enterPassword("4321");
        assertEquals(main.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        // A wrong password shows a toast and opens nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        main.start_stop.getOnPreferenceClickListener().onPreferenceClick(main.start_stop);
        enterPassword("");
        // The condition is true at once, so this only runs the main looper once, letting a queued
        // start show before the check.
        Host.waitFor("nothing to happen", 300, () -> true);
        // An empty password must not start the service.
        assertNull(shadowOf(Host.app()).getNextStartedService());

        main.settings.getOnPreferenceClickListener().onPreferenceClick(main.settings);
        enterPassword("1234");
        assertEquals(W_settings.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        main.start_stop.getOnPreferenceClickListener().onPreferenceClick(main.start_stop);
        enterPassword("1234");
        // The start can come after other main-thread work, so the test waits up to 5 s for it.
        Host.waitFor("service start", 5000, () -> shadowOf(Host.app()).peekNextStartedService() != null);
        assertEquals(W_service.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
    }
}
