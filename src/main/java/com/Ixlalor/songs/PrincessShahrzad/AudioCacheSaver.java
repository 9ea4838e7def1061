package com.Ixlalor.songs.PrincessShahrzad;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under a file name to that app-private file, in the foreground: SAVED,
 * ERROR (no map, or an I/O failure) or CANCELLED, each with the file name.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void handleRequest(Intent request) {
        String fileName = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        try {
            if (map == null) {
                reply("ERROR", request);
                return;
            }
            map.save(this, fileName);
            reply(cancelled ? "CANCELLED" : "SAVED", request);
        }
        catch (IOException e) {
            reply("ERROR", request);
        }
    }
}
