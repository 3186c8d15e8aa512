/*
 * Runs a wrapped Runnable and logs its start and its elapsed time in milliseconds. The log is
 * labelled with the NamedRunnable's name when there is one, and otherwise with the wrapped class
 * name.
 */
package com.almeren.client.android;

import android.os.SystemClock;

/**
 * Wraps a runnable and logs the time it takes to execute
 * 
 */
class TimedRunnable implements Runnable {

	private static final String TAG = TimedRunnable.class.getSimpleName();

	private final Runnable task;

	public TimedRunnable(Runnable task){
		this.task = task;
	}

	@Override
	public void run() {
		String name = (task instanceof NamedRunnable) ? ((NamedRunnable) task).getName() : task.getClass().getName();
		Logger.info(TAG, "Starting runnable " + name);
		// uptimeMillis ignores wall-clock changes, so setting the clock cannot skew the measured
		// duration.
		long start = SystemClock.uptimeMillis();

		this.task.run();

		long end = SystemClock.uptimeMillis();
		Logger.info(TAG, name + " ended in " + (end - start) + " ms");
	}

	public Runnable getTask(){
		return task;
	}

}
