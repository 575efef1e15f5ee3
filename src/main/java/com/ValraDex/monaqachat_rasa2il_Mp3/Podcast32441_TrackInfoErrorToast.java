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
    this.podcast.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first, so the toast shows alone.
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
  }
}
