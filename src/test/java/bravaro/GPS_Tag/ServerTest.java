package bravaro.GPS_Tag;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;

import stubs.TrackingServer;

/**
 * Tests against the tracking server stand-in on 127.0.0.1, which knows unit1 with the password
 * "secret"; the app's settings point at it.
 */
abstract class ServerTest {
    final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    /**
     * Directory the TrackingServer writes received files into; the image tests read their uploads
     * back from here.
     */
    final File received = new File("target/received");
    TrackingServer server;
    ServiceController<W_service> service;

    @Before
    public void startServer() throws Exception {
        server = newServer();
        // Clearing first_strart keeps the first-run flow from starting, and use_password makes the
        // unit send unit_password at login.
        Host.prefs("SETIINGS").edit().putBoolean("first_strart", false)
                .putString("server_addres", "127.0.0.1").putString("unit_id", "unit1")
                .putBoolean("use_password", true).putString("unit_password", "secret").commit();
    }

    TrackingServer newServer() throws IOException {
        // The PrintStream autoflushes, so tests polling serverLog.toString() see each log line as
        // soon as it is written.
        return new TrackingServer(20460, received, Map.of("unit1", "secret"), new PrintStream(serverLog, true));
    }

    @After
    public void stopServer() throws Exception {
        // Null unless the test called startService or set the controller itself; destroying it
        // stops the service before its server goes away.
        if (service != null)
            service.destroy();
        server.close();
        // This runs even after a failed test, so the server's view of the exchange always reaches
        // the test output.
        System.out.print(serverLog);
    }

    /** The app starts W_service, and the host runs it. */
    void startService() {
        Host.app().startService(new Intent(Host.app(), W_service.class));
        service = Host.startRequestedService();
    }
}
