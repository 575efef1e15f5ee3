/*
 * Implemented by callbacks that copy the tags into an activity's info fields and open its dialog.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

/** Told on the main thread what the tags of a track are (null: the file has none or could not be read). */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
