package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.widget.Toast;

/**
 * Closes the busy dialog and shows a long toast when track info cannot be obtained.
 */
final class Audio68781_TrackInfoErrorToast implements Runnable
{
	final Audio68781 owner;
    
    Audio68781_TrackInfoErrorToast(Audio68781 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
    	owner.removeDialog(Audio68781.DIALOG_TRACK_INFO_BUSY);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
