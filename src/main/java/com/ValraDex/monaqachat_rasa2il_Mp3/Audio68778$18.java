package com.ValraDex.monaqachat_rasa2il_Mp3;

final class Audio68778$18 implements Runnable {

	final com.ValraDex.monaqachat_rasa2il_Mp3.Audio68778 audio;
	final AudioItem item;

	Audio68778$18(com.ValraDex.monaqachat_rasa2il_Mp3.Audio68778 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback with only title and description; unlike the listener, the view is refreshed
		// right after the reset, before the fields are set.
		audio.removeDialog(3);
		Audio68778.resetTrackInfo(audio);
		Audio68778.refreshTrackInfoView(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio68778.displayTrackInfo(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
