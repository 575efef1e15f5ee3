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
		owner.removeDialog(3);
		owner.dismissDialog();
		
		// Same as the track info callback but with no metadata. stopShowingTrackInfo runs before
		// the fields are set.
		owner.stopShowingTrackInfo();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;				
		owner.setDialogMessage();
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
