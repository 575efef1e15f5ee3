/*
 * Finishes a track-info look-up for Podcast32441: once the tags of item arrive, or null, it drops
 * loadTask, copies item's title and description and the tags' artist, album and year into the
 * trackInfo fields, clears gettingTrackInfoItem and opens the info dialog.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

final class Podcast32441_TrackInfoCallback
  implements TrackInfoListener
{
  final Podcast32441 podcast;
  final AudioItem item;

  Podcast32441_TrackInfoCallback(Podcast32441 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // The wait dialog is removed before the info fields are filled and the info dialog is shown.
    this.podcast.removeDialog(Podcast32441.TRACK_INFO_WAIT_DIALOG_ID);
    this.podcast.loadTask = null;
    this.podcast.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.podcast.trackInfoArtist = info.artist;
      this.podcast.trackInfoAlbum = info.album;
      this.podcast.trackInfoYear = info.year;
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    // trackInfoShoutcast is always blank on this path, since file tags carry no stream status.
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.trackInfoScrollY = 0;
    // showingTrackInfo is set before showDialog, so the dialog is built from the filled fields.
    this.podcast.showingTrackInfo = true;
    this.podcast.gettingTrackInfoItem = null;
    this.podcast.showDialog(Podcast32441.TRACK_INFO_DIALOG_ID);
  }
}
