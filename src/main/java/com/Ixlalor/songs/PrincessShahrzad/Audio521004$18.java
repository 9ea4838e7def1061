package com.Ixlalor.songs.PrincessShahrzad;

/**
 * Shows dialog 2 with only the item's own title and description. All track-info fields are blank.
 */
final class Audio521004$18 implements Runnable {
  final Audio521004 audio;
  final AudioItem item;
  
  Audio521004$18(Audio521004 audio, AudioItem item)
  {
      this.audio = audio;
      this.item = item;
  }

  @Override
  public final void run() {
      audio.removeDialog(3);
      
      Audio521004.access$5300(audio);
      
      Audio521004.access$5500(audio);
      audio.itemTitle = item.title;
      audio.infoAlbum = audio.infoTitle = audio.infoArtist = audio.infoComment = "";
      
      audio.itemDescription = item.description;
      Audio521004.access$5100(audio);
      audio.infoReady = true;
      audio.showDialog(2);
  }
}
