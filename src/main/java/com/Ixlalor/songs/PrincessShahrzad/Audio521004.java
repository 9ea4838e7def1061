/*
 * Lists the songs of one playlist and plays them or shows their track info. A local receiver
 * follows the playlist manager: when nothing loads it asks for the playlist to be expanded from
 * resource arrays, and when a playlist is loaded or expanded it fills the list. The bound cache
 * service decides whether a tap plays the cached file or starts a download that plays when done;
 * stream playlist items instead play their first entry. A long press shows progress dialog 3,
 * reads track info off the main thread, and swaps in info dialog 2 or, after a timeout or failure,
 * a toast.
 */
package com.Ixlalor.songs.PrincessShahrzad;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The screen listing the songs. Tap plays a song (a stream playlist's first entry, the cached file,
 * or a download that plays when done); a long press shows the song's track info.
 */
public class Audio521004 extends Activity {

	/**
	 * The same name goes to the load request and to the expand request, which also sets the
	 * save-after-expanding flag.
	 */
	static final String PLAYLIST_FILE_NAME = "playlist.dat";

	/**
	 * AudioService reads the map registered under this name through AudioCacheService.getCacheMap,
	 * so both classes must use this constant.
	 */
	static final String CACHE_FILE_NAME = "audio_cache.dat";

	/**
	 * Id of the playlist created when the manager reports that none was loaded.
	 */
	static final String PLAYLIST_ID = "PrincessShahrzad";

	/**
	 * Time allowed for reading track info before the failure toast shows.
	 */
	static final long TRACK_INFO_TIMEOUT_MILLIS = 20000;

	/**
	 * Set by StreamPlaylistListener to the URL of a stream playlist that failed with error -3 or
	 * -1.
	 */
	String failedUrl;
	/**
	 * These fields are written on the main thread by TrackInfoDialogListener or PlaylistInfoTask
	 * and joined by buildInfoText. infoReady gates onCreateDialog for dialog 2.
	 */
	String itemTitle;
	String itemDescription;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoComment;
	boolean infoReady;

	private String infoText = "";
	/**
	 * Created while the activity is constructed on the main thread, so every runnable posted here
	 * runs on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Holds the latest timeout so that cancelInfoTimeout can remove it once info arrives.
	 */
	private Runnable infoTimeout;
	/**
	 * Kept in the same order as the adapter rows, so a list position indexes both.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private ListView listView;
	/**
	 * Null until the service connects and again after it disconnects; play and showTrackInfo check
	 * for null before using it.
	 */
	AudioCacheService cache;

	private final ServiceConnection connection = new ServiceConnection() {
		@SuppressWarnings("unchecked")
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cache = ((ServiceBinder<AudioCacheService>) binder).getService();
			cache.setCurrentFile(CACHE_FILE_NAME, true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// With no saved playlist, an empty one is made current and the manager expands it from
			// the resource arrays. The expanded result comes back as ACTION_EXPANDED and reaches
			// the else branch.
			if (Audio521004_PlaylistManager.ACTION_NOT_LOADED.equals(intent.getAction())) {
				Audio521004_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getPackageName()));
				startService(new Intent(Audio521004_PlaylistManager.ACTION_EXPAND, null, Audio521004.this,
						Audio521004_PlaylistManager.class)
						.putExtra(Audio521004_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
						.putExtra(Audio521004_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
						.putExtra(Audio521004_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
						.putExtra(Audio521004_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
						.putExtra(Audio521004_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE_NAME)
						.putExtra(Audio521004_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
			} else {
				// Both ACTION_LOADED and ACTION_EXPANDED show the manager's current playlist.
				showPlaylist(Audio521004_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		listView = findViewById(R.id.songs);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				play(items.get(position));
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showTrackInfo(items.get(position));
				return true;
			}
		});

		// The default category is added so that broadcasts carrying it still match this filter.
		IntentFilter filter = new IntentFilter(Audio521004_PlaylistManager.ACTION_LOADED);
		filter.addAction(Audio521004_PlaylistManager.ACTION_EXPANDED);
		filter.addAction(Audio521004_PlaylistManager.ACTION_NOT_LOADED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load request below, so the reply cannot arrive before the receiver
		// exists.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

		// Because the service is started as well as bound, it keeps running after onDestroy
		// unbinds.
		Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, connection, BIND_AUTO_CREATE);

		// The runtime write permission is requested only on API 23 and up; downloads go to a
		// folder under the public Music directory.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);

		// Sent last, after the receiver is registered; the manager answers with ACTION_LOADED or
		// ACTION_NOT_LOADED.
		startService(Audio521004_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME));
	}

	@Override
	protected void onDestroy() {
		// Drops pending timeouts and posted info tasks so none of them runs against the destroyed
		// activity.
		handler.removeCallbacksAndMessages(null);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unbindService(connection);
		super.onDestroy();
	}

	/**
	 * A null playlist leaves both the items and the list empty.
	 */
	private void showPlaylist(Playlist playlist) {
		items.clear();
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		if (playlist != null) {
			for (AudioItem item : playlist.items) {
				items.add(item);
				Map<String, String> row = new HashMap<String, String>();
				row.put("title", item.title);
				row.put("description", item.description);
				rows.add(row);
			}
		}
		listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "title", "description" }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	private Intent playIntent(String uri) {
		return new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class).putExtra(AudioService.EXTRA_URI, uri);
	}

	/**
	 * Three cases: a stream playlist is loaded and its first entry played; a cached song plays at
	 * once; otherwise the cache downloads it and fires the pending intent. If the cache is not
	 * bound yet, a tap on a song does nothing.
	 */
	void play(AudioItem item) {
		if (item.isPlaylist())
			new PlaylistLoader(item.url, new StreamPlaylistListener(this, item)).start();
		else if (cache != null && cache.isCached(item.url))
			startService(playIntent(item.url));
		else if (cache != null)
			cache.download(item.url, false, true, PendingIntent.getService(this, item.url.hashCode(),
					playIntent(item.url), PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * Dialog 3 shows first. Playlist items skip the read and get a posted PlaylistInfoTask.
	 * Otherwise a 20 s timeout is posted, the info is read on a new thread, and the result is
	 * posted back to the main thread, where the listener cancels the timeout.
	 */
	void showTrackInfo(final AudioItem item) {
		showDialog(3);
		// Cleared so that dialog 2 cannot be built from stale fields while this request is
		// pending.
		infoReady = false;
		if (item.isPlaylist()) {
			handler.post(new PlaylistInfoTask(this, item));
			return;
		}
		final Runnable timeout = infoTimeout = new TrackInfoTimeout(this);
		handler.postDelayed(timeout, TRACK_INFO_TIMEOUT_MILLIS);
		// Worked out on the main thread before the thread starts: the cached file path when the
		// song is cached, otherwise the URL.
		final String source = cache != null && cache.isCached(item.url) ? cache.getFilePath(item.url) : item.url;
		final TrackInfoListener listener = new TrackInfoDialogListener(this, item);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final TrackInfo ti = TrackInfo.read(source);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onTrackInfo(ti);
						}
					});
				} catch (RuntimeException e) {
					// Removing before posting makes the toast show now instead of after 20 s, and
					// only once.
					handler.removeCallbacks(timeout);
					handler.post(timeout);
				}
			}
		}).start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is built only after the info fields are filled; otherwise the platform default
		// handles the id.
		if (id == 2 && infoReady)
			return new AlertDialog.Builder(this).setTitle(itemTitle).setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null).create();
		if (id == 3) {
			ProgressDialog d = new ProgressDialog(this);
			d.setIndeterminate(true);
			d.setMessage(getString(R.string.reading_track_info));
			return d;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Plays the first entry of a loaded stream playlist.
	 */
	static void playFirstEntry(Audio521004 audio, AudioItem item, PlaylistData pd) {
		// An empty playlist plays nothing.
		if (!pd.entries.isEmpty())
			audio.startService(audio.playIntent(pd.entries.get(0)));
	}

	/**
	 * Cancels the pending track-info timeout.
	 */
	static void cancelInfoTimeout(Audio521004 audio) {
		if (audio.infoTimeout != null)
			audio.handler.removeCallbacks(audio.infoTimeout);
	}

	/**
	 * Builds the info dialog's text from the fields that are not empty.
	 */
	static void buildInfoText(Audio521004 audio) {
		// Empty and null fields are skipped, and lines are joined by newlines. For example, title
		// "A", artist "", album "B", comment "" and description "C" give "A\nB\nC".
		StringBuilder sb = new StringBuilder();
		for (String s : new String[] { audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoComment,
				audio.itemDescription }) {
			if (s != null && s.length() > 0)
				sb.append(sb.length() > 0 ? "\n" : "").append(s);
		}
		audio.infoText = sb.toString();
	}

	/**
	 * Drops the previous info dialog so that showDialog(2) builds it afresh.
	 */
	static void removeInfoDialog(Audio521004 audio) {
		// showDialog reuses a dialog it has already created, so without this step dialog 2 would
		// keep the previous song's text.
		audio.removeDialog(2);
	}

	/**
	 * Passes loaded playlist data for the item on to the activity.
	 */
	static final class StreamPlaylistListener implements PlaylistLoader.PlaylistListener {
		final Audio521004 audio;
		final AudioItem item;

		StreamPlaylistListener(Audio521004 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onPlaylistData(PlaylistData pd) {
			playFirstEntry(audio, item, pd);
		}

		@Override
		public final void onPlaylistError(String url, int errno) {
			// Only error codes -3 and -1 remember the URL
			if (errno == -3 || errno == -1)
				audio.failedUrl = url;
		}
	}

	/**
	 * Fills the activity's info fields from the track info and shows dialog 2 after removing dialog 3.
	 */
	static final class TrackInfoDialogListener implements TrackInfoListener {
		final Audio521004 audio;
		final AudioItem item;

		TrackInfoDialogListener(Audio521004 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		// Track info available

		@Override
		public final void onTrackInfo(TrackInfo ti) {
			// Closes the progress dialog and cancels the timeout first, so the failure toast
			// cannot follow a successful result.
			audio.removeDialog(3);

			cancelInfoTimeout(audio);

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

			// The comment is always left blank here, whatever the track info holds.
			audio.infoComment = "";
			audio.itemDescription = item.description;

			buildInfoText(audio);
			audio.infoReady = true;
			// Must come before showDialog(2), so the dialog is rebuilt with the new infoText.
			removeInfoDialog(audio);
			audio.showDialog(2);
		}
	}

	/**
	 * Shows dialog 2 with only the item's own title and description. All track-info fields are blank.
	 */
	static final class PlaylistInfoTask implements Runnable {
		final Audio521004 audio;
		final AudioItem item;

		PlaylistInfoTask(Audio521004 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);

			// This path posts no timeout of its own; cancelling clears one still pending from an
			// earlier non-playlist request.
			cancelInfoTimeout(audio);

			removeInfoDialog(audio);
			audio.itemTitle = item.title;
			// Blanks every track-info field, so the info text holds only the item's description.
			audio.infoAlbum = audio.infoTitle = audio.infoArtist = audio.infoComment = "";

			audio.itemDescription = item.description;
			buildInfoText(audio);
			audio.infoReady = true;
			audio.showDialog(2);
		}
	}

	/**
	 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
	 */
	static final class TrackInfoTimeout implements Runnable {
		final Audio521004 audio;

		TrackInfoTimeout(Audio521004 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			// Runs both when the 20 s expire and at once after a read failure.
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
