package com.Ixlalor.songs.PrincessShahrzad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Ixlalor.songs.PrincessShahrzad.Playlist.PlaylistExpander;
import com.Ixlalor.songs.PrincessShahrzad.Playlist.PlaylistExpander.ExpanderState;
import com.Ixlalor.songs.PrincessShahrzad.Playlist.PlaylistFile;
import com.Ixlalor.songs.PrincessShahrzad.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time.
 * Status is mirrored into shared preferences so other components can read it through readStatus,
 * and results go out as local broadcasts.
 */
public class Audio521004_PlaylistManager extends IntentService {

	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistFile playlistStore;
	private volatile PlaylistExpander playlistExpander;
	private volatile boolean cancelled = false;
	/**
	 * Static, so it outlives this service instance. It is replaced only after a successful load or
	 * expansion.
	 */
	private static Playlist currentPlaylist;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored string is not
	 * a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains(KEY_STATUS))
			stat = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		return stat;
	}

	/**
	 * Check if playlist manager is expanding tracks of the central playlist
	 */
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Check if playlist manager is loading or expanding playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus stat = readStatus(c);
		return stat == PlaylistStatus.LOADING
				|| stat == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus stat = readStatus(c);
		return stat == PlaylistStatus.SAVING
				|| stat == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(final Context c, final String filename) {
		Intent i = new Intent(ACTION_LOAD, null, c, 
				Audio521004_PlaylistManager.class);

		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off, so any cached file age is accepted.
		// Without this extra the default is one day.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, or the file is missing. In the
	 * cancelled branch, the status stays as it was.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		PlaylistStatus errorStat = PlaylistStatus.ERROR_LOADING;
		Playlist p = null;
		playlistStore = new PlaylistFile();

		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);

				if (playlistStore.state == FileState.FAILED)
					setStatus(errorStat);
				if (playlistStore.isCancelled() || playlistStore.state == FileState.FAILED)
					return p;

				// A negative age means the timestamp is in the future, and it counts as stale. For
				// example, a max age of 86,400,000 with an age of 90,000,000 gives STALE.
				long age = now - playlistStore.timestamp;

				// Too old?
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				p = new Playlist(playlistStore, this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified before the loaded broadcast goes out.
				AudioService.onPlaylistLoaded(p);
				return p;
			} catch (FileNotFoundException e) {
				errorStat = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStat = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStat);
		}
		return p;
	}

	private void savePlaylist(final Playlist p, final String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Get the container class
		playlistStore = new PlaylistFile(p);

		if (playlistStore == null)
			return;

		// Save the playlist
		try {
			playlistStore.state = FileState.RUNNING;
			DataOutputStream os = null;

			// Marks the file FAILED before rethrowing so that the outer catch reports the error.
			// The finally block flushes and closes the stream even on failure, and an IOException
			// from close also lands in the outer catch.
			try {
				os = new DataOutputStream(new BufferedOutputStream(
						openFileOutput(filename, MODE_PRIVATE)));
				playlistStore.write(os);
				playlistStore.state = FileState.DONE;
			} catch (IOException e) {
				playlistStore.state = FileState.FAILED;

				throw e;
			} finally {
				if (os != null) {
					try {
						os.flush();
					} finally {
						os.close();
					}
				}
			}

			// SAVED is set only after the stream is closed.
			setStatus(PlaylistStatus.SAVED);

			// Broadcasting the message
			Intent intent = new Intent();
			intent.setAction(ACTION_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);

			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the status can be read back as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();

			if (e != null) {
				e.putString(KEY_STATUS, status.name());
				e.commit();
			}
		}
	}

	// Name of the shared preferences that hold the status
	private final static String PREFS_NAME = "com.example.songs.PrincessShahrzad.Audio521004.PlaylistManager";

	// A prefix for the actions
	private final static String PREFIX = PREFS_NAME + ".";

	// Key to save status field into shared preferences
	private final static String KEY_STATUS = "STATUS";

	// Action to perform loading playlist
	public final static String ACTION_LOAD = PREFIX + "action.LOAD";

	// Action to perform playlist expansion
	public final static String ACTION_EXPAND = PREFIX + "action.EXPAND";

	// Action to perform playlist saving
	public final static String ACTION_SAVE = PREFIX + "action.SAVE";

	// Action to cancel the current work
	public final static String ACTION_CANCEL = PREFIX + "action.CANCEL";

	// Action to be broadcasted if error occurs
	public final static String ACTION_ERROR = PREFIX + "broadcast.ERROR";

	// Action to be broadcasted if playlist is loaded
	public final static String ACTION_LOADED = PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	// Action to be broadcasted if playlist is not loaded
	public final static String ACTION_NOT_LOADED = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	// Action to be broadcasted if playlist is expanded
	public final static String ACTION_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	// Action to be broadcasted if playlist is saved
	public final static String ACTION_SAVED = PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// The prefix for the extra fields
	private final static String EXTRA_PREFIX = "com.example.songs.PrincessShahrzad.PlaylistManager.extra.";

	// Playlist filename extra field
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	// Extra "max age" for cached playlist. It is used only when loading
	// playlist
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";

	// String array resource ID extra field
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";

	// String array resource ID extra field
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";

	// String array resource ID extra field
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";

	// String array resource ID extra field
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";

	// Save-after-expanding flag extra field
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	// Playlist manager status extra field
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// Extra field that contains playlist ID
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";

	public Audio521004_PlaylistManager() {
		super("Audio521004_PlaylistManager");
	}

	/**
	 * Broadcasts error message
	 * 
	 * @param filename
	 *            playlist filename
	 * @param id
	 *            playlist ID
	 */
	private void broadcastError(final String filename, final String id) {
		Intent intent = new Intent();

		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Handles the intents that started the service.
	 * 
	 * @param intent
	 *            Intent that started the service
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000l);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Check if not cancelled
			if (cancelled || playlistStore != null && playlistStore.isCancelled()
					|| playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(ACTION_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Store the playlist
					currentPlaylist = playlist;

					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(i);
				}
			} else {
				Intent i = new Intent();
				i.setAction(ACTION_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status so receivers can tell STALE, NOT_FOUND and ERROR_LOADING
				// apart.
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist ep = null;
			Playlist currentPL = getCurrentPlaylist();
			String playlistID = null;

			if (currentPL != null) {
				playlistID = currentPL.id;
				// All four array resource ids are expected. The default of 0 is not a valid
				// resource id.
				final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Needs a non-empty filename and the flag. A null filename passes this check, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPL.id);
					return;
				} else if (currentPL != null) {
					Resources r = getResources();

					if (r != null) {
						playlistExpander = new PlaylistExpander(
								currentPL.id, currentPL.packageName);

						if (playlistExpander != null) {
							// Copy the playlist properties to the expander
							playlistExpander.title = currentPL.title;
							playlistExpander.comment = currentPL.comment;
							playlistExpander.description = currentPL.description;
							playlistExpander.options = currentPL.options;
							ep = playlistExpander.addTracks(
									r.getStringArray(filesResId),
									r.getStringArray(titlesResId),
									r.getStringArray(descResId),
									r.getStringArray(typesResId))
									.build();
						}
					}
				}

				// Cancellation takes precedence over any result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}

				if (ep != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives ep. currentPlaylist is replaced with ep only after that.
					AudioService.onPlaylistExpanded(ep);

					Intent i = new Intent();
					i.setAction(ACTION_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);

					if (ep != null) {
						currentPlaylist = ep;
						i.putExtra(EXTRA_PLAYLIST_ID, ep.id);
						broadcaster.sendBroadcast(i);
					}

					if (saveAfterExpanding)
						savePlaylist(ep, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else {
				// With no current playlist, the error carries no playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again when its arguments are valid, or ERROR_SAVING when
			// they are not.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * The method is called when playlist manager is destroyed
	 */
	@Override
	public void onDestroy() {
		// A running save is left alone. A pending or running load is marked cancelled, and a
		// pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.state == FileState.PENDING || playlistStore
						.state == FileState.RUNNING))

			playlistStore.state = FileState.CANCELLED;

		if (playlistExpander != null
				&& (playlistExpander.state == ExpanderState.PENDING || playlistExpander.state == ExpanderState.RUNNING))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread, because onHandleIntent would see it only
		// after the current work finishes. The cancelled flag then stays set for the rest of this
		// instance's life.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistStore != null)
				playlistStore.state = FileState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();

			// Stop the loading
			stopSelf();
		}

		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
