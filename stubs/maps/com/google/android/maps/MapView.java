/*
 * Stand-in for the Google Maps v1 add-on, which no registry serves: a map view that draws no
 * tiles, only its overlays, through a plain Projection around its center.
 */
package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void setBuiltInZoomControls(boolean on) {
		// no zoom controls are drawn here
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// This draws one pass with shadow false; the add-on first draws a shadow pass.
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}
}
