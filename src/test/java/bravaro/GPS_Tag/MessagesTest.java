/*
 * Robolectric tests for the messages screen, its list of rows from the messages content provider,
 * and the quick message dialog. Rows come from two places: some are inserted straight into the
 * provider by row, and others are sent or received through the service, the server and the server
 * log inherited from ServerTest. The list fills in after a delay, so the tests poll the fragment's
 * list adapter until the expected count appears, and only then build row views to check their
 * text. The tests cover sending and receiving text, the quick message dialog, the context menu
 * actions, remove all with its image and cache cleanup, position rows parsed from pipe-separated
 * text, and the file size formatting.
 */
package bravaro.GPS_Tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import bravaro.GPS_Tag.content_providers.MessagesCP;
import bravaro.GPS_Tag.fragments.Messages;

/** The messages screen, its list from the messages store, and the quick message dialog. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends ServerTest {
    /**
     * Folder that picture rows point into; it is emptied before each test.
     */
    static final File IMAGES = new File("/sdcard/.GPS Tag/images");
    /**
     * Thumbnail cache folder: a test expects exactly one file here after one thumbnail is shown
     * and none after remove all.
     */
    static final File CACHE = new File("/sdcard/.GPS Tag/cache");

    @Before
    public void setUp() {
        // Only the direct children are deleted, so each test starts with empty folders and the
        // cache file count starts at zero; a folder that doesn't exist gives an empty array and
        // nothing happens.
        for (File dir : new File[] { IMAGES, CACHE })
            for (File f : dir.exists() ? dir.listFiles() : new File[0])
                f.delete();
    }

    /** A row as W_service, W_messages and W_send_img write them. */
    static void row(int sender, String text, boolean delivered, int type, String image, long size) {
        // Inserts one message row directly, skipping the service; sender 1 shows as outbox in the
        // info dialog, type 1 marks a picture row, and size is the file's byte count.
        ContentValues values = new ContentValues();
        values.put("sender", sender);
        values.put("text", text);
        // System.nanoTime keeps increasing, so rows inserted one after another get increasing
        // times, in the order the tests expect to see them listed.
        values.put("time", System.nanoTime());
        values.put("delivery_status", delivered);
        values.put("type", type);
        values.put("image", image);
        // An undelivered row keeps a delivery time of zero.
        values.put("delivery_time", delivered ? System.currentTimeMillis() : 0);
        // Only the last path segment is stored, so "/sdcard/.GPS Tag/images/photo.jpg" gives
        // "photo.jpg", which the picture row shows next to its size.
        values.put("image_name", image == null ? null : new File(image).getName());
        values.put("image_size", size);
        Host.app().getContentResolver().insert(MessagesCP.CONTENT_URI, values);
    }

    /**
     * Waits up to 5 s for the fragment to set its list adapter, because reading the list earlier
     * would find no adapter.
     */
    private static ListView list(W_messages screen) {
        Host.waitFor("the list", 5000, () -> screen.frameMsg.getListAdapter() != null);
        return screen.frameMsg.getListView();
    }

    private static void waitForRows(W_messages screen, int count) {
        // The adapter only picks up provider changes after a delay, so the count is polled for up
        // to 10 s instead of being asserted at once.
        Host.waitFor(count + " rows", 10000, () -> list(screen).getAdapter().getCount() == count);
    }

    private static View rowView(W_messages screen, int position) {
        // A null convertView makes the adapter inflate and bind a fresh row on each call, so any
        // view fetched before a change keeps its old text.
        return list(screen).getAdapter().getView(position, null, list(screen));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Cursor rows() {
        // The projection order fixes the column indexes: 0 sender, 1 text, 2 delivery_status, and
        // the delivery wait reads index 2.
        return Host.app().getContentResolver().query(MessagesCP.CONTENT_URI,
                new String[] { "sender", "text", "delivery_status" }, null, null, null);
    }

    @Test
    public void textsTravelBothWaysThroughTheScreen() {
        // The service is started before the screen is built, and the screen then waits for its
        // connected flag before the test sends anything.
        startService();
        W_messages screen = Robolectric.buildActivity(W_messages.class).setup().get();
        Host.waitFor("bound", 5000, () -> screen.connected);
        // The empty-list view shows while the store has no rows.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_list_view).getVisibility());

        ((TextView) screen.findViewById(R.id.new_msg)).setText("Hi server");
        screen.findViewById(R.id.button_send).performClick();
        // Sending puts one outgoing row in the store, and its delivery_status later turns to 1
        // when the message has reached the server.
        waitForRows(screen, 1);
        Host.waitFor("delivered", 20000, () -> {
            Cursor c = rows();
            boolean delivered = c.moveToFirst() && c.getInt(2) == 1;
            c.close();
            return delivered;
        });
        // The server logs each incoming text as "unit1 message: " followed by the text.
        assertTrue(serverLog.toString().contains("unit1 message: Hi server"));
        // "Hi server" has 9 characters and appears in the queued toast in full.
        assertEquals(String.format(screen.getString(R.string.msg_queued), "Hi server"), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(screen.findViewById(android.R.id.content), R.id.new_msg));
        assertEquals("Hi server", text(rowView(screen, 0), R.id.text));

        server.message("Hello unit");
        waitForRows(screen, 2);
        // A message pushed by the server becomes the second row, after the sent one.
        assertEquals("Hello unit", text(rowView(screen, 1), R.id.text));
        assertEquals(View.GONE, screen.findViewById(R.id.empty_list_view).getVisibility());
    }

    @Test
    public void quickMessageDialogStartedByItsOwnIntentSendsThroughTheService() {
        startService();
        Intent intent = new Intent("bravaro.GPS_Tag.W_send_msg");
        // The action is resolved through the package manager, so the test depends on some activity
        // in the manifest answering "bravaro.GPS_Tag.W_send_msg".
        intent.setClassName(Host.app(), Host.app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        W_send_msg dialog = Robolectric.buildActivity(W_send_msg.class, intent).setup().get();
        Host.waitFor("bound", 5000, () -> dialog.connected);

        ((TextView) dialog.findViewById(R.id.editText_msg)).setText("A message longer than twenty characters");
        dialog.findViewById(R.id.button_send).performClick();
        Host.waitFor("message at server", 20000,
                () -> serverLog.toString().contains("unit1 message: A message longer than twenty characters"));
        assertTrue(dialog.isFinishing());
        // The toast keeps only the first 20 characters and adds "...", so the 39-character text
        // becomes "A message longer tha...".
        assertEquals(String.format(dialog.getString(R.string.msg_queued), "A message longer tha..."),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a menu item whose menu info carries a list position and row id, the way a long press
     * would, so the fragment can be driven without a real context menu; the target view is left
     * null. Item ids 0, 1 and 2 open the info dialog, copy and remove.
     */
    private static RoboMenuItem contextItem(int id, int position, long rowId) {
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, rowId);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    @Test
    public void listRowsContextMenuAndRemoveAll() throws Exception {
        // Writes a real 400 by 300 image so the picture row has a file to make a thumbnail from.
        File image = Host.photo(new File(IMAGES, "photo.jpg"), 400, 300);
        row(1, "Hello", true, 0, null, 0);
        // Latitude, longitude, title and text separated by "|" make a position row rather than
        // plain text.
        row(0, "55.1|37.2|Home|Dinner", false, 0, null, 0);
        row(1, "", false, 1, image.getPath(), 1536);
        W_messages screen = Robolectric.buildActivity(W_messages.class).setup().get();
        waitForRows(screen, 3);
        Messages fragment = screen.frameMsg;
        ListView list = list(screen);

        View position = rowView(screen, 1);
        // The position row shows its title and its text on two labelled lines, with the
        // coordinates kept out of the text.
        assertEquals(screen.getString(R.string.title_c) + " Home\n" + screen.getString(R.string.text_c) + " Dinner",
                text(position, R.id.text));
        assertEquals(screen.getString(R.string.show_on_map), text(position, R.id.text2));
        position.findViewById(R.id.text2).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(W_map.class.getName(), map.getComponent().getClassName());
        // The map link joins the four fields with "#" in the "position" extra.
        assertEquals("55.1#37.2#Home#Dinner", map.getStringExtra("position"));

        View picture = rowView(screen, 2);
        // A picture row with empty text shows its file name and readableFileSize(1536) = "1.5 Kb",
        // followed by a newline.
        assertEquals("photo.jpg (1.5 Kb)\n", text(picture, R.id.text));
        ImageView thumbnail = picture.findViewById(R.id.image);
        // The thumbnail loads in the background; it ends up narrower than the 400-pixel source and
        // leaves one file in the cache.
        Host.waitFor("thumbnail", 10000, () -> thumbnail.getDrawable() != null);
        assertTrue(thumbnail.getDrawable().getIntrinsicWidth() < 400);
        assertEquals(1, CACHE.listFiles().length);

        fragment.onContextItemSelected(contextItem(0, 0, list.getItemIdAtPosition(0)));
        // Running the main looper until idle lets the dialog fragment's transaction commit, so the
        // fragment can be found by its "dialog" tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment info = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog");
        View dialog = info.getView();
        assertEquals(" " + screen.getString(R.string.outbox), text(dialog, R.id.type_c));
        assertEquals(" " + screen.getString(R.string.delivered), text(dialog, R.id.delivery_status));
        assertEquals(" " + screen.getString(R.string.text_sm), text(dialog, R.id.content_type));
        // Row 0 is "Hello": sender 1 shows as outbox, delivered is true, type 0 is text, and its
        // length is 5 symbols.
        assertEquals(" 5 " + screen.getString(R.string.symbols), text(dialog, R.id.message_length));

        fragment.onContextItemSelected(contextItem(1, 0, list.getItemIdAtPosition(0)));
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        fragment.onContextItemSelected(contextItem(2, 0, list.getItemIdAtPosition(0)));
        // Removing row 0 shows a toast, and the position row moves up to position 0.
        assertEquals(screen.getString(R.string.msgs_succes_removed), ShadowToast.getTextOfLatestToast());
        waitForRows(screen, 2);
        assertEquals(screen.getString(R.string.title_c) + " Home\n" + screen.getString(R.string.text_c) + " Dinner",
                text(rowView(screen, 0), R.id.text));

        shadowOf(screen).clickMenuItem(R.id.remove_all);
        // Remove all asks first and deletes only after the positive button; it clears the rows,
        // the image file the rows point to, and the cached thumbnails.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForRows(screen, 0);
        assertFalse(image.exists());
        assertEquals(0, CACHE.listFiles().length);
    }

    @Test
    public void positionRowsAndFileSizes() {
        // Empty title and text fields show as "-", and the map tag carries "-" in their place.
        row(0, "55.1|37.2||", false, 0, null, 0);
        // With all four fields empty, the coordinates in the map tag become 0.
        row(0, "|||", false, 0, null, 0);
        row(0, "55.1|37.2|Home|", false, 0, null, 0);
        // Three fields are not a position: the raw text is shown and the map link is hidden.
        row(0, "a|b|c", false, 0, null, 0);
        W_messages screen = Robolectric.buildActivity(W_messages.class).setup().get();
        waitForRows(screen, 4);
        String title = screen.getString(R.string.title_c) + " ";
        String text = "\n" + screen.getString(R.string.text_c) + " ";
        assertEquals(title + "-" + text + "-", text(rowView(screen, 0), R.id.text));
        assertEquals("55.1#37.2#-#-", rowView(screen, 0).findViewById(R.id.text2).getTag());
        assertEquals("0#0#-#-", rowView(screen, 1).findViewById(R.id.text2).getTag());
        assertEquals(title + "Home" + text + "-", text(rowView(screen, 2), R.id.text));
        assertEquals("a|b|c", text(rowView(screen, 3), R.id.text));
        assertEquals(View.GONE, rowView(screen, 3).findViewById(R.id.text2).getVisibility());

        // Zero gives "0" with no unit; below 1024 the count stays in bytes with digit grouping;
        // larger values divide by 1024 per unit with at most one decimal, so 1536 gives 1.5 Kb and
        // 2^31 (only possible as a long) gives 2 Gb.
        assertEquals("0", Messages.readableFileSize(0));
        assertEquals("1,023 b", Messages.readableFileSize(1023));
        assertEquals("1 Kb", Messages.readableFileSize(1024));
        assertEquals("1.5 Kb", Messages.readableFileSize(1536));
        assertEquals("1 Mb", Messages.readableFileSize(1048576));
        assertEquals("2 Gb", Messages.readableFileSize(2147483648L));
    }
}
