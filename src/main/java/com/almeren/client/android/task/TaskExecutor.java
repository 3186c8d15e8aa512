/*
 * Offers static helpers: a shared cached thread pool whose threads print uncaught throwables, a
 * method to wait on a batch of its futures, fixed buffer sizes, and power-of-two arithmetic used
 * to size poolSize from the processor count.
 */
package com.almeren.client.android.task;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class TaskExecutor {

	private TaskExecutor() {
	}

	private static class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler {

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			ex.printStackTrace();
		}
	}

	private static class HandlerThreadFactory implements ThreadFactory {
		private final Thread.UncaughtExceptionHandler handler;

		HandlerThreadFactory(Thread.UncaughtExceptionHandler handler) {
			this.handler = handler;
		}

		private static final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

		@Override
		public Thread newThread(Runnable r) {
			Thread t = defaultFactory.newThread(r);
			t.setUncaughtExceptionHandler(handler);
			return t;
		}
	}

	/**
	 * Creates threads on demand and reuses idle ones; tasks passed to submit keep their exceptions
	 * in the returned Future, where awaitAll's get reports them.
	 */
	private static final ExecutorService defaultExecutor = Executors.newCachedThreadPool(new HandlerThreadFactory(
			new LoggingExceptionHandler()));

	private static int smallBufferSize = 0x2000;
	private static int bufferSize = 0x10000;
	private static int largeBufferSize = 0x10000;
	private static int maxBufferSize = 0x10000;

	/**
	 * Computed once at class load: 6 processors give 4, 8 give 8.
	 */
	private static int poolSize = floorToPowerOfTwo(availableCores());

	public static int availableCores() {
		return Runtime.getRuntime().availableProcessors();
	}

	public static int getPoolSize() {
		return poolSize;
	}

	public static int getSmallBufferSize() {
		return smallBufferSize;
	}

	public static int getBufferSize() {
		return bufferSize;
	}

	/**
	 * Smears the highest set bit into every lower bit, then adds one: 5 (101) becomes 111, which
	 * is 7, and the result is 8. Inputs below 1 are rejected.
	 */
	public static int roundUpToPowerOfTwo(int x) {
		if (x < 1) {
			throw new IllegalArgumentException("x must be greater or equal 1");
		}
		// already a power of two
		if ((x & (x - 1)) == 0) {
			return x;
		}
		x = x | (x >>> 1);
		x = x | (x >>> 2);
		x = x | (x >>> 4);
		x = x | (x >>> 8);
		x = x | (x >>> 16);
		x = x | (x >>> 32);
		return x + 1;
	}

	public static int floorToPowerOfTwo(int x) {
		if (x < 1) {
			throw new IllegalArgumentException("x must be greater or equal 1");
		}
		// Takes the base-2 logarithm and rounds it down, so 6 gives about 2.58, floor 2, result 4.
		return (int) Math.pow(2, Math.floor(Math.log(x) / Math.log(2)));
	}

	public static boolean isPowerOfTwo(int x) {
		if (x <= 0)
			return false;
		// x & (x - 1) clears the lowest set bit, leaving zero only when a single bit was set: 8 &
		// 7 is 0 but 6 & 5 is 4.
		return (x & (x - 1)) == 0;
	}

	public static Future<?> submit(Runnable task) {
		return defaultExecutor.submit(task);
	}
	
	/**
	 * Waits in array order. A failed task is printed and the rest are still awaited; an interrupt
	 * is printed, stops waiting and leaves the thread's interrupt flag set.
	 */
	public static void awaitAll(Future<?>[] futures) {
		int count = futures.length;
		for (int i = 0; i < count; i++) {
			try {
				futures[i].get();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
