/*
 * Follows the same path as Podcast32440_TrackInfoCallback when no tags arrive, packed as a
 * Runnable so it can be posted; the one difference in order is that clearErrorMessage runs before
 * the fields are filled rather than after refreshTrackDisplay.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

final class Podcast32440_TrackInfoFallback implements Runnable {

    final Podcast32440 podcast;
    final AudioItem item;

    Podcast32440_TrackInfoFallback(Podcast32440 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // Used when no track info is available: fields come from item alone, with artist, album,
        // genre and comment empty, before dialog 2 is shown.
        podcast.removeDialog(3);
        // resetTrackInfoState runs before the fields are written, so this item's values overwrite
        // whatever it leaves rather than the reverse.
        Podcast32440.resetTrackInfoState(podcast);
        Podcast32440.clearErrorMessage(podcast);
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackGenre = "";
        podcast.trackComment = "";
        podcast.trackFile = item.uri;
        Podcast32440.refreshTrackDisplay(podcast);
        podcast.trackInfoShown = true;
        podcast.showDialog(Podcast32440.TRACK_INFO_DIALOG_ID);
    }
}
