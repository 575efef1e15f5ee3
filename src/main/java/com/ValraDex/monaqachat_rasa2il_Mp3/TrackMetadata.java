/*
 * parse turns the text of a status page into the public counters and the private song title,
 * returning null rather than a half-filled object when the shape or a number is wrong; EMPTY
 * stands for no data at all.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.text.Html;

/**
 * What a live stream's server reports about the stream, as SHOUTcast's status page 7.html gives it:
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class TrackMetadata {

    /**
     * Every counter is 0 and the song title "", since nothing here writes to this instance.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int currentListeners;
    /** 1 while the stream is on air, 0 when it is not. */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** kbit/s */
    public int bitrate;
    private String songTitle = "";

    /** The one "no metadata" value; callers compare with it by identity. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song on air; "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The metadata a 7.html page gives, or null when the page is not such a status. */
    static TrackMetadata parse(String page) {
        // Html.fromHtml drops the markup, so <html><body>12,1,30,100,9,128,Morning
        // Show</body></html> becomes the bare list; the limit of 7 keeps any commas inside the
        // song title.
        final String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // Six numbers are required; the title is optional.
        if (fields.length < 6) {
            return null;
        }
        final TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // With exactly six fields the title stays ""; the example above yields 12, 1, 30, 100, 9,
        // 128 and Morning Show.
        if (fields.length > 6) {
            metadata.songTitle = fields[6].trim();
        }
        return metadata;
    }
}
