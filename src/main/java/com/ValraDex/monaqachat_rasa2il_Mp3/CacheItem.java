/*
 * Keeps one mutable record per URL: a state, a saved position, a keep flag and a file path, all in
 * public fields that callers read and write directly. Each state also maps to a string resource
 * for display.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.content.Context;

// Record of one URL in an AudioCacheMap: its download/playback state, its saved position, whether
// its downloaded file is kept, and the path of that file
public class CacheItem {
    public enum CacheState {
        /**
         * A label id of 0 marks a state with no string resource, and getLabel turns it into an
         * empty string without calling getString.
         */
        NONE(0),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        PLAYING(R.string.cache_state_playing),
        STREAMING(R.string.cache_state_streaming),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        // text shown to the user for this state; NONE has none
        public String getLabel(Context context) {
            return labelId != 0 ? context.getString(labelId) : "";
        }
    }

    public CacheState state = CacheState.NONE; // download or playback state
    public int progress; // saved playback position in milliseconds
    public boolean keep; // true while the downloaded file belongs to the cache
    public String fileName = ""; // full path of the downloaded (or downloading) file

    // a record for a URL the cache does not know
    public static CacheItem empty() {
        // A fresh record has state NONE, position 0, keep false and an empty path.
        return new CacheItem();
    }
}
