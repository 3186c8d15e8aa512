package com.almeren.client.android;

import java.util.List;

/**
 * Polygons of [latitude, longitude] vertices that a location is checked against.
 */
class Geometry {
	private final List<double[][]> polygons;

	public Geometry(List<double[][]> polygons) {
		this.polygons = polygons;
	}

	public List<double[][]> getPolygons() {
		return polygons;
	}
}
