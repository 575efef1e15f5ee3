/*
 * Opens the info dialog for item without any tags, writing the same fields as
 * Podcast32441_TrackInfoCallback given null, except that gettingTrackInfoItem is cleared at the
 * start rather than just before showDialog.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

final class Podcast32441_TrackInfoFallback
  implements Runnable
{
  final Podcast32441 podcast;
  final AudioItem item;

  Podcast32441_TrackInfoFallback(Podcast32441 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.podcast.removeDialog(Podcast32441.TRACK_INFO_WAIT_DIALOG_ID);
    this.podcast.loadTask = null;
    this.podcast.gettingTrackInfoItem = null;
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    // The scroll position goes back to 0 so nothing of an earlier dialog's position carries over.
    this.podcast.trackInfoScrollY = 0;
    // The flag is set before showDialog, so the dialog reads the blanked fields.
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(Podcast32441.TRACK_INFO_DIALOG_ID);
  }
}
