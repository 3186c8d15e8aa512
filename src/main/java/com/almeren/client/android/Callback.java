package com.almeren.client.android;

/**
 * Handed in by the host app; told when the agent goes to sleep.
 */
public interface Callback {
	void onSleep(long millis);

	void onSleep();
}
