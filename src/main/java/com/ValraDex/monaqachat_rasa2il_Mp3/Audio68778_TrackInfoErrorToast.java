/*
 * A Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.widget.Toast;

final class Audio68778_TrackInfoErrorToast implements Runnable {

	final Audio68778 audio;

	Audio68778_TrackInfoErrorToast(Audio68778 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
