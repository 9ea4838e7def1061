package com.Ixlalor.songs.PrincessShahrzad;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * A song's title, artist and album tags.
 */
public class TrackInfo {

	public final String title;
	public final String artist;
	public final String album;

	public TrackInfo(String title, String artist, String album) {
		this.title = title;
		this.artist = artist;
		this.album = album;
	}

	/**
	 * Reads the tags of a file or URL; null when it has none of the three. A source that cannot
	 * be read throws a RuntimeException, as MediaMetadataRetriever does.
	 */
	static TrackInfo read(String source) {
		MediaMetadataRetriever r = new MediaMetadataRetriever();
		try {
			if (source.contains("://"))
				r.setDataSource(source, new HashMap<String, String>());
			else
				r.setDataSource(source);
			String title = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String artist = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			return title == null && artist == null && album == null ? null : new TrackInfo(title, artist, album);
		} finally {
			try {
				r.release();
			} catch (IOException e) {
				// nothing left to free
			}
		}
	}
}
