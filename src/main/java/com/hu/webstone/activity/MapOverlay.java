/*
 * Converts each route point from degrees to the map library's integer microdegree GeoPoints in the
 * constructor and, when there is at least one point, centres the map on the midpoint of the first
 * and last point at zoom 16. On each non-shadow draw pass the stored points are projected to
 * pixels with the map's current projection and stroked as one blue five-pixel polyline, so the
 * line follows panning and zooming without reconverting the route.
 */
package com.hu.webstone.activity;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.hu.webstone.map.routing.Route;

/**
 * Draws a route over the map as a line, and brings the route into the map's view.
 */
public class MapOverlay extends Overlay {

	private static final int ZOOM = 16;

	private final List<GeoPoint> points = new ArrayList<GeoPoint>();
	private final Paint paint = new Paint();

	public MapOverlay(Route route, MapView mapView) {
		for (double[] point : route.getPoints()) {
			// Degrees times 1E6, rounded: latitude 47.1 becomes 47100000 microdegrees.
			points.add(new GeoPoint((int) Math.round(point[0] * 1E6), (int) Math.round(point[1] * 1E6)));
		}
		paint.setColor(Color.BLUE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);

		if (!points.isEmpty()) {
			// the middle between start and destination
			GeoPoint from = points.get(0);
			GeoPoint to = points.get(points.size() - 1);
			// Averaging in microdegrees: start latitude 47100000 and end latitude 47200000 centre
			// the map at 47150000; the sums stay well inside int range.
			mapView.getController().setCenter(
					new GeoPoint((from.getLatitudeE6() + to.getLatitudeE6()) / 2,
							(from.getLongitudeE6() + to.getLongitudeE6()) / 2));
			mapView.getController().setZoom(ZOOM);
		}
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		Path path = new Path();
		Point pixel = new Point();
		for (int i = 0; i < points.size(); i++) {
			projection.toPixels(points.get(i), pixel);
			if (i == 0) {
				path.moveTo(pixel.x, pixel.y);
			} else {
				path.lineTo(pixel.x, pixel.y);
			}
		}
		canvas.drawPath(path, paint);
	}
}
