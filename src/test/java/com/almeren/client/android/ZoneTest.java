package com.almeren.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ZoneAnalyzer with ZoneAndroidProvider on the stub's tiles; TileUtils. */
@RunWith(RobolectricTestRunner.class)
public class ZoneTest {
    private Context ctx;
    private ZoneAndroidProvider provider;
    private ZoneAnalyzer analyzer;

    @Before
    public void setUp() throws Exception {
        ctx = AgentTestSupport.reset();
        provider = new ZoneAndroidProvider(ctx);
        analyzer = new ZoneAnalyzer();
        analyzer.setProvider(provider);
    }

    static GeoPoint pt(double lat, double lng) {
        return new GeoPoint(null, null, lat, lng);
    }

    private Zone zoneAt(double lat, double lng) {
        provider.setLocation(pt(lat, lng));
        return analyzer.analyzeZone(true);
    }

    @Test
    public void centroidsAreDownloadedThenReadFromDiskCache() {
        provider.setLocation(pt(47.60, -122.33));
        assertEquals(0, provider.getCentroids(false).size()); // offline, nothing cached yet
        provider.setLocation(pt(47.60, -122.33));
        assertEquals(3, provider.getCentroids(true).size());
        assertEquals("{}", provider.readTileFromCache("tile_475N1224W").toString()); // a 404 tile

        ZoneAndroidProvider offline = new ZoneAndroidProvider(ctx);
        offline.setLocation(pt(47.60, -122.33));
        assertEquals(3, offline.getCentroids(false).size());
    }

    @Test
    public void zoneFollowsDistanceToClosestCentroid() {
        assertEquals(Zone.UNKNOWN, zoneAt(10, 10)); // no tiles there
        assertEquals(Zone.COMMERCIAL, zoneAt(47.60, -122.33)); // 67 m
        assertEquals(Zone.COMMERCIAL, zoneAt(47.601, -122.3305)); // within the stored threshold: reused
        assertEquals(100, provider.getThreshold(), 0);
        assertEquals(47.6005, provider.getClosest().getLatitude(), 1e-9);
        assertEquals(Zone.UNKNOWN, zoneAt(47.5978, -122.3305)); // 300 m
        assertEquals(Zone.RESIDENTIAL, zoneAt(47.5905, -122.3305)); // 1 km
    }

    @Test
    public void isInMallInsideAndOutsideTheBox() {
        provider.setLocation(pt(47.60, -122.33));
        assertTrue(analyzer.isInMall());
        provider.setLocation(pt(47.61, -122.33));
        assertFalse(analyzer.isInMall());
    }

    @Test
    public void tileKeysAndNeighbours() {
        assertEquals("[tile_477N1224W, tile_477N1223W, tile_477N1222W, tile_476N1224W, tile_476N1223W, "
                + "tile_476N1222W, tile_475N1224W, tile_475N1223W, tile_475N1222W]",
                TileUtils.getTileKeys(pt(47.63, -122.34)).toString());
        assertEquals("tile_050N0080E", TileUtils.getTileKey(pt(5.0, 8.0)));
        // pole clamp and date-line wrap
        assertEquals("[tile_900N1799E, tile_900N1800E, tile_900N1799W, tile_900N1799E, tile_900N1800E, "
                + "tile_900N1799W, tile_899N1799E, tile_899N1800E, tile_899N1799W]",
                TileUtils.getTileKeys(pt(90, 180)).toString());
    }
}
