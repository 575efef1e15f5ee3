/*
 * Read-only view of a track's cache state and download progress, looked up by key.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

// What a list needs to ask the audio cache about its tracks
public interface AudioCacheController {
    CacheItem.CacheState getState(String key);

    int getProgress(String key);
}
