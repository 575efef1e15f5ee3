/*
 * When run, gives an Audio68780 owner the same track info state that a lookup without a result
 * would, then opens the track info dialog.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

/**
 * Matches the null-TrackInfo path of Audio68780_TrackInfoCallback: only title and description are filled, every
 * other field is blanked.
 */
final class Audio68780_TrackInfoFallback implements Runnable
{
	final Audio68780 owner;
    final AudioItem item;
    
    Audio68780_TrackInfoFallback(Audio68780 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
    	owner.removeDialog(Audio68780.DIALOG_BACKGROUND_WORK);
    	// Both the task and the pending item are cleared first, so the owner holds no lookup in
    	// progress when the dialog opens.
    	owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scroll position goes back to the top, as in the callback path.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio68780.DIALOG_TRACK_INFO);
    }
}
