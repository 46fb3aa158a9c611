/*
 * Lets a test wait for work on other threads. Each pass runs the tasks queued on the main looper,
 * then checks the condition.
 */
package com.allavel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper until a background thread's result has arrived.
 */
public class Await {

	public static void until(BooleanSupplier done) {
		// Gives up after 20 seconds and polls every 20 ms. fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
