package com.Ixlalor.songs.PrincessShahrzad;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file into a new map and registers it under the file's name: LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED, each with the file name and the merge flag of the request.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void handleRequest(Intent request) {
        String fileName = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName);
            if (cancelled) {
                reply("CANCELLED", request);
                return;
            }
            AudioCacheService.registerCacheMap(fileName, map);
            reply("LOADED", request);
        }
        catch (FileNotFoundException e) {
            reply("FILE_NOT_FOUND", request);
        }
        catch (IOException e) {
            reply("ERROR", request);
        }
    }
}
