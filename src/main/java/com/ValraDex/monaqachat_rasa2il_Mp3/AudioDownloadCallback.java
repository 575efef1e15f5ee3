package com.ValraDex.monaqachat_rasa2il_Mp3;

final class AudioDownloadCallback implements ShoutcastMetadataTask.DownloadCallback {
	final Audio68782 owner; 
	final AudioItem audioItem;
	
	AudioDownloadCallback(Audio68782 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	@Override
	public final void onDownloaded(TrackMetadata metadata) {
		owner.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the item's address, so that its server is not asked again.
		// The fall-through is shared, and all other codes are ignored. The item is shown alone.
		switch(code) {
		case -3:
		case -1:
			owner.lastFailedStreamUri = audioItem.uri;
		}
		owner.showTrackInfo(audioItem, TrackMetadata.empty());
	}
}
