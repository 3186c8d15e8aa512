package com.almeren.client.android;

/**
 * A runnable with a name for the logs.
 */
abstract class NamedRunnable implements Runnable {
	private final String name;

	public NamedRunnable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
