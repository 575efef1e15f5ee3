/*
 * A Runnable the activity can post to report that track info could not be got; it uses the
 * activity as the Context for the toast and keeps no other state.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.widget.Toast;

final class Podcast32440_TrackInfoErrorToast implements Runnable {

    final Podcast32440 podcast;

    Podcast32440_TrackInfoErrorToast(Podcast32440 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // Only removes dialog 3 and shows a long toast; no track fields change.
        podcast.removeDialog(3);
        Toast.makeText(
                podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
