package com.almeren.client.android;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.almeren.client.android.persistent.PlacedPrefs;

public class PassiveIntentService extends IntentService {
    private static final String TAG = PassiveIntentService.class.getSimpleName();

    public PassiveIntentService() {
        super("PassiveIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Both gates run before the null-intent check, so while either fails every intent is only
        // logged and dropped.
        if (!Config.passiveEnabled) {
            Logger.debug(TAG, "passive disabled, dropping intent");
            return;
        }
        if (!PlacedPrefs.isEnabled(this)) {
            Logger.debug(TAG, "user not opted-in, dropping intent");
            return;
        }
        Logger.debug(TAG, "got passive intent");
        if (intent == null) {
            return;
        }

        PlacedProvider locationSink = PlacedProvider.getInstance(this);

        // Fused provider delivers its location under this extra key
        Location googleLocation = intent.getParcelableExtra("com.google.android.location.LOCATION");
        // The fused extra wins; the "location" extra is read only when it is absent, so each
        // intent stores at most one location.
        if (googleLocation != null) {
            Logger.debug(TAG, "GoogleMaps passive location: " + Double.toString(googleLocation.getLatitude()) + ", " + Double.toString(googleLocation.getLongitude()));
            // The second argument records which provider the fix came from.
            locationSink.insertLocation(googleLocation, "passive-fused");
        } else {
            if (intent.getExtras() != null && intent.getExtras().containsKey("location")) {
                Location location = (Location) intent.getExtras().get("location");
                // A present "location" key holding null is logged, not stored.
                if (location != null) {
                    Logger.debug(TAG, "LocationManager passive location: " + Double.toString(location.getLatitude()) + ", " + Double.toString(location.getLongitude()));
                    locationSink.insertLocation(location, "passive-lm");
                } else {
                    Logger.debug(TAG, "Null passive location received");
                }
            }
        }

    }
}
