/*
 * Connects one ShoutcastMetadataTask to Podcast32441 for one item: a parsed status goes to
 * showTrackInfo, and for some failures the message is kept in lastFailedStreamUri.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

final class Podcast32441_StreamStatusCallback
  implements ShoutcastMetadataTask.DownloadCallback
{
  final Podcast32441 podcast;
  final AudioItem item;

  Podcast32441_StreamStatusCallback(Podcast32441 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onDownloaded(TrackMetadata metadata)
  {
    // The metadata is passed straight to the activity together with the item it was requested
    // for.
    this.podcast.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 record the message. Other errors are ignored.
    if ((code == -3) || (code == -1)) {
      this.podcast.lastFailedStreamUri = message;
    }
  }
}
