package com.Ixlalor.songs.PrincessShahrzad;

/**
 * Told of every change of a cache item's status.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.Status status);
}
