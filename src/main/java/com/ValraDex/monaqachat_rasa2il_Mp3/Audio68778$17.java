package com.ValraDex.monaqachat_rasa2il_Mp3;

final class Audio68778$17 implements TrackInfoListener {
	
	final com.ValraDex.monaqachat_rasa2il_Mp3.Audio68778 audio;
	final AudioItem item;

	Audio68778$17(com.ValraDex.monaqachat_rasa2il_Mp3.Audio68778 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is dismissed before the fields are rebuilt and dialog 2 is shown.
		audio.removeDialog(3);
		Audio68778.resetTrackInfo(audio);
		audio.trackInfoTitle = item.title;

		// A null result leaves artist, album and year blank rather than keeping values from an
		// earlier track.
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
		Audio68778.displayTrackInfo(audio);
		// The flag is set before the view refresh and before dialog 2 is shown.
		audio.showingTrackInfo = true;
		Audio68778.refreshTrackInfoView(audio);
		audio.showDialog(2);
	}
}
