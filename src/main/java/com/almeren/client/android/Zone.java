/*
 * Labels a location's zone, with UNKNOWN beside the two named kinds.
 */
package com.almeren.client.android;

/**
 * Zone of a location, by its distance to the closest centroid.
 */
enum Zone {
	UNKNOWN, COMMERCIAL, RESIDENTIAL
}
