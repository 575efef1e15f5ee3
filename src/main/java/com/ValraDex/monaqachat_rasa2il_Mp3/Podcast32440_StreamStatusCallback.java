/*
 * Handles the result of a stream metadata request for one episode: success passes the metadata to
 * Podcast32440.applyTrackMetadata, which fills and shows the track info dialog, and an error may
 * store its message on the screen.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

final class Podcast32440_StreamStatusCallback implements ShoutcastMetadataTask.DownloadCallback {

    final Podcast32440 podcast;
    final AudioItem item;

    Podcast32440_StreamStatusCallback(Podcast32440 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackMetadata metadata) {
        Podcast32440.applyTrackMetadata(podcast, item, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message on podcast; any other code is dropped.
        if ((code == -3) || (code == -1)) {
            podcast.errorMessage = message;
        }
    }
}
