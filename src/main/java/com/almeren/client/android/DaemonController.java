package com.almeren.client.android;

import android.content.Context;

/**
 * Runs the tracking cycle: gathers locations, sensors and wifi scans for a high frequency window,
 * then lets the LifecycleAnalyzer decide whether to listen another window or to sleep.
 */
final class DaemonController {

    private static DaemonController instance;

    private final Context context;
    private final AgentCore core;
    private final SensorGatherer sensorGatherer;
    private final WifiScanner wifiScanner;
    private final ZoneAndroidProvider zoneProvider;
    private LifecycleAnalyzer lifecycle;
    private Callback callback;
    private boolean running = false;

    private final Runnable windowEnd = new TimedRunnable(new NamedRunnable("high frequency window end") {
        @Override
        public void run() {
            endWindow();
        }
    });

    /**
     * The first Context and AgentCore are kept for the life of the process.
     */
    public static synchronized DaemonController getInstance(Context context, AgentCore core) {
        if (null == instance) {
            instance = new DaemonController(context, core);
        }
        return instance;
    }

    private DaemonController(Context context, AgentCore core) {
        this.context = context;
        this.core = core;
        this.sensorGatherer = SensorGatherer.getInstance(context);
        this.wifiScanner = new WifiScanner(context);
        this.zoneProvider = new ZoneAndroidProvider(context);
    }

    public synchronized void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Starts a tracking cycle when Config.trackingEnabled is set and none is running.
     */
    public synchronized void start() {
        if (!Config.trackingEnabled) {
            Logger.debug("DaemonController", "tracking disabled, not starting");
            return;
        }
        if (running) {
            return;
        }
        running = true;
        lifecycle = new LifecycleAnalyzer();
        lifecycle.setListener(zoneProvider);
        core.resetHighFrequencyWindow();

        LocationGatherer.getInstance(context).start(core.getHandler().getLooper());
        sensorGatherer.startCollecting(core);
        if (Config.wifiEnabled) {
            wifiScanner.startScan(null, null);
        }
        core.getHandler().postDelayed(windowEnd, core.getHighFrequencyTimeRemaining());
    }

    /**
     * Stops the gatherers; with sleep the callback is told the interval the analyzer chose.
     */
    public synchronized void stop(boolean sleep) {
        core.getHandler().removeCallbacks(windowEnd);
        if (!running) {
            return;
        }
        running = false;
        LocationGatherer.getInstance(context).stop();
        sensorGatherer.stopCollecting();
        wifiScanner.unregisterScanReceiver();

        if (sleep && null != callback) {
            callback.onSleep(lifecycle.getLastIntervalMillis());
        }
    }

    private synchronized void endWindow() {
        if (!running) {
            return;
        }
        LocationGatherer gatherer = LocationGatherer.getInstance(context);
        lifecycle.setWindows(gatherer.getLatestGpsLocations(), gatherer.getLatestWifiLocations());
        lifecycle.setPrimaryScans(wifiScanner.getLatestScans());
        lifecycle.setSecondaryScans(wifiScanner.getOldestScans());
        lifecycle.setActivityEvents(sensorGatherer.drainLatestEvents());

        if (lifecycle.shouldContinueSecondTier()) {
            Logger.debug("DaemonController", "listening one more window");
            core.getHandler().postDelayed(windowEnd, Config.getCurrentHfwInterval());
        } else {
            stop(true);
        }
    }
}
