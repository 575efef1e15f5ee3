/*
 * read pulls five tags from a MediaMetadataRetriever the caller has already pointed at a file,
 * passing each through tag so that no field is ever null.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.media.MediaMetadataRetriever;

/** The tags of a track's audio file; a missing tag is "". */
public class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;

    /** The tags of the file set on the retriever, or null when it has none. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        final TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        // The concatenation is empty only when all five tags are, so a file with just a year tag
        // still yields an info object.
        return (info.title + info.artist + info.album + info.year + info.genre).length() > 0 ? info : null;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        final String value = retriever.extractMetadata(key);
        // Trimmed, so a tag of only spaces counts as missing.
        return value != null ? value.trim() : "";
    }
}
