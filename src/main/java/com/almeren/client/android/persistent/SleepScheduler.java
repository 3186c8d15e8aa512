/*
 * Lazily created singleton that handles sleep callbacks by building an ACTION_SLEEP intent and
 * passing it directly to a new PlacedReceiver on the calling thread, without broadcasting it.
 */
package com.almeren.client.android.persistent;

import android.content.Context;
import android.content.Intent;

import com.almeren.client.android.Callback;

class SleepScheduler implements Callback {

    private Context context;
    private static SleepScheduler instance;

    public static SleepScheduler getInstance(Context context) {
        if (null == instance) {
            // Stores only the application context; the first caller's context is used for good,
            // and later arguments are ignored.
            instance = new SleepScheduler(context.getApplicationContext());
        }
        return instance;
    }

    private SleepScheduler(Context context) {
        this.context = context;
    }

    @Override
    public void onSleep(long forMilliseconds) {
        Intent intent = new Intent(
                "com.almeren.client.android.persistent.ACTION_SLEEP");
        // A duration of zero or less leaves out the "es" extra, which is how the no-argument
        // onSleep is sent.
        if (forMilliseconds > 0) {
            intent.putExtra("es", forMilliseconds);
        }
        new PlacedReceiver().onReceive(context, intent);
    }

    @Override
    public void onSleep() {
        onSleep(0);
    }

}
