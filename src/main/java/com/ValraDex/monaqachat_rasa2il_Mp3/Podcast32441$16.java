package com.ValraDex.monaqachat_rasa2il_Mp3;

final class Podcast32441$16
  implements TrackInfoListener
{
  final Podcast32441 podcast;
  final AudioItem item;

  Podcast32441$16(Podcast32441 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
    this.podcast.removeDialog(3);
    Podcast32441.access$4700(this.podcast);
    Podcast32441 activity = this.podcast;
    AudioItem audioItem = this.item;
    activity.infoTitle = audioItem.title;
    if (info != null)
    {
      this.podcast.infoArtist = info.artist;
      this.podcast.infoAlbum = info.album;
      this.podcast.infoGenre = info.genre;
    }
    else
    {
      this.podcast.infoArtist = "";
      this.podcast.infoAlbum = "";
      this.podcast.infoGenre = "";
    }
    this.podcast.infoComment = "";
    this.podcast.infoPath = audioItem.uri;
    Podcast32441.access$4500(this.podcast);
    // infoReady is set before showDialog(2), so the dialog is built from the filled fields.
    this.podcast.infoReady = true;
    Podcast32441.access$4900(this.podcast);
    this.podcast.showDialog(2);
  }
}
