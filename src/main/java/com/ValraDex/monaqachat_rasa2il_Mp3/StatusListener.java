/*
 * One callback per change, giving the entry's key and its new state.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

// Told by an AudioCacheMap whenever the state of one of its entries changes
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
