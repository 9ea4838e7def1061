package com.Ixlalor.songs.PrincessShahrzad;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache: downloads, deletions and the state of each item.
 */
public interface AudioCacheApi {

    boolean downloadIfMissing(String uri);

    boolean download(String uri, boolean forceOverwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCache(String uri);

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    String getFilePath(String uri);

    void updateProgress(String uri, int progress);

    void setItemStatus(String uri, CacheItem.Status status);

    void setPinned(String uri, boolean isPinned);
}
