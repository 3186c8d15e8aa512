package com.almeren.client.android;

/**
 * Bounding box of a mall.
 */
class MallBounds {
	public final double minLatitude;
	public final double minLongitude;
	public final double maxLatitude;
	public final double maxLongitude;

	public MallBounds(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
		this.minLatitude = minLatitude;
		this.minLongitude = minLongitude;
		this.maxLatitude = maxLatitude;
		this.maxLongitude = maxLongitude;
	}
}
