/*
 * Plays song URIs through a single MediaPlayer that is reused and prepared asynchronously. It
 * plays the cached file when the cache map under Audio521004.CACHE_FILE_NAME marks the URI as
 * cached, and otherwise streams the URI. The playlist that the static hooks receive decides what
 * plays next after each song; the service stops at the end of the list, on a URI it cannot find
 * there, or when the data source fails.
 */
package com.Ixlalor.songs.PrincessShahrzad;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;

/**
 * Plays songs with one MediaPlayer: the cached file when there is one, else the URL. When a song
 * ends, the next item of the playlist follows; after the last one the service stops.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	public static final String ACTION_PLAY = "com.example.songs.PrincessShahrzad.AudioService.action.PLAY";

	public static final String ACTION_STOP = "com.example.songs.PrincessShahrzad.AudioService.action.STOP";

	public static final String EXTRA_URI = "com.example.songs.PrincessShahrzad.AudioService.extra.URI";

	/**
	 * The playlist played through, as the playlist manager hands it on.
	 */
	private static volatile Playlist playlist;

	private MediaPlayer player;

	private String currentUri;

	static void onPlaylistLoaded(Playlist p) {
		playlist = p;
	}

	static void onPlaylistExpanded(Playlist p) {
		playlist = p;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction()))
			play(intent.getStringExtra(EXTRA_URI));
		else if (intent != null && ACTION_STOP.equals(intent.getAction()))
			stopSelf();
		// The service is not restarted after the system kills it.
		return START_NOT_STICKY;
	}

	private void play(String uri) {
		if (uri == null)
			return;
		currentUri = uri;
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
		} else {
			// A reused player must be reset to the idle state before setDataSource accepts a new
			// source.
			player.reset();
		}
		AudioCacheMap map = AudioCacheService.getCacheMap(Audio521004.CACHE_FILE_NAME);
		try {
			player.setDataSource(map != null && map.isCached(uri) ? map.getFilePath(uri) : uri);
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			// A data source that cannot be set stops the service; onDestroy then releases the
			// player.
			stopSelf();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Playback starts only once asynchronous preparation has finished.
		mp.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		String next = null;
		Playlist p = playlist;
		if (p != null) {
			List<AudioItem> items = p.items;
			// The loop stops one item short of the end, so the last item has no successor, and the
			// first matching URL wins. Example: with items a, b, c, finishing b plays c, and
			// finishing c stops the service.
			for (int i = 0; i < items.size() - 1 && next == null; i++)
				if (items.get(i).url.equals(currentUri))
					next = items.get(i + 1).url;
		}
		if (next != null)
			play(next);
		else
			stopSelf();
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
