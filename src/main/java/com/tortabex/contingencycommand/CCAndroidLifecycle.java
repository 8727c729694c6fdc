/*
 * Schedules the current runner activity to finish and leave the recent-tasks list, reporting 1.0
 * when a close is queued or pending and 0.0 otherwise.
 */
package com.tortabex.contingencycommand;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicBoolean;

public class CCAndroidLifecycle extends ExtensionBase {
	private final AtomicBoolean closing = new AtomicBoolean(false);

	public double cc_android_close() {
		final Activity activity = RunnerActivity.CurrentActivity;
		if (activity == null || activity.isDestroyed()) return 0.0;
		// Only the first caller queues the close; later calls report success without queueing
		// again.
		if (!this.closing.compareAndSet(false, true)) return 1.0;
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.finishAndRemoveTask();
				}
			});
			return 1.0;
		} catch (RuntimeException error) {
			// Clearing the flag lets a later call retry.
			this.closing.set(false);
			return 0.0;
		}
	}
}
