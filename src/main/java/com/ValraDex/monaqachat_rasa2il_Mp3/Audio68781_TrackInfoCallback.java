package com.ValraDex.monaqachat_rasa2il_Mp3;

/**
 * Fills the owner's track-info fields from the captured item and the received TrackInfo, then
 * shows dialog 2.
 */
final class Audio68781_TrackInfoCallback implements TrackInfoListener
{
	final Audio68781 owner;
    final AudioItem item;
    
    Audio68781_TrackInfoCallback(Audio68781 audio,
    			  AudioItem audioItem)
    {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo TrackInfo)
    {
    	owner.removeDialog(3);
    	owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null TrackInfo blanks artist, album and year so values left over from an earlier track
        // are not shown.
        if(TrackInfo != null)
        {
            owner.trackInfoArtist = TrackInfo.artist;
            owner.trackInfoAlbum = TrackInfo.album;
            owner.trackInfoYear = TrackInfo.year;
        }
        else
        {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
