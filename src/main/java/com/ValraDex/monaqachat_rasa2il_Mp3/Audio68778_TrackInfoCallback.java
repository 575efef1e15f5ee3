/*
 * Copies track info for one AudioItem into the Audio68778 activity's trackInfo fields, then shows
 * dialog 2 in place of dialog 3. A null trackInfo blanks artist, album and year. Title and
 * description always come from the item, and the shoutcast text and scroll position are reset.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

final class Audio68778_TrackInfoCallback implements TrackInfoListener {
	
	final Audio68778 audio;
	final AudioItem item;

	Audio68778_TrackInfoCallback(Audio68778 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		// Clearing the task reference marks the track-info lookup as finished.
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;

		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// The flag is set before the pending item is dropped and before dialog 2 is shown.
		audio.showingTrackInfo = true;
		audio.pendingTrackInfoItem = null;
		audio.showDialog(2);
	}
}
