/*
 * Receives a track's tags for one item on behalf of Podcast32440: it clears earlier state through
 * resetTrackInfoState, fills the activity's track fields from item and from the tags, refreshes
 * the display and then opens the info dialog.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

final class Podcast32440_TrackInfoCallback implements TrackInfoListener {

    final Podcast32440 podcast;
    final AudioItem item;

    Podcast32440_TrackInfoCallback(Podcast32440 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed first; dialog 2 is shown only after every field is filled.
        podcast.removeDialog(3);
        Podcast32440.resetTrackInfoState(podcast);
        podcast.trackTitle = item.title;

        if (info != null) {
            // Tags built by TrackInfo.read are trimmed and "" when missing, so a partly tagged
            // file gives blank fields here rather than null.
            podcast.trackArtist = info.artist;
            podcast.trackAlbum = info.album;
            podcast.trackGenre = info.genre;
        } else {
            // Without info these are set empty so values from an earlier track do not show.
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackGenre = "";
        }

        // The comment field is always blank on this path, whether or not tags came.
        podcast.trackComment = "";
        podcast.trackFile = item.uri;
        Podcast32440.refreshTrackDisplay(podcast);
        podcast.trackInfoShown = true;
        Podcast32440.clearErrorMessage(podcast);
        podcast.showDialog(Podcast32440.TRACK_INFO_DIALOG_ID);
    }
}
