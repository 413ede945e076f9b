package com.belrelix.smhakem;

import android.app.IntentService;
import android.content.Intent;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * An IntentService that answers each request with the local broadcast
 * "com.belrelix.smhakem.NAME.broadcast.ACTION", which carries the request's extras back. Requests
 * still queued when the service is destroyed are answered CANCELLED.
 */
abstract class BroadcastingIntentService extends IntentService {

	/**
	 * Prefix of every extra key, e.g. EXTRA + "FROM_URI"; replies copy the request's extras under
	 * the same keys.
	 */
	static final String EXTRA = "com.belrelix.smhakem.extra.";

	private final String broadcastPrefix;
	private final int notificationId;
	/** Requests started and not yet taken by the worker thread. */
	final Set<Intent> waiting = Collections.synchronizedSet(new HashSet<Intent>());

	/** A notificationId other than 0 makes each start call startForeground, for startForegroundService. */
	BroadcastingIntentService(String name, int notificationId) {
		super(name);
		broadcastPrefix = "com.belrelix.smhakem." + name + ".broadcast.";
		this.notificationId = notificationId;
	}

	/** Does one request and answers it. */
	abstract void handle(Intent request);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (notificationId != 0) {
			startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
					.setContentTitle(getString(R.string.status_saving_download_list))
					.setSmallIcon(android.R.drawable.stat_notify_sync)
					.setOngoing(true)
					.build());
		}
		if (intent != null) {
			// Recorded before super queues the request, so it is in waiting before the worker
			// thread can take it.
			waiting.add(intent);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Removed before handling, so a destroy during handle() does not also answer this
			// request CANCELLED.
			waiting.remove(intent);
			handle(intent);
		}
	}

	/** The answer to request: the action with the request's extras. */
	Intent answer(Intent request, String action) {
		// A receiver's filter must list CATEGORY_DEFAULT, since a filter matches only intents
		// whose categories it all has.
		Intent reply = new Intent(broadcastPrefix + action).addCategory(Intent.CATEGORY_DEFAULT);
		if (request.getExtras() != null) {
			reply.putExtras(request.getExtras());
		}
		return reply;
	}

	void send(Intent reply) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public void onDestroy() {
		// super.onDestroy quits the worker's looper and drops its queue, so whatever is left in
		// waiting is never handled.
		super.onDestroy();
		// Iterating a synchronized set needs its lock held; the worker thread may remove entries
		// meanwhile.
		synchronized (waiting) {
			for (Intent request : waiting) {
				send(answer(request, "CANCELLED"));
			}
			waiting.clear();
		}
	}
}
