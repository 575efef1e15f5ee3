package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast when track info cannot be obtained.
 */
final class Audio68780_TrackInfoErrorToast implements Runnable
{
	final Audio68780 owner;
    
    Audio68780_TrackInfoErrorToast(Audio68780 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
    	owner.removeDialog(Audio68780.DIALOG_BACKGROUND_WORK);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
