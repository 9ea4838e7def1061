package com.Ixlalor.songs.PrincessShahrzad;

/**
 * One song of a playlist. The type comes from the track-types array; "playlist" marks a URL that
 * points to an M3U or PLS stream playlist rather than to a song.
 */
public class AudioItem {

	public static final String TYPE_PLAYLIST = "playlist";

	public final String url;
	public final String title;
	public final String description;
	public final String type;

	public AudioItem(String url, String title, String description, String type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public boolean isPlaylist() {
		return TYPE_PLAYLIST.equals(type);
	}
}
