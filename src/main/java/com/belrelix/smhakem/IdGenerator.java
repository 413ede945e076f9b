package com.belrelix.smhakem;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that are unique within the process, for PendingIntents. */
public final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		// The first id is 1; the count restarts with the process, so ids are unique only within
		// one.
		return lastId.incrementAndGet();
	}
}
