package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder of the playback service holding only what the playlist layer calls; the playback
 * issue replaces it with the real service.
 */
public class AudioService extends Service {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	public static void onPlaylistLoaded(Playlist playlist) {
	}

	public static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
