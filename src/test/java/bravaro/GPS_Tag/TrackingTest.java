/*
 * Runs W_service against a local tracking server and checks what reaches it, the statistics
 * counters, notifications and location listeners. fix feeds the location manager timestamped
 * locations a minute apart, then runs the main looper so the service handles them at once. Sending
 * happens off the main thread, so results are polled with Host.waitFor. Some tests close the
 * inherited server and bind their own socket on port 20460 through fakeServer, so that they
 * control each reply, for example never answering a ping or refusing an image part.
 */
package bravaro.GPS_Tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import bravaro.GPS_Tag.content_providers.MessagesCP;

/** Tracking against the tracking server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends ServerTest {
    /**
     * Starts an hour back and moves forward a minute per fix, so 60 fixes stay in the past and
     * each passes the time filter.
     */
    private long time = System.currentTimeMillis() - 3600000;
    /**
     * Each serving thread adds lines while the test thread reads them, so the list must allow
     * concurrent use.
     */
    private final List<String> fakeLines = new CopyOnWriteArrayList<>();
    private ServerSocket fake;

    /**
     * Closes a socket left by fakeServer so that the next test can bind port 20460.
     */
    @After
    public void closeFake() throws IOException {
        if (fake != null)
            fake.close();
    }

    /** A GPS fix a minute after the previous one, so that the filter lets it through. */
    private void fix(double lat, double lon) {
        fix(LocationManager.GPS_PROVIDER, lat, lon);
    }

    private void fix(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(time += 60000);
        // The elapsed-realtime value follows the same clock as the fix time, converted from ms to
        // ns.
        location.setElapsedRealtimeNanos(time * 1000000L);
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LocationManager locationManager() {
        return (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
    }

    private static long statistic(String key) {
        return Host.prefs("STATISTICS").getLong(key, 0);
    }

    /**
     * Puts a tracking server of the test's own on the stand-in's port: it takes any login, keeps
     * the lines it gets in fakeLines, reads image parts past, and answers a line as told (null: not).
     */
    private void fakeServer(UnaryOperator<String> answers) throws IOException {
        server.close();
        // The port stays bound until the old server's accept thread exits, so binding is retried
        // until it succeeds or 5 seconds pass.
        Host.waitFor("the tracking port", 5000, () -> {
            try {
                fake = new ServerSocket(20460, 50, InetAddress.getLoopbackAddress());
                return true;
            } catch (IOException e) {
                return false; // the stand-in's accepting thread has not let the port go yet
            }
        });
        // Each connection gets its own daemon thread, so a unit that reconnects is served while
        // the old socket is still open. Closing fake ends the accept loop through the IOException.
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket unit = fake.accept();
                    Thread serve = new Thread(() -> serve(unit, answers));
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException e) {
                    return; // closed
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private void serve(Socket unit, UnaryOperator<String> answers) {
        // ISO-8859-1 maps each byte to one char, so skip() below passes exactly the image's byte
        // count.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(unit.getInputStream(), StandardCharsets.ISO_8859_1));
                Writer out = new OutputStreamWriter(unit.getOutputStream(), StandardCharsets.ISO_8859_1)) {
            String line;
            while ((line = in.readLine()) != null) {
                fakeLines.add(line);
                if (line.startsWith("#I#"))
                    in.skip(Integer.parseInt(line.substring(3).split(";")[0]));
                // Any "#L#" login is accepted with "#AL#1" whatever its credentials. Every other
                // line gets the reply chosen by the test.
                String answer = line.startsWith("#L#") ? "#AL#1" : answers.apply(line);
                if (answer != null) {
                    out.write(answer + "\r\n");
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the unit closed the connection
        }
    }

    private static Notification lastNotification() {
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification the service posts under id 7, the id all notification checks here
        // use.
        return shadowOf(nm).getNotification(7);
    }

    @Test
    public void startAndStopFromMainMenuAndFixesReachServer() {
        W_main main = Robolectric.buildActivity(W_main.class).setup().get();
        // Clicking start only requests the service, so Host.startRequestedService actually runs
        // it.
        main.start_stop.getOnPreferenceClickListener().onPreferenceClick(main.start_stop);
        service = Host.startRequestedService();
        Host.waitFor("menu offering stop", 5000,
                () -> main.getString(R.string.title_stop).equals(main.start_stop.getTitle().toString()));
        assertEquals(main.getString(R.string.sum_stop), main.start_stop.getSummary().toString());
        assertTrue(main.send_img.isEnabled());

        // Two satellites are reported, so after the fix last_sats is 2.
        shadowOf(locationManager()).simulateGnssStatus(new android.location.GnssStatus.Builder()
                .addSatellite(android.location.GnssStatus.CONSTELLATION_GPS, 5, 30, 40, 90, true, true, true, false, 0, false, 0)
                .addSatellite(android.location.GnssStatus.CONSTELLATION_GPS, 7, 30, 40, 90, true, true, true, false, 0, false, 0)
                .build());
        fix(55.75, 37.6);
        Host.waitFor("fix counted as sent", 20000, () -> statistic("send_msg_count") == 1);
        assertTrue(serverLog.toString(), serverLog.toString().contains("unit1 position")
                && serverLog.toString().contains("lat 55.750000 lon 37.600000"));
        assertEquals(1, statistic("listener_count"));
        assertEquals(2, Host.prefs("STATISTICS").getInt("last_sats", 0));
        assertEquals(55.75f, Host.prefs("STATISTICS").getFloat("last_lat", 0), 1e-5);

        main.start_stop.getOnPreferenceClickListener().onPreferenceClick(main.start_stop);
        Host.waitFor("menu offering start", 5000,
                () -> main.getString(R.string.title_start).equals(main.start_stop.getTitle().toString()));
        assertEquals(W_service.class.getName(),
                shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        assertFalse(main.send_img.isEnabled());
    }

    @Test
    public void connectionErrorsAreNotifiedAndAWrongPasswordLocksTheConnection() throws Exception {
        // With no server listening, the first fix cannot connect, and the service shows
        // could_not_connect.
        server.close();
        startService();
        fix(55.74, 37.6);
        Host.waitFor("could not connect", 5000, () -> lastNotification() != null && Host.app()
                .getString(R.string.could_not_connect).equals(lastNotification().extras.getString(Notification.EXTRA_TEXT)));

        // A new server is listening again, but the password is now wrong, so login is refused and
        // the service shows error_id_pass.
        server = newServer();
        Host.prefs("SETIINGS").edit().putString("unit_password", "wrong").commit();
        fix(55.75, 37.6);
        Host.waitFor("login refused", 10000, () -> serverLog.toString().contains("login refused: unit1;wrong"));
        Host.waitFor("notification", 10000, () -> Host.app().getString(R.string.error_id_pass)
                .equals(lastNotification().extras.getString(Notification.EXTRA_TEXT)));
        assertEquals(Host.app().getString(R.string.error_id_pass),
                lastNotification().extras.getString(Notification.EXTRA_TEXT));
        fix(55.76, 37.6);
        // Splitting on the phrase gives 3 pieces for 2 refusals. The second fix tries to log in
        // once more, yet no position is ever sent.
        Host.waitFor("login refused again", 10000, () -> serverLog.toString().split("login refused").length == 3);
        assertEquals(0, statistic("send_msg_count"));
        assertFalse(serverLog.toString().contains("position"));
    }

    @Test
    public void wirelessModeUsesNetworkFixesAndGpsAndWirelessAddsThemAfterAMinuteWithoutGps() {
        Host.prefs("SETIINGS").edit().putString("location_mode", "wireless").commit();
        startService();
        // In wireless mode only the network provider is listened to.
        assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        fix(LocationManager.NETWORK_PROVIDER, 55.75, 37.6);
        Host.waitFor("network fix sent", 20000, () -> statistic("send_msg_count") == 1);
        assertTrue(serverLog.toString().contains("lat 55.750000 lon 37.600000"));
        service.destroy();

        Host.prefs("SETIINGS").edit().putString("location_mode", "gps_and_wireless").commit();
        startService();
        assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        // In gps_and_wireless mode, a minute without a GPS fix adds the network listener, and the
        // next GPS fix removes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        fix(55.76, 37.6);
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void offlineFixesGoToBlackBoxAndAreSentWhenOnline() {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network makes the service treat itself as offline. The original NetworkInfo is
        // kept so the connection can be restored below.
        shadowOf(cm).setActiveNetworkInfo(null);
        startService();

        for (int i = 0; i < 20; i++)
            fix(55.0 + i * 0.01, 37.0);
        // Of the 20 offline fixes, the black box is expected to settle at 10 rows, both in bb_size
        // and in W_black_box's count.
        Host.waitFor("black box", 5000, () -> statistic("bb_size") == 10);
        assertEquals(10, new W_black_box(Host.app()).Get_msgs_col());
        assertFalse(serverLog.toString().contains("position"));

        shadowOf(cm).setActiveNetworkInfo(network);
        // Restoring the network alone is not enough. The CONNECTIVITY_ACTION broadcast is what
        // makes the service send, and all 20 positions must then reach the server.
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitFor("all fixes sent", 30000, () -> statistic("send_msg_count") == 20);
        Host.waitFor("black box emptied", 5000, () -> statistic("bb_size") == 0);
        for (int i = 0; i < 20; i++)
            assertTrue(serverLog.toString().contains(String.format("lat %.6f lon 37.000000", 55.0 + i * 0.01)));
    }

    @Test
    public void latePingLocksWithoutHoldingTheMainThreadAndTheNextLoginUnlocksTheBlackBox() throws Exception {
        // The fake server accepts the login but never answers, so the service's wait for a ping
        // reply runs out.
        fakeServer(line -> null); // takes the login, never answers the ping
        startService();
        long start = System.currentTimeMillis();
        fix(55.0, 37.0);
        // The fix must return within 2 seconds, which shows that the wait for the server runs off
        // the main thread.
        assertTrue("the fix held the main thread", System.currentTimeMillis() - start < 2000);
        Host.waitFor("connection locked", 10000, () -> lastNotification() != null && Host.app()
                .getString(R.string.con_error_long).equals(lastNotification().extras.getString(Notification.EXTRA_TEXT)));

        // Closing the fake server also keeps the next connection attempts from succeeding.
        fake.close(); // with the connection locked, the next fixes go to the black box
        for (int i = 1; i < 20; i++)
            fix(55.0 + i * 0.01, 37.0);
        Host.waitFor("black box", 10000, () -> statistic("bb_size") == 10);

        // A real server again: the next fix logs in, and the black box is sent. 21 counts the
        // first fix, the 19 later ones and this one.
        server = newServer();
        fix(55.2, 37.0);
        Host.waitFor("all fixes sent", 30000, () -> statistic("send_msg_count") == 21);
        Host.waitFor("black box emptied", 5000, () -> statistic("bb_size") == 0);
    }

    @Test
    public void startingTheRunningServiceAgainKeepsOneListenerAndReleasesItsWakeLock() {
        startService();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // A second start command for the running service must not register another GPS listener.
        service.startCommand(0, 2);
        assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        service.destroy();
        service = null;
        // The service is destroyed here, and the controller is cleared so stopServer does not
        // destroy it again.
        assertFalse(lock.isHeld());
    }

    @Test
    public void timeoutModeStartsByAlarmAndStopsAfterThreeFixesOrTwoMinutes() {
        // With mode_timeout 5 the service sets a repeating RTC_WAKEUP alarm every 5 × 60000 =
        // 300000 ms that targets W_service.
        Host.prefs("SETIINGS").edit().putString("mode_of_service", "timeout_mode").putLong("mode_timeout", 5).commit();
        startService();

        AlarmManager am = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(5 * 60000, alarm.interval);
        assertEquals(W_service.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        fix(55.70, 37.6);
        fix(55.71, 37.6);
        // After two fixes the listeners stay, while the third removes them all and releases the
        // wake lock.
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        fix(55.72, 37.6);
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        assertFalse(lock.isHeld());

        // the alarm's start: the service runs again until its two minutes are over
        service.startCommand(0, 2);
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        // Without fixes, two minutes of looper time are enough to remove the listeners and release
        // the new wake lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void messageFromServerBecomesRowNotificationAndUnreadCount() {
        W_main main = Robolectric.buildActivity(W_main.class).setup().get();
        startService();
        fix(55.75, 37.6);
        // A sent fix shows the unit is logged in, so the server has a connection to push the
        // message on.
        Host.waitFor("connected", 20000, () -> statistic("send_msg_count") == 1);

        server.message("Hello unit");
        Host.waitFor("unread count", 10000, () -> Host.prefs("STATISTICS").getInt("newMsgsCount", 0) == 1);
        Cursor rows = Host.app().getContentResolver().query(MessagesCP.CONTENT_URI,
                new String[] { "sender", "text" }, null, null, null);
        assertTrue(rows.moveToFirst());
        // Sender 0 marks a message that came from the server.
        assertEquals(0, rows.getInt(0));
        assertEquals("Hello unit", rows.getString(1));
        rows.close();
        // W_main's send_msg title gets the unread count appended in brackets, here "(1)".
        Host.waitFor("title with count", 5000, () -> main.send_msg.getTitle().toString()
                .equals(main.getString(R.string.send_msg) + "(1)"));
        assertEquals("Hello unit", lastNotification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("GPS Tag " + main.getString(R.string.received_msg),
                lastNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void packetIsCountedLostAfterItsThirdUnansweredTry() {
        startService();
        // Packets are handed straight to Send_packet. The server refuses this malformed position
        // each time, and the packet is counted lost after the third refusal.
        service.get().Send_packet(new W_message("SD", "#SD#not a position"));
        Host.waitFor("lost packet", 40000, () -> statistic("lost_msg_count") == 1);
        // Occurrences are the split count minus one, so exactly 3 tries reach the server.
        assertEquals(3, serverLog.toString().split("malformed position refused").length - 1);
        assertEquals(0, statistic("send_msg_count"));
    }

    @Test
    public void imageWhosePartIsRefusedIsTriedThreeTimesThenCountedLost() throws Exception {
        // Pings "#P#" are answered with "#AP#". Each image part gets "#AI#" with its second field
        // and ";0", which the service takes as a refusal.
        fakeServer(line -> line.equals("#P#") ? "#AP#"
                : line.startsWith("#I#") ? "#AI#" + line.split(";")[1] + ";0" : null);
        startService();
        File file = new File("target/refused.jpg");
        Files.write(file.toPath(), new byte[1000]);

        service.get().Send_packet(new W_message("I", file.getAbsolutePath()));
        Host.waitFor("image lost", 60000, () -> statistic("lost_img_count") == 1);
        // Each refusal restarts the image, so the fake server sees exactly 3 "#I#" headers.
        assertEquals(3, fakeLines.stream().filter(line -> line.startsWith("#I#")).count());
    }

    @Test
    public void imageWhoseSizeIsAMultipleOfThePacketSizeArrivesWhole() throws Exception {
        // With parts of 1000 bytes, a 3000-byte file splits into exactly three full parts with no
        // short last part.
        Host.prefs("SETIINGS").edit().putInt("img_packet_size", 1000).commit();
        startService();
        byte[] image = new byte[3000];
        // The fixed seed gives the same bytes each run, and their being non-zero makes a
        // byte-for-byte comparison meaningful.
        new Random(1).nextBytes(image);
        File file = new File("target/multiple.jpg");
        Files.write(file.toPath(), image);

        service.get().Send_packet(new W_message("I", file.getAbsolutePath()));
        Host.waitFor("image sent", 20000, () -> statistic("send_img_count") == 1);
        assertTrue(Files.exists(new File(received, "multiple.jpg").toPath()));
        assertTrue(java.util.Arrays.equals(image, Files.readAllBytes(new File(received, "multiple.jpg").toPath())));
    }
}
