/*
 * A list fragment that shows the rows of the messages content provider as chat-style bubbles and
 * lets the user inspect, copy or delete one. onActivityCreated builds the adapter and starts a
 * CursorLoader; onLoadFinished swaps each loaded cursor into the adapter, whose getView draws
 * every row. Tapping a row opens a context menu whose handler moves the adapter's cursor to that
 * row before reading it. addMessage writes a message by updating the row with the same time or
 * inserting a new one. activity and adapter are set in onActivityCreated, so the menu, loader and
 * add paths need that callback to have run first.
 */
package bravaro.GPS_Tag.fragments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import bravaro.GPS_Tag.R;
import bravaro.GPS_Tag.W_fullscrimg;
import bravaro.GPS_Tag.W_log;
import bravaro.GPS_Tag.W_map;
import bravaro.GPS_Tag.W_messages;
import bravaro.GPS_Tag.content_providers.MessagesCP;
import bravaro.utility.ImageLoader;

public class Messages extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	protected W_messages activity;
	/**
	 * Stays null; the adapter starts empty and receives its real cursor from the loader.
	 */
	protected Cursor cursor = null;
	protected MessagesCursorAdapter adapter;
	
	/**
	 * Item ids shared by onCreateContextMenu and onContextItemSelected to tell the three actions
	 * apart.
	 */
	private final int MENU_SHOW_INF = 0;
	private final int MENU_COPY_TEXT = 1;
	private final int MENU_REMOVE = 2;
	/**
	 * Picks the unit from floor(log base 1024 of size), e.g. 1536 gives 1.058, so group 1,
	 * 1536/1024 = 1.5 and "1.5 Kb". Zero or negative sizes return "0". Only five units exist, so
	 * group 5 (1024^5 bytes and up) would overrun the array.
	 */
	public static String readableFileSize(long size) {
	    String hrSize = "0";
	    if(size > 0){
		    final String[] units = new String[] { "b", "Kb", "Mb", "Gb", "Tb" };
		    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
		    hrSize = new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	    }
	    return hrSize;
	}
	
	/**
	 * The adapter is set before initLoader so onLoadFinished always has an adapter to swap the
	 * cursor into.
	 */
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (W_messages)getActivity();
		adapter = 
			new MessagesCursorAdapter(
					activity,
					R.layout.messages_item,
					cursor,
					new String[] { "time" },
					new int[] { R.id.time },
					0);
		setListAdapter(adapter);
		
		getLoaderManager().initLoader(0, null, this);

		ListView msgs_list = getListView();
		// The empty view comes from the activity layout, not the fragment's own view.
		msgs_list.setEmptyView(activity.findViewById(R.id.empty_list_view));
		msgs_list.setSelector(android.R.color.transparent);
		
		// Transparent dividers 10 px high, plus the 10 px top padding, leave even gaps around each
		// bubble.
		msgs_list.setDivider(getResources().getDrawable(android.R.color.transparent));
		msgs_list.setDividerHeight(10);
		msgs_list.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
		msgs_list.setPadding(0, 10, 0, 0);
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(getString(R.string.select_action));
		menu.add(0, MENU_SHOW_INF, 0, getString(R.string.show_information));
		menu.add(0, MENU_COPY_TEXT, 0, getString(R.string.copy_text));
		menu.add(0, MENU_REMOVE, 0, getString(R.string.remove_message));

		super.onCreateContextMenu(menu, v, menuInfo);
	}
	/**
	 * Every action first moves the adapter's shared cursor to menuInfo.position, since the cursor
	 * may sit on whatever row getView drew last.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    switch (item.getItemId()) {
	        case MENU_SHOW_INF:
	            Cursor cur = adapter.getCursor();
	            // point the cursor at the row the menu was opened for
	            if(menuInfo != null) cur.moveToPosition(menuInfo.position);
	            String text = cur.getString(cur.getColumnIndex("text"));
	            int len = 0;
	            if(text != null) len = text.length();
	            // position messages get -1 as their length
	            if(text != null && text.matches("[^\\|]*\\|[^\\|]*\\|[^\\|]*\\|[^\\|]*")) len = -1;
	            activity.showDialogInfo(cur.getInt(cur.getColumnIndex("sender")),
	            		cur.getLong(cur.getColumnIndex("time")),
	            		cur.getInt(cur.getColumnIndex("delivery_status")),
	            		cur.getLong(cur.getColumnIndex("delivery_time")),
	            		cur.getInt(cur.getColumnIndex("type")),
	            		len,
	            		cur.getString(cur.getColumnIndex("image")));
	            break;
	        case MENU_COPY_TEXT:
	        	if(menuInfo != null) adapter.getCursor().moveToPosition(menuInfo.position);
	        	ClipboardManager clipboard = (ClipboardManager)
	            		activity.getSystemService(Context.CLIPBOARD_SERVICE); 
	        	clipboard.setText(
	        			adapter.getCursor().getString(adapter.getCursor().getColumnIndex("text")));
	        	break;
	        case MENU_REMOVE:
	        	Cursor c = adapter.getCursor();
	        	if(menuInfo != null) c.moveToPosition(menuInfo.position);
	        	// The image file behind the row is deleted before the row itself; a missing path
	        	// or file is skipped.
	        	String str = c.getString(c.getColumnIndex("image"));
	        	if(str != null) {
	        		File img = new File(str);
	        		if(img.exists()) {
	        			img.delete();
	        		}
	        	}
	        	// The row is removed by the _id that the list reports for the clicked item.
	        	activity.getContentResolver().delete(MessagesCP.CONTENT_URI, "_id=?", new String[]{ String.valueOf(menuInfo.id) });
	        	activity.ShowToast(getString(R.string.msgs_succes_removed));
	        	break;
	        default:
	            return super.onContextItemSelected(item);
	    }
	    return true;
	}
	/**
	 * Clearing the image cache and redrawing makes every image row load its picture again after
	 * the configuration change.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		adapter.imageLoader.clearCache();
		adapter.notifyDataSetChanged();
	}
	/**
	 * The context menu is registered only around showContextMenu, so a plain tap opens it while
	 * the list is otherwise left unregistered.
	 */
	public void onListItemClick (ListView l, View v, int position, long theid) {
		super.onListItemClick(l, v, position, theid);
		registerForContextMenu(getListView());
			v.showContextMenu();
		unregisterForContextMenu(getListView() );
	}
	
	/**
	 * Draws every row itself in getView, so the from/to column binding passed to the base class is
	 * not what fills the row.
	 */
	private class MessagesCursorAdapter extends SimpleCursorAdapter {
		// Layout inflater for inflating views on demand 
		private final LayoutInflater mLayoutInflater; 
		// Layout ID for the list item, as passed to constructor 
		private final int mLayout; 
		
		/**
		 * Loaded once in the constructor and shared by all rows: inbox, delivered and undelivered
		 * outgoing icons.
		 */
		private final Drawable msg_inbox;
		private final Drawable msg_outbox_true;
		private final Drawable msg_outbox_false;
		
		private final Resources res;
		
		private final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm dd.MM.yyyy");
		
		/**
		 * Public so the fragment can clear its cache on configuration change.
		 */
		public ImageLoader imageLoader; 
		
		public MessagesCursorAdapter(Context context, int layout, Cursor c, 
									String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
	        // mContext is the field inherited from CursorAdapter.
	        mContext = context; 
	        mLayout = layout;
	        mLayoutInflater = LayoutInflater.from(mContext); 
	        res = context.getResources();
	        msg_inbox = res.getDrawable(R.drawable.msg_inbox);
	        msg_outbox_true = res.getDrawable(R.drawable.msg_outbox_true);
	        msg_outbox_false = res.getDrawable(R.drawable.msg_outbox_false);
	        imageLoader = new ImageLoader(activity.getApplicationContext());
		}
		/**
		 * Reuses a recycled row through the ViewHolder in its tag. If the cursor cannot move to
		 * the position, v is returned unchanged.
		 */
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			final View view;
			int sender;
			if (mCursor.moveToPosition(position)) {
				ViewHolder viewHolder;
				if (v == null) {
					view = mLayoutInflater.inflate(mLayout, null);
					
					viewHolder = new ViewHolder();
					viewHolder.sender_delivery = (ImageView) view.findViewById(R.id.sender_delivery);
					viewHolder.text = (TextView)view.findViewById(R.id.text);
					viewHolder.text2 = (TextView)view.findViewById(R.id.text2);
					viewHolder.image = (ImageView)view.findViewById(R.id.image);
					viewHolder.time = (TextView)view.findViewById(R.id.time);
					
					view.setTag(viewHolder);
				} else {
					view = v;
					viewHolder = (ViewHolder) view.getTag();
				}
				sender = mCursor.getInt(mCursor.getColumnIndex("sender"));
				// Sender 0 is an incoming message; any other value is outgoing, styled by whether
				// delivery_status is nonzero.
				if(sender == 0){
					viewHolder.sender_delivery.setImageDrawable(msg_inbox);
					view.setBackgroundResource(R.drawable.message_shape_inbox_selector);
				} else {
					int delivery_st = mCursor.getInt(mCursor.getColumnIndex("delivery_status"));
					if(delivery_st != 0) {
						viewHolder.sender_delivery.setImageDrawable(msg_outbox_true);
						view.setBackgroundResource(R.drawable.message_shape_outbox_true_selector);
		
					} else {
						viewHolder.sender_delivery.setImageDrawable(msg_outbox_false);
						view.setBackgroundResource(R.drawable.message_shape_outbox_false_selector);
					}
				}
				// Type 0 is a text message, which may be a position message; any other type is
				// shown as an image.
				int type_ms = mCursor.getInt(mCursor.getColumnIndex("type"));
				if(type_ms == 0) {
					String txt = mCursor.getString(mCursor.getColumnIndex("text"));
					if(txt.matches("[^\\|]*\\|[^\\|]*\\|[^\\|]*\\|[^\\|]*")) {
						// split drops trailing empty fields, e.g. "1|2|3|" gives three parts and
						// "1|2||" two, so the missing fields are filled with "-". An input like
						// "|||" gives no parts and falls back to {"0","0","-","-"}.
						String [] mas_txt = txt.split("\\|");
						if(mas_txt.length != 4){
							int len = mas_txt.length;
							if(len > 4 || len < 2) {
								mas_txt = new String[]{"0", "0", "-", "-"};
							} else {
								if(len == 3) mas_txt = new String[]{mas_txt[0], mas_txt[1], mas_txt[2], "-"};
								else if(len == 2) mas_txt = new String[]{mas_txt[0], mas_txt[1], "-", "-"};
							}
						}
						// Only fields 2 and 3 are shown, as title and text; fields 0 and 1 travel
						// only in the link's tag.
						String pos_txt = getString(R.string.title_c) + " "+ mas_txt[2] + "\n" +
								getString(R.string.text_c) + " " + mas_txt[3];
						viewHolder.text.setText(pos_txt);
						// Recycled views may still hold a picture from an image row, so it is
						// cleared and hidden.
						viewHolder.image.setImageBitmap(null);
						viewHolder.image.setVisibility(View.GONE);
						viewHolder.text2.setVisibility(View.VISIBLE);
						
						SpannableString content = new SpannableString(getString(R.string.show_on_map));
						content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
						viewHolder.text2.setText(content);
						// The four fields are rejoined with '#'. The click handler re-splits on
						// '#' and opens the map only for four parts, so a field that contains '#'
						// or trailing empty fields makes the link do nothing.
						viewHolder.text2.setTag(mas_txt[0] + "#" + mas_txt[1] + "#" + mas_txt[2] + "#" + mas_txt[3]);
						viewHolder.text2.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								String pos[] = ((String)v.getTag()).split("#");
								if(pos.length == 4) {
									Intent intent = new Intent(v.getContext(), W_map.class);
									// The map screen receives the whole '#'-joined string as its
									// "position" extra.
									intent.putExtra("position", (String)v.getTag());
									startActivity(intent);
								}
							}
						});
					} else {
						viewHolder.text.setText(txt);
						viewHolder.image.setImageBitmap(null);
						viewHolder.image.setVisibility(View.GONE);
						viewHolder.text2.setVisibility(View.GONE);
					}
				} else {
					viewHolder.image.setVisibility(View.VISIBLE);
					// The image path goes into the tag so the click handler can read it without
					// the cursor, which by then may point at another row.
					viewHolder.image.setTag(mCursor.getString(mCursor.getColumnIndex("image")));
					viewHolder.image.setOnClickListener(new View.OnClickListener() {
							
						@Override
						public void onClick(View v) { 
							Intent intent = new Intent(v.getContext(), W_fullscrimg.class);
							intent.putExtra("path", (String)v.getTag());				
							startActivity(intent);
						}
					});
					imageLoader.DisplayImage(mCursor.getString(mCursor.getColumnIndex("image")), viewHolder.image);
					viewHolder.text2.setVisibility(View.GONE);
					// Shows the file name and its readable size, e.g. "photo.jpg (1.5 Kb)".
					viewHolder.text.setText(
							mCursor.getString(mCursor.getColumnIndex("image_name")) + " (" +
							readableFileSize(mCursor.getLong(mCursor.getColumnIndex("image_size")))+")\n");
				}
				// Time is stored as epoch milliseconds, which is what Date takes.
				long t = mCursor.getLong(mCursor.getColumnIndex("time"));
				viewHolder.time.setText(formatter.format(new Date(t)));
			} else {
				view = v;
			}
			return view;
		}
	}
	/**
	 * Holds a row's child views so findViewById runs only when a row is first inflated.
	 */
	private final static class ViewHolder {
		public ImageView sender_delivery;
		public TextView text;
		public TextView text2;
		public ImageView image;
		public TextView time;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// _id must be in the projection because CursorAdapter and the delete path rely on it.
		String[] projection = {"_id", "sender", "text",
				"time", "delivery_status", "type",
				"image", "delivery_time", "image_name",
				"image_size"};
		// No selection and no sort order: all rows, in the provider's default order.
		CursorLoader cursorLoader = new CursorLoader(activity, MessagesCP.CONTENT_URI, projection, null, null, null);  
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The loader owns both the new and the old cursor, so the old one is swapped out rather
		// than closed here.
		adapter.swapCursor(data);		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader releases the cursor.
		adapter.swapCursor(null);	
		
	}
	/**
	 * Returns false when insert returns null or any call throws. The update runs first, so a
	 * message whose time matches existing rows overwrites them instead of adding a duplicate, and
	 * all rows with that time are changed.
	 */
	protected boolean addMessage(int sender, String text, long time, boolean delivery_status,
			int type, String image, long delivery_time, String image_name, long image_size) {
		ContentResolver contentResolver = activity.getContentResolver();  
		ContentValues values = new ContentValues(); 
		
		boolean success = true;
		
		values.put("sender", sender);
		values.put("text", text);
		values.put("time", time);
		// The boolean goes into ContentValues as a Boolean; its stored form is up to the provider.
		values.put("delivery_status", delivery_status);
		values.put("type", type);
		values.put("image", image);
		values.put("delivery_time", delivery_time);
		values.put("image_name", image_name);
		values.put("image_size", image_size);
		String where = "time = '" + time + "'";
		try {
			if(contentResolver.update(MessagesCP.CONTENT_URI, values, where, null) == 0) {
				if(contentResolver.insert(MessagesCP.CONTENT_URI, values) == null) success = false;
			}
		} catch (Exception ex) {
			W_log.d(ex);
			success = false;
		}
		return success;
	} 
}
