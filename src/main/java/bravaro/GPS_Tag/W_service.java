package bravaro.GPS_Tag;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import bravaro.GPS_Tag.content_providers.MessagesCP;

public class W_service extends Service {
	private Vector<W_message> msg_list = new Vector<W_message>();			// Вектор для передачи пакетов(входящий)
	private Vector<String> answer_list = new Vector<String>();			// Вектор для ответов(входящий)
	private LocationListener ll, ll_;
	private GpsStatus.Listener sl;
	private long TIMEOUT_LOC = 60*1000;						// 1 минута таймаут перед включением ll_
	private LocationManager lm = null;						// Менеджер для определения местоположения GPS/GSM
	private int sats_count = 0;		     					// Количество спутников
	private Socket client = null;							// Сокет для работы с сервеом
	private Thread get_answers = null;		    			// Поток для получения ответов с сервера
	private Get_answers get_answers_r = null;						// Объект для работы с нижним потоком
	private Thread send_packets = null;  					// Поток для отправки пакетов на сервер
	private Send_packets send_packets_r = null;						// Объект для работы с нижним потоком
	private W_black_box black_box = new W_black_box(this);         				// Объект работы с черным ящиком
	private SharedPreferences settings = null;					    	// Объект работы с настройками
	private SharedPreferences statistics = null;			    	// Объект работы со статистикой
	private boolean connection_locked = false;			    	// Флаг ошибки соединения
	private NotificationManager nm;							// NotificationManager
	private boolean w_n = false;							// Флаг включения режима gps and wireless networks
	private Handler wireless_networks = null;				// Handler включения ll_
	private Runnable run_w_n = null;						// Runnable включения ll_
	private boolean check_internet = false;					// Были ли зарегестрировани на прием сообщений о смене 
															// состояния подключения
	private int msgs_timeout_count = 0;						// Счетчик отправленных сообщений в таймаут режиме
	private Handler kill_after_timeout = null;				// Handler выключения сервиса
	private Runnable thread_kill_after = null;				// Runnable выключения сервиса
	private PowerManager pm;								// Менеджер энер. сбережения
	private PowerManager.WakeLock wl;						// Локер для CPU
	private ContentResolver cr;								// ContentResolver для обновления ListView
	private PendingIntent start_serv = null;				// PendingIntent запуска сервиса
	private boolean SERVICE_RUNNING = false;				// Флаг работы сервиса
	private boolean show_notification = true;                           // Флаг показа уведомлений
	private boolean use_sound_and_vibrate = false;                      // Флаг использования звука и вибрации при уведомлении
	private boolean data_roaming = false;							    // Флаг роуминга
	private boolean timeout_mode = false;								// True - Timeout_mode
	private final ExecutorService connecting = Executors.newSingleThreadExecutor();	// Поток подключения для пакетов из главного потока
		
	private void Send_notification(String short_n, String full_n, String intent_act)
	{
		if(show_notification)
		{
			nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			Notification ntf=new Notification(R.drawable.notify, "GPS Tag "+short_n, System.currentTimeMillis());
			// Настройка параметров звука и вибрации
			if(use_sound_and_vibrate)
				ntf.defaults = Notification.DEFAULT_ALL;		
			ntf.flags=Notification.FLAG_AUTO_CANCEL;
			
			Intent intent = null;
			// В зависимости от параметра выбор main activity для нотификшена
			if(intent_act.compareTo("main") == 0)
				intent = new Intent(this, W_main.class);
			else
				intent = new Intent(this, W_messages.class);
			
			PendingIntent pintent = PendingIntent.getActivity(this, 0, intent, 0);
			
			ntf.contentIntent = pintent;
			ntf.extras.putString(Notification.EXTRA_TITLE, "GPS Tag "+short_n);
			ntf.extras.putString(Notification.EXTRA_TEXT, full_n);
			nm.notify(7, ntf);
		}
	}
	
	// Метод для записи размера черного ящика в БД
	private void Write_bb_size()
	{
		statistics = getSharedPreferences("STATISTICS", MODE_PRIVATE);
		SharedPreferences.Editor edit = statistics.edit();
		edit.putLong("bb_size", black_box.Get_msgs_col());
		edit.commit();
	}
	
	// Метод для записи сообщений из памяти в базу данных
	private void Back_up_array()
	{
		if(msg_list.size() > 0)
		{
			ArrayList<W_message> tmp = new ArrayList<W_message>(); 	// Создание временного массива 
			for(int i = msg_list.size()-1; i >= 0; i--)				// Заполнение временного массива
				tmp.add(msg_list.get(i));							// значениями основного (удаляются после записи)

			W_log.d("Backuping array list size=" + String.valueOf(tmp.size()));
			
			long[] res = black_box.Add_messages(tmp);				// Запись сообщений в бд массивом
			boolean res1 = true;
			for(int i = 0; i < res.length;i++)
				if(res[i] == -1)
					res1 = false;
			W_log.d("Result backuping ", String.valueOf(res1));
			if(res1)		// Если результат записи - true 
			{
				msg_list.removeAll(tmp);							// Удаление из осн. массива
																// записанных сообщений
			}
			Write_bb_size();		// Запись размера в БД
		}
	}

	// Метод управления записью/чтением из черного ящика
	// В зависимости от количества сообщений в основном массиве
	// мы либо пишем сообщения в черный ящик, либо читаем оттуда 
	// если сообщений стало мало.
	private synchronized void Black_box()
	{
		// Если всегда онлайн и есть интернет и есть что посылать и сервер 
		// не подключен - то надо подключиться к серверу
		if(Have_internet() && (msg_list.size()>0 || black_box.Get_msgs_col()>0 || settings.getBoolean("always_online", true)))
			if(!Server_connected() && !connection_locked)
				Connect_to_server();
		
		
		// Если интернета нет или установлен блок соединения - записываем в черный ящик
		// но только если уже есть двадцать сообщений в памяти
		if(msg_list.size() >= 20 && (!Have_internet() || connection_locked ))
		{
			W_log.d("Writting msgs to black box. Current list size=" + String.valueOf(msg_list.size()) + 
					". Black box size=" + String.valueOf(black_box.Get_msgs_col()));
			ArrayList<W_message> tmp = new ArrayList<W_message>();
		
			for(int i = msg_list.size()-1; i >= 10; i--)
				tmp.add(msg_list.get(i));
			
			long[] res = black_box.Add_messages(tmp);
			boolean res1 = true;
			for(int i = 0; i < res.length;i++)
				if(res[i] == -1)
					res1 = false;
			
			if(res1)
				msg_list.removeAll(tmp);
			W_log.d(String.valueOf(tmp.size()) + " messages " + String.valueOf(res1) + " writen to black box. Current list size=" + String.valueOf(msg_list.size())+
					". Black box size=" + String.valueOf(black_box.Get_msgs_col()));
			
			Write_bb_size();
		}
		
		// Если интернет есть и список сообщений меньше пяти и в черном ящике есть сообщения
		if(msg_list.size() < 5 && Have_internet() && !connection_locked && black_box.Get_msgs_col()>0 )
		{
			W_log.d("Getting messages from black box. Current list size=" + String.valueOf(msg_list.size()) + 
					". Black box size=" + black_box.Get_msgs_col());
			ArrayList<W_message> tmp = black_box.Get_messages(5);
			if(tmp != null)
			{
				for(int i = 0; i < tmp.size(); i++)
					msg_list.add(tmp.get(i));
				
				W_log.d(String.valueOf(tmp.size()) + " messages added to msgs list." + " Current list size=" + String.valueOf(msg_list.size())+
						". Black box size=" + String.valueOf(black_box.Get_msgs_col()));
				
				tmp.clear();
				Write_bb_size();	// <- метод для записи размера черного ящика в БД
				return;
			}
		}
	}
	
	// Метод для добавления сообщений к серверу
	public void Send_packet(final W_message packet) 						// Добавление пакета с данными в вектор для последующей отправки серверу
	{
		// Позиции приходят в главном потоке. Пока поток отправки не запущен, пакет подключался бы
		// к серверу и ждал его ответов в нем, поэтому пакет передается потоку подключения
		if(SERVICE_RUNNING && (send_packets == null || !send_packets.isAlive())
				&& Looper.myLooper() == Looper.getMainLooper())
		{
			connecting.execute(new Runnable() {
				public void run() {
					Send_packet(packet);
				}
			});
			return;
		}
		if(!SERVICE_RUNNING)
		{
			msg_list.add(packet);
		}
		else
			// Проверка наличия активного подключения
			if(Have_internet())
			{
				boolean res_con = true;
				// Если потока на отправку сообщений нет или он не жив - пробуем подключиться
				if((send_packets == null || !send_packets.isAlive()) && !Server_connected())
					res_con = Connect_to_server();
				
				// Если результат попытки подключения успешен и поток на отправку сообщений жив и
				// соединение не заблокировано - пишем мессагу в память
				if(res_con && send_packets != null && send_packets.isAlive() && !connection_locked)
					msg_list.add(packet);
			
				// Иначе - пишем мессагу в память и вызываем работу с черным ящиком
				else
				{
					msg_list.add(packet);
					Black_box();
				}
			}
			else
			{
				msg_list.add(packet);
				Black_box();
			}
	}
	
	// Метод для получения ответа от сервера 
	// command - ожидаемый ответ
	private String Get_server_answer(String command)
	{
		String answ = "";					// Ответ от сервера
		if(command.compareTo("P") == 0)
			answ = "#AP#";
		else if(command.compareTo("L") == 0)
			answ = "#AL#1";
		else if(command.compareTo("SD") == 0)
			answ = "#ASD#1";
		else if(command.compareTo("M") == 0)
			answ = "#AM#1";
		else if(command.contains("AI"))
			answ = command;
		else
			return "err_01";
		
		long deadline = System.currentTimeMillis() + 5000;
		while(!answer_list.contains(answ))	// Пока не получим ответ или не исчерпается TIMEOUT или не пропадет интернет
		{
			try {
				Thread.sleep(100);			// Ожидание 100 мс
			} catch (InterruptedException e) {
				W_log.d("Error from thread wait." + e.toString());
				W_log.d(e);
				e.printStackTrace();
			}
			
			if(deadline < System.currentTimeMillis())
			{
				answ = "err_02";
				break;
			}
			
			if(!Have_internet())
			{
				answ = "err_03";
				break;
			}
		}
		
		if(answer_list.contains(answ))		// Если мы вышли из цикла из-за наличия ответа
		{
			answer_list.remove(answ);		// Удаляем Ответ из массива
			answ = "OK";					// Записываем правильный ожидаемый ответ
		}
		
		W_log.d("Get answer \"" + answ + "\" from command \"comm" + command + "()\".");
		return answ;
	}
	
	// Метод проверки подключения к серверу
	private boolean Server_connected()
	{
		if((client != null) && !connection_locked && 
				!client.isClosed() && !client.isInputShutdown() && !client.isInputShutdown())
		{
			try {
				PrintWriter out_p = new PrintWriter(client.getOutputStream());
				out_p.write("#P#\r\n");

				out_p.flush();						// Принудительная выгрузка данных в нижний поток
				
				if(Get_server_answer("P").compareTo("OK") == 0 && send_packets.isAlive() && get_answers.isAlive())
					return true;
				else
					return false;
			} catch (IOException e) {
				W_log.d("Error IO exp",e.toString());
				W_log.d(e);
				e.printStackTrace();
				return false;
			}
		}else
			return false;
	}
	
	// Метод для звершения сессии с сервером
	private synchronized void Destroy_connection()
	{
		W_log.d("Start destroing connection");
		if(send_packets != null)
		{
			if(send_packets.isAlive())
			{
				send_packets_r.Kill();						// Убиваем доп. поток
				long tm = System.currentTimeMillis() + 50000;
				while(send_packets.isAlive())
				{
					try {
						Thread.sleep(100);							// Ожидание 100 мс
					} catch (InterruptedException e) {
						W_log.d(e);
						e.printStackTrace();
					}
					if(System.currentTimeMillis() > tm)
					{
						send_packets.interrupt();			// Сокет закрывается ниже, это прерывает запись
						W_log.d("Killing send packets after timeout");
						break;
					}
				}
				send_packets_r = null;
			}
			send_packets = null;
		}
		if(get_answers != null)
		{
			if(get_answers.isAlive())
			{
				get_answers_r.Kill();							// Убиваем доп. поток
				long tm = System.currentTimeMillis() + 5000;
				while(get_answers.isAlive())
				{
					try {
						Thread.sleep(100);							// Ожидание 100 мс
					} catch (InterruptedException e) {
						W_log.d(e);
						e.printStackTrace();
					}
					if(System.currentTimeMillis() > tm)
					{
						get_answers.interrupt();			// Сокет закрывается ниже, это прерывает чтение
						W_log.d("Killing send packets after timeout");
						break;
					}
				}
				get_answers_r = null;
			}
			get_answers = null;
		}
		
		if((client != null) && !client.isClosed() && !client.isInputShutdown() && !client.isInputShutdown())
		{
			try {
				client.close();										// Закрываем сокет
			} catch (IOException e) {
				W_log.d("Error IO exp",e.toString());
				W_log.d(e);
				e.printStackTrace();
			}
			client = null;
		}
		
		W_log.d("Connection destroyed");
	}
	
	// Метод установки соединения с сервером
	// Возвращает true, если соединение установлено и поток отправки запущен
	private synchronized boolean Connect_to_server()
	{
		if(Have_internet())
		{
			try {
				Destroy_connection();		// Закрытие старого сокета если он остался
							
				if(settings != null)
				{
					SocketAddress sockaddr = new InetSocketAddress(settings.getString("server_addres", "203.0.113.10"), 20460);// Создаем адрес сервера
					W_log.d("Connecting on " + settings.getString("server_addres", "203.0.113.10"));
					client = new Socket();
					client.connect(sockaddr, 5000); 					// Создаем сокет по адрессу и коннектимся TIMEOUT  5 сек
					client.setKeepAlive(true);
					if(client.isConnected())						// Если соединение с сокетом установлено
					{
						W_log.d("Client socket connected");
						
						get_answers_r = new Get_answers();
						get_answers = new Thread(get_answers_r);
						get_answers.start();						// Запускаем обл. поток
			
						// Создание пакета с данными для серера
						TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
						String id = settings.getString("unit_id", tm.getDeviceId());
						String pass = "NA";
						if(settings.getBoolean("use_password", false))
							pass = settings.getString("unit_password", "");
						String log_packet = "#L#" + id + ";" + pass;
						
						PrintWriter out = new PrintWriter(client.getOutputStream());
						out.write(log_packet + "\r\n");
						out.flush();						// Принудительная выгрузка данных в нижний поток
							
						if(Get_server_answer("L").compareTo("OK") == 0)
						{
							out.write("#P#\r\n");
							out.flush();						// Принудительная выгрузка данных в нижний поток
							
							if(Get_server_answer("P").compareTo("OK") == 0)
							{
									connection_locked = false;					// Снятие блокировки соединения
									// Запуск отдельного потока отправки пакетов
									send_packets_r = new Send_packets();
									send_packets = new Thread(send_packets_r);
									send_packets.start();
										
									return  true;
							}
							else
							{
								connection_locked = true;										// Блокировка соединения
								Destroy_connection();											// Закрытие сокета и потока ответов
								W_log.d("Locking connection from connect ping");
								Send_notification(getString(R.string.con_error_short), 
										getString(R.string.con_error_long),"main");
								return false;
							}
						}
						else
						{	// Если ошибка в пароле или в ID
							connection_locked = true;										// Блокировка соединения
							Destroy_connection();											// Закрытие сокета и потока ответов
							W_log.d("Locking connection from connect check login and password");
							Send_notification(getString(R.string.con_error_short),
									getString(R.string.error_id_pass),"main");
							return false;
						}
					}
					else
					{
						// Если коннект не установлен
						Send_notification(getString(R.string.con_error_short),
								getString(R.string.con_error_long),"main");
						return false;
					}
				}
			} catch (UnknownHostException e) {
				W_log.d("Unknown Host Error", e.toString());
				W_log.d(e);
				Send_notification(getString(R.string.con_error_short),
						getString(R.string.con_error_long),"main");
				e.printStackTrace();
			} catch (IOException e) {
				W_log.d("Error IO exp",e.toString());
				W_log.d(e);
				Send_notification(getString(R.string.con_error_short),
						getString(R.string.could_not_connect),"main");
				e.printStackTrace();
			}
		}
		return false;
	}
	
	private void Set_location_listeners()
	{
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE); 	// Создание LocationManager
		
		// Получаем режим определения местоположения который выбрал пользователь		
		String loc_mod = "";
		if(settings != null)
			loc_mod = settings.getString("location_mode", "gps");
		// Если только режим wireless
		if(loc_mod.compareTo("wireless") == 0)
		{
			W_log.d("Starting only wireless location mode");
			// Создаем ll_
			ll_ = new LocationListener() {
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					W_log.d("Location Listener (NETWORK) - status changed");
				}
				
				@Override
				public void onProviderEnabled(String provider) {
					W_log.d("Location Listener (NETWORK) - provider enabled");
				}
				
				@Override
				public void onProviderDisabled(String provider) {
					W_log.d("Location Listener (NETWORK) - provider disabled");
					// Если соединение с сервером не установлено то пишем сообщения в
					// массив для последующей записи в бд
					if(!Server_connected())
						Back_up_array();									// Backup текущего массива
				}
				
				@Override
				public void onLocationChanged(Location location) {
					String msg_tmp = ParseLocation(location, "base");					
					if(msg_tmp != null)
					{
						Send_packet(new W_message("SD",msg_tmp));	// Отсылаем строку серверу
						if(timeout_mode)
						{
							msgs_timeout_count++;
							if(msgs_timeout_count >= 3)
							{
								W_log.d("Destroing after GET MSGS=3");
								Destroy_connection();
								Destroy_location_and_power();
							}
						}
					}
				}
			};
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 0, ll_);
		}
		// Иначе
		else
		{
			W_log.d("Starting only gps or gps+wireless location mode");
			// Если режим gps + wireless то включаем
			w_n = (loc_mod.compareTo("gps_and_wireless") == 0);
			
			if(w_n)
			{
				// Создаем ll_
				ll_ = new LocationListener() {
					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {
						W_log.d("Location Listener (NETWORK) - status changed");
					}
					
					@Override
					public void onProviderEnabled(String provider) {
						W_log.d("Location Listener (NETWORK) - provider enabled");
					}
					
					@Override
					public void onProviderDisabled(String provider) {
						W_log.d("Location Listener (NETWORK) - provider disabled");
						// Если соединение с сервером не установлено то пишем сообщения в
						// массив для последующей записи в бд
						if(!Server_connected())
							Back_up_array();									// Backup текущего массива
					}
					
					@Override
					public void onLocationChanged(Location location) {
						String msg_tmp = ParseLocation(location, "base");					
						if(msg_tmp != null)
						{
							Send_packet(new W_message("SD",msg_tmp));	// Отсылаем строку серверу
							if(timeout_mode)
							{
								msgs_timeout_count++;
								if(msgs_timeout_count >= 3)
								{
									W_log.d("Destroing after GET MSGS=3");
									Destroy_connection();
									Destroy_location_and_power();
								}
							}
						}
					}
				};
								
				wireless_networks = new Handler();					// Создаем handler для включения ll_
				run_w_n = new Runnable() {							// Создаем runnable для включения ll_
					@Override
					public void run() {
						W_log.d("Started wireless networks RUNNABLE.");
						if(lm != null && ll_ != null)
							lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 0, ll_);
					}
				};

				wireless_networks.postDelayed(run_w_n, TIMEOUT_LOC);// Посылаем запрос на включение ll_ после TIMEOUT_LOC
			}
			ll = new LocationListener() {
				public void onLocationChanged(Location location) {
					String msg_tmp = ParseLocation(location, "gps");
					if(msg_tmp != null)
					{
						Send_packet(new W_message("SD",msg_tmp));	// Отсылаем строку серверу
						// Если включен режим gps + wireless
						if(w_n && lm != null && wireless_networks != null && run_w_n != null)
						{
							lm.removeUpdates(ll_);						// Убиваем ll_
							wireless_networks.removeCallbacks(run_w_n);	// Убиваем старый handler
							wireless_networks.postDelayed(run_w_n, TIMEOUT_LOC);// Биндим новый runnable к handler`у
							W_log.d("Rebinded wireless networks RUNNABLE after next TIMEOUT_LOC.");
						}
						if(timeout_mode)
						{
							msgs_timeout_count++;
							if(msgs_timeout_count >= 3)
							{
								W_log.d("Destroing after GET MSGS=3");
								Destroy_connection();
								Destroy_location_and_power();
							}
						}
					}
				}
				public void onProviderDisabled(String provider) {
					W_log.d("Location Listener - Provider Disabled");
					// Если соединение с сервером не установлено то пишем сообщения в
					// массив для последующей записи в бд
					if(!Server_connected())
						Back_up_array();									// Backup текущего массива
					
					// Если стоит режим на включение локации по сетям - включаем
					if(w_n && lm != null)
						lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 0, ll_);
				}

				public void onProviderEnabled(String provider) {
					W_log.d("Location Listener - Provider Enabled");
					// Если стоит режим работы по встроенным сетям связи - то выключаем
					// и включаем через TIMEOUT_LOC
					if(w_n && lm != null)
					{
						lm.removeUpdates(ll_);
						if(wireless_networks != null && run_w_n != null)
							wireless_networks.postDelayed(run_w_n, TIMEOUT_LOC);
					}
				}

				public void onStatusChanged(String provider, int status, Bundle extras) {
					W_log.d("Location Listener - status changed");
				}
			};
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 0, ll);

			sl = new GpsStatus.Listener() {
				public void onGpsStatusChanged(int event) {
					if(event == GpsStatus.GPS_EVENT_SATELLITE_STATUS)
						if(lm != null)
						{
							GpsStatus status = lm.getGpsStatus(null);       		// Статус GPS
							if(status != null)
							{
								Iterable<GpsSatellite> sats = status.getSatellites();	// Массив спутников
								if(sats != null)
								{
									Iterator<GpsSatellite> satI = sats.iterator();			// Итератор
									int count = 0;
									while (satI.hasNext()) 									// Цикл по всем спутникам
									{
										GpsSatellite gpssatellite = satI.next();
										if (gpssatellite.usedInFix())
											count++;
									}
									sats_count = count;
								}
							}
						}
				}
			};
			lm.addGpsStatusListener(sl);
		}
	}
	
	// Формирование пакета SD из локации (с фильтрацией для gps)
	public String ParseLocation(Location location, String provider)
	{
		// Получаем все поля в строку 
		long time_loc = 0;
		if(location.getTime() > System.currentTimeMillis())
			time_loc = System.currentTimeMillis();
		else
			time_loc = location.getTime();
		float speed_loc = 0;
		int course_loc = 0;
		
		// Фильтрация пакета
		String msg_tmp = null;
		if(statistics != null)
		{
			SharedPreferences.Editor edit = statistics.edit();			// Получение объекта для записи данных (редактора)
			
		// Если выбран gps и включен флаг фильтрации
			if(provider.compareTo("gps") == 0 && settings.getBoolean("filtering", true))
			{	
			// Если имеются данные о точности локации и точность локации больше определенной настройками
				if(location.hasAccuracy() && location.getAccuracy() > settings.getFloat("max_accuracy", 30)) 	
					return null;
					
			// Если имеются данные о скорости и скорость больше определенной настройками
				if(location.hasSpeed())
				{
					speed_loc = location.getSpeed()*3600/1000;
					if(speed_loc > settings.getFloat("max_speed", 200))				
						return null;
				}

			// Определение критерия отсылки сообщения (для отсылки сообщения нужно, чтобы хотя бы одно из перечеслений было верно)
				boolean nead_save = false;
				if(location.hasBearing())
					course_loc = (int) location.getBearing();
				
				int course_change = course_loc - statistics.getInt("last_course", 0);
				if(course_change < 0) 
					course_change = -course_change;
				if(course_change > settings.getInt("change_course", 15))
					nead_save = true;		
				
				if(!nead_save)		// Если условие после преобразования было не выполнено, то последную проверку по скорости
				{	
					float speed_change = speed_loc - statistics.getFloat("last_speed", 0);
					if(speed_change < 0) 
						speed_change = -speed_change;
					if(speed_change > settings.getFloat("change_speed", 10))
						nead_save = true;		
					
					if(!nead_save)		// Если условие после преобразования было не выполнено, то последную проверку по времени
					{											
						if(time_loc - statistics.getLong("last_time", 0) > settings.getLong("min_time", 30)*1000) 
							nead_save = true;		
						
						if(!nead_save)	// Если условие после преобразования все равно не выполнено, то последняя проверка по растоянию
						{
							float[] dist = new float[1];
							Location.distanceBetween(statistics.getFloat("last_lat", 0), statistics.getFloat("last_lon", 0), 
															location.getLatitude(), location.getLongitude(), dist);
							if(dist[0] < settings.getFloat("min_dist", 500))
								return null;
						}
					}
				}
			}
			double lat_loc = location.getLatitude();
			double lon_loc = location.getLongitude();
			if(location.hasSpeed())
				speed_loc = location.getSpeed()*3600/1000;
			if(location.hasBearing())
				course_loc = (int) location.getBearing();
			int height_loc = 0;
			if(location.hasAltitude())
				height_loc = (int) location.getAltitude();
			
			// Сохранение параметров локации
			edit.putFloat("last_lat", Float.valueOf(String.valueOf(lat_loc)));
			edit.putFloat("last_lon", Float.valueOf(String.valueOf(lon_loc)));
			edit.putLong("last_time", time_loc);
			edit.putFloat("last_speed", speed_loc);
			edit.putInt("last_height", height_loc);
			edit.putInt("last_course", course_loc);
			edit.putInt("last_sats", (provider.compareTo("gps") == 0)?sats_count:0);
			edit.putFloat("last_accuracy", location.getAccuracy());
			
			// Увеличение счетчика сообщений
			edit.putLong("listener_count", statistics.getLong("listener_count", 0)+1);
			edit.commit();
			
			
			Date date_msg = new Date(time_loc);
			SimpleDateFormat formatter = new SimpleDateFormat("s");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			formatter.applyPattern("ddMMyy");	
			String date = formatter.format(date_msg);			// Получение даты
						
			formatter.applyPattern("HHmmss");
			String time = formatter.format(date_msg);			// Получение времени
			
			DecimalFormat df = new DecimalFormat("00.0000000");
			String lat = "";
			String[] lat_mas = Location.convert(lat_loc, Location.FORMAT_MINUTES).split(":");
			int lat0 = Integer.parseInt(lat_mas[0]);
			char lat1 = 'N';
			if(lat_loc < 0)
			{
				lat1 = 'S';
				if(lat0 < 0)
					lat0 = -lat0;
			}		
			lat_mas[1] = lat_mas[1].replace(',','.');
		lat = String.format("%02d%s",lat0, df.format(Double.valueOf(lat_mas[1]))+";"+lat1);
		lat = lat.replace(',','.');			// Получение широты в формате 2349.1700000;N

		String lon = "";	
		String[] lon_mas = Location.convert(lon_loc, Location.FORMAT_MINUTES).split(":");
		int lon0 = Integer.parseInt(lon_mas[0]);
		char lon1 = 'E';
			if(lon_loc < 0)
		{
			lon1 = 'W';
				if(lon0 < 0)
					lon0 = -lon0;
		}
			lon_mas[1] = lon_mas[1].replace(',','.');
		lon = String.format("%03d%s",lon0, df.format(Double.valueOf(lon_mas[1]))+";"+lon1);	
			lon = lon.replace(',','.');			// Получение долготы в формате 02349.1700000;E
			
			
			String speed = String.valueOf(speed_loc);			// Получение скорости
			String course = String.valueOf(course_loc);			// Получение курса
			String height = String.valueOf(height_loc);			// Получение высоты
			msg_tmp = "#SD#"+date+";"+time+";"+lat+";"+lon+";"+speed+";"+course+";"+height+";"+
					((provider.compareTo("gps") == 0)?(String.valueOf(sats_count)):"0");
		}
		
		return msg_tmp;
	}
	
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		// ContentResolver для обновления ListView
		cr = getContentResolver();
		
		// Обработчик сообщений
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			    if (msg.what == 0) {						
			    	Destroy_connection();
			    } else if (msg.what == 1){
			    	// Проверка наличия активного подключения
					if(Have_internet())
					{
						// Проверка подключения к серверу
						if(!Server_connected() && !connection_locked)
							Connect_to_server();										
					}
					else
						Destroy_connection();	// Закрытие соединения с сервером
			    } else if (msg.what == 2){
			    	Black_box();
				}
			}
		};
			
		W_log.d("---" + String.valueOf(startId) + "---");
		// Получение настроек из SharedPreferences
		settings = getSharedPreferences("SETIINGS", MODE_PRIVATE);
		statistics = getSharedPreferences("STATISTICS", MODE_PRIVATE);
	
		
		// Выбор режима работы сервиса
		if(settings.getString("mode_of_service", "always_mode").compareTo("always_mode") != 0)
		{
			timeout_mode = true;
			// Включен таймаут. Уничтожаем сервис через 2 минуты.
			W_log.d("Start get position on TIMEOUT");
			msgs_timeout_count = 0;
			kill_after_timeout = new Handler();
			thread_kill_after = new Runnable() {
				@Override
				public void run() {
					W_log.d("Destroing after TIMEOUT");
					Destroy_connection();
					Destroy_location_and_power();
				}
			};
			kill_after_timeout.postDelayed(thread_kill_after, 120000);
			// Блокировка процессора
			pm = (PowerManager) getSystemService(POWER_SERVICE); 
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"My Tag"); 
			wl.acquire(); 
			W_log.d("CPU SUCCESSFULLY locked on timeout mode="+ String.valueOf(wl.isHeld()));
			SERVICE_RUNNING = true;
		}
		else
		{
			if(SERVICE_RUNNING)		// Сервис уже запущен (в том числе из onCreate)
				return;
			timeout_mode = false;
			// Блокировка процессора
			pm = (PowerManager) getSystemService(POWER_SERVICE); 
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"My Tag"); 
			wl.acquire(); 
			W_log.d("CPU SUCCESSFULLY locked on always mode="+ String.valueOf(wl.isHeld()));
			SERVICE_RUNNING = true;
		}
		
		
		Set_location_listeners();

		
		W_log.d("Create service and set location listeners");
		
		IntentFilter intent_internet = new IntentFilter();		// Интент
		intent_internet.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(Internet_change, intent_internet);
		check_internet = true;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Получение настроек из SharedPreferences
		settings = getSharedPreferences("SETIINGS", MODE_PRIVATE);
		show_notification = settings.getBoolean("show_notification", true);
		data_roaming = settings.getBoolean("data_roaming", false);
		use_sound_and_vibrate = settings.getBoolean("use_sound_and_vibrate", false);

		
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			W_log.d("Version="+pi.versionName);
		} catch (PackageManager.NameNotFoundException e1) {
			W_log.d(e1);
			e1.printStackTrace();
		}
		
		// Код для вызова алармменеджера
		long timeout = settings.getLong("mode_timeout", 10) * 1000 * 60;
		Intent myIntent = new Intent(this, W_service.class);
		start_serv = PendingIntent.getService(this, 0, myIntent, 0);

		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		// Убиваем алармменеджер на всякий случай
		alarmManager.cancel(start_serv);
		if(settings.getString("mode_of_service", "always_mode").compareTo("always_mode") != 0)
		{
			W_log.d("Run service in TIMEOUT MODE with TIMEOUT="+String.valueOf(timeout));
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeout,
					timeout, start_serv);
		}
		else
		{	
			// Постоянный режим - запуск сервиса сразу
			start_serv = null;
			W_service.this.onStart(new Intent(this, W_service.class),0);		
		}
	}
	
	public IBinder onBind(Intent intent) 
	{
		W_log.d("Bind service from application");
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		W_log.d("Unbind service from application");
		super.onUnbind(intent);
		return true;
	}
	
	@Override
	public void onRebind(Intent intent) {
		W_log.d("Rebind service from application");
		super.onRebind(intent);
	}
	
	private final BroadcastReceiver Internet_change = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				if(Have_internet())
				{
					W_log.d("Status internet connection was changed (BR). ON");
					Black_box();
				}
				else
				{
					W_log.d("Status internet connection was changed (BR). OFF");
					Destroy_connection();
				}
			}	
		}
	 };
	
	// Потоки
	private class Get_answers implements Runnable {
		private boolean nead_kill = false;
		
		public void run() {
			Thread.setDefaultUncaughtExceptionHandler(new W_exception());
			W_log.d("New", "Get_answers");
			Socket client_s = client;
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(client_s.getInputStream()));
				while(!nead_kill)
				{
					if (reader.ready())
					{
						// Находим в пакете преамбулу и проверяем есть ли она в списке ожидаемых ответов
						String answ = reader.readLine();
						// Если пришел пакет с сообщением
						if(answ.contains("#M#"))
						{
							// Получаем само сообщение и записываем в таблицу Messages
							String[] answ_mas = answ.split("#");
							ContentValues values = new ContentValues();
							values.put("sender",0);
							values.put("text",answ_mas[answ_mas.length-1]);
							values.put("time",System.currentTimeMillis());
							values.put("delivery_status",false);
							values.put("type",0);
							values.put("image","");
							values.put("delivery_time",0);
							values.put("image_name","");
							values.put("image_size",0);
							
							cr.insert(MessagesCP.CONTENT_URI, values);
							
							Send_notification(getString(R.string.received_msg), answ_mas[answ_mas.length-1],"msgs");
							
							// Увеличиваем счетчик новых сообщений
							
							if(statistics != null)
							{
								SharedPreferences.Editor edit = statistics.edit();			// Получение объекта для записи данных (редактора)
								edit.putInt("newMsgsCount", statistics.getInt("newMsgsCount", 0)+1);
								edit.commit();
							}
						}
						else
							answer_list.add(answ); 					// Добавляем в список принятых ответов
						W_log.d("New answer added, current answer_list:", answer_list.toString().replace('#','=').replace('A','|'));
					}
					else
						try {
							Thread.sleep(100);							// Ожидание 100 мс
						} catch (InterruptedException e) {
							W_log.d("Error from thread wait. " + e.toString());
							W_log.d(e);
							e.printStackTrace();
						}
				}
				W_log.d("Thread Get answers killed");
			} catch (IOException e) {
				W_log.d("Error IO exp",e.toString());
				W_log.d(e);
				e.printStackTrace();
				this.Kill();
			}
		}
		
		public void Kill()
		{
			nead_kill = true;
		}
	}
	
	private class Send_packets implements Runnable {
		private boolean nead_kill = false;
		
		public void run() {
			Thread.setDefaultUncaughtExceptionHandler(new W_exception());
			boolean cheked = true;
			W_log.d("New", "Send_packets");
			Socket client_s = client;
			try {
				OutputStream out_s = client_s.getOutputStream();
				PrintWriter out_p = new PrintWriter(out_s);
				long timeout = System.currentTimeMillis() + 30*1000;
				while(!nead_kill)
				{
					if(msg_list.size()>0)	// Если массив с точками не пуст
					{
						if(cheked)
						{
							W_log.d("Send Packets - wake up");
							cheked = false;
						}
						if(msg_list.get(0).getType().compareTo("SD") == 0)
						{
							out_p.write(msg_list.get(0).getMsg() + "\r\n");
							out_p.flush();						// Принудительная выгрузка данных в нижний поток
							
							W_log.d("Sending", msg_list.get(0).toString());		// Выгрузка пакета

							// Проверка на успешную отправку сообщения
							if(Get_server_answer("SD").compareTo("OK") == 0)
							{
								Set_counter_msgs(msg_list.get(0).getType(),true);
								msg_list.remove(0); 			// Удаляем это сообщение от сюдова
							}
							else
							{	// Если не получили подтверждение получения сообщения - еще раз пытаемся
								// его отправить (макс 3 раза) 
								if(Server_connected())
								{
									if(msg_list.get(0).incCount() > 2)
									{
										W_log.d("Cannot send message" + msg_list.get(0).toString());
										Set_counter_msgs(msg_list.get(0).getType(),false);
										msg_list.remove(0);
									}
								}
								else
								{
									// Проверка наличия активного подключения
									if(nead_kill || !Have_internet())
										nead_kill = true;
									else
									{
										Message msg = new Message();
								    	msg.what = 1;
								    	if(handler != null)
								    		handler.sendMessage(msg);			// Запрос на проверку соединения
									}
								}
							}
						}
						else if(msg_list.get(0).getType().compareTo("M") == 0)
						{
							out_p.write(msg_list.get(0).getMsg() + "\r\n");
							out_p.flush();						// Принудительная выгрузка данных в нижний поток
							
							W_log.d("Sending", msg_list.get(0).toString());		// Выгрузка пакета

							// Проверка на успешную отправку сообщения
							if(Get_server_answer("M").compareTo("OK") == 0)
							{
								Set_counter_msgs(msg_list.get(0).getType(),true);
								ContentValues values = new ContentValues();
								values.put("delivery_status",true);
								values.put("delivery_time",System.currentTimeMillis());
								String where = "time = '"+msg_list.get(0).getTime() + "'";
								cr.update(MessagesCP.CONTENT_URI, values, where, null);
								msg_list.remove(0); 			// Удаляем это сообщение от сюдова
								Send_notification(getString(R.string.delivered_short),
										getString(R.string.delivered_long), "msgs");
							}
							else
							{	// Если не получили подтверждение получения сообщения - еще раз пытаемся
								// его отправить (макс 3 раза) 
								if(Server_connected())
								{
									if(msg_list.get(0).incCount() > 2)
									{
										W_log.d("Cannot send message" + msg_list.get(0).toString());
										Set_counter_msgs(msg_list.get(0).getType(),false);
										msg_list.remove(0);
									}
								}
								else
								{
									// Проверка наличия активного подключения
									if(!nead_kill && Have_internet())
									{
										Message msg = new Message();
								    	msg.what = 1;
								    	if(handler != null)
								    		handler.sendMessage(msg);			// Запрос на проверку соединения
									}
								}
							}
						}
						else if(msg_list.get(0).getType().compareTo("I") == 0)
						{
							W_log.d("Sending image", msg_list.get(0).toString());	
							if(!new File(msg_list.get(0).getMsg()).exists())
							{
								msg_list.remove(0);
								W_log.d("File not exists!");
							}
							else
							{
								BufferedInputStream buf1 = new BufferedInputStream(new FileInputStream(msg_list.get(0).getMsg()));
								int paket_size = settings.getInt("img_packet_size", 50000);
								int p_size = buf1.available();
							
								// Количество полных пакетов и размер последнего пакета
								int p_col = p_size/paket_size;
								int p_last = (p_size-p_col*paket_size);
							
								
								Date date_msg = new Date(msg_list.get(0).getTime());
								SimpleDateFormat formatter = new SimpleDateFormat("s");
								formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
								formatter.applyPattern("ddMMyy");	
								String date = formatter.format(date_msg);			// Получение даты
								formatter.applyPattern("HHmmss");
								String time = formatter.format(date_msg);			// Получение времени
								
								String[] img_name = msg_list.get(0).getMsg().split("/");
								
								for(int i = 0; i <= p_col; i++)
								{
									String message = "";
									int nt = 0;
									if(i != p_col)
										nt = paket_size;
									else
										nt = p_last;
										
									byte buf_tmp[] = new byte[nt];
									
									//Формируем пакет с картинкой
									message += "#I#"+String.valueOf(nt) + ";" + String.valueOf(i) + ";" + String.valueOf(p_col) + ";" + date 
									+ ";" + time + ";" + img_name[img_name.length-1];
																
									W_log.d("Sending", message);	
									
									out_p.write(message + "\r\n");
									out_p.flush();							// Принудительная выгрузка данных в нижний поток
																
									buf1.read(buf_tmp, 0, nt);				// Запись из потока в буфер
									out_s.write(buf_tmp);					// Выгрузка буфера в нижний поток
									out_s.flush();
								
									if(nead_kill)
										break;
								
									// Если получили подтверждение части - отсылаем следующую
									if(Get_server_answer("#AI#"+String.valueOf(i)+";1").compareTo("OK") == 0)
										continue;
									else 
										if(Get_server_answer("#AI#"+String.valueOf(i)+";0").compareTo("OK") == 0)
										{
											if(msg_list.get(0).incCount() > 2)
											{
												W_log.d("Cannot send message" + msg_list.get(0).toString());
												Set_counter_msgs(msg_list.get(0).getType(),false);
												msg_list.remove(0);
											}
											Message msg = new Message();
							    			msg.what = 1;
							    			if(handler != null)
							    				handler.sendMessage(msg);			// Запрос на проверку соединения
							    			this.Kill();							// Останавливаем поток
										}
										
									break;	// Выходим из цикла, чтобы получить ответ
								}
								buf1.close();
								if(nead_kill)	// Поток остановлен (в том числе после отказа в части картинки)
									return;
										
										// Проверяем на полное получение картинки сервером и удаляем
										// сообщение из памяти, либо оставляем в памяти для дальнейшей 
										// возможной отправки
										if(Get_server_answer("#AI#1").compareTo("OK") == 0)
										{
											Set_counter_msgs(msg_list.get(0).getType(),true);
											ContentValues values = new ContentValues();
											values.put("delivery_status",true);
											values.put("delivery_time",System.currentTimeMillis());
											String where = "time = '"+msg_list.get(0).getTime() + "'";
											cr.update(MessagesCP.CONTENT_URI, values, where, null);
											String[] img_name1 = msg_list.get(0).getMsg().split("/");
											Send_notification(getString(R.string.delivered_short),
													String.format(getString(R.string.delivered_long_i),img_name1[img_name1.length-1]), "msgs");
											msg_list.remove(0); 			// Удаляем это сообщение из списка для отправки
										}
										else
										{	// Сервер не получил картинку - проверяем доступен ли сейчас
											// сервер и при удачном ответе - увеличиваем счетчик попыток
											if(Server_connected())
										{
											if(msg_list.get(0).incCount() > 2)
											{
												W_log.d("Cannot send message" + msg_list.get(0).toString());
												Set_counter_msgs(msg_list.get(0).getType(),false);
												msg_list.remove(0);
											}
										}
										else
										{
											// Проверка наличия активного подключения
											if(!nead_kill && Have_internet())
											{
												Message msg = new Message();
												msg.what = 1;
								    			if(handler != null)
								    				handler.sendMessage(msg);			// Запрос на проверку соединения
								    			this.Kill();							// Останавливаем поток
											}
										}
									
									}
								}
							}
		
						// Если размер списка с сообщениями стал = 0 - кидаем сообщение на работу с черным ящиком
						// и усыпляем поток
						if(msg_list.size() < 1 && cheked == false && !nead_kill)
						{
							Message msg = new Message();
					    	msg.what = 2;
					    	if(handler != null)
					    		handler.sendMessage(msg);
					    	if(msg_list.size() < 1)
					    	{
					    		W_log.d("Send Packets", "Sleep");
					    		cheked = true;
					    		timeout = System.currentTimeMillis() + 30*1000;
					    	}
						}
					}
					if(cheked)
					{
						try {
							Thread.sleep(1000);					// Ожидание 1 сек
						} catch (InterruptedException e) {
							W_log.d("Error from thread wait. " + e.toString());
							W_log.d(e);
							e.printStackTrace();
						}
						
						// смотрим сколько времени поток спит, если больше 30 сек то проверяем
						// соединение (или закрываем его, если не выбран режим "всегда онлайн")
						if(System.currentTimeMillis() > timeout)
						{
							settings = getSharedPreferences("SETIINGS", MODE_PRIVATE);
							Message msg = new Message();
							if(settings.getBoolean("always_online", true))
						    {
								msg.what = 1;					// Запрос на проверку соединения
								timeout = System.currentTimeMillis() + 30*1000;
						    }
							else
								msg.what = 0;					// Запрос на закрытие соединения
						    if(handler != null)
						    	handler.sendMessage(msg);
						    
						}
					}
				}
				W_log.d("Thread Send packets killed");
			} catch (IOException e) {
				W_log.d("Error IO exp",e.toString());
				W_log.d(e);
				e.printStackTrace();
				Message msg = new Message();
		    	msg.what = 0;
		    	if(handler != null)
		    		handler.sendMessage(msg);			// Запрос на закрытие соединения
				this.Kill();
			}
		}
		
		public void Kill()
		{
			nead_kill = true;
		}
	}
	private Handler handler;
	/**
	*
	* Объект для работы с сервисом
	*
	*/
	public class LocalBinder extends Binder {
		W_service getService() {
			return W_service.this;
		}
	}
	private final IBinder mBinder = new LocalBinder();
	
	private void Destroy_location_and_power()
	{							// Запись оставшихся в памяти
									// сообщений в бд
		Back_up_array();
									
		if(lm != null)
		{
			if(ll != null)
				lm.removeUpdates(ll);
			if(ll_ != null)
				lm.removeUpdates(ll_);
			if(sl != null)
				lm.removeGpsStatusListener(sl);
			lm = null;
			ll_ = null;
			sl = null;
		}
		if(handler != null)
			handler = null;
		if(check_internet)
		{
			unregisterReceiver(Internet_change);	// Дерегистрация на получение сообщений
			check_internet = false;								// о смене состояния подключения
		}
		if(wireless_networks != null)
			wireless_networks = null;
		if(run_w_n != null)
			run_w_n = null;
		W_log.d("Destroy service, remove location listeners and backup msgs from memory");
		if(kill_after_timeout != null && thread_kill_after != null)
		{
			kill_after_timeout.removeCallbacks(thread_kill_after);
			thread_kill_after = null;
			kill_after_timeout = null;
		}
		if(wl != null)
		{
			wl.release(); 
			W_log.d("CPU SUCCESSFULLY unlocked="+ String.valueOf(wl.isHeld()));
			wl = null;
		}
		if(pm != null)
			pm = null;
		SERVICE_RUNNING = false;
	}
		
	@Override
	public void onDestroy() {
		settings = getSharedPreferences("SETIINGS", MODE_PRIVATE);
		if(settings.getString("mode_of_service", "always_mode").compareTo("always_mode") != 0)
		{
			if(start_serv != null)
			{
				AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
				// Убиваем алармменеджер на всякий случай
				alarmManager.cancel(start_serv);
				start_serv = null;
				W_log.d("remove TIMEOUT starting MODE");
			}
		}
		Destroy_connection();					// Закрытие соединения с сервером
		
		Destroy_location_and_power();
		connecting.shutdown();
		
		W_log.d("Destroy service");
		super.onDestroy();
	}
		
	@Override
	public void onLowMemory() {
		settings = getSharedPreferences("SETIINGS", MODE_PRIVATE);
		if(settings.getString("mode_of_service", "always_mode").compareTo("always_mode") != 0)
		{
			if(start_serv != null)
			{
				AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
				// Убиваем алармменеджер на всякий случай
				alarmManager.cancel(start_serv);
				start_serv = null;
				W_log.d("remove TIMEOUT starting MODE");
			}
		}
		Destroy_connection();					// Закрытие соединения с сервером
		
		Destroy_location_and_power();
		
		W_log.d("Low memory service");
		
		super.onLowMemory();
		
		onCreate();
	}
	
	private boolean Have_internet()
	{
		ConnectivityManager connMgr = (ConnectivityManager) 
	            getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		
		if(networkInfo != null && networkInfo.isConnected())
			if(networkInfo.isRoaming())
				return data_roaming;		
			else
				return true;					// Проверка подключения к интернету
		else
			return false;
	}
	
	private void Set_counter_msgs(String type, boolean result)
	{
		SharedPreferences.Editor edit = statistics.edit();
		if(type.compareTo("SD") == 0)
		{
			if(result)
				edit.putLong("send_msg_count", statistics.getLong("send_msg_count", 0)+1);
			else
				edit.putLong("lost_msg_count", statistics.getLong("lost_msg_count", 0)+1);
		}
		else if(type.compareTo("M") == 0)
		{
			if(result)
				edit.putLong("send_text_count", statistics.getLong("send_text_count", 0)+1);
			else
				edit.putLong("lost_text_count", statistics.getLong("lost_text_count", 0)+1);
		}
		else if(type.compareTo("I") == 0)
		{
			if(result)
				edit.putLong("send_img_count", statistics.getLong("send_img_count", 0)+1);
			else
				edit.putLong("lost_img_count", statistics.getLong("lost_img_count", 0)+1);
		}
		
		edit.commit();
	}
}
