/*
 * Starts SetRingtoneService as a screen does, with an AudioItem, the asset folder and a
 * RingtoneManager type, runs its job with onHandleIntent on the test thread, and reads the single
 * local broadcast it answers with. For a bundled track the default of each of the three types is
 * expected to point at a MediaStore row for a same-size copy of the track in that type's folder,
 * titled as the track, with only that type's flag set. For an asset that is not there, the answer
 * is ERROR with a message, and the alarm default stays null.
 */
package com.belrelix.smhakem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Track files are assets under this folder, read as FOLDER + "/" + url.
	 */
	private static final String FOLDER = "Audio211715/playlist_589986_576382_211715";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver; setSound takes each answer out again.
	 */
	private final List<Intent> answers = new ArrayList<>();

	@Before
	public void listen() {
		// Both answers the service can send: ringtone set, or error.
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent);
			}
		}, filter);
	}

	/** Starts the service as a screen does and returns its answer. */
	private Intent setSound(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.belrelix.smhakem.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.belrelix.smhakem.SetRingtoneService.AUDIO_FOLDER", FOLDER);
		intent.putExtra("com.belrelix.smhakem.SetRingtoneService.RINGTONE_TYPE", type);
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Local broadcasts arrive through the main looper, so it is drained before answers is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one answer per start; removing it leaves the list empty for the next call in the
		// loop.
		assertEquals(1, answers.size());
		return answers.remove(0);
	}

	/** A bundled track of the screen's data becomes the ringtone, notification and alarm sound. */
	@Test
	public void bundledTrackBecomesTheDefaultSoundOfEachType() throws Exception {
		// The first bundled track's file name and title, read from the same arrays the screen
		// uses.
		String url = app.getResources().getStringArray(R.array.Audio211715_track_files)[0];
		String title = app.getResources().getStringArray(R.array.Audio211715_track_titles)[0];
		AudioItem item = new AudioItem(url, title, "", AudioItem.TrackType.ASSET);
		// The asset's length in bytes, which the copy on disk has to match.
		long size = app.getAssets().openFd(FOLDER + "/" + url).getLength();
		// The three arrays run in parallel: index i gives a type, its MediaStore flag and the
		// folder its copy lands in.
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
		String[] dirs = { "Ringtones", "Notifications", "Alarms" };
		for (int i = 0; i < types.length; i++) {
			Intent answer = setSound(item, types[i]);
			// The error message, if any, is the assertion message, so a failure shows why the
			// service refused.
			assertEquals(answer.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE), SetRingtoneService.BROADCAST_RINGTONE_SET, answer.getAction());
			// The default of this type is a media entry for a copy of the track in the type's folder.
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			// The default URI must resolve to a row, and its DATA column gives the copy's path.
			try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
				assertTrue(c.moveToFirst());
				File file = new File(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
				assertEquals(size, file.length());
				assertEquals(dirs[i], file.getParentFile().getName());
				assertEquals(title, c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
				for (String flag : flags) {
					// Only flag i is 1; the other two are 0.
					assertEquals(flag.equals(flags[i]) ? 1 : 0, c.getInt(c.getColumnIndexOrThrow(flag)));
				}
			}
		}
	}

	/** A track that cannot be read answers ERROR with its reason and changes no default. */
	@Test
	public void unreadableTrackAnswersError() {
		// No asset named missing.wav is in the folder, so the service cannot read the track.
		Intent answer = setSound(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
		assertEquals(SetRingtoneService.BROADCAST_ERROR, answer.getAction());
		assertNotNull(answer.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
		// No alarm default was set before, so it is still null after the failure.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
