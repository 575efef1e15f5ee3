package com.ValraDex.monaqachat_rasa2il_Mp3;

final class Audio68778_StreamStatusCallback implements ShoutcastMetadataTask.DownloadCallback {

	final Audio68778 audio;
	final AudioItem item;

	Audio68778_StreamStatusCallback(Audio68778 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the item's URL in lastFailedStreamUri; other codes are ignored.
		if ((code == -3) || (code == -1)) {
			audio.lastFailedStreamUri = item.uri;
		}
	}
}
