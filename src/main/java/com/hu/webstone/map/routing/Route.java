package com.hu.webstone.map.routing;

/**
 * A route as the routing service gives it: its name, its description and its points, each a
 * latitude and a longitude in degrees, in the order they are travelled.
 */
public class Route {

	private String name;
	private String description;
	/**
	 * Each entry is {latitude, longitude} in that order. Gson fills these fields from the answer's
	 * keys by name.
	 */
	private double[][] points;

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public double[][] getPoints() {
		return points;
	}
}
