package com.belrelix.smhakem;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// Copies a track to the public sound folder of its type, registers it with MediaStore and makes it
// the default ringtone, notification or alarm sound. Answers RINGTONE_SET or ERROR (with ERROR_MESSAGE).
public class SetRingtoneService extends IntentService {
	public static final String EXTRA_AUDIO_ITEM = "com.belrelix.smhakem.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.belrelix.smhakem.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.belrelix.smhakem.SetRingtoneService.RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = "com.belrelix.smhakem.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.belrelix.smhakem.SetRingtoneService.ERROR";
	public static final String EXTRA_ERROR_MESSAGE = "com.belrelix.smhakem.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Without the extra the type is TYPE_RINGTONE. Any value other than notification or alarm
		// uses the ringtones folder.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// The input is closed on every path. Any IOException or RuntimeException, including a
		// failure on a missing item, ends as an ERROR broadcast with no RINGTONE_SET.
		try (InputStream in = open(item, folder)) {
			// The public folder of this kind of sound.
			String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// The URL's last path segment is both the file name and the display name.
			String name = Uri.parse(item.url).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The MIME type is null when the extension is not known to MimeTypeMap.
			values.put(MediaStore.MediaColumns.MIME_TYPE,
					MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.url)));
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			ContentResolver resolver = getContentResolver();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the media store places the file in the folder; it is written through the entry.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(dirName);
				dir.mkdirs();
				File file = new File(dir, name);
				// Before Q the file is written first and its absolute path goes into DATA. The
				// insert below then registers a file that already exists.
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			}
			Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				// A null Uri means the media store did not create the entry, so nothing is set as
				// default.
				throw new IOException(getString(R.string.ringtone_not_registered));
			}
			// On Q and later the entry has to exist before its bytes can be written, so this copy
			// must follow the insert.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				copy(in, resolver.openOutputStream(uri));
			}
			// The entry becomes the default only after its bytes are in place.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
		} catch (IOException | RuntimeException e) {
			Intent error = new Intent(BROADCAST_ERROR);
			error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.ringtone_error, String.valueOf(e.getMessage())));
			LocalBroadcastManager.getInstance(this).sendBroadcast(error);
		}
	}

	// Copies in to out and closes out.
	private static void copy(InputStream in, OutputStream out) throws IOException {
		// out is closed even when a read or write fails; in stays open for the caller.
		try (OutputStream o = out) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				o.write(buffer, 0, n);
			}
		}
	}

	// The track's bytes: a bundled asset under the playlist folder, else the file its URL names
	// (a remote file over HTTP, or a local copy).
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Asset paths are relative to the folder extra: folder "x" and url "a.mp3" open
			// "x/a.mp3".
			return getAssets().open(folder + "/" + item.url);
		}
		// new URL throws MalformedURLException, an IOException, when url has no known protocol.
		return new URL(item.url).openStream();
	}
}
