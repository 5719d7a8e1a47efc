/*
 * Lets the user pick an image from the gallery, the stock camera or the app's own W_camera, turns
 * each result into a file path under the images folder, and passes it to the bound W_service as an
 * outgoing image. The two preference entries launch the pickers, and onActivityResult tells the
 * replies apart by request code before calling Send_image. Send_image checks the file and the
 * service, then shows a progress dialog and runs a worker thread that sends the packet, inserts
 * the outgoing row into MessagesCP and finishes the activity, while a Handler shows the result
 * toast. The bind in onCreate, the connected and bound flags, and the shared path field tie these
 * steps together.
 */
package bravaro.GPS_Tag;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import bravaro.GPS_Tag.content_providers.MessagesCP;

public final class W_send_img extends PreferenceActivity {
    
    /**
     * Request codes that onActivityResult uses to tell the three pickers apart; each must stay
     * distinct.
     */
    private static final int SELECT_PICTURE = 1;
    private static final int CAPTURE_PICTURE = 2;
    private static final int CAMERA_RESULT = 3;
    
    /**
     * Filesystem path taken from the MediaStore DATA column of the gallery result, or null when
     * getPath finds none.
     */
    private String selectedImagePath;
    /**
     * Raw path part of the returned content Uri, used when the MediaStore lookup gives no path.
     */
    private String filemanagerstring;
    
    /**
     * Valid only after onServiceConnected; the sending thread reads it only when connected is
     * true.
     */
    W_service w_service;
    
    // флаг подключенности к сервису ws
    boolean connected = false;
    // Set when onCreate asks for the bind, which onDestroy releases even if no binder arrived.
    private boolean bound = false;
    
    /**
     * Rebuilt on each Send_image call on the UI thread, so the worker's result is handled there.
     */
    public Handler handler;
    /**
     * Static, so a single field is shared by every instance of this activity.
     */
    public static ProgressDialog dialog;
    
    /**
     * The last path given to Send_image; the worker thread and the handler read this field rather
     * than a local copy.
     */
    public String path;
    
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // Получение запрошенного сервиса через созданный IBinder
            W_service.LocalBinder binder = (W_service.LocalBinder) service;
            w_service = binder.getService();
            
            connected = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            connected = false;
        }
    };
    
    
    /**
     * The chooser result returns as SELECT_PICTURE; the "again" button of the not-an-image alert
     * also calls this.
     */
    public void Select_image(){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(Intent.createChooser(intent,"Select Picture"), SELECT_PICTURE);
    }
    
    @Override
    protected void onResume(){
        super.onResume();
    }
    
    /**
     * Releases the bind whenever onCreate requested one, whether or not a binder ever arrived.
     */
    protected void onDestroy() {
        super.onDestroy();
        if(bound){
            unbindService(mConnection);
            connected = false;
        }
    }
    
    @Override
    protected void onPause(){
        super.onPause();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The resource must contain the keys "Send from camera" and "Send from file" as
        // W_icon_pref entries, or the casts and setIcon calls below fail.
        addPreferencesFromResource(R.xml.img_settings);
        
        Resources res = getResources();
        
        // connected is still false at this point, so the bind happens whenever the service is
        // already running.
        if(is_service_running() && !connected){
            // Привязываем активность к сервису
            Intent intent = new Intent(this, W_service.class);
            bound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
        
        W_icon_pref camera = (W_icon_pref)findPreference("Send from camera");
        W_icon_pref file = (W_icon_pref)findPreference("Send from file");
        
        Drawable camera_icon = res.getDrawable(R.drawable.send_cam_icon);
        Drawable file_icon = res.getDrawable(R.drawable.send_file_icon);
        
        camera.setIcon(camera_icon);
        file.setIcon(file_icon);
        
        camera.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Read from the preferences file named "SETIINGS"; use_stock_camera_app defaults
                // to true, so the stock camera is used unless it is explicitly set to false.
                SharedPreferences settings_s = getSharedPreferences("SETIINGS", Activity.MODE_PRIVATE);
                
                // если в настройках стоит использовать стандартную камеру
                if(settings_s.getBoolean("use_stock_camera_app", true)){
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    
                    // With no output extra, the stock camera returns a bitmap in the "data" extra,
                    // which the CAMERA_RESULT branch saves.
                    startActivityForResult(cameraIntent, CAMERA_RESULT);
                    
                    W_log.d("Started stock camera app from send img.");
                }
                else{
                    // W_camera is expected to return the picture's path in the "picture" extra.
                    startActivityForResult(new Intent(W_send_img.this, W_camera.class), CAPTURE_PICTURE);
                    
                    W_log.d("Started my camera app from send img.");
                }
                
                return true;
            }
        });
        
        file.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                
                Select_image();
                
                W_log.d("Started select file from send img.");
                
                return true;
            }
        });
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, and the activity stays open.
        if (resultCode == RESULT_OK) {
            
            // выбор файла из приложения "галерея" 
            if (requestCode == SELECT_PICTURE) {
                Uri selectedImageUri = data.getData();
                filemanagerstring = selectedImageUri.getPath();
                // The MediaStore path is preferred; filemanagerstring is the fallback when the
                // provider has no DATA column.
                selectedImagePath = getPath(selectedImageUri);
                
                String path_img = null;
                
                if (selectedImagePath != null)
                    path_img = selectedImagePath;
                else if (filemanagerstring != null)
                    path_img = filemanagerstring;

                // копируем изображение в папку приложения
                try {
                    InputStream in = new FileInputStream(new File(path_img));
                    try {
                    
                        // сначала проверим наличие папки
                        File save_dir = new File("/sdcard/.GPS Tag/images");   
                        // The images folder is created on demand before the copy.
                        if(!save_dir.exists())
                            save_dir.mkdirs();
                    
                        // The copy keeps only the last path segment, so a picked ".../x/pic.jpg"
                        // becomes images/pic.jpg and overwrites an existing file of that name.
                        String[] img_name = path_img.split("/");
                    
                        String path_img_tmp = "/sdcard/.GPS Tag/images/" + img_name[img_name.length - 1] ;

                        OutputStream out = new FileOutputStream(new File(path_img_tmp));
                        try {

                            // Transfer bytes from in to out
                            byte[] buf = new byte[1024000];
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                        } finally {
                            out.close();
                        }

                        // path_img switches to the copy only after the whole copy succeeds; if an
                        // exception occurs, the original path is sent instead.
                        path_img = path_img_tmp;
                    } finally {
                        in.close();
                    }
                } 
                catch (FileNotFoundException e) {
                    W_log.d(e);
                    e.printStackTrace();
                } 
                catch (IOException e) {
                    W_log.d(e);
                    e.printStackTrace();
                }
                
                Send_image(path_img);
            }
            
            // фотка с нашей камеры - отослать
            if (requestCode == CAPTURE_PICTURE){
                // A missing extra gives null, which Send_image answers with the not-an-image
                // alert.
                String cam_path = data.getStringExtra("picture");
                
                Send_image(cam_path);
            }
            
            // фотка с камеры
            if (requestCode == CAMERA_RESULT){
                // The stock camera's returned bitmap is written to a new file so it can be sent by
                // path like the other sources.
                Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
                
                // сначала проверим наличие папки
                File save_dir = new File("/sdcard/.GPS Tag/images");
                
                if(!save_dir.exists())
                    save_dir.mkdirs();
                
                // Named by the current millisecond count, so captures made in different
                // milliseconds get different files.
                String path = String.format("/sdcard/.GPS Tag/images/%d.jpg", System.currentTimeMillis());
                
                FileOutputStream out;

                try {
                    out = new FileOutputStream(path);

                    // Quality 100 is the highest JPEG quality setting.
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();

                    // Reached only after the file is written; on an exception nothing is sent and
                    // the activity stays open.
                    Send_image(path);
                    
                } catch (FileNotFoundException e) {
                    W_log.d(e);
                    e.printStackTrace();
                } catch (IOException e) {
                    W_log.d(e);
                    e.printStackTrace();
                }
            }
        }
    }
    
    // функция для проверки и отсылки изображения
    private void Send_image(String path_){
        // Branches three ways: a null or missing file shows an alert offering the picker again or
        // cancel, a stopped service shows an alert that finishes the activity, and otherwise the
        // send runs on a worker thread.
        W_log.d("Adding image to msgs list with path=" + path_);
        
        path = path_;
        
        // The null check keeps File from being constructed with a null path.
        File fil = path != null ? new File(path) : null;
        
        if (path != null && fil.exists()) {
            
            if(is_service_running()){
                handler = new Handler(){
                    public void handleMessage(Message msg) {

                        Toast result;
                        
                        if(msg.what == 1){
                            // The toast shows only the file name, the last segment after the final
                            // '/'.
                            String[] img_name = path.split("/");

                            result = Toast.makeText(W_send_img.this, String.format(getString(R.string.img_queued), img_name[img_name.length - 1]), Toast.LENGTH_LONG);
                            W_log.d("Image with name \"" + img_name[img_name.length - 1] + "\" queued for sending");
                        }
                        else{
                            result = Toast.makeText(W_send_img.this, getString(R.string.img_send_error), Toast.LENGTH_LONG);
                            W_log.d("Error sending image!");
                        }
                        
                        result.show();
                    }
                };
                    
                dialog = ProgressDialog.show(W_send_img.this, "", getString(R.string.preparing_send), true);
                
                Thread thr = new Thread(new Runnable()
                {
                    public void run()
                    {
                        try {
                            // The thread pauses 100 ms before checking connected; an interruption
                            // is only logged.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            W_log.d(e);
                            e.printStackTrace();
                        }

                        Message result = new Message();

                        if(connected){

                            // узнаем время создания пакета
                            long time = System.currentTimeMillis();

                            // The packet goes out before the row is inserted, and both carry the
                            // same time value so they can be matched.
                            w_service.Send_packet(new W_message(time, "I", path));
                            
                            String[] img_name = path.split("/");
                            
                            File file = new File(path);
                            
                            ContentValues values = new ContentValues();
                            values.put("sender", 1);
                            values.put("text", "");
                            values.put("time", time);
                            values.put("delivery_status", false);
                            values.put("type", 1);
                            values.put("image", path);
                            values.put("delivery_time", 0);
                            // image_size is File.length in bytes, which is 0 if the file has
                            // disappeared by now.
                            values.put("image_name", img_name[img_name.length - 1]);
                            values.put("image_size", file.length());

                            getContentResolver().insert(MessagesCP.CONTENT_URI, values);
                            
                            dialog.dismiss();
                            // The activity is finished here, before the handler shows the toast.
                            W_send_img.this.finish();
                            
                            result.what = 1;
                            handler.sendMessage(result); 
                        }
                        else{
                            dialog.dismiss();
                            W_send_img.this.finish();
                            
                            // Without a connection nothing is sent or stored; the user sees the
                            // error toast and the activity closes.
                            result.what = 0;
                            handler.sendMessage(result);  
                        }
                    }
                });
                
                thr.start();
            }
            else{
                    AlertDialog.Builder alert = new AlertDialog.Builder(W_send_img.this);

                    alert.setTitle("Service not started");

                    W_log.d("Service not started! Please start this and try again.");
                    
                    alert.setCancelable(false);

                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Acknowledging the alert closes the screen, since no image can be
                            // sent without the service.
                            W_send_img.this.finish();
                        }
                    });

                    alert.create();
                    alert.show();
                }
        }
        else {
            AlertDialog.Builder alert = new AlertDialog.Builder(W_send_img.this);

            // Also shown for camera results that have no path; "again" always opens the gallery
            // picker.
            alert.setTitle(R.string.file_not_image);
            
            W_log.d("Selected file is not an image!");

            alert.setPositiveButton(R.string.again, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Select_image();
                }
            });
            
            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    W_send_img.this.finish();
                }
            });
            
            alert.create();
            alert.show();
        }
    }
    
    /**
     * managedQuery hands the cursor to the activity to manage, which is why it is never closed
     * here.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        // Returns the DATA column of the first row, or null when the query yields no cursor, no
        // row or no such column.
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        // The getColumnIndex check comes first, so getColumnIndexOrThrow below cannot throw.
        if(cursor!=null && cursor.getColumnIndex(MediaStore.Images.Media.DATA) != -1 && cursor.getCount() > 0)
        {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        else return null;
    }
    
    // Узнаем запущен ли сервис
    private boolean is_service_running(){
        // Compares each running service's class name with W_service's, the same test W_messages
        // uses before it binds.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("bravaro.GPS_Tag.W_service".equals(service.service.getClassName())) {
                return true;
            }
        }
        
        return false;
    }
}
