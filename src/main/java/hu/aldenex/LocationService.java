/*
 * Runs one position search per start: onStartCommand stores the optional last location from the
 * intent, registers for the cancel broadcast, asks each enabled provider among GPS and network for
 * updates and arms a time limit on the main-thread handler. Whichever comes first, a fix, the time
 * limit or the cancel broadcast, reaches stopSearch, which removes the time limit, the location
 * updates and the cancel receiver and stops the service. A fix and the time limit broadcast their
 * result through finishSearch first; the cancel broadcasts nothing.
 */
package hu.aldenex;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

/**
 * Looks for the phone's position with the enabled providers and broadcasts the first fix as
 * hu.webstone.taxi.LOCATION_CHANGED. When no fix comes in time, it broadcasts the last location it
 * was started with instead, or hu.webstone.taxi.LOCATION_FAILED when it has none.
 * hu.webstone.taxi.LOCATION_CANCELLED ends the search without a broadcast.
 */
public class LocationService extends Service {

	private static final String TAG = LocationService.class.getSimpleName();

	/** How long the search waits for a fix, in milliseconds */
	public static final long LOCATION_TIME_LIMIT = 60000;

	private LocationManager mLocationManager;
	private Location mLastLocation;
	private final Handler mHandler = new Handler();

	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			Log.d(TAG, "Fix from " + location.getProvider());
			finishSearch("hu.webstone.taxi.LOCATION_CHANGED", location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	private final Runnable timeLimitReached = new Runnable() {
		public void run() {
			if (mLastLocation != null) {
				finishSearch("hu.webstone.taxi.LOCATION_CHANGED", mLastLocation);
			} else {
				finishSearch("hu.webstone.taxi.LOCATION_FAILED", null);
			}
		}
	};

	private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopSearch();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// May be null; then a missed time limit reports failure instead of falling back.
		mLastLocation = intent.getParcelableExtra("lastLocation");
		registerReceiver(cancelReceiver, new IntentFilter("hu.webstone.taxi.LOCATION_CANCELLED"));

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (mLocationManager.isProviderEnabled(provider)) {
				// Minimum time and distance of zero: the first update from any provider ends the
				// search, so only the earliest fix counts.
				mLocationManager.requestLocationUpdates(provider, 0, 0, locationListener);
			}
		}
		// Posted on the same handler that stopSearch clears, so an earlier end keeps this from
		// firing after 60000 ms.
		mHandler.postDelayed(timeLimitReached, LOCATION_TIME_LIMIT);
		return START_NOT_STICKY;
	}

	private void finishSearch(String action, Location location) {
		Intent intent = new Intent(action);
		if (location != null) {
			intent.putExtra("location", location);
		}
		sendBroadcast(intent);
		stopSearch();
	}

	private void stopSearch() {
		mHandler.removeCallbacks(timeLimitReached);
		mLocationManager.removeUpdates(locationListener);
		unregisterReceiver(cancelReceiver);
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
