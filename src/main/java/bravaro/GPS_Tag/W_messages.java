/*
 * Displays the conversation, lets the user type a text message and hands it to the bound W_service
 * for sending, and offers a menu action that wipes every stored message together with the cache
 * and image folders. The activity binds to W_service in onCreate only if the service is already
 * running, and the ServiceConnection callbacks keep w_service and the connected flag current. A
 * send goes from the button click to a progress dialog, then to a worker thread that stores the
 * row through addMessage and queues the packet, and finally to a Handler that shows the outcome on
 * the UI thread. Both onCreate and onDestroy reset the newMsgsCount counter kept in the STATISTICS
 * preferences. InfDialogFragment renders the details of a single message from the values packed
 * into its arguments.
 */
package bravaro.GPS_Tag;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import bravaro.GPS_Tag.content_providers.MessagesCP;
import bravaro.GPS_Tag.fragments.Messages;

public class W_messages extends FragmentActivity {
    
    /**
     * Assigned only in onServiceConnected and never cleared, so code may use it only while
     * connected is true, which the sending thread checks first.
     */
    W_service w_service;
    
    // флаг подключенности к сервису ws
    boolean connected = false;
    // Set when onCreate asks for the bind, which onDestroy releases even if no binder arrived.
    private boolean bound = false;
    
    /**
     * Recreated on every send click, which runs on the UI thread, so handleMessage runs there too;
     * the worker thread posts 1 for a queued message and 0 for any failure.
     */
    private Handler handler;
    /**
     * Shown before the worker thread starts; the worker dismisses it on each of its three branches
     * before posting the result.
     */
    private ProgressDialog dialog;
     
    /**
     * Taken from the layout by the id msg_fragment, so it can only be found after setContentView.
     */
    protected Messages frameMsg;
    
    /**
     * Set in onCreate; addMessage and the remove-all handler both rely on it, and both run only
     * after onCreate has finished.
     */
    private ContentResolver contentResolver;
    
    // для обработки отправки текстового сообщения
    private Button button_send;
    
    /**
     * Read by the worker thread to get the text to send, and again by the handler to build the
     * confirmation toast, so the field must still hold that text until the handler clears it.
     */
    private TextView new_msg;
    
    /**
     * The binder is cast to W_service.LocalBinder, so this connection only works with the
     * in-process service that returns that binder type.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // Получение запрошенного сервиса через созданный IBinder
            W_service.LocalBinder binder = (W_service.LocalBinder) service;
            w_service = binder.getService();
            connected = true;
        }

        // Only the flag is cleared; w_service keeps its old reference, so every use of it must go
        // through connected.
        public void onServiceDisconnected(ComponentName arg0) {
            connected = false;
        }
    };
    
    public void ShowToast(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    
    // показать диалоговое окно с информацией о сообщении
    public void showDialogInfo(int sender, long time, int delivery_status, long delivery_time, int type, int length, String image){
        // Values travel in the fragment's argument bundle, so the fragment manager can rebuild the
        // dialog after a configuration change without calling this method again.
        DialogFragment newFragment = InfDialogFragment.newInstance(sender, time, delivery_status, delivery_time, type, length, image);
        newFragment.show(getSupportFragmentManager(), "dialog");
    }
        
    /**
     * Static, so the fragment manager can re-instantiate it without an outer activity instance;
     * every value it shows comes from getArguments.
     */
    public static class InfDialogFragment extends DialogFragment {
        /**
         * Formats as hours:minutes followed by day.month.year, and is used only in onCreateView on
         * the UI thread.
         */
        private final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm dd.MM.yyyy");
        
        static InfDialogFragment newInstance(int sender, long time, int delivery_status, long delivery_time, int type, int length, String image) {
            InfDialogFragment idf = new InfDialogFragment();
                    
            Bundle args = new Bundle();
            args.putInt("sender", sender);
            args.putLong("time", time);
            args.putInt("delivery_status", delivery_status);
            args.putLong("delivery_time", delivery_time);
            args.putInt("type", type);
            args.putInt("length", length);
            args.putString("image", image);
            idf.setArguments(args);
            
            return idf;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.message_dialog, container, false);
            Bundle args_ = getArguments();
            
            TextView type_c = (TextView) v.findViewById(R.id.type_c);
            TextView time_c = (TextView) v.findViewById(R.id.time_c);
            TextView content_type = (TextView) v.findViewById(R.id.content_type);
            
            // The stored time is milliseconds since the epoch, which Date takes directly.
            time_c.setText(" " + formatter.format(new Date(args_.getLong("time"))));
            
            // Sender 0 marks an incoming message; any other value is shown as outgoing, and only
            // outgoing messages get the delivery rows made visible.
            if(args_.getInt("sender") == 0)
                type_c.setText(" " + getString(R.string.inbox));
            else{
                type_c.setText(" " + getString(R.string.outbox));
                
                LinearLayout delivery_status_ll = (LinearLayout) v.findViewById(R.id.delivery_status_ll);
                delivery_status_ll.setVisibility(View.VISIBLE);
                
                TextView delivery_status = (TextView) v.findViewById(R.id.delivery_status);
                
                // Status 0 means not delivered; any other value counts as delivered and also
                // reveals the delivery time row.
                if(args_.getInt("delivery_status") == 0){
                    delivery_status.setText(" " + getString(R.string.not_delivered));
                }
                else{
                    delivery_status.setText(" " + getString(R.string.delivered));
                    
                    LinearLayout delivery_time_ll = (LinearLayout) v.findViewById(R.id.delivery_time_ll);
                    delivery_time_ll.setVisibility(View.VISIBLE);
                    
                    TextView delivery_time = (TextView) v.findViewById(R.id.delivery_time);
                    delivery_time.setText(" " +formatter.format(new Date(args_.getLong("delivery_time"))));
                }
            }
            
            // Content is chosen from type and length: type 0 with length -1 is a position, type 0
            // with any other length is text (length 12 shows " 12" followed by the symbols
            // string), and any nonzero type is an image whose path is displayed.
            if(args_.getInt("type") == 0){
                if(args_.getInt("length") != -1){
                    content_type.setText(" " + getString(R.string.text_sm));
                    
                    LinearLayout message_length_ll = (LinearLayout) v.findViewById(R.id.message_length_ll);
                    message_length_ll.setVisibility(View.VISIBLE);
                    
                    TextView message_length = (TextView) v.findViewById(R.id.message_length);
                    message_length.setText(" " + args_.getInt("length") + " " + getString(R.string.symbols));
                }
                else{
                    content_type.setText(" " + getString(R.string.position_sm));
                }
            }
            else{
                content_type.setText(" " + getString(R.string.image_sm));
                
                LinearLayout image_path_ll = (LinearLayout) v.findViewById(R.id.image_path_ll);
                image_path_ll.setVisibility(View.VISIBLE);
                
                TextView image_path = (TextView) v.findViewById(R.id.image_path);
                image_path.setText(" " + args_.getString("image"));
            }
            
            // The only way out of the dialog from its own layout; it dismisses the dialog hosted
            // by this fragment.
            Button close_dialog = (Button) v.findViewById(R.id.close_dialog);
            close_dialog.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    getDialog().dismiss();

                }
            });
            
            return v;
        }
    }
    
    /**
     * Clears the unread counter again on leaving, writing only when it is nonzero so a zero
     * counter causes no preference commit.
     */
    protected void onDestroy() {
        SharedPreferences statistics_s = getSharedPreferences("STATISTICS", Activity.MODE_PRIVATE);
        
        if(statistics_s.getInt("newMsgsCount", 0) != 0){
            SharedPreferences.Editor edit = statistics_s.edit();
            edit.putInt("newMsgsCount", 0);
            edit.commit();
        }
        
        super.onDestroy();
        // Unbinds whenever onCreate asked for the bind, whether or not the binder arrived or is
        // still connected.
        if(bound){
            unbindService(mConnection);
            connected = false;
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates messages_menu; returning true makes the menu visible.
        inflater.inflate(R.menu.messages_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b_ret = true;
        switch (item.getItemId()) {
            // The confirmation cannot be cancelled with back, so the user must answer yes or no.
            case R.id.remove_all:
                
                
                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setTitle(getString(R.string.remove_all_dialog));
                
                alert.setCancelable(false);

                alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        
                        // The delete passes no selection, so the provider is asked to remove every
                        // row of MessagesCP.
                        W_log.d("Removing all messages from messages menu");
                        
                        // Удаляем все сообщения
                        contentResolver.delete(MessagesCP.CONTENT_URI, null, null);
                        
                        // Очищаем кэш, а затем папку с изображениями
                        File cache = new File("/sdcard/.GPS Tag/cache");
                        
                        // listFiles returns null when the folder is missing or is not a directory,
                        // and the images folder is only listed inside this branch, so a null cache
                        // listing leaves the images untouched.
                        File[] files = cache.listFiles();
                        
                        if(files != null){
                            for (File f : files) {
                                // File.delete does not recurse and its result is ignored, so only
                                // plain files and empty subfolders disappear.
                                f.delete();
                            }
                            
                            W_log.d("Cleared files cash");
                        
                            cache = new File("/sdcard/.GPS Tag/images");
                            
                            files = cache.listFiles();
                            if(files != null){
                                for (File f : files) {
                                    f.delete();
                                }
                                
                                W_log.d("Cleared files images");
                            }
                        }
                    }
                });

                alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Canceled.
                    }
                });
            
                alert.create();
                alert.show();
                break;

            default:
                // Any other item goes to the superclass, whose return value is passed back
                // unchanged.
                b_ret = super.onOptionsItemSelected(item);
                break;
        }

        return b_ret;
    }
    
    // Called when the activity is first created. 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        // connected is always false this early, so the bind depends only on whether the service is
        // already running; bound keeps bindService's result for onDestroy.
        if(is_service_running() && !connected){
            // Привязываем активность к сервису
            Intent intent = new Intent(this, W_service.class);
            bound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
        
        setContentView(R.layout.messages);
        
        // Opening the screen counts as reading the messages, so the unread counter is reset here
        // as well.
        SharedPreferences statistics_s = getSharedPreferences("STATISTICS", Activity.MODE_PRIVATE);
        
        if(statistics_s.getInt("newMsgsCount", 0) != 0){
            SharedPreferences.Editor edit = statistics_s.edit();
            edit.putInt("newMsgsCount", 0);
            edit.commit();
        }
        
        contentResolver = getContentResolver();
        
        // установим все для фрагмента
        frameMsg = (Messages) getSupportFragmentManager().findFragmentById(R.id.msg_fragment);
        
        button_send = (Button) findViewById(R.id.button_send);
        
        new_msg = (TextView) findViewById(R.id.new_msg);
        
        // Checked once at creation; nothing in this class re-enables the controls if the service
        // starts later.
        if(!is_service_running()){
            button_send.setEnabled(false);
            new_msg.setEnabled(false);
        }
        
        // обработчик нажатия кнопки отправки сообщения
        button_send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                
                // Checked again at click time, since the service may have stopped after the screen
                // was opened.
                if(is_service_running()){
                    handler = new Handler(){
                        public void handleMessage(Message msg) {

                            Toast result;
                            
                            // Long texts are shortened for the toast: a 25-character text shows
                            // its first 20 characters plus "...", while a text of exactly 20
                            // characters is not below 20, so it is shown whole with "..."
                            // appended.
                            if(msg.what == 1){
                                String msg_short;
                                String msg_t = new_msg.getText().toString();
                                
                                if(msg_t.length() < 20)
                                    msg_short = msg_t;
                                else
                                    msg_short = msg_t.substring(0, 20) + "...";
                                
                                result = Toast.makeText(W_messages.this, String.format(getString(R.string.msg_queued), msg_short), Toast.LENGTH_LONG);
                                
                                W_log.d("Message with text \"" + msg_short + "\" queued for sending");
                                
                                // The input is cleared only on success, so after a failure the
                                // text stays in place for another attempt.
                                new_msg.setText("");
                            }
                            else{
                                result = Toast.makeText(W_messages.this, getString(R.string.msg_send_error), Toast.LENGTH_LONG);
                                
                                W_log.d("Error sending message!");
                            }
                            
                            result.show();
                        }
                    };
                    
                    // Indeterminate spinner with an empty title; the worker thread closes it.
                    dialog = ProgressDialog.show(W_messages.this, "", getString(R.string.preparing_send), true);
                    
                    Thread thr = new Thread(new Runnable()
                    {
                        public void run()
                        {
                            try {
                                // The thread waits 100 ms before checking connected; an
                                // interruption is logged and the send continues.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
				W_log.d(e);
                                e.printStackTrace();
                            }

                            Message result = new Message();

                            // connected is false while the bind is still pending or after the
                            // service disconnects, and both cases end in the error toast.
                            if(connected){
                                String msg = new_msg.getText().toString();
                                W_log.d("Sending text message=" + msg);
                                
                                // The same millisecond value is the row's time key in addMessage
                                // and the packet's time, which is how the stored row and the
                                // packet are matched later.
                                long time_m = System.currentTimeMillis();   // время создания пакета

                                // Stored as outgoing (sender 1), text type 0, not delivered, with
                                // no image data. The packet is queued only once its row is
                                // stored, so the delivery update finds the row and a failed store
                                // sends nothing.
                                if(addMessage(1, msg, time_m, false, 0, null, 0, null, 0)){
                                    // The packet carries the text with "#M#" in front; a true
                                    // result from addMessage is the only way to reach this call.
                                    w_service.Send_packet(new W_message(time_m, "M", "#M#" + msg));

                                    dialog.dismiss();

                                    result.what = 1;
                                    handler.sendMessage(result); 
                                }
                                else{
                                    dialog.dismiss();

                                    result.what = 0;
                                    handler.sendMessage(result);
                                }
                            }
                            else{
                                dialog.dismiss();

                                result.what = 0;
                                handler.sendMessage(result);
                            }
                        }
                    });

                    thr.start();
                }
                else{
                    AlertDialog.Builder alert = new AlertDialog.Builder(W_messages.this);

                    alert.setTitle("Service not started");

                    W_log.d("Service not started! Please start this and try again.");
                    
                    alert.setCancelable(false);

                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });

                    alert.create();
                    alert.show();
                }
            }
        });
    }
    
    // Узнаем запущен ли сервис
    private boolean is_service_running(){
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("bravaro.GPS_Tag.W_service".equals(service.service.getClassName())) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Upserts a row keyed by time: an update with that time is tried first, and a row is inserted
     * only when no row matched. It returns true if the update changed a row or the insert returned
     * a Uri, and false on any exception. Two calls that share the same millisecond end in a single
     * row, and the second call's values replace the first.
     */
    protected boolean addMessage(int sender, String text, long time, boolean delivery_status, int type, String image, long delivery_time, String image_name, long image_size){
        boolean result = true;

        ContentValues values = new ContentValues();
        values.put("sender", sender);                                           // отправитель сообщения (0-входящее, 1-исходящее)
        values.put("text", text);                                               // текст сообщения
        values.put("time", time);                                               // время создания пакета в мс
        // The boolean is stored as the column value; the dialog above reads 0 as not delivered.
        values.put("delivery_status", delivery_status);                         // статус доставки сообщения (0-не доставлено, 1-доставлено)
        values.put("type", type);                                               // тип контента (0-текст/позиция, 1-картинка)
        values.put("image", image);                                             // путь к картинке, если тип контента – картинка
        values.put("delivery_time", delivery_time);                             // время доставки, если сообщение доставлено
        values.put("image_name", image_name);                                   // имя изображения
        values.put("image_size", image_size);                                   // размер изображения
        
        // time is a long, so the quoted literal contains only digits and an optional minus sign.
        String where = "time = '" + time + "'";

        try {
            // если записи с таким временем нет - добавляем новую
            result = (contentResolver.update(MessagesCP.CONTENT_URI, values, where, null) == 0) ? (contentResolver.insert(MessagesCP.CONTENT_URI, values) != null) : true;
        }
        catch (Exception ex) {
            // Any provider failure is logged and turned into false, which makes the sending thread
            // report an error and skip Send_packet.
            W_log.d(ex);
            result = false;
        }
        
        return result;
    }
}
