package hu.aldenex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import android.os.Looper;

/** Test helper: lets work that runs on a thread of its own hand its result to the main thread. */
public class Background {

	/** Runs what background threads post to the main thread until done says so. */
	public static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Background work gets at most 20 s before the assert fails.
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling first runs whatever was already posted before done is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("background work did not finish", System.currentTimeMillis() < deadline);
			// The sleep gives the background threads time to post.
			Thread.sleep(10);
		}
	}
}
