/*
 * Runs the app the way its launcher would, without asserting anything. It resolves the package's
 * launch intent, builds that activity, and idles the main looper until the activity starts another
 * one. It then resolves that intent through the package manager, builds the named activity as a
 * PreferenceActivity, and prints its menu entries and any dialog showing. Waiting gives up with an
 * AssertionError after 30 seconds.
 */
package bravaro.GPS_Tag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start. Android is the host and Robolectric stands in for it; this does the host's part only:
 * it launches the manifest's MAIN/LAUNCHER activity, waits until that activity starts the next one,
 * resolves the intent through the manifest, starts the activity it names and prints what the main
 * menu shows. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric builds the launch intent from the manifest's MAIN/LAUNCHER filter, so it
        // names the first activity's component.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        long began = System.currentTimeMillis();
        Activity first = launch(launch);
        System.out.println("Started " + first.getClass().getSimpleName());

        // The bar is read before the wait so its progress can be printed once the next activity
        // has been requested.
        ProgressBar bar = first.findViewById(R.id.progressBar1);
        // Peeking leaves the intent queued, so getNextStartedActivity below still takes it. Each
        // pass sleeps 10 ms and runs posted work, so background progress can reach the main
        // thread.
        while (shadowOf(app).peekNextStartedActivity() == null) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() - began > 30000)
                throw new AssertionError(first.getClass().getSimpleName() + " started nothing");
        }
        System.out.println("  progress bar at " + bar.getProgress() + "%, finishing: " + first.isFinishing());

        Intent next = shadowOf(app).getNextStartedActivity();
        ResolveInfo resolved = app.getPackageManager().resolveActivity(next, 0);
        // The started intent may carry only an action, so the class resolved from the manifest is
        // set on it before launch reads its component.
        next.setClassName(app, resolved.activityInfo.name);
        // The cast assumes the resolved activity is a PreferenceActivity, and it throws
        // ClassCastException otherwise.
        PreferenceActivity menu = (PreferenceActivity) launch(next);
        System.out.println("Intent \"" + next.getAction() + "\" started "
                + menu.getClass().getSimpleName() + ", menu:");
        PreferenceScreen screen = menu.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference entry = screen.getPreference(i);
            // Each entry prints as "[icon]" or blanks, its title, " - summary" when there is one,
            // and " (disabled)" when it is turned off.
            System.out.println(String.format("  [%s] %s%s%s", entry.getIcon() != null ? "icon" : "    ",
                    entry.getTitle(), entry.getSummary() != null ? " - " + entry.getSummary() : "",
                    entry.isEnabled() ? "" : " (disabled)"));
        }
        // A dialog is printed only if it is still showing, and both its positive and negative
        // buttons are read.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " ["
                    + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                    + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must name a component whose class extends Activity; otherwise forName or
        // asSubclass throws.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() runs create, start and resume, so the returned activity has its views and
        // preferences in place.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
