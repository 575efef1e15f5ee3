/*
 * When run, gives an Audio68781 owner the same track info state that a lookup without a result
 * would, then opens the track info dialog.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

/**
 * Matches the null-TrackInfo path of Audio68781_TrackInfoCallback: only title and description are filled, every
 * other field is blanked.
 */
final class Audio68781_TrackInfoFallback implements Runnable
{
	final Audio68781 owner;
    final AudioItem item;
    
    Audio68781_TrackInfoFallback(Audio68781 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
    	owner.removeDialog(Audio68781.DIALOG_TRACK_INFO_BUSY);
    	// Both the task and the pending item are cleared first, so the owner holds no lookup in
    	// progress when the dialog opens.
    	owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scroll position goes back to the top, as in the callback path.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio68781.DIALOG_TRACK_INFO);
    }
}
