/*
 * Shows the last stored GPS fix on a Google map as an arrow turned to the stored course, with an
 * accuracy circle. When the launching intent carries a "position" extra, it instead shows that fix
 * and a second point from the extra, joined by a dashed line that a fetched route can later
 * replace. Every fix value comes from the private "STATISTICS" preferences, and a listener redraws
 * the map whenever the stored latitude or longitude changes. drawLastPos, drawMsgPos and the
 * listener each rebuild one TagMarkerOverlay, whose draw reads the same two mode flags.
 * CalculateRoute fetches a Road on a worker thread and passes it to drawMsgPos on the main thread.
 */
package bravaro.GPS_Tag;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import bravaro.GPS_Tag.mapUtility.BalloonItemizedOverlay;
import bravaro.GPS_Tag.mapUtility.route.Road;
import bravaro.GPS_Tag.mapUtility.route.RoadProvider;

public class W_map extends MapActivity {
	/**
	 * Mode flags shared by the overlay's draw and the preference listener; show_route is only set
	 * in the same step that clears show_msg_pos, so at most one of them is true.
	 */
	private boolean show_msg_pos = false;
	private boolean show_route = false; 
	private MapView mapView;
	private final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm dd.MM.yyyy"); // Отформатированный вывод даты-времени исользует локальные настройки из системы
	/**
	 * Metres per degree of longitude at a fixed latitude, set once in onCreate; it turns the
	 * accuracy radius in metres into a longitude offset in degrees.
	 */
	private float longitudeLineDistance = 0;
	private SharedPreferences statistics;
	private SharedPreferences.OnSharedPreferenceChangeListener pos_listener;
	private TextView speed_on_map = null;
	
	@Override
	protected boolean isRouteDisplayed() {return false;}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops redraws once the screen is gone, and the null mapView is what the
		// route thread's main-thread callback checks before touching the map.
		statistics.unregisterOnSharedPreferenceChangeListener(pos_listener);
		mapView.removeAllViews();
		mapView = null;
	}
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The same file holds every fix value read below, such as last_lat, last_lon, last_speed,
        // last_course, last_height, last_accuracy and last_time.
        statistics = getSharedPreferences("STATISTICS", Context.MODE_PRIVATE);
        setContentView(R.layout.map);
        mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);

        // Only the presence of the extra selects message mode here; its fields are parsed later in
        // drawMsgPos and CalculateRoute.
        if (getIntent().getStringExtra("position") != null) {
        	show_msg_pos = true;
        }
        
        // Длина одного градуса долготы на широте 60.113337, в метрах
        float[] result = new float[1];
		// Measures one degree of longitude along the parallel at that latitude; since cos 60° is
		// about one half, this is roughly half an equatorial degree. It must run before
		// drawLastPos, which divides the accuracy by it.
		Location.distanceBetween(60.113337,55.151317,60.113337,56.151317, result);
		longitudeLineDistance = result[0];
        
        if (show_msg_pos) {
	        drawMsgPos(null); // Позиция из сообщения
        } else {
	        drawLastPos(); // Последняя позиция
        }

        /* Отображение текущей скорости */
        speed_on_map = (TextView) findViewById(R.id.speed_on_map);
        speed_on_map.setPadding(0, 0, 4, 0);
        speed_on_map.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        speed_on_map.setTextColor(getResources().getColor(R.color.blue_speed_map));
        // The cast truncates, so a stored speed of 12.9 shows as "12" followed by the kph string.
        speed_on_map.setText(String.valueOf((int)statistics.getFloat("last_speed", 0))+getString(R.string.kph));
        
        /* Обновление карты, при изменении последней позиции */
        pos_listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        		// The callback runs once per changed key, so a write that changes both last_lat
        		// and last_lon triggers two redraws.
        		if ( ((key.compareTo("last_lat") == 0)||(key.compareTo("last_lon") == 0)) ) {
					Runnable rnb = new Runnable() { public void run() {
						for (Overlay o : mapView.getOverlays()) {
							// Open balloons are hidden because the redraw below replaces the
							// overlay they belong to.
							if (o instanceof BalloonItemizedOverlay<?>) ((BalloonItemizedOverlay<?>)o).hideBalloon();
						}
						if (speed_on_map != null) speed_on_map.setText(String.valueOf((int)statistics.getFloat("last_speed", 0))+getString(R.string.kph));
						
						// Refresh map 
						if (show_msg_pos) {
				        	drawMsgPos(null);
				        } else if (show_route) {
				        	// In route mode a position change asks for the whole route again from
				        	// the new fix, passing no button view.
				        	CalculateRoute(null); 
				        } else drawLastPos();
					}};
					// runOnUiThread runs the block at once when already on the main thread and
					// otherwise posts it there, so the views are only changed on that thread.
					runOnUiThread(rnb);
				}
        	}
        };
        statistics.registerOnSharedPreferenceChangeListener(pos_listener);
      
    }
    
    /* The class for the map markers */
    private class TagMarkerOverlay extends BalloonItemizedOverlay<OverlayItem> {
    	/**
    	 * Item overlay that keeps its items in a list and holds an optional Road for route mode;
    	 * its draw paints the dashed link, the route line or the accuracy circle beneath its
    	 * markers, chosen by the activity's flags.
    	 */
    	private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();
    	private Road road = null;
    	
        public TagMarkerOverlay(Drawable defaultMarker, MapView mapView) {
            super(boundCenter(defaultMarker), mapView);
        }
    	public TagMarkerOverlay(Drawable defaultMarker, MapView mapView, Road road) {
            super(boundCenter(defaultMarker), mapView);
            this.road = road;
        }

        public void addOverlay(OverlayItem overlay, Drawable marker) {
            m_overlays.add(overlay);
            // populate() must follow each add, so that the base class re-reads size() and
            // createItem() and shows the new item.
            populate();
            
            /* Центр маркера - в его центре */
            boundCenter(marker);
        }

        @Override
        protected OverlayItem createItem(int i) {
          return m_overlays.get(i);
        }

        protected boolean onBalloonTap(int index, OverlayItem item) {
        	return true;
        }
        
        // This is to make the dash
        private Path makePathDash() {
           // Stamp for the dash effect: a six-point outline spanning x 0 to 8 and y -4 to 4,
           // centred on the line being drawn.
           Path p = new Path();
           p.moveTo(4, 0);
           p.lineTo(0, -4);
           p.lineTo(4, -4);
           p.lineTo(8, 0);
           p.lineTo(4, 4);
           p.lineTo(0, 4);
           return p;
        }
        
        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        	Projection projection = mapView.getProjection();
            if (show_msg_pos) {
            	// Message mode needs exactly the fix and the message point; with any other item
            	// count the method returns before super.draw, so not even the markers are painted.
            	if (m_overlays.size() != 2) return;
            	
            	GeoPoint geo_point1 = m_overlays.get(0).getPoint();
            	GeoPoint geo_point2 = m_overlays.get(1).getPoint();
        		Point point1 = new Point();
        		Point point2 = new Point();
            	projection.toPixels(geo_point1, point1);
                projection.toPixels(geo_point2, point2);
            	
                // Create a dash effect
                PathDashPathEffect pdpe = new PathDashPathEffect(makePathDash(), 8, 4, PathDashPathEffect.Style.ROTATE);
	         	 
                // Create a paint instance
                Paint mPaint = new Paint();
                // This makes it a dash-outlined thing
                mPaint.setPathEffect(pdpe);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(Color.BLUE);
                mPaint.setStrokeWidth(6);
                mPaint.setAntiAlias(true);
                mPaint.setAlpha(100);
                
            	// рисуем путь
            	Path path = new Path();
                path.moveTo(point1.x, point1.y);
                path.lineTo(point2.x, point2.y);
                canvas.drawPath(path, mPaint);
            	
        	} else if (show_route) {
        		
        		if (road != null) {
        			ArrayList<GeoPoint> mPoints = null;
        			if (road.mRoute.length > 0) {
        				mPoints = new ArrayList<GeoPoint>();
        				for (int i=0; i<road.mRoute.length; i++) {
        					// Route points are stored longitude first, so mRoute[i][1] is the
        					// latitude; degrees times 1E6 give microdegrees, for example 60.1
        					// becomes 60100000.
        					mPoints.add(new GeoPoint((int)(road.mRoute[i][1] * 1E6), (int)(road.mRoute[i][0] * 1E6)));
        				}
        			}
        			
        			int x1 = -1, x2 = -1;
        			int y1 = -1, y2 = -1;
        			Paint mPaint = new Paint();
        			mPaint.setStyle(Paint.Style.STROKE);
        			mPaint.setColor(Color.BLUE);
        			mPaint.setStrokeWidth(4);
        			mPaint.setAntiAlias(true);
        			mPaint.setAlpha(100);
        			
        			if (mPoints != null) {
	        			// Each point after the first is joined to the previous projected point by
	        			// a straight segment, so n points give n-1 segments and a single point
	        			// draws nothing.
	        			for (int i=0; i<mPoints.size(); i++) {
	        				Point point = new Point();
	        				mapView.getProjection().toPixels(mPoints.get(i), point);
	        				x2 = point.x;
	        				y2 = point.y;
	        				if (i>0) {
	        					canvas.drawLine(x1, y1, x2, y2, mPaint);
	        				}
	        				x1 = x2;
	        				y1 = y2;
	        			}
        			}
        		}
        		
        	} else {
	        	// ************ Последняя позиция **************
        		GeoPoint geo_point = m_overlays.get(0).getPoint();
        		Point point = new Point();
	        	projection.toPixels(geo_point, point);
	        	
	        	// Радиус точности местоположения
	        	Paint mPaint = new Paint();
	        	float accuracy = statistics.getFloat("last_accuracy", 0);
				// Shifts the fix west by the accuracy radius. For example, 100 m over about 55,600
				// m per degree is about 0.0018°, roughly 1800 microdegrees; the pixel distance to
				// that point is the circle's radius at the current zoom.
				GeoPoint leftGeo = new GeoPoint(geo_point.getLatitudeE6(), (int)((geo_point.getLongitudeE6()/1E6 - accuracy/longitudeLineDistance)*1E6) );
	        	Point left = new Point();
	        	projection.toPixels(leftGeo, left);
	        	int radius = point.x - left.x;
	        	
	        	mPaint.setColor(getResources().getColor(R.color.circle_accyr)); // fill
	        	mPaint.setStyle(Paint.Style.FILL);
	        	// The same circle is drawn twice: first filled, then outlined with an antialiased
	        	// 3 px stroke in the border colour.
	        	canvas.drawCircle(point.x, point.y, radius, mPaint);
	        	
	        	mPaint.setColor(getResources().getColor(R.color.circle_accyr_border)); // border
	        	mPaint.setStrokeWidth(3); 
	        	mPaint.setStyle(Paint.Style.STROKE);
	        	mPaint.setAntiAlias(true); 
	        	canvas.drawCircle(point.x, point.y, radius, mPaint);
        	}
        	// Markers are drawn after the lines and circles, so they sit on top; shadow is always
        	// passed as false.
        	super.draw(canvas, mapView, false);
        }
        
        public int size() {
          return m_overlays.size();
        }      
    }
    
    // Показывает маркер переданной позиции 
    private void drawMsgPos(Road road) {
    	
    	// Rebuilds the single overlay for message mode, or for route mode when a road is given.
    	MapController mapController = mapView.getController();
		List<Overlay> mapOverlays = mapView.getOverlays();
		
		// Если уже отображена позиция, то удалим ее 
        if (mapOverlays.size() != 0) {
        	// Clearing first means each call leaves at most one overlay on the map.
        	mapOverlays.clear();
        }
        
        /* positionOverlay - маркер трека (последней позиции)*/
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_marker);
        Bitmap bmResult = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
     	Canvas tempCanvas = new Canvas(bmResult);
     	// The arrow is redrawn into a new bitmap of the same size, rotated by the stored course
     	// about its centre, so a course of 90 turns the image a quarter turn clockwise; any part
     	// that leaves the original square is clipped.
     	tempCanvas.rotate(statistics.getInt("last_course", 0), bm.getWidth()/2, bm.getHeight()/2);
     	tempCanvas.drawBitmap(bm, 0, 0, null);
     	Drawable marker = new BitmapDrawable(bmResult);
        marker.setBounds(0, 0, marker.getMinimumHeight(), marker.getMinimumWidth());
        
        TagMarkerOverlay positionOverlay = new TagMarkerOverlay(marker, mapView, road);
	    // Stored degrees are multiplied by 1E6 and truncated to integer microdegrees.
	    GeoPoint geo_pos = new GeoPoint((int)(statistics.getFloat("last_lat", 0) * 1E6), (int)(statistics.getFloat("last_lon", 0) * 1E6));
	    
	    /* Содержимое вспывающей подсказки */
	    OverlayItem overlayItem = new OverlayItem(geo_pos, formatter.format(new Date(statistics.getLong("last_time", 0))), 
	    		getString(R.string.speed_kph)+": " + String.valueOf((int)statistics.getFloat("last_speed", 0)) + getString(R.string.kph)+"\n"+
	    		getString(R.string.height_m)+": " + String.valueOf(statistics.getInt("last_height", 0)) + getString(R.string.m)+"\n"+
	    		getString(R.string.accuracy_m)+": " + String.valueOf(statistics.getFloat("last_accuracy", 0)) + getString(R.string.m) );
	    positionOverlay.addOverlay(overlayItem, marker);

        /* msgOverlay - маркер сообщения */
        marker = getResources().getDrawable(R.drawable.msg_marker);
        marker.setBounds(0, 0, marker.getMinimumHeight(), marker.getMinimumWidth());
	    // The extra holds latitude, longitude, balloon title and balloon text, separated by "#".
	    // With any other field count the rebuilt overlay is never added, so the map is left
	    // without markers.
	    String[] coord = getIntent().getStringExtra("position").split("#");
	    if (coord.length == 4) {
		    // These lines only test that both coordinates parse; if either fails, the message
		    // point falls back to 0,0.
		    try {
		    	Float.valueOf(coord[0]);
		    	Float.valueOf(coord[1]);
		    } catch (NumberFormatException e) {
		    	W_log.d(e);
		    	coord[0] = "0";
		    	coord[1] = "0";
		    }
		    GeoPoint geo_pos2 = new GeoPoint((int)(Float.valueOf(coord[0]) * 1E6), (int)(Float.valueOf(coord[1]) * 1E6)); // lat, long
		    OverlayItem overlayItem2 = new OverlayItem(geo_pos2, coord[2], coord[3]);
		    overlayItem2.setMarker(marker);
		    positionOverlay.addOverlay(overlayItem2, marker);
		    
		    /* Автоматически подстраивает размер и позицию карты под заданные точки */
		    final int pos_lat = geo_pos.getLatitudeE6();
	        final int pmsg_lat = geo_pos2.getLatitudeE6();
	        final int pos_lon = geo_pos.getLongitudeE6();
	        final int pmsg_lon = geo_pos2.getLongitudeE6();
	        // Example: latitudes 60000000 and 60200000 give a span of 200000 and a centre of
	        // 60000000 + 100000 = 60100000; longitudes are handled the same way.
	        mapController.zoomToSpan(Math.max(pos_lat,pmsg_lat) - Math.min(pos_lat,pmsg_lat), Math.max(pos_lon,pmsg_lon) - Math.min(pos_lon,pmsg_lon));
	        mapController.animateTo(new GeoPoint((Math.max(pos_lat,pmsg_lat)-Math.min(pos_lat,pmsg_lat))/2+Math.min(pos_lat,pmsg_lat), (Math.max(pos_lon,pmsg_lon)-Math.min(pos_lon,pmsg_lon))/2+Math.min(pos_lon,pmsg_lon)));
	       
	        /* Добавление маркеров */	
		    mapOverlays.add(positionOverlay);
		    /* Путь запроса маршрута по полученным координатами в сообщении */
		    if (road != null) {
		    	// From here on, draw paints the route and the listener refetches it on every
		    	// position change.
		    	show_msg_pos = false;
		    	show_route = true;
		    	
		    	// пути маршрута (дополнительные точки)
		    	for(int i=0; i<road.mPoints.length; i++) {
		    		if (road.mPoints[i] == null) continue;
		    		// Route points with a zero latitude or longitude, which are read without
		    		// coordinates, or without an icon URL, are skipped.
		    		if ( (road.mPoints[i].mLatitude == 0 ) || (road.mPoints[i].mLongitude == 0 )) continue;
		    		if (road.mPoints[i].mIconUrl == null) continue;
		    		
		    		// The first usable route point becomes a text line in the route panel instead
		    		// of a marker; the view is found by its id and reused on later rebuilds.
		    		if (i == 0) {// первое действие
		    			LinearLayout ll = (LinearLayout)findViewById(R.id.ll_transp_route);
		    			TextView tv = (TextView) findViewById(R.id.map_route_first_action);
		    			if (tv == null) {
		    				tv = new TextView(this);
		    				ll.addView(tv, ll.getChildCount());
		    			}
		    			tv.setId(R.id.map_route_first_action);
		    			tv.setText(road.mPoints[i].mName+"\n"+
		    					road.mPoints[i].mDescription);
		    			
		    			tv.setBackgroundColor(getResources().getColor(R.color.transp_black_cur_route));
		    			tv.setTextColor(Color.WHITE);
		    			tv.setShadowLayer(1, 1, 0, Color.BLACK);
		    			tv.setPadding(5, 2, 5, 2);
		    		} else {
		    			GeoPoint geo_position = new GeoPoint(
		    					(int) (road.mPoints[i].mLatitude * 1E6), 
		    					(int) (road.mPoints[i].mLongitude * 1E6));
		    			marker = getResources().getDrawable(R.drawable.marker_route_point);
		    			marker.setBounds(0, 0, marker.getMinimumHeight(), marker.getMinimumWidth());
		    			OverlayItem overlay_i = new OverlayItem(geo_position, road.mPoints[i].mName, 
		    									road.mPoints[i].mDescription);
		    			overlay_i.setMarker(marker);
		    			positionOverlay.addOverlay(overlay_i, marker);
		    		}	
		    	}

			    // Forces a redraw so that the route line appears.
			    mapView.postInvalidate();
		    } else {
		    	/* Кнопка "Указать маршрут" - только если есть позиция из сообщения */
		    	ViewGroup vg = (ViewGroup) findViewById(R.id.mainlayout);
	    		Button calculate_route = (Button) vg.findViewById(R.id.calculate_rout);
	    		if (calculate_route == null) {
	    		    LayoutInflater inflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		    View v = inflater.inflate(R.layout.map_route, vg);
	    		    calculate_route = (Button) v.findViewById(R.id.calculate_rout);
	    		}
	    		calculate_route.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
	                	CalculateRoute(v);
	                	// This redraw happens before the fetch finishes; the route itself appears
	                	// when the worker's callback redraws.
	                	mapView.postInvalidate();
	            }});
        	}
	    }
    }
    
    private void CalculateRoute(final View view) {
    	// view is the clicked route button on the first request and null on rebuilds from the
    	// listener. The destination is the first two fields of the extra; if any value fails to
    	// parse, all four coordinates fall back to 0.
    	String[] coord = getIntent().getStringExtra("position").split("#");
    	double from_lat, from_lon, to_lat, to_lon;
    	try {
	    	from_lat = statistics.getFloat("last_lat", 0);
	        from_lon = statistics.getFloat("last_lon", 0);
	        to_lat = Double.valueOf(coord[0]);
	        to_lon = Double.valueOf(coord[1]);
    	} catch (NumberFormatException e) {
    		from_lat = 0;
	        from_lon = 0;
	        to_lat = 0;
	        to_lon = 0;
    		W_log.d(e);
    	}
        final String url = RoadProvider.getUrl(from_lat, from_lon, to_lat, to_lon, getString(R.string.map_request_lang));
        // The route server is asked and its answer read off the main thread. The result is shown
        // on the main thread, unless the screen has been destroyed by then.
        new Thread(new Runnable() { public void run() {
	        final InputStream is = getConnection(url);
	        // A failed connection gives a null stream and therefore a null Road, which is treated
	        // as a failure below.
	        final Road mRoad = (is != null) ? RoadProvider.getRoute(is) : null;
        
	        runOnUiThread(new Runnable() { public void run() {
		        if (mapView == null) return;
		        LinearLayout ll;
		        TextView tv;
        
		        if (view != null) { // При первом построении маршрута
		        	// The button's parent is the layout that receives the description view.
		        	ll = (LinearLayout) view.getParent();
		        	// A failed earlier try left its description view, which shows this one too.
		        	tv = (TextView) ll.findViewById(R.id.map_route_description);
		        	if (tv == null) {
		        		tv = new TextView(view.getContext());
		        		tv.setId(R.id.map_route_description);
        	
		        		tv.setTextColor(Color.WHITE);
		        		tv.setShadowLayer(1, 1, 0, Color.BLACK);
		        		tv.setPadding(5, 2, 5, 2);
            
		        		ll.addView(tv);
		        	}
		        } else { // При перестровении маршрута
		        	ll = (LinearLayout)findViewById(R.id.ll_transp_route);
		        	tv = (TextView) findViewById(R.id.map_route_description);
		        }	
        
		        // Success needs a parsed road with both a name and a description; the button is
		        // then removed, so later requests only come from position changes.
		        if (mRoad != null && is != null && mRoad.mName != null && mRoad.mDescription != null) {
		            tv.setText(mRoad.mName + "\n" + mRoad.mDescription);
		        	if (view != null) ll.removeView(view);
		        } else {
		        	tv.setText(getString(R.string.unable_calc_route));

		    		// On failure every child after the first is removed, except the failure text.
		    		if (ll.getChildCount() > 1) {
		    			// The loop walks from the end so that earlier indexes stay valid. Example:
		    			// children A, button, failure text become A and the failure text.
		    			for (int i = ll.getChildCount(); i>1; i--) if (ll.getChildAt(i-1) != tv) ll.removeViewAt(i-1);
		    		}
    		
		        }
        
		        // Hide balloons
		        for (Overlay o : mapView.getOverlays()) {
					if (o instanceof BalloonItemizedOverlay<?>) ((BalloonItemizedOverlay<?>)o).hideBalloon();
				}
		        // A null road keeps message mode and offers the button again; a road switches the
		        // map to route mode.
		        drawMsgPos(mRoad); 
		        mapView.postInvalidate();
	        }});
        }}).start();
    }
   
    /*
     * Read function
     */
    private InputStream getConnection(String url) {
    	// Returns the response stream, or null after logging a malformed URL or an I/O error.
    	InputStream is = null;
    	try {
        	URLConnection conn = new URL(url).openConnection();
        	is = conn.getInputStream();
    	} catch (MalformedURLException e) {
    		W_log.d(e);
    		e.printStackTrace();
    	} catch (IOException e) {
    		W_log.d(e);
    		e.printStackTrace();
    	}
        return is;
    }
    
    // Показывает маркер последней позиции на карте
    private void drawLastPos() {

    	// Rebuilds the single overlay for last-position mode and fits the map to the accuracy
    	// circle.
    	MapController mapController = mapView.getController();
		List<Overlay> mapOverlays = mapView.getOverlays();
		
		// Если уже отображена позиция, то удалим ее 
        if (mapOverlays.size() != 0) {
        	mapOverlays.clear();
        }
        
        /* positionOverlay - маркер трека (последней позиции)*/
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_marker);
        Bitmap bmResult = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
     	Canvas tempCanvas = new Canvas(bmResult);
     	tempCanvas.rotate(statistics.getInt("last_course", 0), bm.getWidth()/2, bm.getHeight()/2);
     	tempCanvas.drawBitmap(bm, 0, 0, null);
     	Drawable marker = new BitmapDrawable(bmResult);
        
        TagMarkerOverlay positionOverlay = new TagMarkerOverlay(marker, mapView);
	    GeoPoint geo_pos = new GeoPoint((int)(statistics.getFloat("last_lat", 0) * 1E6), (int)(statistics.getFloat("last_lon", 0) * 1E6));
	    
	    /* Содержимое вспывающей подсказки */
	    OverlayItem overlayItem = new OverlayItem(geo_pos, formatter.format(new Date(statistics.getLong("last_time", 0))), 
	    		getString(R.string.speed_kph)+": " + String.valueOf((int)statistics.getFloat("last_speed", 0)) + getString(R.string.kph)+"\n"+
	    		getString(R.string.height_m)+": " + String.valueOf(statistics.getInt("last_height", 0)) + getString(R.string.m)+"\n"+
	    		getString(R.string.accuracy_m)+": " + String.valueOf(statistics.getFloat("last_accuracy", 0)) + getString(R.string.m) );
	    
	    positionOverlay.addOverlay(overlayItem, marker);

	    /* Сдвигает карту к заданным концам, масштабируя ее так, чтобы точки легли в пределы экрана */
	    float accuracy = statistics.getFloat("last_accuracy", 0);
		GeoPoint leftGeo = new GeoPoint(geo_pos.getLatitudeE6(), (int)((geo_pos.getLongitudeE6()/1E6 - accuracy/longitudeLineDistance)*1E6) );
		// leftGeo has the same latitude, so the latitude span is zero and the zoom is set by the
		// longitude span, twice the accuracy radius, about 3600 microdegrees for 100 m.
		mapController.zoomToSpan((geo_pos.getLatitudeE6()-leftGeo.getLatitudeE6())*2, (geo_pos.getLongitudeE6()-leftGeo.getLongitudeE6())*2);
		// Centres the map on the fix itself, read again from the preferences.
		mapController.animateTo(new GeoPoint((int)(statistics.getFloat("last_lat", 0)*1E6),(int)(statistics.getFloat("last_lon", 0)*1E6)));

	    /* Добавление маркера */	
	    mapOverlays.add(positionOverlay);
	    
    }
    
}
