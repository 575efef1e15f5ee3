package com.ValraDex.monaqachat_rasa2il_Mp3;

/**
 * Callback for a track metadata download; it hands the metadata (none on an error) and the
 * captured item to the owner's track info.
 */
final class Audio68781_StreamStatusCallback implements ShoutcastMetadataTask.DownloadCallback
{
	final Audio68781 owner;
    final AudioItem item;
    
    Audio68781_StreamStatusCallback(Audio68781 audio,
    			  AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only error codes -3 and -1 store the item's uri in lastFailedStreamUri; every other
        // code is ignored.
        if (code == -3 || code == -1)
            owner.lastFailedStreamUri = item.uri;
        owner.showTrackInfo(item, TrackMetadata.empty());
    }

    @Override
    public final void onDownloaded(TrackMetadata metadata)
    {
    	owner.showTrackInfo(item, metadata);
    }
}
