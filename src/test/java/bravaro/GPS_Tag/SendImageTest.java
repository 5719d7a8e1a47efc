/*
 * Tests the send image screen, W_send_img, with a picked file, the stock camera app and its own
 * W_camera activity, plus the full-screen image viewer. Each successful path ends with a type 1
 * row in the messages store whose image is a file under /sdcard/.GPS Tag/images, and with the
 * screen finishing. setUp sets the packet size before starting the service, then waits until the
 * screen is bound. Picker and camera results are fed back with receiveResult on the intent the
 * screen started. One test follows the image all the way to the server's received folder, the
 * notification and the send count.
 */
package bravaro.GPS_Tag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import bravaro.GPS_Tag.content_providers.MessagesCP;

/** Send image from a file, the stock camera and the own camera, and the full-screen image. */
@RunWith(RobolectricTestRunner.class)
public class SendImageTest extends ServerTest {
    private W_send_img screen;

    @Before
    public void setUp() {
        // The packet size is set before the service starts, so the 640 by 480 photo is sent to the
        // server in parts.
        Host.prefs("SETIINGS").edit().putInt("img_packet_size", 4000).commit();
        startService();
        screen = Robolectric.buildActivity(W_send_img.class).setup().get();
        Host.waitFor("bound", 5000, () -> screen.connected);
    }

    private void click(String key) {
        W_icon_pref entry = (W_icon_pref) screen.findPreference(key);
        // Calls the preference entry's click listener directly, as a tap on it would.
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
    }

    private static Cursor imageRow() {
        // Projection indexes: 0 sender, 1 type, 2 image, 3 image_name, 4 image_size, 5
        // delivery_status; only type 1 (picture) rows are returned.
        return Host.app().getContentResolver().query(MessagesCP.CONTENT_URI,
                new String[] { "sender", "type", "image", "image_name", "image_size", "delivery_status" },
                "type = ?", new String[] { "1" }, null);
    }

    @Test
    public void imageFromFileIsQueuedSentInPartsAndMarkedDelivered() throws Exception {
        // The source lies outside the images folder, so a row pointing into that folder shows the
        // file was copied there.
        File source = Host.photo(new File("target/gallery/holiday.jpg"), 640, 480);
        click("Send from file");
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The file picker is opened through a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));

        Host.waitFor("queued", 5000, () -> screen.isFinishing());
        // The toast is posted to the main looper, so the looper is run until idle before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.format(screen.getString(R.string.img_queued), "holiday.jpg"), ShadowToast.getTextOfLatestToast());
        Cursor row = imageRow();
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(0));
        assertEquals("/sdcard/.GPS Tag/images/holiday.jpg", row.getString(2));
        // image_size holds the source file's length in bytes.
        assertEquals(source.length(), row.getLong(4));
        row.close();

        Host.waitFor("delivered", 20000, () -> {
            Cursor c = imageRow();
            boolean delivered = c.moveToFirst() && c.getInt(5) == 1;
            c.close();
            return delivered;
        });
        // The parts reassembled by the server must match the source byte for byte.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(received, "holiday.jpg").toPath()));
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // On delivery, notification 7 carries the delivered text with the file name.
        assertEquals(String.format(screen.getString(R.string.delivered_long_i), "holiday.jpg"),
                shadowOf(nm).getNotification(7).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, Host.prefs("STATISTICS").getLong("send_img_count", 0));
    }

    @Test
    public void pickedUriWithoutAPathRowIsReadFromItsOwnPath() throws Exception {
        File source = Host.photo(new File("target/gallery/shared.jpg"), 320, 240);
        // A content URI whose path is the file's own path; the resolver returns a cursor with a
        // DATA column but no rows, so the screen must use the URI's path instead.
        Uri uri = Uri.parse("content://files" + source.getAbsolutePath());
        RoboCursor noRow = new RoboCursor();
        noRow.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        noRow.setResults(new Object[0][]);
        shadowOf(Host.app().getContentResolver()).setCursor(uri, noRow);
        click("Send from file");
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));

        Host.waitFor("queued", 5000, () -> screen.isFinishing());
        Cursor row = imageRow();
        assertTrue(row.moveToFirst());
        assertEquals("/sdcard/.GPS Tag/images/shared.jpg", row.getString(2));
        row.close();
    }

    @Test
    public void missingFileOffersAnotherPick() {
        click("Send from file");
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // A URI for a file that doesn't exist brings up the file_not_image dialog instead of
        // queuing anything.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("target/gallery/missing.jpg"))));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.file_not_image), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the chooser again, and no picture row was written.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        Cursor row = imageRow();
        assertEquals(0, row.getCount());
        row.close();
    }

    @Test
    public void pictureFromStockCameraIsSavedAndQueued() {
        click("Send from camera");
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The stock camera returns only a bitmap in the "data" extra; the screen saves it as a
        // file named with digits and ".jpg" in the images folder.
        Intent data = new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, data);

        Host.waitFor("queued", 5000, () -> screen.isFinishing());
        Cursor row = imageRow();
        assertTrue(row.moveToFirst());
        assertTrue(row.getString(2).matches("/sdcard/\\.GPS Tag/images/\\d+\\.jpg"));
        assertTrue(new File(row.getString(2)).exists());
        row.close();
    }

    @Test
    public void ownCameraSavesWhatItTakesAndReturnsThePath() {
        // With use_stock_camera_app off, the camera entry starts W_camera instead of the capture
        // intent.
        Host.prefs("SETIINGS").edit().putBoolean("use_stock_camera_app", false).commit();
        click("Send from camera");
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(W_camera.class.getName(), capture.intent.getComponent().getClassName());

        W_camera camera = Robolectric.buildActivity(W_camera.class, capture.intent).setup().get();
        SurfaceView surface = camera.findViewById(R.id.svCameraView);
        // No real surface exists, so the holder callbacks are called by hand to make the screen
        // open and set up the camera.
        camera.surfaceCreated(surface.getHolder());
        camera.surfaceChanged(surface.getHolder(), 0, 480, 640);
        ((CheckBox) camera.findViewById(R.id.chkAutofocus)).setChecked(true);
        camera.findViewById(R.id.imageButton1).performClick();
        Camera device = ReflectionHelpers.getField(camera, "camera"); // the device the screen opened
        assertTrue(shadowOf(device).hasRequestedAutoFocus());
        shadowOf(device).invokeAutoFocusCallback(true, device);

        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The saved path comes back in the "picture" extra of the result.
        String path = shadowOf(camera).getResultIntent().getStringExtra("picture");
        assertTrue(path.matches("/sdcard/\\.GPS Tag/images/\\d+\\.jpg"));
        assertTrue(new File(path).exists());

        // The camera's result is passed back to the send screen, which queues the file at that
        // exact path.
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        Host.waitFor("queued", 5000, () -> screen.isFinishing());
        Cursor row = imageRow();
        assertTrue(row.moveToFirst());
        assertEquals(path, row.getString(2));
        row.close();
    }

    @Test
    public void ownCameraThatCannotSaveReturnsNoPicture() throws Exception {
        File images = new File("/sdcard/.GPS Tag/images");
        // The real images folder is moved aside so the test can put a plain file where the folder
        // was.
        File aside = new File("/sdcard/.GPS Tag/images.aside");
        images.mkdirs();
        assertTrue(images.renameTo(aside));
        try {
            Files.write(images.toPath(), new byte[0]); // a file where the folder should be, so saving fails
            Host.prefs("SETIINGS").edit().putBoolean("use_stock_camera_app", false).commit();
            click("Send from camera");
            W_camera camera = Robolectric.buildActivity(W_camera.class,
                    shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
            camera.surfaceCreated(((SurfaceView) camera.findViewById(R.id.svCameraView)).getHolder());
            camera.findViewById(R.id.imageButton1).performClick();

            assertTrue(camera.isFinishing());
            // When saving fails, the camera finishes with RESULT_CANCELED and no picture path.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        } finally {
            // The placeholder file is deleted and the folder moved back, so later tests find the
            // images folder again.
            images.delete();
            aside.renameTo(images);
        }
    }

    @Test
    public void fullScreenImageShowsTheFile() throws Exception {
        File picture = Host.photo(new File("target/gallery/full.jpg"), 320, 200);
        // The viewer gets the file through the "path" extra.
        W_fullscrimg full = Robolectric.buildActivity(W_fullscrimg.class,
                new Intent(Host.app(), W_fullscrimg.class).putExtra("path", picture.getPath())).setup().get();
        ImageView view = full.findViewById(R.id.full_scr_image);
        assertEquals(ImageView.ScaleType.FIT_XY, view.getScaleType());
        // The drawable keeps the source's 320 by 200 size, while FIT_XY stretches it to fill the
        // view.
        assertEquals(320, view.getDrawable().getIntrinsicWidth());
        assertEquals(200, view.getDrawable().getIntrinsicHeight());
    }
}
