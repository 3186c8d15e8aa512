/*
 * Gives sensor code one Handler to post follow-up work to, and also exposes that Handler.
 */
package com.almeren.client.android;

import android.os.Handler;

/**
 * The thread that sensor callbacks and their follow-up work run on.
 */
interface SensorHandler {
	void post(Runnable runnable);

	Handler getHandler();
}
