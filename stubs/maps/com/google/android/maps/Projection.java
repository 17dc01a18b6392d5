/*
 * Stand-in for the Google Maps v1 add-on, which no registry serves: turns map points into the
 * MapView's pixels. A plain equirectangular projection around the map's center, 256 pixels for
 * the whole world at zoom 0, doubling at each zoom level.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * A null out throws here; the add-on returns a new Point.
	 */
	public Point toPixels(GeoPoint in, Point out) {
		double pixelsPerDegree = 256.0 * (1 << mapView.zoom) / 360.0;
		out.x = (int) Math.round(mapView.getWidth() / 2.0
				+ (in.getLongitudeE6() - mapView.center.getLongitudeE6()) / 1E6 * pixelsPerDegree);
		out.y = (int) Math.round(mapView.getHeight() / 2.0
				- (in.getLatitudeE6() - mapView.center.getLatitudeE6()) / 1E6 * pixelsPerDegree);
		return out;
	}
}
