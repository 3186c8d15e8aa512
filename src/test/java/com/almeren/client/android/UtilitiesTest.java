package com.almeren.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.almeren.client.android.persistent.encoding.Base64Compat;
import com.almeren.client.android.persistent.encoding.Base64Encoder;
import com.almeren.client.android.persistent.encoding.Base64Helper;
import com.almeren.client.android.task.TaskExecutor;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void base64MatchesAndroid() {
        for (int len : new int[] {0, 1, 2, 3, 57, 58, 130}) {
            byte[] in = new byte[len];
            for (int i = 0; i < len; i++) {
                in[i] = (byte) (i * 37);
            }
            for (int flag : new int[] {Base64.DEFAULT, Base64.NO_WRAP}) {
                String expected = Base64.encodeToString(in, flag);
                assertEquals(expected, Base64Compat.encodeToString(in, flag));
                assertEquals(expected, Base64Encoder.encode(in, flag));
                assertEquals(expected, Base64Helper.encodeBase64(in, flag));
            }
        }
        assertTrue(Base64Compat.encodeToString(new byte[58], Base64.DEFAULT).matches("A{76}\nAA==\n"));
    }

    @Test
    public void taskExecutorRunsAllAndPowerOfTwoRules() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        Runnable task = new Runnable() {
            public void run() {
                runs.incrementAndGet();
            }
        };
        Future<?> failing = TaskExecutor.submit(new Runnable() {
            public void run() {
                throw new IllegalStateException("boom");
            }
        });
        Future<?>[] all = {TaskExecutor.submit(task), TaskExecutor.submit(task), failing};
        TaskExecutor.awaitAll(all);
        assertEquals(2, runs.get());
        assertTrue(failing.isDone());

        assertEquals(8, TaskExecutor.roundUpToPowerOfTwo(5));
        assertEquals(8, TaskExecutor.roundUpToPowerOfTwo(8));
        assertEquals(4, TaskExecutor.floorToPowerOfTwo(6));
        assertEquals(1, TaskExecutor.floorToPowerOfTwo(1));
        assertTrue(TaskExecutor.isPowerOfTwo(64));
        assertFalse(TaskExecutor.isPowerOfTwo(6) || TaskExecutor.isPowerOfTwo(0));
        int pool = TaskExecutor.getPoolSize();
        assertTrue(TaskExecutor.isPowerOfTwo(pool) && pool <= TaskExecutor.availableCores());
        try {
            TaskExecutor.roundUpToPowerOfTwo(0);
            throw new AssertionError("0 accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void placeAndAttributeJsonSkipBadEntries() {
        List<Place> places = Place.parsePlaces("[{\"name\":\"Mall\",\"latitude\":47.6,\"other\":1},{},5]");
        assertEquals(1, places.size());
        assertEquals("Mall", places.get(0).getName());
        assertEquals(47.6, places.get(0).getLatitude(), 0);
        assertNull(places.get(0).getLongitude());
        Place bad = new Place();
        bad.setLatitude(Double.NaN);
        assertEquals("[{\"latitude\":47.6,\"name\":\"Mall\"}]",
                Place.toJsonArray(Arrays.asList(bad, places.get(0))).toString());
        assertNull(Place.toJsonArray(null));
        assertEquals(1, Place.parsePlaces("[{\"name\":\"A\"},{\"latitude\":null},{\"name\":\"B\"}]").size());

        List<Attribute> attrs = Attribute.parseAttributes("[{\"name\":\"a\",\"value\":\"1\"},{\"name\":\"b\"},{},\"x\"]");
        assertEquals(3, attrs.size());
        assertEquals("1", attrs.get(0).getValue());
        assertNull(attrs.get(1).getValue());
        assertEquals("[{\"name\":\"a\",\"value\":\"1\"},{\"name\":\"b\"},{}]", Attribute.toJsonString(attrs));
        assertNull(Attribute.toJsonString(Arrays.<Attribute>asList()));
    }

    @Test
    public void sha256HexOfNullAndText() {
        String abc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        assertEquals(abc, Sha256Util.sha256Hex("abc"));
        assertEquals(abc, Hashing.sha256Hex("abc"));
        assertEquals("", Sha256Util.sha256Hex(null));
        assertEquals("", Hashing.sha256Hex(null));
    }
}
