package com.ValraDex.monaqachat_rasa2il_Mp3;

final class Audio68778_TrackInfoFallback implements Runnable {

	final Audio68778 audio;
	final AudioItem item;

	Audio68778_TrackInfoFallback(Audio68778 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback with only title and description; unlike the listener, the pending item is
		// dropped right after the task, before the fields are set.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
