package com.Ixlalor.songs.PrincessShahrzad;

/**
 * Fills the activity's info fields from the track info and shows dialog 2 after removing dialog 3.
 */
final class Audio521004$17 implements TrackInfoListener {
  final Audio521004 audio;
  final AudioItem item;
  
  Audio521004$17(Audio521004 audio, AudioItem item)
  {
      this.audio = audio;
      this.item = item;
  }
  
  // Track info available
  
  @Override
  public final void onTrackInfo(TrackInfo ti) {
    audio.removeDialog(3);
    
    Audio521004.access$5300(audio);
    
    audio.itemTitle = item.title;
    
    // A null result still shows the dialog, with title, artist and album empty.
    if (ti != null) {
      audio.infoTitle = ti.title;
      audio.infoArtist = ti.artist;
      audio.infoAlbum = ti.album;
    } else {
      audio.infoTitle = "";
      audio.infoArtist = "";
      audio.infoAlbum = "";
    }
    
    audio.infoComment = "";
    audio.itemDescription = item.description;
    
    Audio521004.access$5100(audio);
    audio.infoReady = true;
    Audio521004.access$5500(audio);
    audio.showDialog(2);
  }
}
