/*
 * Turns sleep and wake callbacks into an ACTION_SLEEP intent that is handed straight to a new
 * PlacedReceiver. One shared instance keeps the application context for this.
 */
package com.almeren.client.android.persistent;

import android.content.Context;
import android.content.Intent;

import com.almeren.client.android.SleepCallback;

/**
 * Interfaces with PlacedReceiver to wake/sleep
 */
class SleepScheduler implements SleepCallback {
    /**
     * Created lazily by the first getInstance call. Later calls return it and ignore their context
     * argument.
     */
    private static SleepScheduler instance;

    private Context context;

    public static SleepScheduler getInstance(Context context) {
        if (null == instance) {
            // Keeping the application context means the singleton does not hold on to whichever
            // activity or service asked first.
            instance = new SleepScheduler(context.getApplicationContext());
        }
        return instance;
    }

    private SleepScheduler(Context context) {
        this.context = context;
    }

    @Override
    public void onSleep(long sleepTimeInMs) {
        Intent sleepIntent = new Intent("com.almeren.client.android.persistent.ACTION_SLEEP");
        // A positive duration travels as the "es" extra. Zero or a negative value sends the intent
        // with no extra, which is what onWake relies on.
        if (sleepTimeInMs > 0) {
            sleepIntent.putExtra("es", sleepTimeInMs);
        }
        PlacedReceiver pr = new PlacedReceiver();
        // The receiver's onReceive runs directly on the calling thread rather than through a
        // broadcast.
        pr.onReceive(context, sleepIntent);
    }

    @Override
    public void onWake() {
        onSleep(0);
    }
}
