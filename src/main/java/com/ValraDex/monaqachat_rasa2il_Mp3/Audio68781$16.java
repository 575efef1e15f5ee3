package com.ValraDex.monaqachat_rasa2il_Mp3;

/**
 * Callback for a track metadata download; on success it hands the metadata and the captured item
 * to the owner for playback.
 */
final class Audio68781$16 implements RemoteArtTask.DownloadCallback
{
	final Audio68781 owner;
    final AudioItem item;
    
    Audio68781$16(Audio68781 audio,
    			  AudioItem audioItem)
    {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 store the returned text in lastTrackInfoHtml; every other
        // code is ignored.
        if (i == -3 || i == -1)
            owner.lastTrackInfoHtml = s;
    }

    @Override
    public final void onDownloaded(TrackMetadata TrackMetadata)
    {
    	owner.playRemoteTrack(item, TrackMetadata);
    }
}
