/*
 * Test helpers that start a local stub HTTP server once per test run, reset the library's static
 * state and settings so each test points at a fresh stub, and read back database columns. stubPort
 * starts the server on first use and caches the port; stubUrl and stub build on it. reset must run
 * before a test builds the agent, because it clears the singletons and rewrites Config URLs. idle
 * and column let tests run queued looper work and then check the stored rows.
 */
package com.almeren.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts stubs/StubServer.java once per run and resets the library's singletons, which would
 * otherwise keep the first test's Context.
 */
final class AgentTestSupport {
    /**
     * Zero means the server has not been started yet.
     */
    private static int port;

    private AgentTestSupport() {
    }

    /**
     * synchronized so that concurrent callers start only one server process.
     */
    static synchronized int stubPort() throws Exception {
        if (port == 0) {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // Runs the server in source-file mode with the same Java runtime, passing "0" and then
            // reading the port actually used back from the first output line, "stub listening on
            // N".
            final Process p = new ProcessBuilder(java, "stubs/StubServer.java", "0", "stubs/data")
                    .redirectErrorStream(true).start();
            // Stops the server process when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            port = Integer.parseInt(line.substring("stub listening on ".length()).trim());
        }
        return port;
    }

    static String stubUrl(String path) throws Exception {
        return "http://127.0.0.1:" + stubPort() + path;
    }

    /** Calls a /stub/ control endpoint and returns status and body. */
    static String stub(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(stubUrl(path)).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        StringBuilder sb = new StringBuilder();
        // The body is read only for statuses below 400 other than 204, so an error comes back as
        // just the code and a space, for example "404 ".
        if (code < 400 && code != 204) {
            BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            for (String l; (l = r.readLine()) != null; ) {
                sb.append(l);
            }
        }
        return code + " " + sb;
    }

    /** Fresh singletons and settings pointed at the stub. */
    static Context reset() throws Exception {
        // Each of these classes keeps a static field named instance; setting it to null makes the
        // next getInstance build a new object with the current Context.
        for (Class<?> c : new Class<?>[] {com.almeren.client.android.PlacedAgent.class, PlacedProvider.class,
                DaemonController.class, LocationGatherer.class, SensorGatherer.class}) {
            set(c, "instance", null);
        }
        // EventLogger's agent core is cleared the same way, so it does not keep pointing at an old
        // core.
        EventLogger.setAgentCore(null);
        Config.apiUrl = stubUrl("/api/v2");
        Config.tileUrl = stubUrl("/tiles/");
        Config.trackingEnabled = false;
        Config.wifiEnabled = false;
        Config.loggingEnabled = false;
        Config.geometry = null;
        Config.passiveEnabled = true;
        // Clears the stub's recorded state, such as registered users and pending failures, between
        // tests.
        stub("POST", "/stub/reset", "");
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Sets a static field only, since null is passed as the target, and works for private fields
     * through setAccessible.
     */
    static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static void idle(Looper looper) {
        shadowOf(looper).idle();
    }

    /** Values of one column of a table, in id order. */
    static List<String> column(Context ctx, TableDef table, String column) {
        List<String> values = new ArrayList<String>();
        // Sorting by _id returns rows in the order they were inserted.
        Cursor c = PlacedProvider.getInstance(ctx).queryDatabase(table.getContentUri(), null, null, null, "_id");
        while (c.moveToNext()) {
            // getColumnIndexOrThrow fails the test at once if the column name is wrong.
            values.add(c.getString(c.getColumnIndexOrThrow(column)));
        }
        c.close();
        return values;
    }
}
