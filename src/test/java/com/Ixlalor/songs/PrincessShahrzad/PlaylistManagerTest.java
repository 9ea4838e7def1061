/*
 * Tests the playlist manager service, the playlist file format, the expander, and playback of an
 * expanded playlist by the audio service under Robolectric. Each run() builds a new manager, can
 * send it a cancel first, calls onHandleIntent on the test thread and drains the main looper, then
 * turns the broadcasts collected since into action:status:id:file strings. A shared preferences
 * listener records the stored status after each change, with flags for expanding, loading and
 * saving, so seen shows the order of status changes. The current playlist is held outside the test
 * instance, so each test that runs the manager sets it first.
 */
package com.Ixlalor.songs.PrincessShahrzad;

import static com.Ixlalor.songs.PrincessShahrzad.Audio521004_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.*;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.Ixlalor.songs.PrincessShahrzad.Playlist.*;
import java.io.*;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * After run() strips the action up to its last dot, M is the prefix left on playlist
	 * broadcasts; P is the file that the expand intent names and saves to.
	 */
	static final String A = "http://h/a.mp3", B = "http://h/b.mp3", M = "PLAYLIST_", P = "e.pl";
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> got = new ArrayList<>();
	/** Stored statuses, + E/L/S if isExpanding/isLoadingOrExpanding/isSavingOrExpanding. */
	final List<String> seen = new ArrayList<>();
	/**
	 * For example, status EXPANDING with all three flags true is recorded as EXPANDINGELS.
	 */
	final SharedPreferences.OnSharedPreferenceChangeListener spy = (s, k) -> seen.add(readStatus(app)
			+ (isExpanding(app) ? "E" : "") + (isLoadingOrExpanding(app) ? "L" : "") + (isSavingOrExpanding(app) ? "S" : ""));

	@Before
	public void listen() throws Exception {
		LocalBroadcasts.reset();
		IntentFilter f = new IntentFilter(ACTION_ERROR);
		for (String a : List.of(ACTION_LOADED, ACTION_NOT_LOADED, ACTION_EXPANDED, ACTION_SAVED))
			f.addAction(a);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered on a fresh broadcast manager, so only this test's playlist broadcasts arrive.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) { got.add(i); }
		}, f);
		String p = getActionPrefix();
		// The preferences file name is the action prefix without its last character.
		app.getSharedPreferences(p.substring(0, p.length() - 1), 0).registerOnSharedPreferenceChangeListener(spy);
	}

	List<String> run(Intent i) { return run(i, false); }

	/** Broadcasts sent while a new manager handles i (after a cancel if asked), as action:status:id:file. */
	List<String> run(Intent i, boolean cancel) {
		ServiceController<Audio521004_PlaylistManager> c = Robolectric.buildService(Audio521004_PlaylistManager.class, i).create();
		// The cancel reaches the same instance before onHandleIntent runs, so the work sees it
		// from the start.
		if (cancel)
			c.withIntent(act(ACTION_CANCEL, null)).startCommand(0, 1);
		c.get().onHandleIntent(i);
		idle(0);
		List<String> r = new ArrayList<>();
		// Missing extras show as null, so NOT_LOADED:NOT_FOUND:null:none means no playlist id.
		for (Intent b : got)
			r.add(b.getAction().replaceAll(".*\\.", "") + ":" + b.getStringExtra(EXTRA_STATUS)
					+ ":" + b.getStringExtra(EXTRA_PLAYLIST_ID) + ":" + b.getStringExtra(EXTRA_FILENAME));
		// Clearing keeps each result to its own run's broadcasts.
		got.clear();
		return r;
	}

	static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

	Intent act(String action, String file) {
		return new Intent(action, null, app, Audio521004_PlaylistManager.class).putExtra(EXTRA_FILENAME, file);
	}

	Intent expand() {
		// Expands from the track arrays in resources and asks for a save to P afterwards.
		return act(ACTION_EXPAND, P).putExtra(EXTRA_FILES_RES_ID, R.array.track_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.track_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.track_types).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	void write(String name, Playlist p) throws IOException {
		try (DataOutputStream o = new DataOutputStream(app.openFileOutput(name, 0))) {
			new PlaylistFile(p).write(o);
		}
	}

	/**
	 * Every item gets the same title, description and type, so songs() lists differ only by URL.
	 */
	static Playlist pl(String id, String... urls) {
		Playlist p = new Playlist(id, "pkg");
		for (String u : urls)
			p.items.add(new AudioItem(u, "t", "d", "audio"));
		return p;
	}

	/**
	 * A null field is joined as the text null, which playlistFileKeepsNullsAndRejectsOtherFiles
	 * relies on.
	 */
	static List<String> songs(Playlist p) {
		List<String> r = new ArrayList<>();
		for (AudioItem i : p.items)
			r.add(i.url + i.title + i.description + i.type);
		return r;
	}

	@Test
	public void loadMakesSavedPlaylistCurrent() throws Exception {
		setCurrentPlaylist(null);
		write("p.pl", pl("p", A, B));
		assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
		assertEquals(List.of(M + "LOADED:null:p:p.pl"), run(createLoadIntent(app, "p.pl")));
		// Loading stores LOADING with the loading flag set, then FRESH once it is done.
		assertEquals(List.of("LOADINGL", "FRESH"), seen);
		assertEquals(songs(pl("p", A, B)), songs(getCurrentPlaylist()));
	}

	@Test
	public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
		setCurrentPlaylist(null);
		assertEquals(List.of(M + "NOT_LOADED:NOT_FOUND:null:none"), run(createLoadIntent(app, "none")));
		write("p.pl", pl("p", A));
		// The sleep makes the file older than the 1 ms maximum age, so it is reported STALE.
		Thread.sleep(5);
		assertEquals(List.of(M + "NOT_LOADED:STALE:null:p.pl"),
				run(createLoadIntent(app, "p.pl").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L)));
		// An empty file name gives an error broadcast rather than NOT_LOADED.
		assertEquals(List.of("ERROR:ERROR_LOADING:null:"), run(createLoadIntent(app, "")));
		assertNull(getCurrentPlaylist());
		// max age 0 accepts any age
		assertEquals(M + "LOADED:null:p:p.pl", run(createLoadIntent(app, "p.pl")).get(0));
	}

	@Test
	public void expandFillsCurrentPlaylistSavesItAndLoadGivesItBack() {
		setCurrentPlaylist(pl("p"));
		// EXPANDED carries the playlist id; SAVED names P because a save after expanding was asked
		// for.
		assertEquals(List.of(M + "EXPANDED:null:p:null", M + "SAVED:null:null:" + P), run(expand()));
		assertEquals(List.of("EXPANDINGELS", "EXPANDED", "SAVINGS", "SAVED"), seen);
		List<String> want = songs(getCurrentPlaylist());
		assertEquals(4, want.size());
		assertEquals("http://localhost:8080/stream.m3uStreamPlaceholder stream playlistplaylist", want.get(3));
		setCurrentPlaylist(null);
		// Loading P back must give the same songs that the expansion built.
		run(createLoadIntent(app, P));
		assertEquals(want, songs(getCurrentPlaylist()));
	}

	@Test
	public void saveWritesCurrentPlaylist() throws Exception {
		setCurrentPlaylist(pl("s", A));
		assertEquals(List.of(M + "SAVED:null:null:s.pl"), run(act(ACTION_SAVE, "s.pl")));
		assertEquals(List.of("SAVINGS", "SAVED"), seen);
		PlaylistFile f = new PlaylistFile();
		f.load(app, "s.pl");
		assertEquals(songs(pl("s", A)), songs(new Playlist(f, app)));
	}

	@Test
	public void expandAndSaveFailWithoutCurrentPlaylist() {
		setCurrentPlaylist(null);
		// With no current playlist both actions fail, and the failed save writes no file.
		assertEquals(List.of("ERROR:ERROR_EXPANDING:null:null"), run(expand()));
		assertEquals(List.of("ERROR:ERROR_SAVING:null:s.pl"), run(act(ACTION_SAVE, "s.pl")));
		assertEquals(List.of("EXPANDINGELS", "ERROR_EXPANDING", "SAVINGS", "ERROR_SAVING"), seen);
		assertFalse(app.getFileStreamPath("s.pl").exists());
	}

	@Test
	public void cancelStopsLoadAndExpansion() throws Exception {
		Playlist p = pl("p");
		setCurrentPlaylist(p);
		write("q.pl", pl("q", A));
		// A cancelled load reports CANCELLED_LOADING and leaves the current playlist as it was.
		assertEquals(List.of("ERROR:CANCELLED_LOADING:null:q.pl"), run(createLoadIntent(app, "q.pl"), true));
		assertEquals(List.of("ERROR:CANCELLED_EXPANDING:p:null"), run(expand(), true));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
		assertSame(p, getCurrentPlaylist());
	}

	@Test
	public void playPlaysCachedFileThenNextSongAndStopsAfterLast() throws Exception {
		setCurrentPlaylist(pl("p"));
		run(expand()); // as on a first start
		List<AudioItem> e = getCurrentPlaylist().items;
		// These shadow the constants: the third and fourth expanded items.
		String A = e.get(2).url, B = e.get(3).url;
		AudioCacheMap map = new AudioCacheMap(null);
		map.setFilePath(A, "/c/a.mp3");
		map.setPinned(A, true);
		String c = Audio521004.CACHE_FILE_NAME;
		// Registered only while the audio service starts, so it finds A cached at /c/a.mp3; it is
		// cleared right after.
		AudioCacheService.registerCacheMap(c, map);
		// Each source lasts 100 ms, so idling for 150 ms passes the end of one song.
		for (String s : new String[] { "/c/a.mp3", B })
			addMediaInfo(toDataSource(s), new MediaInfo(100, 0));
		ShadowMediaPlayer[] mp = new ShadowMediaPlayer[1];
		// Keeps the shadow of each player created, so mp[0] is always the latest one.
		setCreateListener((m, s) -> mp[0] = s);
		AudioService s = Robolectric.buildService(AudioService.class,
				new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_URI, A)).create().startCommand(0, 1).get();
		AudioCacheService.registerCacheMap(c, null);
		idle(0);
		assertEquals(toDataSource("/c/a.mp3"), mp[0].getDataSource());
		assertTrue(mp[0].isReallyPlaying());
		// After 150 ms the cached song has ended and B, the next item, is playing.
		idle(150);
		assertEquals(toDataSource(B), mp[0].getDataSource());
		assertTrue(mp[0].isReallyPlaying());
		assertFalse(shadowOf(s).isStoppedBySelf());
		// B has no next item, so once it ends the service stops itself.
		idle(150);
		assertTrue(shadowOf(s).isStoppedBySelf());
	}

	@Test
	public void playlistFileKeepsNullsAndRejectsOtherFiles() throws Exception {
		Playlist p = pl("n");
		p.items.add(new AudioItem(A, null, null, null));
		write("n.pl", p);
		PlaylistFile f = new PlaylistFile();
		f.load(app, "n.pl");
		// The playlist's own title, comment and description stay null through the file.
		assertEquals("nnullnullnull", f.id + f.title + f.comment + f.description);
		assertEquals(List.of(A + "nullnullnull"), songs(new Playlist(f, app)));
		try (OutputStream o = app.openFileOutput("x.pl", 0)) {
			o.write("not a playlist".getBytes());
		}
		f = new PlaylistFile();
		f.load(app, "x.pl");
		// Text that is not a playlist leaves the file FAILED, and the manager reports
		// ERROR_LOADING.
		assertEquals(PlaylistFile.FileState.FAILED, f.state);
		setCurrentPlaylist(null);
		assertEquals(List.of(M + "NOT_LOADED:ERROR_LOADING:null:x.pl"), run(createLoadIntent(app, "x.pl")));
		assertNull(getCurrentPlaylist());
	}

	@Test
	public void expanderFillsShortArraysAndBuildsNothingWithoutTracks() {
		// Entries missing from short, empty or null arrays become empty strings: A with title T
		// gives AT, and B gets only its URL.
		Playlist p = new PlaylistExpander("x", "pkg").addTracks(new String[] { A, B }, new String[] { "T" }, null,
				new String[0]).build();
		assertEquals(List.of(A + "T", B), songs(p));
		// No tracks builds a null playlist rather than an empty one.
		assertNull(new PlaylistExpander("x", "pkg").addTracks(new String[0], null, null, null).build());
	}
}
