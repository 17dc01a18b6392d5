/*
 * Runs RouteActivity under Robolectric with and without a reachable routing service, lets its
 * loader thread finish, and checks the description text and the map overlays; a third test parses
 * a fixed JSON answer with RouteProvider. routeIsLoadedAndDrawn uses native graphics so the
 * overlay's stroke really lands in a bitmap whose pixels can be read.
 */
package com.hu.webstone.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.google.android.maps.MapView;
import com.hu.webstone.R;
import com.hu.webstone.map.routing.Route;
import com.hu.webstone.map.routing.RouteProvider;
import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RouteActivityTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void routeIsLoadedAndDrawn() throws Exception {
		// Started before the activity is built and stopped in finally, so a failed assertion does
		// not leave it running.
		HttpServer routingService = StandInServer.startRoutingService();
		try {
			RouteActivity activity = Robolectric.buildActivity(RouteActivity.class).setup().get();
			finishLoading();

			assertEquals("Straight way 0.62 km", text(activity));
			MapView mapView = (MapView) activity.findViewById(R.id.mapview);
			assertEquals(1, mapView.getOverlays().size());
			assertTrue(mapView.getOverlays().get(0) instanceof MapOverlay);

			Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
			mapView.layout(0, 0, 200, 200);
			// Drawing the laid-out 200 by 200 map runs each overlay's draw, so the route's line
			// shows up in the bitmap.
			mapView.draw(new Canvas(bitmap));
			// the straight way runs through the map's center, nearly level
			assertEquals(Color.BLUE, bitmap.getPixel(100, 100));
			// A pixel 80 above the centre stays untouched, showing a line was drawn rather than
			// the whole bitmap being filled.
			assertEquals(Color.TRANSPARENT, bitmap.getPixel(100, 20));
		} finally {
			routingService.stop(0);
		}
	}

	@Test
	public void unreachableRoutingServiceLeavesTheMapEmpty() throws Exception {
		RouteActivity activity = Robolectric.buildActivity(RouteActivity.class).setup().get();
		finishLoading();

		// With no service reachable the description stays empty and no overlay is added.
		assertEquals("", text(activity));
		assertTrue(((MapView) activity.findViewById(R.id.mapview)).getOverlays().isEmpty());
	}

	@Test
	public void routePointsKeepTheirOrder() throws Exception {
		String answer = "{\"name\":\"A\",\"description\":\"B\",\"points\":[[47.1,19.1],[47.3,19.2],[47.2,19.3]]}";
		Route route = RouteProvider.getRoute(new ByteArrayInputStream(answer.getBytes("UTF-8")));
		assertEquals("A", route.getName());
		assertArrayEquals(new double[][] { { 47.1, 19.1 }, { 47.3, 19.2 }, { 47.2, 19.3 } }, route.getPoints());
	}

	/** Waits for the screen's loader thread, then runs what it posted to the main thread. */
	private static void finishLoading() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only threads whose class is nested in RouteActivity, named with its name plus $, are
			// joined, each for at most 20 seconds.
			if (thread.getClass().getName().startsWith(RouteActivity.class.getName() + "$")) {
				thread.join(20000);
			}
		}
		// Then runs the messages the loader left queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(RouteActivity activity) {
		return ((TextView) activity.findViewById(R.id.description)).getText().toString();
	}
}
