package com.Ixlalor.songs.PrincessShahrzad;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio521004$19 implements Runnable {
  final Audio521004 audio;
  
  Audio521004$19(Audio521004 audio)
  {
      this.audio = audio;
  }
  
  @Override
  public final void run() {
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
