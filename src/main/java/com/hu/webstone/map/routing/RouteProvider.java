package com.hu.webstone.map.routing;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import com.google.gson.Gson;

/**
 * Builds the routing service's request and reads its JSON answer.
 */
public class RouteProvider {

	private static final String ROUTING_URL = "http://routing.example/route";

	/**
	 * Returns the request for the route between two points
	 */
	public static String getUrl(double fromLat, double fromLon, double toLat, double toLon) {
		// The coordinates appear in Java's double text form, so 19.0 gives "flon=19.0".
		return ROUTING_URL + "?flat=" + fromLat + "&flon=" + fromLon + "&tlat=" + toLat
				+ "&tlon=" + toLon;
	}

	/**
	 * Reads the routing service's answer; an empty answer gives null
	 */
	public static Route getRoute(InputStream is) throws IOException {
		// The reader is not closed here, so closing the stream stays with the caller.
		return new Gson().fromJson(new InputStreamReader(is, "UTF-8"), Route.class);
	}
}
