package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track shipped in the assets. Executed with the asset's file descriptor. */
public class AssetMetadataTask extends TrackLoadTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo load(AssetFileDescriptor fd) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                fd.close();
            } catch (IOException e) {
                // nothing was left open that matters
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
