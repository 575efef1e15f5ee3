/*
 * Posted when a track-info look-up fails; unlike the fallback it leaves loadTask,
 * gettingTrackInfoItem and every trackInfo field as they were and opens no info dialog.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.widget.Toast;

final class Podcast32441_TrackInfoErrorToast
  implements Runnable
{
  final Podcast32441 podcast;

  Podcast32441_TrackInfoErrorToast(Podcast32441 podcast)
  {
    this.podcast = podcast;
  }
  
  @Override
  public final void run()
  {
    this.podcast.removeDialog(Podcast32441.TRACK_INFO_WAIT_DIALOG_ID);
    // The wait dialog is dismissed first, so the toast shows alone.
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
