/*
 * Holds tracks in a fixed list together with a permutation used while shuffling, and moves a
 * current index through them according to the repeat and shuffle modes. A Playlist comes either
 * from PlaylistBuilder, which turns resource arrays into AudioItems and reads feeds through the
 * static appContext, or from PlaylistLoader, which restores one with fromJson. Callers then step
 * through it with moveToNext and moveToPrevious. The loader and the builder keep volatile flags,
 * so another thread can watch their progress or cancel them.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, repeat and shuffle modes. Built from a screen's
 * four string arrays (PlaylistBuilder), where a podcast feed entry expands into its episodes, and
 * kept between runs as JSON in the app's private files (PlaylistLoader).
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum ExpandMode { AUTOMATIC, MANUAL }

	/** Why the playlist moves on: the user asked for it, or the track played to its end. */
	public enum TrackAdvanceReason { MANUAL, COMPLETED }

	/** Reads asset feeds for builders made without a Context (the managers'). */
	private static Context appContext;

	/**
	 * One Random shared by all playlists for shuffle().
	 */
	private static final Random random = new Random();

	/** The playlist key, e.g. "Audio68778/playlist_..."; its first part is the asset folder. */
	public final String id;
	public String title;
	/** Folder of the asset tracks, taken from the id. */
	public final String folder;
	/** Class name of the screen the playlist belongs to. */
	public String ownerClass;
	/** Name of the screen the playlist belongs to (its folder), found in its screens' class names. */
	public final String ownerName;
	public String description;
	public String link;
	public String author;
	public String imageUrl;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** What the player is doing with this playlist, copied from AudioService; Stopped until it takes it. */
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	/**
	 * The class never adds or removes items after construction. The length of order and every
	 * index check rely on that.
	 */
	private final List<AudioItem> items;
	/** Play order (indexes into items) while shuffling. */
	private final int[] order;
	/**
	 * -1 means no current track. setCurrentIndex keeps the value in range, while fromJson restores
	 * the saved value unchecked.
	 */
	private int currentIndex = -1;
	/** When the tracks were built or expanded (ms since 1970); saving again keeps it. */
	private long builtAt;

	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.items = items;
		folder = folderOf(id);
		// The id "Audio68778/playlist_x" gives folder and owner "Audio68778". The id "abc" gives
		// folder "" and owner "abc", and a null id gives "" for both.
		ownerName = folder.isEmpty() ? ((id == null) ? "" : id) : folder;
		// Starts as the identity permutation, so order[i] == i until shuffle() runs.
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	/** The first part of a playlist key ("Audio68778/playlist_..." gives "Audio68778"), or "". */
	static String folderOf(String key) {
		final int slash = (key == null) ? -1 : key.indexOf('/');
		// Because the test is slash > 0, a key that begins with '/' also gives "".
		return (slash > 0) ? key.substring(0, slash) : "";
	}

	/** True when an entry of the arrays is of a kind that expands into tracks: a podcast feed. */
	public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
		final Resources res = context.getResources();
		final String[] types = res.getStringArray(trackTypesRes);
		final String[] files = res.getStringArray(trackFilesRes);
		// Stops at the shorter array, so an entry without a matching type is never looked at.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.parse(types[i], files[i]) == AudioItem.TrackType.PODCAST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before a loaded playlist is compared with the service's. The comparisons keep no state
	 * between calls, so there is nothing to prepare.
	 */
	public static void beginCompare() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		// The index check means -1 is never reported as current.
		return (index >= 0) && (index == currentIndex);
	}

	public String getTrackUri(int index) {
		final AudioItem item = getItem(index);
		return (item == null) ? null : item.uri;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri matches nothing, not even an item whose uri is null.
			if ((uri != null) && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist (same key), though perhaps loaded or expanded again. */
	public boolean isSameAs(Playlist other) {
		// Two playlists with null ids are never the same.
		return (other != null) && (id != null) && id.equals(other.id);
	}

	/** This very playlist object. */
	public boolean matches(Object other) {
		return this == other;
	}

	/** Same tracks in the same play order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == this) {
			return true;
		}
		// Order slots and items are compared slot by slot. The same tracks in another permutation
		// therefore do not count as the same order.
		if ((other == null) || (other.size() != size()) || (other.shuffleMode != shuffleMode)) {
			return false;
		}
		for (int i = 0; i < order.length; i++) {
			if ((order[i] != other.order[i]) || !items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Draws a new play order; the current track comes first so playing goes on from it. */
	public void shuffle() {
		// Example: with 4 tracks and current 2, the list collects [0, 1, 3], shuffles it to, say,
		// [3, 0, 1], then puts 2 in front to give order [2, 3, 0, 1]. With no current track every
		// index is shuffled. Either way the list has exactly one entry per slot of order.
		final List<Integer> list = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				list.add(i);
			}
		}
		Collections.shuffle(list, random);
		if (isValidIndex(currentIndex)) {
			list.add(0, currentIndex);
		}
		for (int i = 0; i < order.length; i++) {
			order[i] = list.get(i);
		}
	}

	/**
	 * Works as the inverse of order: a linear search finds where an item index sits in play order,
	 * and the result is -1 when it is absent, as for currentIndex -1. Without shuffle, play
	 * position and item index are the same number.
	 */
	private int playPosition(int index) {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return index;
		}
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	private int atPlayPosition(int position) {
		return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
	}

	/** Moves to the track before the current one in play order; false when there is none. */
	public boolean moveToPrevious() {
		if (items.isEmpty()) {
			return false;
		}
		// With no current track, playPosition gives -1 and this gives -2, so it is treated like
		// stepping back from the first track.
		int position = playPosition(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			// Wrap example: with 3 tracks, the current track at play position 0 and ALL_TRACKS,
			// position -1 becomes 2.
			position = items.size() - 1;
		}
		currentIndex = atPlayPosition(position);
		return true;
	}

	/**
	 * Moves to the next track in play order. A track that played to its end is played again under
	 * ONE_TRACK; past the last track playing starts over under ALL_TRACKS, else it stops (false).
	 */
	public boolean moveToNext(TrackAdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK repeats only on completion, keeping currentIndex as it is. A manual skip still
		// moves on.
		if ((reason == TrackAdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)
				&& isValidIndex(currentIndex)) {
			return true;
		}
		// Example under shuffle with order [2, 3, 0, 1] and current 3: play position 1 gives next
		// position 2, so currentIndex becomes order[2] = 0. With no current track, playing starts
		// at position 0.
		int position = isValidIndex(currentIndex) ? playPosition(currentIndex) + 1 : 0;
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = atPlayPosition(position);
		return true;
	}

	/**
	 * JSONObject.put leaves out fields that are null, and fromJson reads them back as null through
	 * optString.
	 */
	JSONObject toJson() throws JSONException {
		final JSONObject o = new JSONObject();
		o.put("id", id);
		o.put("title", title);
		o.put("ownerClass", ownerClass);
		o.put("description", description);
		o.put("link", link);
		o.put("author", author);
		o.put("imageUrl", imageUrl);
		o.put("expandMode", expandMode.name());
		o.put("shuffleMode", shuffleMode.name());
		o.put("repeatMode", repeatMode.name());
		if (state != null) {
			o.put("state", state.name());
		}
		o.put("currentIndex", currentIndex);
		o.put("builtAt", builtAt);
		final JSONArray tracks = new JSONArray();
		for (int i = 0; i < items.size(); i++) {
			final AudioItem item = items.get(i);
			final JSONObject t = new JSONObject();
			t.put("uri", item.uri);
			t.put("title", item.title);
			t.put("description", item.description);
			t.put("artist", item.artist);
			t.put("album", item.album);
			t.put("date", item.date);
			t.put("duration", item.duration);
			t.put("type", item.type.name());
			// Each track carries its order[i], so fromJson can rebuild the permutation slot by
			// slot.
			t.put("order", order[i]);
			tracks.put(t);
		}
		o.put("tracks", tracks);
		return o;
	}

	/**
	 * A missing mode name, track type or order entry raises JSONException, and an unknown enum
	 * name raises IllegalArgumentException. PlaylistLoader.load turns both into an IOException.
	 */
	static Playlist fromJson(JSONObject o) throws JSONException {
		final JSONArray tracks = o.getJSONArray("tracks");
		final List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < tracks.length(); i++) {
			final JSONObject t = tracks.getJSONObject(i);
			final AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
					t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));
			item.artist = t.optString("artist", null);
			item.album = t.optString("album", null);
			item.date = t.optString("date", null);
			item.duration = t.optInt("duration");
			items.add(item);
		}
		final Playlist p = new Playlist(o.optString("id", null), items);
		p.title = o.optString("title", null);
		p.ownerClass = o.optString("ownerClass", null);
		p.description = o.optString("description", null);
		p.link = o.optString("link", null);
		p.author = o.optString("author", null);
		p.imageUrl = o.optString("imageUrl", null);
		p.expandMode = ExpandMode.valueOf(o.getString("expandMode"));
		p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
		p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
		// The state is optional because toJson leaves it out when null. When it is absent the
		// playlist stays Stopped.
		if (o.has("state")) {
			p.state = AudioService.PlaybackState.valueOf(o.getString("state"));
		}
		p.currentIndex = o.getInt("currentIndex");
		// builtAt comes from the file, not the clock, so a loaded playlist keeps the time it was
		// first built.
		p.builtAt = o.getLong("builtAt");
		for (int i = 0; i < tracks.length(); i++) {
			p.order[i] = tracks.getJSONObject(i).getInt("order");
		}
		return p;
	}

	/**
	 * Reads and writes a playlist as JSON in the app's private files, with the time it was built.
	 * Runs on a manager's worker thread; another thread cancels it by setting state to CANCELLED.
	 */
	public static class PlaylistLoader {

		/**
		 * The state is IDLE until load or save runs, STARTED once begun, RUNNING while reading or
		 * writing, then DONE or FAILED. Only callers set CANCELLED, and finish never overwrites
		 * it.
		 */
		public enum LoadState { IDLE, STARTED, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.IDLE;
		/** When the loaded playlist's tracks were built or expanded (ms since 1970). */
		public volatile long timestamp;

		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		private void finish(LoadState end) {
			if (state != LoadState.CANCELLED) {
				state = end;
			}
		}

		/** Reads the file and its playlist; FileNotFoundException when there is none. */
		public void load(Context context, String filename) throws IOException {
			// Records the application context, so builders made later without a Context can still
			// open asset feeds.
			appContext = context.getApplicationContext();
			state = LoadState.STARTED;
			try (InputStream in = context.openFileInput(filename)) {
				// A cancel that arrived while the file was opening stops here. The state stays
				// CANCELLED and playlist keeps its earlier value.
				if (state == LoadState.CANCELLED) {
					return;
				}
				state = LoadState.RUNNING;
				playlist = fromJson(new JSONObject(new String(readAll(in), "UTF-8")));
				timestamp = playlist.builtAt;
				finish(LoadState.DONE);
			} catch (JSONException | IllegalArgumentException e) {
				finish(LoadState.FAILED);
				throw new IOException("Bad playlist file " + filename, e);
			} catch (IOException e) {
				finish(LoadState.FAILED);
				throw e;
			}
		}

		/** The playlist read by load (or the one given to be saved). */
		public Playlist getPlaylist(Context context) {
			// The context argument is not used. The result is null until a load succeeds, unless a
			// playlist was given to the constructor.
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			state = LoadState.STARTED;
			try {
				// Needs the playlist given to the constructor or read by load. The JSON is built
				// before the file is opened, and openFileOutput would truncate it, so a failed
				// conversion leaves the existing file untouched.
				final String json = playlist.toJson().toString();
				state = LoadState.RUNNING;
				try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.getBytes("UTF-8"));
				}
				finish(LoadState.DONE);
			} catch (JSONException e) {
				finish(LoadState.FAILED);
				throw new IOException("Cannot write playlist " + filename, e);
			} catch (IOException e) {
				finish(LoadState.FAILED);
				throw e;
			}
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isStarted() {
			return state == LoadState.STARTED;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}
	}

	/**
	 * Reads until read returns -1 at end of stream. The whole content is held in memory.
	 */
	static byte[] readAll(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Builds a playlist from track entries (file, title, description, track type); a podcast feed
	 * entry is read (from the web, or from the assets under the playlist folder) and adds one track
	 * per episode. build() gives null when a feed could not be read. cancel() may come from another
	 * thread.
	 */
	public static class PlaylistBuilder {

		public String key;
		public String title;
		public String ownerClass;
		public String description;
		public String link;
		public String author;
		public String imageUrl;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean cancelled;
		private volatile boolean started;
		private volatile boolean running;
		private boolean failed;

		/**
		 * Only this constructor records the application context. A builder made with the other one
		 * relies on a context recorded earlier; without one, asset feeds fail in readFeed.
		 */
		public PlaylistBuilder(Context context) {
			appContext = context.getApplicationContext();
		}

		public PlaylistBuilder(String id, String title) {
			this.key = id;
			this.title = title;
		}

		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
				int trackTypesRes) {
			final Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			started = true;
			running = true;
			// cancelled is checked before each entry, so a cancel from another thread takes effect
			// after the current entry or feed.
			for (int i = 0; (i < files.length) && !cancelled; i++) {
				// When an array is shorter than files, the remaining entries get a null title,
				// description or type instead of failing.
				final String title = (i < titles.length) ? titles[i] : null;
				final String description = (i < descriptions.length) ? descriptions[i] : null;
				final AudioItem.TrackType type = AudioItem.TrackType.parse(
						(i < trackTypes.length) ? trackTypes[i] : null, files[i]);
				if (type == AudioItem.TrackType.PODCAST) {
					try {
						readFeed(files[i]);
					} catch (IOException | XmlPullParserException e) {
						e.printStackTrace();
						failed = true;
					}
				} else {
					items.add(new AudioItem(files[i], title, description, type));
				}
			}
			// running goes back to false even after a cancel, while started stays true.
			running = false;
			return this;
		}

		private void readFeed(String file) throws IOException, XmlPullParserException {
			final InputStream in;
			HttpURLConnection connection = null;
			if (AudioItem.isWebAddress(file)) {
				connection = (HttpURLConnection) new URL(file).openConnection();
				// Allows 15 s for connecting and 15 s for each wait on data. A timeout surfaces as
				// an IOException, which fails the build.
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				in = connection.getInputStream();
			} else {
				if (appContext == null) {
					throw new IOException("No context to open asset " + file);
				}
				// Asset feeds sit under the playlist's folder: key "Audio68778/playlist_x" with
				// file "feed.xml" opens "Audio68778/feed.xml".
				final String folder = folderOf(key);
				in = appContext.getAssets().open(folder.isEmpty() ? file : folder + "/" + file);
			}
			try {
				final XmlPullParser parser = Xml.newPullParser();
				// With namespace processing off, getName keeps a tag's prefix. That is why
				// parseFeed compares against "itunes:author" and "itunes:duration".
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				// A null encoding lets the parser work out the encoding from the document itself.
				parser.setInput(in, null);
				parseFeed(parser, (connection == null) ? null : connection.getURL());
			} finally {
				in.close();
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		/**
		 * One track per RSS item that has an enclosure. An enclosure address relative to a web feed
		 * is taken from the feed's address; relative to an asset feed it names an asset.
		 */
		private void parseFeed(XmlPullParser parser, URL feedUrl) throws IOException, XmlPullParserException {
			// item is non-null only between <item> and </item>, so the channel's own title,
			// description and author are skipped.
			AudioItem item = null;
			int event = parser.getEventType();
			while ((event != XmlPullParser.END_DOCUMENT) && !cancelled) {
				if (event == XmlPullParser.START_TAG) {
					final String name = parser.getName();
					if ("item".equals(name)) {
						item = new AudioItem(null, null, null, AudioItem.TrackType.AUDIO);
					} else if (item != null) {
						if ("enclosure".equals(name)) {
							// new URL(feedUrl, uri) resolves a relative address: "ep1.mp3" in a
							// feed at .../feeds/a.xml becomes .../feeds/ep1.mp3. An absolute
							// address is kept as it is.
							item.uri = parser.getAttributeValue(null, "url");
							if ((feedUrl != null) && (item.uri != null)) {
								item.uri = new URL(feedUrl, item.uri).toString();
							}
							item.type = AudioItem.isWebAddress(item.uri)
									? AudioItem.TrackType.AUDIO : AudioItem.TrackType.ASSET;
						} else if ("title".equals(name)) {
							// nextText leaves the parser on the element's end tag, so the next()
							// below moves past it.
							item.title = parser.nextText().trim();
						} else if ("description".equals(name)) {
							item.description = parser.nextText().trim();
						} else if ("pubDate".equals(name)) {
							item.date = parser.nextText().trim();
						} else if ("author".equals(name) || "itunes:author".equals(name)) {
							item.artist = parser.nextText().trim();
						} else if ("itunes:duration".equals(name)) {
							item.duration = parseDuration(parser.nextText().trim());
						}
					}
				} else if ((event == XmlPullParser.END_TAG) && "item".equals(parser.getName())) {
					// An item whose enclosure url is missing or empty adds no track.
					if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
						items.add(item);
					}
					item = null;
				}
				event = parser.next();
			}
		}

		/** "h:mm:ss", "mm:ss" or plain seconds; 0 when unreadable. */
		static int parseDuration(String text) {
			// Each part multiplies the running total by 60 before adding itself: "1:02:03" gives
			// (1 * 60 + 2) * 60 + 3 = 3723, and "45" gives 45. An empty or non-numeric part, as in
			// "" or "1:xx", gives 0.
			int seconds = 0;
			try {
				for (String part : text.split(":")) {
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}

		/** The playlist, or null when a feed could not be read or building was cancelled. */
		public Playlist build() {
			if (failed || cancelled) {
				return null;
			}
			// The items are copied, so later addTracks calls do not change a playlist already
			// built.
			final Playlist p = new Playlist(key, new ArrayList<>(items));
			p.title = title;
			p.ownerClass = ownerClass;
			p.description = description;
			p.link = link;
			p.author = author;
			p.imageUrl = imageUrl;
			p.expandMode = expandMode;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.builtAt = System.currentTimeMillis();
			// The new playlist has no current track yet, so shuffle() permutes the whole list.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				p.shuffle();
			}
			return p;
		}

		public void cancel() {
			// The loops in addTracks and parseFeed see the flag at their next step, and build()
			// then returns null.
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isStarted() {
			return started;
		}

		public boolean isRunning() {
			return running;
		}
	}
}
