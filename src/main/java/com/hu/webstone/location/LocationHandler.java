/*
 * Converts Android platform locations into the app's Location built from latitude and longitude,
 * returning null when no location is available.
 */
package com.hu.webstone.location;

import android.location.LocationManager;

public class LocationHandler {

	/**
	 * Throws IllegalArgumentException when either argument is null.
	 */
	public static Location getLastKnownLocation(LocationManager locationManager, String provider) {
		if (locationManager == null || provider == null) {
			throw new IllegalArgumentException("locationManager or provider is null!");
		}
		
		android.location.Location location = locationManager.getLastKnownLocation(provider);
		if (location != null) {
			return new Location(location.getLatitude(), location.getLongitude());
		}
		return null;
	}
	
	public static Location getConvertedLocation(android.location.Location location) {
		if (location == null) {
			return null;
		}
		return new Location(location.getLatitude(), location.getLongitude());
	}
}
