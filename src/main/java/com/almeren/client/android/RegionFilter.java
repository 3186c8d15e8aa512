/*
 * Decides whether the device's last known position falls inside a set of allowed regions, each a
 * polygon of {latitude, longitude} vertices. isLocationAllowed fetches the position and, when one
 * exists, passes it to isAllowed. isAllowed first tries a longitude/latitude box and then an
 * even-odd ray-casting test against each polygon in turn. A point counts as allowed only when it
 * lies in the box and in at least one polygon.
 */
package com.almeren.client.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

class RegionFilter {

    /**
     * Each row is {latitude, longitude}, as crossesEdge reads them. Vertices are taken in order
     * and the last joins back to the first, so reordering rows changes the shape.
     */
    private static final double[][] mainlandPolygon = {{ 49.023461, -123.332977}, { 49.081062, -95.253296}, { 49.453843, -95.275269},
        { 49.382373, -94.682007},
        { 48.871941, -94.46228},  { 48.669199, -92.660523},  { 48.092757, -89.309693},  { 48.385442, -88.320923},
        { 46.694667, -83.917237},  { 45.444717, -82.269288},  { 43.229195, -82.093506},  { 42.016652, -82.928467},
        { 42.892064, -79.302979},  { 43.500752, -79.312134},  { 43.731414, -78.587036},  { 43.755225, -76.906128},
        { 45.120053, -75.027466},  { 45.151053, -71.764527},  { 47.546872, -69.347534},  { 47.279229, -67.710572},
        { 45.713851, -67.359009},  { 44.793531, -66.677857},  { 35.029996, -73.264161},  { 27.683528, -79.636231},
        { 24.397133, -79.916382},  { 24.096619, -83.607788},  { 25.700938, -97.979737},  { 26.372185, -99.429932},
        { 31.015279, -107.384034},  { 31.240985, -111.317139},  { 32.49123, -115.535889},  { 32.268555, -118.831788},
        { 39.876019, -126.610108},  { 48.56025, -125.202027},  { 48.231991, -123.488159},  { 48.412796, -123.140717},
        { 48.694586, -123.278046},  { 48.763431, -123.014374}
    };

    private static final double[][] alaskaPolygon = {{71.82884, -140.148927}, {52.214339, -139.936525}, {50.513427, -175.444338}, {72.711903, -165.424806}};
    private static final double[][] hawaiiPolygon = {{23.684774, -162.227784}, {23.644524, -151.834717}, {17.644022, -151.878663}, {18.041421, -162.601319}};
    private static final double[][] puertoRicoPolygon = {{18.669665, -67.508698}, {18.604601, -65.174103}, {17.774843, -65.185089}, {17.743455, -67.558136}};

    /**
     * Returns true, not false, when no fix can be read or the fix is exactly 0,0, so an unknown
     * position is never blocked. A failure from getLastKnownLocation on either provider, such as a
     * SecurityException when location permission is missing, is logged and treated as no fix.
     */
    public static boolean isLocationAllowed(Context context){
        LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        Location l = null;
        // Prefer the last GPS fix, fall back to the network provider.
        try {
            l = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            Logger.warn("could not get gps provider");
        }
        if (null == l) {
            try {
                l = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
                Logger.warn("could not get network provider");
            }
        }
        if (null == l || (l.getLatitude() == 0d && l.getLongitude() == 0d)) {
            // No point in doing the math if we don't have the latitude and longitude.
            return true;
        }
        GeoPoint point = new GeoPoint(null, null, l.getLatitude(), l.getLongitude());
        return isAllowed(point);
    }

    public static boolean isAllowed(GeoPoint point){
        // && stops after the box test, so a point such as 51.5, -0.1 fails x < -55 and skips all
        // four polygon tests.
        return isInBoundingBox(point) && isInAllowedRegion(point);

    }

    private static boolean isInAllowedRegion(GeoPoint point){
        return (isInPolygon(point, alaskaPolygon)
                || isInPolygon(point, hawaiiPolygon)
                || isInPolygon(point, mainlandPolygon)
                || isInPolygon(point, puertoRicoPolygon));
    }

    /**
     * Each edge runs from the previous vertex to the current one, starting with the edge from the
     * last vertex back to the first. The flag flips for every edge the ray crosses, and an odd
     * count means inside.
     */
    private static boolean isInPolygon(GeoPoint point, double[][] polygon){
        boolean oddCrossings = false;
        int lastPointIndex = polygon.length-1;
        for(int i=0;i<polygon.length;i++){
            if(crossesEdge(point, polygon[lastPointIndex], polygon[i])){
                oddCrossings = !oddCrossings;
            }
            lastPointIndex = i;
        }

        return oddCrossings;
    }

    private static boolean crossesEdge(GeoPoint point, double[] testpoint0, final double[] testpoint1){
        double y = point.getLatitude();
        double x = point.getLongitude();

        // An edge counts only if it straddles the point's latitude. With strict >, a vertex lying
        // exactly on that latitude is treated as above it, so the ray is not counted twice there,
        // and a flat edge never counts.
        if((y > testpoint0[0]) != (y > testpoint1[0])){
            // crossmeasure is the cross product of the edge and the vector from its first vertex
            // to the point. With the sign flip for downward edges, true means the point is west of
            // the edge, so the ray runs toward higher longitude. Example: edge 0,0 to 10,0 and
            // point 5,-3 give 10*(-3) - 0*5 = -30 < 0, so the edge is crossed; point 5,3 gives 30
            // and it is not.
            double crossmeasure = (testpoint1[0]-testpoint0[0]) * (x-testpoint0[1])   - (testpoint1[1]-testpoint0[1]) * (y-testpoint0[0]);
            if(testpoint1[0] > testpoint0[0]){
                return crossmeasure < 0.0;
            }else{
                return crossmeasure > 0.0;
            }
        }

        return false;
    }

    /**
     * Cheap bounding-box check, done before the polygon tests.
     **/
    private static boolean isInBoundingBox(GeoPoint point){
        double y = point.getLatitude();
        double x = point.getLongitude();

        // All bounds are strict. Every vertex of the four polygons lies inside this box, so it
        // rejects only points that no polygon could contain. A polygon moved outside the box would
        // also need the box widened.
        return (true
                && x < -55d
                && x > -180d
                && y > 15d
                && y < 90d);
    }
}
