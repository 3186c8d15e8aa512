package com.almeren.client.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This is the core handler class for life
 * cycle events of Sessions and Page Views
 */
final class AgentCore implements SensorHandler {

    private final String userKey;
    private final String appKey;
    private DaemonController tracker;
    private PlacedProvider settings;
    private Handler handler;
    private String sessionKey;
    private String pageViewKey;
    private HandlerThread handlerThread;
    private boolean sessionActive = false;
    private long lastEndTimestamp = 0;
    private long lastEventTimestamp = 0;

    private long highFrequencyStart = 0;

    /**
     * Creates AgentCore with user informaton from PlacedProvider. Also
     * initializes event logging handler thread
     *
     * @param app    application context
     * @param appKey key of the host application
     */
    public AgentCore(Context app, String appKey) {
        if (app == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        if (TextUtils.isEmpty(appKey)) {
            throw new IllegalArgumentException("AppKey cannot be null or empty");
        }
        Logger.debug("PlacedAgent", "creating event thread handler");
        // getLooper blocks until the thread has prepared its looper and returns null if the thread
        // died, hence the two distinct errors.
        this.handlerThread = new HandlerThread("event handler thread");
        handlerThread.start();
        Looper looper = this.handlerThread.getLooper();
        if (looper != null) {
            this.handler = new Handler(looper);
        } else {
            if (handlerThread.isAlive()) {
                throw new IllegalStateException("failed to create thread event looper");
            }
            throw new IllegalStateException("event thread is not alive");
        }
        Logger.debug("PlacedAgent", "successfully created event thread handler");

        settings = PlacedProvider.getInstance(app);
        tracker = DaemonController.getInstance(app, this);

        this.appKey = appKey;
        // On first run a random subject key is created and marked unregistered and new, so
        // registerSubject makes a single non-retrying attempt.
        if (settings.getLastCachedSubjectKey() == null) {
            // First time we've ever run on this device
            // Assign initial identity
            this.userKey = UUID.randomUUID().toString();
            settings.setLastCachedSubjectKey(this.userKey);
            settings.setAppKey(appKey);
            settings.setRegistered(false);
            settings.setFirstRegistration(true);
        } else {
            this.userKey = settings.getLastCachedSubjectKey();
        }

        // detect if the stored app key differs from the current one
        if (!settings.getAppKey().equals(appKey)) {
            settings.setAppKey(appKey);
            settings.setRegistered(false);
            settings.setFirstRegistration(false);
        }

        Logger.debug("PlacedAgent", "the event handler has been initialized");
    }

    /**
     * Start session of new subject by issuing new session GUID and new page
     * view GUID. If session already exists, end session first.
     */
    public final void startSession() {
        if (null == userKey) {
            Logger.warn("PlacedAgent",
                    "User is not registered with the Server.  Skipping Start Session.");
            return;
        }

        // Session state is changed only from the handler thread, so start and end requests run in
        // the order they were posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                resumeOrStartSession();
            }
        });
    }

    /**
     * End session by logging END_SESSION, stopping the tracker daemon and
     * closing the database.
     */
    public final void endSession() {
        // Checked here to avoid posting, and again on the handler thread because the state may
        // change before the runnable runs.
        if (!hasActiveSession()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                endActiveSession();
            }
        });
    }

    /**
     * Runs on the handler thread.
     */
    private void endActiveSession() {
        if (hasActiveSession()) {
            // On the handler thread the record is written at once, under the session's keys.
            logSystemEvent("END_SESSION", null, false);
            sessionActive = false;
            lastEndTimestamp = System.currentTimeMillis();
            tracker.stop(false);
            settings.closeDatabase();
        }
    }


    /**
     * This is a helper method for logging system events.
     *
     * @param eventType  of event
     * @param attributes key, value pairs of attributes
     * @param force      start new session if none exists
     */
    public final void logSystemEvent(final String eventType, final List<Attribute> attributes, final boolean force) {
        logEvent(EventType.SYSTEM_EVENT, eventType.toString(), attributes, force);
    }

    /**
     * This is the workhorse method for logging events on the event thread.
     *
     * @param event      role of event
     * @param eventType  of event
     * @param attributes key, value pairs of attributes
     * @param force      start new session if none exists
     */
    public final void logEvent(final EventType event, final String eventType, final List<Attribute> attributes, final boolean force) {
        Runnable write = new Runnable() {
            @Override
            public void run() {
                // The keys are read when the runnable runs, not when logEvent was called.
                String tempSessionKey = sessionKey;
                String tempPageViewKey = pageViewKey;
                if (!hasActiveSession()) {
                    // logSystemEvent always passes SYSTEM_EVENT, so only a CUSTOM_EVENT with force
                    // set starts a session here. Every other event falls back to the placeholder
                    // keys.
                    if (!force || EventType.SYSTEM_EVENT.equals(event)) {
                        // not need to force start a session
                        Logger.debug("PlacedAgent", "starting a placeholder session" +
                                " for system events.");
                        tempSessionKey = "NON-SESSION-SYSTEM-EVENT";
                        tempPageViewKey = "NON-SESSION-SYSTEM-EVENT";
                    } else {
                        Logger.debug("PlacedAgent", "force starting a new session " +
                                "for non-system events.");
                        resumeOrStartSession();
                        tempSessionKey = sessionKey;
                        tempPageViewKey = pageViewKey;
                    }
                }

                EventRecord evt = new EventRecord();
                evt.setAppKey(appKey);
                evt.setSubjectKey(userKey);
                evt.setSessionKey(tempSessionKey);
                // START_SESSION records always carry the fixed zero key, whatever pageViewKey
                // holds.
                if ("START_SESSION".equals(eventType)) {
                    tempPageViewKey = "00000000-0000-0000-0000-000000000000";
                }

                evt.setPageviewKey(tempPageViewKey);
                evt.setEventRole(event.toString());
                evt.setEventType(eventType);
                evt.setTime(System.currentTimeMillis());
                evt.attributes = attributes;

                settings.insertEvent(evt);
                Logger.debug("PlacedAgent", String.format
                        ("APK: %s : SUK: %s : SEK: %s : PVK: %s - "
                                + "Logged Event Role - %s : Type - %s : Last Event "
                                + "TimeStamp - %s", appKey, userKey, sessionKey, pageViewKey,
                                event, eventType, lastEventTimestamp));
            }
        };
        // Called on the handler thread (a session starting or ending), the record is written now,
        // before the session state changes; from any other thread it is queued.
        if (Looper.myLooper() == handler.getLooper()) {
            write.run();
        } else {
            handler.post(write);
        }

    }

    /**
     * Logs the page view and it's name
     *
     * @param title of page view
     */
    public final void logPageView(String title) {
        List<Attribute> attributes = new ArrayList<>();
        attributes.add(new Attribute("page_title", title));
        // The key is replaced on the calling thread before the event is logged. The category is
        // SYSTEM_EVENT, so force does not start a session.
        pageViewKey = UUID.randomUUID().toString();

        logSystemEvent("PAGE_VIEW", attributes, true);
    }

    public final void logLocation(Double latitude, Double longitude, Double altitude, Float accuracy,
            Float bearing, Float speed) {
        final LocationRecord record = new LocationRecord();
        record.setProvider("app-location");
        record.setLatitude(latitude);
        record.setLongitude(longitude);
        record.setAltitude(altitude);
        record.setAccuracy(accuracy);
        record.setBearing(bearing);
        record.setSpeed(speed);
        // The timestamp is taken at call time, not when the handler thread stores the record.
        record.setTime(System.currentTimeMillis());
        handler.post(new Runnable() {
            // Never changed, so the early return below does not run and a missing session is
            // always started or resumed.
            private boolean forceStart = true;

            @Override
            public void run() {
                if (!hasActiveSession()) {
                    Logger.debug("PlacedAgent", "starting a new session.");
                    if (!forceStart) {
                        return;
                    }
                    resumeOrStartSession();
                }

                settings.insertLocation(record.toModel());
                Logger.debug("PlacedAgent", String.format
                        ("APK: %s : SUK: %s : SEK: %s : PVK: %s - "
                                + "Logged Place Query - %s", appKey, userKey, sessionKey,
                                pageViewKey, "places and checkins"));
            }
        });
    }

    /**
     * Registers the subject, device, and panel user (if needed) with
     * the Placed servers. If already registered, does nothing.
     *
     * @throws IllegalStateException if subject can't be registered
     */
    public final synchronized void registerSubject() throws IllegalStateException {
        //register user
        if (!settings.isRegistered()) {
            final String appKey = settings.getAppKey();
            final String sk = settings.getLastCachedSubjectKey();
            final String pk = settings.getLastCachedSubjectPassword();
            boolean didRegister = false;

            if (settings.isFirstRegistration()) {
                didRegister = settings.createAppUser(false, appKey, sk, pk);
                settings.setFirstRegistration(false);
            } else {
                didRegister = settings.createAppUser(true, appKey, sk, pk);
                if (!didRegister) {
                    didRegister = settings.createAppUser(false, appKey, sk, pk);
                }
            }

            if (didRegister) {
                if (Config.strictMode) {
                    Logger.debug("PlacedAgent",
                            "Successfully registered Subject, Device and Panel User."
                    );
                }

                settings.setRegistered(true);
            } else {
                if (Config.strictMode) {
                    Logger.error("PlacedAgent",
                            "Failed to initialize Subject, Device and Panel User.", (Throwable) null
                    );
                }
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Loads the stored config, asks for passive location updates and registers the subject on
     * the event thread. A failed registration is logged and leaves the subject unregistered.
     *
     * @param context application context
     */
    public final void initialize(Context context) {
        Config.loadFromPrefs(context);
        EventLogger.setAgentCore(this);

        if (Config.passiveEnabled) {
            try {
                Intent intent = new Intent(context, PassiveIntentService.class);
                PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, Config.fixInterval, 0, pendingIntent);
            } catch (RuntimeException e) {
                Logger.error("PlacedAgent", "failed to request passive location updates", e);
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    registerSubject();
                } catch (IllegalStateException e) {
                    Logger.error("PlacedAgent", "failed to register subject", e);
                }
            }
        });
    }

    public final String getAppKey() {
        return appKey;
    }

    public final String getSessionId() {
        return sessionKey;
    }

    /**
     * @return true once the subject is registered with the server
     */
    public final boolean isReady() {
        return settings.isRegistered();
    }

    public final void setCallback(Callback callback) {
        tracker.setCallback(callback);
    }

    @Override
    public final void post(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * @return handler for event handling thread
     */
    @Override
    public final Handler getHandler() {
        return handler;
    }

    /**
     * @return the lastEventTimestamp
     */
    public final long getLastEventTimestamp() {
        return lastEventTimestamp;
    }

    /**
     * @param lastEventTimestamp the lastEventTimestamp to set
     */
    public final void updateLastActivityTime(long lastEventTimestamp) {
        this.lastEventTimestamp = lastEventTimestamp;
    }

    /**
     * Returns 0 when location is disabled. Otherwise it returns the collection interval minus time
     * since the window start, floored at 0. For example, a 300000 ms interval started 120000 ms
     * ago leaves 180000.
     */
    public final long getHighFrequencyTimeRemaining() {

        if (!Config.locationEnabled) {
            return 0;
        }

        long current = System.currentTimeMillis();
        long delta = Config.getCurrentHfwInterval() - (current - highFrequencyStart);

        Logger.debug("PlacedAgent",
                "[new battery model] HFW time remaining = " +
                Math.max(0, delta) + " timeRemaining = " + delta + " HFStartTS = " +
                highFrequencyStart + " current time = " + current);

        return Math.max(0, delta);
    }

    public final long getHighFrequencyElapsed(long current) {
        return current - highFrequencyStart;
    }

    /**
     * With highFrequencyStart still 0, elapsed equals the wall clock, so the first call opens a
     * window unless lowPowerIntervalMillis exceeds it.
     */
    public final void resetHighFrequencyWindow() {
        // Only start a new HF window once the background interval has passed
        long current = System.currentTimeMillis();
        long elapsed = current - highFrequencyStart;

        if (elapsed > Config.lowPowerIntervalMillis) {
            Logger.debug("PlacedAgent",
                    "new battery model - resetting high frequence window start timestamp from "
                    + highFrequencyStart + " to " + current + "");

            highFrequencyStart = current;

            // A new HF window has started; reset the timeout.
            Config.readTimeoutMillis = 2000L;
        }
    }

    /**
     * If the session ended no more than sessionTimeout ago, it reopens the database and
     * restarts the tracker under the old keys without logging START_SESSION. Otherwise it begins a
     * new session. lastEndTimestamp starts at 0, so the first session is never a resume.
     */
    private void resumeOrStartSession() {
        if (!sessionActive) {
            long timeSinceLastSessionEnd = System.currentTimeMillis() - lastEndTimestamp;
            Logger.debug("PlacedAgent", String.format
                    ("Resume Interval Threshold: %s : Duration since last End Session: %s",
                    Config.sessionTimeout, timeSinceLastSessionEnd));

            if (timeSinceLastSessionEnd <= Config.sessionTimeout) {
                //we should resume
                sessionActive = true;
                settings.openDatabase();
                tracker.start();
                Logger.debug("PlacedAgent", "Resuming session ... ");
                return;
            }
        }

        // Already on the handler thread: end the running session here, as a posted endSession
        // would run after this method and end the new session instead.
        endActiveSession();

        sessionActive = true;
        sessionKey = UUID.randomUUID().toString();
        pageViewKey = "00000000-0000-0000-0000-000000000000";

        if (!settings.isDatabaseOpen()) {
            settings.openDatabase();
            Logger.verbose("PlacedAgent", "Opening database in AgentCore");
        } else {
            Logger.warn("PlacedAgent", "Database is already open, skipping open statement");
        }

        // clock readings attached to the start session event
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long timestampMillis = System.currentTimeMillis();
        long timeSinceBootMillis = SystemClock.uptimeMillis();
        List<Attribute> attributes = new ArrayList<>();
        attributes.add(new Attribute("et", Long.toString(elapsedRealtime)));
        attributes.add(new Attribute("t", Long.toString(timestampMillis)));
        attributes.add(new Attribute("ut", Long.toString(timeSinceBootMillis)));

        // Written before the tracker starts and before the default page view, so START_SESSION is
        // the session's first record.
        logSystemEvent("START_SESSION", attributes, true);
        tracker.start();

        // we infer a fake root page view at
        // root of the session
        logPageView("default_page");

    }

    public final boolean hasActiveSession() {
        // Both the flag and a session key are required. A warning is logged on every negative
        // check, including the checks inside endSession.
        if (!sessionActive || sessionKey == null) {
            Logger.warn("PlacedAgent", "There is no active session.");
            return false;
        }
        return true;
    }

    /**
     * SYSTEM_EVENT never force-starts a session in logEvent.
     */
    public static enum EventType {

        CUSTOM_EVENT,
        SYSTEM_EVENT
    }
}
