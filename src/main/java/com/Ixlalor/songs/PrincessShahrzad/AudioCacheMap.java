package com.Ixlalor.songs.PrincessShahrzad;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Map from a song's URL (the key) to its cache item. It may be read and changed from worker
 * threads. The loader, saver and updater store it in an app-private file in one shared format.
 */
public class AudioCacheMap {

    public interface Listener {
        void onFileDeleted(String key, String path, boolean isSuccess);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Marks the start of an audio cache file.
     */
    private static final int FILE_MAGIC = 0x41434d31;

    private static final String DIRECTORY_NAME = "PrincessShahrzad";

    volatile Listener mapListener;

    volatile StatusListener statusListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(Listener mapListener) {
        this.mapListener = mapListener;
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Cached means pinned with a file path.
     */
    public boolean isCached(String key) {
        CacheItem item = getItem(key);
        return item.pinned && item.path.length() > 0;
    }

    public String getFilePath(String key) {
        return getItem(key).path;
    }

    public void setFilePath(String key, String path) {
        item(key).path = path != null ? path : "";
    }

    public void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Creates the item for a new key. A new item or a changed status is passed to statusListener.
     */
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = items.get(key);
        if (item == null || item.status != status) {
            item(key).status = status;
            StatusListener l = statusListener;
            if (l != null) {
                l.onStatusChanged(key, status);
            }
        }
    }

    /**
     * The folder downloads are written to: an app folder in the public Music folder.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
            DIRECTORY_NAME).getPath();
    }

    /**
     * The directory plus the last segment of the URL's path. A URL with no such segment, or a name
     * whose path another key already has, gets a name made from the key's hash.
     */
    public String generatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0 || isPathTaken(key, new File(getDirectory(), name).getPath())) {
            name = Integer.toHexString(key.hashCode());
        }
        return new File(getDirectory(), name).getPath();
    }

    private boolean isPathTaken(String key, String path) {
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            if (!e.getKey().equals(key) && path.equals(e.getValue().path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes over the other map's items that this one lacks, and the pin and path of keys cached
     * there but not here. Where both have a file for a key at different paths, this map keeps its
     * own and the other file is deleted, and the deletion is reported to mapListener.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            String key = e.getKey();
            CacheItem theirs = e.getValue();
            CacheItem mine = items.get(key);
            if (mine == null) {
                CacheItem copy = item(key);
                copy.status = theirs.status;
                copy.path = theirs.path;
                copy.pinned = theirs.pinned;
                copy.progress = theirs.progress;
            }
            else if (other.isCached(key)) {
                if (!isCached(key)) {
                    mine.path = theirs.path;
                    mine.pinned = true;
                }
                else if (!mine.path.equals(theirs.path)) {
                    File f = new File(theirs.path);
                    boolean deleted = f.delete() || !f.exists();
                    Listener l = mapListener;
                    if (l != null) {
                        l.onFileDeleted(key, theirs.path, deleted);
                    }
                }
            }
        }
    }

    /**
     * Writes each item's key, path, pinned flag and status.
     */
    public void write(DataOutputStream os) throws IOException {
        Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
        os.writeInt(FILE_MAGIC);
        os.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> e : snapshot.entrySet()) {
            os.writeUTF(e.getKey());
            os.writeUTF(e.getValue().path);
            os.writeBoolean(e.getValue().pinned);
            os.writeUTF(e.getValue().status.name());
        }
    }

    public static AudioCacheMap read(DataInputStream is) throws IOException {
        if (is.readInt() != FILE_MAGIC) {
            throw new IOException("not an audio cache file");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        for (int n = is.readInt(); n > 0; n--) {
            CacheItem item = map.item(is.readUTF());
            item.path = is.readUTF();
            item.pinned = is.readBoolean();
            try {
                item.status = CacheItem.Status.valueOf(is.readUTF());
            }
            catch (IllegalArgumentException e) {
                throw new IOException("unknown status", e);
            }
        }
        return map;
    }

    /**
     * Reads the app-private file; a missing file throws FileNotFoundException.
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        DataInputStream is = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            return read(is);
        }
        finally {
            is.close();
        }
    }

    public void save(Context context, String fileName) throws IOException {
        DataOutputStream os = new DataOutputStream(new BufferedOutputStream(
            context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            write(os);
        }
        finally {
            os.close();
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            CacheItem old = items.putIfAbsent(key, item = new CacheItem());
            if (old != null) {
                item = old;
            }
        }
        return item;
    }
}
