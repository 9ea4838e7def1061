package com.Ixlalor.songs.PrincessShahrzad;

/**
 * Passes loaded playlist data for the item on to the activity.
 */
final class Audio521004$16 implements PlaylistLoader.PlaylistListener {
  final Audio521004 audio;
  final AudioItem item;
  
  Audio521004$16(Audio521004 audio, AudioItem item)
  {
  this.audio = audio;
      this.item = item;
  }

  @Override
  public final void onPlaylistData(PlaylistData pd) {
  	Audio521004.access$3300(audio, item, pd);
  }
  
  @Override
  public final void onPlaylistError(String url, int errno) {
    // Only error codes -3 and -1 remember the URL
    if (errno == -3 || errno == -1)
        audio.failedUrl = url;
  }
}
