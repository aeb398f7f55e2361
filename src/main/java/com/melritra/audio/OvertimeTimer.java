/*
 * Runs a task once after a delay in seconds on a single daemon thread. The delay is the given time
 * when it is positive and 15 seconds otherwise. Scheduling happens in the constructor, and
 * shutdown cancels the pending run, interrupting it if it has started, then stops the executor.
 */
package com.melritra.audio;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class OvertimeTimer{
	private int timeoutSeconds = 15;
	private final ScheduledExecutorService executor = Executors
			.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
	private ScheduledFuture<?> pendingTask = null;

	public OvertimeTimer(Runnable runnable, int time) {
		// Zero or a negative time keeps the 15-second default.
		if (time > 0) {
			timeoutSeconds = time;
		}
		cancelPending();
		pendingTask = executor.schedule(runnable, timeoutSeconds, TimeUnit.SECONDS);
	}

	private void cancelPending() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
	}

	final void shutdown() {
		cancelPending();
		executor.shutdown();
	}

	private static final class DaemonThreadFactory implements ThreadFactory {
		private DaemonThreadFactory() {
		}
		@Override
		public final Thread newThread(Runnable runnable) {
			Thread t = new Thread(runnable);
			// Daemon threads do not keep the process alive while a timeout is still waiting.
			t.setDaemon(true);
			return t;
		}
	}
	
	
}
