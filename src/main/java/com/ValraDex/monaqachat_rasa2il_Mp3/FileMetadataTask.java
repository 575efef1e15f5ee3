/*
 * Opens the address with MediaMetadataRetriever, turns its tags into a TrackInfo and passes the
 * result to the listener; the result is null when the source cannot be read.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track's audio file on the web or on the device. Executed with its address. */
public class FileMetadataTask extends TrackLoadTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo load(String uri) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web addresses go through the overload that takes request headers (here none), which
            // is the one meant for network sources. Any other value is read as a local path.
            if (AudioItem.isWebAddress(uri)) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing was left open that matters
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
