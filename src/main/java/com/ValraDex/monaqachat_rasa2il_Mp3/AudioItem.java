/*
 * Describes one playable track: where it is (uri), what kind it is (type), and its display
 * metadata. The kind predicates decide how a track is played or cached. Two items are the same
 * track when their uri and type match. The Parcelable form writes and reads the fields in one
 * fixed order.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track or episode of a playlist. Its kind comes from the playlist's track-types array (or from
 * the feed it was read from) and answers the predicates below. An asset track's uri is a path under
 * the playlist's folder.
 */
public class AudioItem implements Parcelable {

	/** The kinds a track-types array entry names, written in lower case ("asset", "audio", ...). */
	public enum TrackType {
		/** A file shipped in the app's assets, under the playlist folder. */
		ASSET,
		/** An audio file on the web; it can be streamed or downloaded into the cache. */
		AUDIO,
		/** A stream on the web, played straight from its address. */
		STREAM,
		/** A SHOUTCAST/Icecast live stream, which reports what it is playing. */
		LIVE_STREAM,
		/** A podcast feed (RSS 2.0), which a playlist expands into one track per episode. */
		PODCAST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** The kind a track-types entry names; an unknown or empty entry goes by the uri. */
		static TrackType parse(String name, String uri) {
			if (name != null) {
				for (TrackType t : values()) {
					if (t.name().equalsIgnoreCase(name.trim())) {
						return t;
					}
				}
			}
			return isWebAddress(uri) ? AUDIO : ASSET;
		}
	}

	/**
	 * Its uri is empty, so isSameAs is false against it. areSame(EMPTY, EMPTY) is still true, by
	 * identity.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	/** Year of a track, or the pubDate of an episode as the feed gives it. */
	public String date;
	/** Seconds; 0 when unknown. */
	public int duration;
	public TrackType type;

	/**
	 * artist, album, date and duration stay null or 0 until they are set after construction.
	 */
	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Changing one order without
	 * the other shifts every field after the change.
	 */
	protected AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		date = in.readString();
		duration = in.readInt();
		type = TrackType.valueOf(in.readString());
	}

	/** The "no item" value: matches no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls, or the same object, count as the same. Otherwise a non-null a compares uri
		// and type, so an item with an empty uri never matches another.
		return (a == b) || ((a != null) && a.isSameAs(b));
	}

	static boolean isWebAddress(String uri) {
		if (uri == null) {
			return false;
		}
		String u = uri.toLowerCase(Locale.US);
		return u.startsWith("http://") || u.startsWith("https://");
	}

	/** Same track: same address and kind. */
	public boolean isSameAs(AudioItem other) {
		return (other != null) && (uri != null) && (uri.length() > 0)
				&& uri.equals(other.uri) && (type == other.type);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** Lives on the web (its address can be shared). */
	public boolean isRemote() {
		// PODCAST answers false here and in every predicate below. LIVE_STREAM is remote but is
		// neither downloadable nor a stream.
		return (type == TrackType.AUDIO) || (type == TrackType.STREAM) || (type == TrackType.LIVE_STREAM);
	}

	/** A file on the web that can be downloaded into the cache. */
	public boolean isDownloadable() {
		return type == TrackType.AUDIO;
	}

	/** Plays straight from where it is, never through the cache. */
	public boolean isStream() {
		// ASSET counts both as a stream and as local, so isStream and isLocal overlap for shipped
		// files.
		return (type == TrackType.STREAM) || (type == TrackType.ASSET);
	}

	/** Already on the device. */
	public boolean isLocal() {
		return type == TrackType.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(date);
		dest.writeInt(duration);
		dest.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
