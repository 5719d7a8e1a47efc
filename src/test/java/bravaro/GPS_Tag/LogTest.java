/*
 * Tests W_log's file output, W_exception and W_startup against the log file on the emulated
 * sdcard, which each test first deletes. Debug mode is switched either through the saved setting,
 * followed by setting up W_main, or directly through W_main.Set_debug.
 */
package bravaro.GPS_Tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The debug log, the crash handler and the start at boot. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {
    private static final File LOG = new File("/sdcard/.GPS Tag/logs/log.txt");

    @Before
    public void setUp() {
        LOG.delete();
    }

    private static String log() throws Exception {
        return LOG.exists() ? new String(Files.readAllBytes(LOG.toPath()), "UTF-8") : "";
    }

    @Test
    public void debugLogIsWrittenOnlyWhileDebugModeIsOn() throws Exception {
        Host.prefs("SETIINGS").edit().putBoolean("first_strart", false).putBoolean("debug_mode", false).commit();
        Robolectric.buildActivity(W_main.class).setup();
        W_log.d("hidden line");
        assertFalse(log().contains("hidden line"));

        Host.prefs("SETIINGS").edit().putBoolean("debug_mode", true).commit();
        Robolectric.buildActivity(W_main.class).setup();
        W_log.d("shown line");
        // The shown line must end the file: a +0000 offset, a two-two-four digit date, the time,
        // the caller's class, method and line in brackets, the text, then CRLF.
        assertTrue(log(), log().matches("(?s).*\\+0000 \\d\\d/\\d\\d/\\d{4} [\\d:]+\\[LogTest:debugLogIsWrittenOnlyWhileDebugModeIsOn:\\d+\\]: shown line\r\n"));
    }

    @Test
    public void logFileThatCannotBeWrittenIsNotWrittenAgainForItsError() throws Exception {
        W_main.Set_debug(true);
        LOG.mkdirs(); // a folder where the file should be, so writing it fails
        try {
            W_log.d("lost line");
        } finally {
            // Removing the folder in finally lets the next write create the file even if the first
            // write throws.
            LOG.delete();
        }
        W_log.d("next line");
        assertTrue(log(), log().endsWith("next line\r\n"));
    }

    @Test
    public void uncaughtExceptionIsLoggedAndHandedOnOnce() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<Throwable>();
        // The recording handler is installed first so W_exception's constructor takes it as the
        // handler to pass on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            Host.prefs("SETIINGS").edit().putBoolean("first_strart", false).commit();
            Robolectric.buildActivity(W_main.class).setup();
            // Were the default already a W_exception, the constructor would keep its stored
            // previous handler, so exceptions still go to the recorder once rather than through a
            // chain.
            Thread.setDefaultUncaughtExceptionHandler(new W_exception());
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("worker failed");
            });
            worker.start();
            worker.join();

            assertEquals(1, handedOn.size());
            assertEquals("worker failed", handedOn.get(0).getMessage());
            assertTrue(log(), log().contains("java.lang.IllegalStateException: worker failed"));
        } finally {
            // Restoring the JVM-wide default keeps other tests from seeing these handlers.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void bootStartsTheServiceOnlyWithStartupOn() {
        // With startup unset, W_startup's default of true applies and the service is started.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(W_service.class.getName(), started.getComponent().getClassName());

        Host.prefs("SETIINGS").edit().putBoolean("startup", false).commit();
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // getNextStartedService consumed the first start, so null means the second boot started
        // nothing.
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }
}
