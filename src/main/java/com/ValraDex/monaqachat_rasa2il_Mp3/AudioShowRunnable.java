package com.ValraDex.monaqachat_rasa2il_Mp3;

final class AudioShowRunnable implements Runnable {
	final Audio68782 owner;
	final AudioItem audioItem;
	
	AudioShowRunnable(Audio68782 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio68782.DIALOG_TRACK_INFO_BUSY);
		owner.clearTrackInfoTask();
		
		// Same as the track info callback but with no metadata. clearPendingTrackInfoItem runs before
		// the fields are set.
		owner.clearPendingTrackInfoItem();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;				
		owner.resetTrackInfoScroll();
		owner.trackInfoShowing = true;
		owner.showDialog(Audio68782.DIALOG_TRACK_INFO);
	}
}
