package com.Ixlalor.songs.PrincessShahrzad;

import java.util.List;

/**
 * A stream playlist fetched from a URL, and its entry URLs.
 */
public class PlaylistData {

	public final String url;
	public final List<String> entries;

	public PlaylistData(String url, List<String> entries) {
		this.url = url;
		this.entries = entries;
	}
}
