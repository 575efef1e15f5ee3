/*
 * Handles a track-info result: it closes the busy dialog, copies the item's title and description,
 * plus the artist, album and year when given, into the owner's fields, and then shows the
 * track-info dialog.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio68782 owner;
	final AudioItem audioItem;
	
	TrackInfoCallback(Audio68782 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(Audio68782.DIALOG_TRACK_INFO_BUSY);
		owner.clearTrackInfoTask();
				
		owner.trackInfoTitle = audioItem.title;
		// A null result leaves the artist, album and year as empty strings.
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// This path never has stream metadata, so that field is always cleared.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.resetTrackInfoScroll();
		owner.trackInfoShowing = true;
		// Here trackInfoShowing is set before clearPendingTrackInfoItem is called.
		owner.clearPendingTrackInfoItem();
		owner.showDialog(Audio68782.DIALOG_TRACK_INFO);
	}
}
