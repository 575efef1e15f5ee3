/*
 * Closes the busy track-info dialog and shows a long toast saying the track information could not
 * be obtained.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.widget.Toast;

final class AudioToastRunnable implements Runnable {
	final Audio68782 owner;
	
	AudioToastRunnable(Audio68782 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio68782.DIALOG_TRACK_INFO_BUSY);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} 

}
