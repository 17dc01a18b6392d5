/*
 * Map screen that fetches a route between fixed coordinates on a background thread and then shows
 * it on the main thread. The worker thread stores the parsed route in mRoad and posts an empty
 * message to mHandler. The handler writes the route's name and description into a text view and
 * draws the route as the map's only overlay.
 */
package com.hu.webstone.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.hu.webstone.R;
import com.hu.webstone.map.routing.Route;
import com.hu.webstone.map.routing.RouteProvider;
import com.hu.webstone.net.InternetHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class RouteActivity extends MapActivity {

	LinearLayout linearLayout;
	MapView mapView;
	private Route mRoad;

	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper. This
	 * lets handleMessage touch views.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// route could not be loaded
			if (mRoad == null) {
				return;
			}
			TextView textView = (TextView) findViewById(R.id.description);
			textView.setText(mRoad.getName() + " "
					+ mRoad.getDescription());
			MapOverlay mapOverlay = new MapOverlay(mRoad, mapView);
			List<Overlay> listOfOverlays = mapView.getOverlays();
			// Clearing first keeps a single route overlay on the map.
			listOfOverlays.clear();
			listOfOverlays.add(mapOverlay);
			mapView.invalidate();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		final int OUTBOUND_MSG = 0;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.routing);

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);

		Thread thread = new Thread() {
			@Override
			public void run() {

				// Fixed start and destination coordinates
				double fromLat = 47.425576, fromLon = 19.061168;

                double toLat = 47.425213,
                       toLon = 19.069451;

				String url = RouteProvider.getUrl(fromLat, fromLon, toLat,
						toLon);

				Log.d(getClass().getName(), url);

				InputStream is = null;

				try {
					is = InternetHandler.getResourceAsStream(url);
					// If the download or the parsing throws, mRoad stays null and the handler
					// returns without changing the screen.
					mRoad = RouteProvider.getRoute(is);
				} catch (Exception e) {
					Log.e("hiba", e.getMessage(), e);
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				// Sent whether or not loading succeeded. The handler ignores the message code and
				// checks only mRoad.
				mHandler.sendEmptyMessage(OUTBOUND_MSG);
			}

		};
		thread.start();
	}

	protected boolean isRouteDisplayed() {
		return false;
	}
}
