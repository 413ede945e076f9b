package com.belrelix.smhakem;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: where it is, its texts and its kind. */
public class AudioItem implements Parcelable {

	/** The kind of an entry, as the screens' `*_track_types` arrays name it (the constant's name). */
	public enum TrackType {
		/** a file bundled under the playlist's asset folder */
		ASSET,
		/** a file on a web server */
		REMOTE,
		/** a live stream (a radio station) */
		STREAM,
		/** a remote M3U playlist that the expander replaces by its tracks */
		PLAYLIST;

		public boolean isLive() {
			return this == STREAM;
		}

		/** The type an array value names; an empty value is a bundled file. */
		static TrackType parse(String value) {
			// The value is trimmed but matched case-sensitively: " REMOTE " gives REMOTE, and an
			// unknown name throws IllegalArgumentException.
			return TextUtils.isEmpty(value) ? ASSET : valueOf(value.trim());
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String url;
	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public TrackType type;

	public AudioItem(String url, String title, String description, TrackType type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The shared item that stands for "no track". */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A file or stream with a web address (one that can be shared). */
	public boolean isRemote() {
		return type == TrackType.REMOTE || type == TrackType.STREAM;
	}

	/** A remote file, which the cache can download. */
	public boolean isDownloadable() {
		return type == TrackType.REMOTE;
	}

	/** The same track: same address, kind and title. */
	public boolean matches(AudioItem other) {
		// Artist, album, year and description are not compared.
		return other != null && TextUtils.equals(url, other.url) && type == other.type
				&& TextUtils.equals(title, other.title);
	}

	/** Null-safe {@link #matches}: two nulls are the same. */
	public static boolean areSameTrack(AudioItem a, AudioItem b) {
		// A null and a non-null item never match.
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order here must match createFromParcel: url, title, description, type, then artist,
		// album and year. type must not be null.
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads follow the order they were
			// written in.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
