/*
 * Test helpers for work done on other threads. waitFor polls a condition and drains Robolectric's
 * paused main looper between checks. Inbox is a main-looper handler that keeps a copy of each
 * message it handles, so tests can read them afterwards. Inbox.next waits through waitFor, so
 * messages posted from worker threads get dispatched while it waits.
 */
package com.melmetro.android.game.yopuzzle;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Waits for work of other threads, and records the messages a handler gets. */
final class Async {
	static void waitFor(BooleanSupplier done) {
		// The test fails with "timed out" after 15 seconds. The looper is idled before the first
		// check so that messages already queued count.
		long end = System.currentTimeMillis() + 15000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static final class Inbox extends Handler {
		final List<Message> got = new ArrayList<Message>();

		Inbox() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// Copies the message because the looper recycles the original after handleMessage
			// returns, which would clear its fields.
			got.add(Message.obtain(msg));
		}

		/** The first message, once one has come. */
		Message next() {
			waitFor(() -> !got.isEmpty());
			// Returns the first message ever received, not the latest, so tests that expect a new
			// reply create a fresh Inbox.
			return got.get(0);
		}
	}
}
