package com.Ixlalor.songs.PrincessShahrzad;

/**
 * Gets the tags read from a song, or null when it has none.
 */
public interface TrackInfoListener {

	void onTrackInfo(TrackInfo ti);
}
