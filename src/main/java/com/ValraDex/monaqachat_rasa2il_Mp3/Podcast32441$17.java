package com.ValraDex.monaqachat_rasa2il_Mp3;

final class Podcast32441$17
  implements Runnable
{
  final Podcast32441 podcast;
  final AudioItem item;

  Podcast32441$17(Podcast32441 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Podcast32441.access$4700(this.podcast);
    Podcast32441.access$4900(this.podcast);
    Podcast32441 activity = this.podcast;
    AudioItem audioItem = this.item;
    activity.infoTitle = audioItem.title;
    this.podcast.infoArtist = "";
    this.podcast.infoAlbum = "";
    this.podcast.infoGenre = "";
    this.podcast.infoComment = "";
    this.podcast.infoPath = audioItem.uri;
    Podcast32441.access$4500(this.podcast);
    // The flag is set before showDialog(2), so the dialog reads the blanked fields.
    this.podcast.infoReady = true;
    this.podcast.showDialog(2);
  }
}
