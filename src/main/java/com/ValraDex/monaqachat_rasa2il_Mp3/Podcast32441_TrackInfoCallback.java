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
    // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
    this.podcast.removeDialog(3);
    this.podcast.loadTask = null;
    Podcast32441 activity = this.podcast;
    AudioItem audioItem = this.item;
    activity.trackInfoTitle = audioItem.title;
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
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = audioItem.description;
    this.podcast.trackInfoScrollY = 0;
    // showingTrackInfo is set before showDialog(2), so the dialog is built from the filled fields.
    this.podcast.showingTrackInfo = true;
    this.podcast.gettingTrackInfoItem = null;
    this.podcast.showDialog(2);
  }
}
