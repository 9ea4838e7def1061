package com.Ixlalor.songs.PrincessShahrzad;

/**
 * One song in the audio cache: its download status, the file it is stored in ("" when none),
 * whether the file is kept, and the download progress.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public volatile Status status = Status.READY;

    public volatile String path = "";

    public volatile boolean pinned;

    public volatile int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
