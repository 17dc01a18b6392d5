/*
 * Stand-in for the Google Maps v1 add-on, which no registry serves: moves and zooms a MapView.
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint center) {
		mapView.center = center;
		mapView.invalidate();
	}

	/**
	 * Any zoom is stored here, unlike the add-on, which clamps it to 1..21.
	 */
	public int setZoom(int zoom) {
		mapView.zoom = zoom;
		mapView.invalidate();
		return zoom;
	}
}
