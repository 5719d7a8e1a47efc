package bravaro.GPS_Tag;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The host's part in the tests: what Android does around the app, and waiting for it. */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the service the app asked for, as Android would, lists it as running and lets it be bound. */
    static ServiceController<W_service> startRequestedService() {
        waitFor("a started service", 5000, () -> shadowOf(app()).peekNextStartedService() != null);
        Intent intent = shadowOf(app()).getNextStartedService();
        ServiceController<W_service> service = Robolectric.buildService(W_service.class, intent)
                .create().startCommand(0, 1);
        setRunning(true);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), W_service.class),
                service.get().onBind(intent));
        return service;
    }

    /** A JPEG picture of this size, such as a gallery or a camera leaves. */
    static File photo(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    static void setRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app(), W_service.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }
}
