package com.ValraDex.monaqachat_rasa2il_Mp3;

/**
 * Callback for a track metadata download; on success it hands the metadata and the captured item
 * to the owner's track info.
 */
final class Audio68780_StreamStatusCallback implements ShoutcastMetadataTask.DownloadCallback
{
	final Audio68780 owner;
    final AudioItem item;
    
    Audio68780_StreamStatusCallback(Audio68780 audio,
    			  AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only error codes -3 and -1 keep the item's uri on the owner; every other code is
        // ignored.
        if (code == -3 || code == -1)
            owner.lastFailedStreamUri = item.uri;
    }

    @Override
    public final void onDownloaded(TrackMetadata metadata)
    {
    	owner.showTrackInfo(item, metadata);
    }
}
