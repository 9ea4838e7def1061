package com.Ixlalor.songs.PrincessShahrzad;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the key gets the path,
 * is pinned and DOWNLOADED, and the file is written back. SAVED, ERROR or CANCELLED follow with the
 * request's extras.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    public static final String ACTION_SET_DOWNLOADED = "com.example.songs.PrincessShahrzad.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void handleRequest(Intent request) {
        if (!ACTION_SET_DOWNLOADED.equals(request.getAction())) {
            return;
        }
        String fileName = request.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA_PREFIX + "KEY");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                }
                catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFilePath(key, request.getStringExtra(EXTRA_PREFIX + "PATH"));
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, fileName);
            reply(cancelled ? "CANCELLED" : "SAVED", request);
        }
        catch (IOException e) {
            reply("ERROR", request);
        }
    }
}
