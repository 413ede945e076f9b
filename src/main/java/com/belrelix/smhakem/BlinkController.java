package com.belrelix.smhakem;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
public final class BlinkController {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// Reposted after the tick returns, so successive ticks start INTERVAL_MS plus the
			// tick's own run time apart.
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking now; a second start() restarts rather than doubles the ticks. */
	public void start() {
		handler.removeCallbacks(loop);
		handler.post(loop);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}
