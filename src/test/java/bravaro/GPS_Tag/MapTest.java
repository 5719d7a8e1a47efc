/*
 * Tests W_map and RoadProvider against a local RouteServer, whose url() is set as
 * RoadProvider.SERVER so getUrl points at it. Each test seeds the last fix in STATISTICS (60.1,
 * 30.3, course 90, accuracy 50, speed 36.7) before the map is built, and the server is closed and
 * the property cleared afterwards. Drawing is checked by rendering the MapView onto a fresh 480 by
 * 800 canvas and reading the shadow canvas's history of circles, paths and lines; markers are read
 * from the single overlay the map must hold.
 */
package bravaro.GPS_Tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PathDashPathEffect;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import bravaro.GPS_Tag.mapUtility.route.Road;
import bravaro.GPS_Tag.mapUtility.route.RoadProvider;
import stubs.RouteServer;

/** The map: last position, a message's position, balloons and routes from the route server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private RouteServer routes;

    @Before
    public void setUp() throws Exception {
        Host.prefs("STATISTICS").edit().putFloat("last_lat", 60.1f).putFloat("last_lon", 30.3f)
                .putInt("last_course", 90).putFloat("last_accuracy", 50).putFloat("last_speed", 36.7f).commit();
        routes = new RouteServer(0);
        System.setProperty(RoadProvider.SERVER, routes.url());
    }

    @After
    public void tearDown() {
        routes.close();
        // Clearing the property makes getUrl fall back to its public default again.
        System.clearProperty(RoadProvider.SERVER);
    }

    private static MapView mapView(W_map map) {
        return map.findViewById(R.id.mapview);
    }

    private static ItemizedOverlay<?> markers(W_map map) {
        // All markers, route steps included, must share one overlay; a second overlay fails here.
        assertEquals(1, mapView(map).getOverlays().size());
        return (ItemizedOverlay<?>) mapView(map).getOverlays().get(0);
    }

    private static ShadowLegacyCanvas draw(W_map map) {
        // A new canvas per call, so the counts cover one frame only.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        mapView(map).draw(canvas);
        return (ShadowLegacyCanvas) shadowOf(canvas);
    }

    private static W_map messagePosition(String position) {
        return Robolectric.buildActivity(W_map.class,
                new Intent(Host.app(), W_map.class).putExtra("position", position)).setup().get();
    }

    private static void tap(MapView view, OverlayItem item) {
        // Down and up at the item's own pixel, with no move between them, so the overlay takes it
        // as a tap on that item.
        Point p = view.getProjection().toPixels(item.getPoint(), null);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    @Test
    public void lastPositionWithArrowAccuracyCircleAndSpeedRefreshedOnNewFix() {
        W_map map = Robolectric.buildActivity(W_map.class).setup().get();
        // The fraction is dropped, not rounded: a stored 36.7 shows as 36.
        assertEquals("36" + map.getString(R.string.kph), ((TextView) map.findViewById(R.id.speed_on_map)).getText().toString());
        OverlayItem item = markers(map).getItem(0);
        // Degrees times a million: 60.1 gives 60100000, with 2 allowed because the stored value is
        // a float.
        assertEquals(60100000, item.getPoint().getLatitudeE6(), 2);
        assertEquals(30300000, item.getPoint().getLongitudeE6(), 2);

        ShadowLegacyCanvas canvas = draw(map);
        // The accuracy circle is drawn twice, its centre within one pixel of the fix.
        assertEquals(2, canvas.getCirclePaintHistoryCount());
        ShadowCanvas.CirclePaintHistoryEvent circle = canvas.getDrawnCircle(0);
        Point centre = mapView(map).getProjection().toPixels(item.getPoint(), null);
        assertEquals(centre.x, circle.centerX, 1);
        assertEquals(centre.y, circle.centerY, 1);
        assertTrue(circle.radius > 10);
        assertEquals(circle.radius, canvas.getDrawnCircle(1).radius, 0); // fill, then its border
        // The direction arrow's bitmap is found by its resource name in the canvas description.
        assertTrue(canvas.getDescription().contains("arrow_marker"));

        // Writing the preference file and running the looper must be enough for the open map to
        // move its marker to 60.2 and show 72.
        Host.prefs("STATISTICS").edit().putFloat("last_speed", 72f).putFloat("last_lat", 60.2f).commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60200000, markers(map).getItem(0).getPoint().getLatitudeE6(), 2);
        assertEquals("72" + map.getString(R.string.kph), ((TextView) map.findViewById(R.id.speed_on_map)).getText().toString());
    }

    @Test
    public void messagePositionWithDashedLineAndBalloons() {
        // The extra holds latitude, longitude, title and snippet, separated by #.
        W_map map = messagePosition("60.2#30.4#Meet#At the bridge over the river, by the old mill on its north bank");
        ItemizedOverlay<?> markers = markers(map);
        assertEquals(2, markers.size());
        // Item 0 is the last fix and item 1 the message.
        OverlayItem message = markers.getItem(1);
        assertEquals(60200000, message.getPoint().getLatitudeE6(), 2);
        assertEquals(30400000, message.getPoint().getLongitudeE6(), 2);

        ShadowLegacyCanvas canvas = draw(map);
        assertEquals(1, canvas.getPathPaintHistoryCount());
        // The message position adds one dashed path.
        assertTrue(canvas.getDrawnPathPaint(0).getPathEffect() instanceof PathDashPathEffect);
        // The route button is offered with a message position.
        assertNotNull(map.findViewById(R.id.calculate_rout));

        tap(mapView(map), message); // the item nearest the right edge, its balloon wider than the room right of it
        shadowOf(Looper.getMainLooper()).idle();
        View balloon = mapView(map).getChildAt(0);
        int width = balloon.getWidth();
        // Measuring with no limit gives the balloon's natural width; equal widths show the AT_MOST
        // measure did not squeeze it, and the margin clamping moved it left instead.
        balloon.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals(balloon.getMeasuredWidth(), width); // not narrowed against the edge
        // The whole balloon lies within the map, held there by the clamped margins.
        assertTrue(balloon.getLeft() >= 0 && balloon.getTop() >= 0
                && balloon.getRight() <= mapView(map).getWidth() && balloon.getBottom() <= mapView(map).getHeight());
        assertEquals("Meet", ((TextView) balloon.findViewById(R.id.balloon_title)).getText().toString());
        assertEquals("At the bridge over the river, by the old mill on its north bank",
                ((TextView) balloon.findViewById(R.id.balloon_snippet)).getText().toString());
        // A tap on another item removes the open balloon before adding its own, so one child
        // remains.
        tap(mapView(map), markers.getItem(0));
        assertEquals(1, mapView(map).getChildCount());
        assertEquals(markers.getItem(0).getTitle(),
                ((TextView) mapView(map).getChildAt(0).findViewById(R.id.balloon_title)).getText().toString());
    }

    @Test
    public void calculatedRouteShowsItsDescriptionStepsAndLine() {
        W_map map = messagePosition("60.2#30.4#Meet#At the bridge");
        // Asks the local server for a route from the fix to the message position.
        map.findViewById(R.id.calculate_rout).performClick();

        // The button is gone from the layout once a route is shown.
        Host.waitFor("route", 10000, () -> map.findViewById(R.id.calculate_rout) == null);
        String description = ((TextView) map.findViewById(R.id.map_route_description)).getText().toString();
        // Start and end coordinates, then the distance with one decimal.
        assertTrue(description, description.matches("Route from 60\\.1\\d+,30\\.3\\d+ to 60\\.2\\d+,30\\.4\\d+\nDistance: \\d+\\.\\d km"));
        String first = ((TextView) map.findViewById(R.id.map_route_first_action)).getText().toString();
        // The first action: a heading, then a distance with one decimal.
        assertTrue(first, first.matches("Head north\nGo 11\\.\\d km"));
        ItemizedOverlay<?> markers = markers(map);
        assertEquals(4, markers.size()); // position, message, turn, arrival
        assertEquals("Turn east", markers.getItem(2).getTitle());
        assertEquals("Arrive", markers.getItem(3).getTitle());
        // The route adds two line draws to a frame.
        assertEquals(2, draw(map).getLinePaintHistoryCount());

        routes.close(); // the route is asked again on the next fix, and now fails
        Host.prefs("STATISTICS").edit().putFloat("last_lat", 60.15f).commit();
        // On failure the description shows unable_calc_route, the first-action row is removed and
        // no route lines are drawn.
        Host.waitFor("route failed", 10000, () -> map.getString(R.string.unable_calc_route)
                .equals(((TextView) map.findViewById(R.id.map_route_description)).getText().toString()));
        assertNull(map.findViewById(R.id.map_route_first_action));
        assertEquals(0, draw(map).getLinePaintHistoryCount());
    }

    @Test
    public void routeIsAskedOffTheMainThreadAndItsFailureIsShownBesideTheButton() throws Exception {
        ServerSocket failing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); // fails once released
        AtomicBoolean answered = new AtomicBoolean();
        CountDownLatch release = new CountDownLatch(1);
        // The peer takes the request and holds its answer until released; if the click waited on
        // the network, the latch would run out its 10 s first and answered would be true.
        Thread peer = new Thread(() -> {
            try (Socket request = failing.accept()) {
                release.await(10, TimeUnit.SECONDS);
                request.getOutputStream().write("HTTP/1.0 500 Server Error\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } catch (Exception e) {
                // closed
            }
            answered.set(true);
        });
        peer.start();
        System.setProperty(RoadProvider.SERVER, "http://127.0.0.1:" + failing.getLocalPort() + "/maps");
        W_map map = messagePosition("60.2#30.4#Meet#At the bridge");
        map.findViewById(R.id.calculate_rout).performClick();
        // Still false here means the click returned before the server answered.
        assertFalse("the click waited for the route server", answered.get());
        release.countDown();
        // The wait also runs the main looper, so the failure can reach the screen.
        Host.waitFor("failure shown", 15000, () -> map.findViewById(R.id.map_route_description) != null);
        failing.close();

        assertEquals(map.getString(R.string.unable_calc_route),
                ((TextView) map.findViewById(R.id.map_route_description)).getText().toString());
        LinearLayout panel = map.findViewById(R.id.ll_transp_route);
        assertEquals(2, panel.getChildCount()); // the button, to try again, and the failure
        assertNotNull(map.findViewById(R.id.calculate_rout));
        assertNull(map.findViewById(R.id.map_route_first_action));
        // The fix and message markers remain, and the dashed path is still the only path drawn.
        assertEquals(2, markers(map).size());
        assertEquals(1, draw(map).getPathPaintHistoryCount());
    }

    @Test
    public void roadProviderReadsKml() {
        // A negative longitude keeps its sign, each value with six decimals.
        String url = RoadProvider.getUrl(60.1, 30.3, 60.2, -30.4, "ru");
        assertTrue(url, url.startsWith(routes.url() + "?"));
        assertTrue(url, url.contains("hl=ru") && url.contains("saddr=60.100000,30.300000")
                && url.contains("daddr=60.200000,-30.400000"));

        // Two step placemarks, then the route placemark, whose pairs are separated by a space and
        // by a newline.
        String kml = "<?xml version=\"1.0\"?><kml xmlns=\"http://earth.google.com/kml/2.0\"><Document><name>To work</name>"
                + "<Placemark><name>Head west</name><description>Go 2 km</description><Style><IconStyle><Icon>"
                + "<href>http://icons/w.png</href></Icon></IconStyle></Style><Point><coordinates>30.3,60.1,0</coordinates></Point></Placemark>"
                + "<Placemark><name>Arrive</name><description></description><Point><coordinates>30.1,60.1,0</coordinates></Point></Placemark>"
                + "<Placemark><name>Route</name><description>Distance: 2 km</description><GeometryCollection><LineString>"
                + "<coordinates>30.3,60.1,0 30.2,60.1,0\n30.1,60.1,0</coordinates></LineString></GeometryCollection></Placemark>"
                + "</Document></kml>";
        Road road = RoadProvider.getRoute(new ByteArrayInputStream(kml.getBytes(StandardCharsets.UTF_8)));
        assertEquals("To work", road.mName);
        // The route placemark's description, not a step's.
        assertEquals("Distance: 2 km", road.mDescription);
        // Three pairs, split across both the space and the newline.
        assertEquals(3, road.mRoute.length);
        assertEquals(30.2, road.mRoute[1][0], 1e-9);
        assertEquals(60.1, road.mRoute[1][1], 1e-9);
        // Only the two Point placemarks become steps, in document order.
        assertEquals(2, road.mPoints.length);
        assertEquals("Head west", road.mPoints[0].mName);
        assertEquals("Go 2 km", road.mPoints[0].mDescription);
        assertEquals("http://icons/w.png", road.mPoints[0].mIconUrl);
        assertEquals(60.1, road.mPoints[0].mLatitude, 1e-9);
        assertEquals(30.3, road.mPoints[0].mLongitude, 1e-9);
        // A placemark without an Icon keeps a null icon URL.
        assertNull(road.mPoints[1].mIconUrl);

        // Text that is not XML makes the parser throw, so getRoute returns null.
        assertNull(RoadProvider.getRoute(new ByteArrayInputStream("not kml".getBytes(StandardCharsets.UTF_8))));
    }
}
