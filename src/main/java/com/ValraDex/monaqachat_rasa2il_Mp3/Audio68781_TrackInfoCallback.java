/*
 * Receives the result of a track info lookup for an Audio68781 screen and turns it into the state
 * its track info dialog shows.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

/**
 * Fills the owner's track-info fields from the captured item and the received TrackInfo, then
 * shows the track info dialog.
 */
final class Audio68781_TrackInfoCallback implements TrackInfoListener
{
	final Audio68781 owner;
    final AudioItem item;
    
    Audio68781_TrackInfoCallback(Audio68781 audio,
    			  AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
    	// The busy dialog is closed and the task reference dropped, so the owner no longer treats
    	// a lookup as in progress.
    	owner.removeDialog(Audio68781.DIALOG_TRACK_INFO_BUSY);
    	owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if(info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else
        {
        	// Without info the fields hold empty strings rather than null.
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        // The stream metadata field is cleared whether or not info arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending item is cleared before the dialog is requested, once every field has been
        // set.
        owner.pendingTrackInfoItem = null;
        owner.showDialog(Audio68781.DIALOG_TRACK_INFO);
    }
}
