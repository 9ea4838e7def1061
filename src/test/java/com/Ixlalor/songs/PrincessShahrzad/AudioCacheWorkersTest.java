/*
 * Tests the audio cache service and its worker services under Robolectric, with a local HTTP
 * server that serves the same 20000 seeded random bytes as every song. The platform does not run
 * started services here: run() takes the next started intent, checks its class, builds that
 * worker, calls onHandleIntent on the test thread and then drains the main looper so broadcasts
 * arrive. start() gives each test a fresh service whose current cache file has been loaded, with
 * rec listening, so got collects status broadcasts in order while progress broadcasts only refresh
 * note. tearDown releases any held slow response, stops the server and destroys the services the
 * test built.
 */
package com.Ixlalor.songs.PrincessShahrzad;

import static com.Ixlalor.songs.PrincessShahrzad.AudioCacheService.*;
import static com.Ixlalor.songs.PrincessShahrzad.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheWorkersTest {
	/**
	 * Prefix joined to raw action and extra names, such as the progress and cancel actions and the
	 * merge extra.
	 */
	static final String P = "com.example.songs.PrincessShahrzad.";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled from Random(4) in setUp, so every run serves the same bytes, which are then compared
	 * byte for byte with the saved file.
	 */
	final byte[] body = new byte[20000];
	final List<Intent> got = new ArrayList<>();
	final List<AudioCacheService> svcs = new ArrayList<>();
	/**
	 * Holds /slow responses after their first 100 bytes until it is counted down; a second
	 * countDown in tearDown does nothing.
	 */
	final CountDownLatch go = new CountDownLatch(1);
	/**
	 * Progress plus the seven status actions added in setUp; the default category lets intents
	 * that carry it still match.
	 */
	final IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
	/**
	 * Latest download notification, read at each progress broadcast.
	 */
	Notification note;
	HttpServer server;
	String base;

	final BroadcastReceiver rec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			// Progress broadcasts are not kept in got; each one snapshots the posted notification,
			// so tests can check the text and progress maximum the downloader set.
			if (i.getAction().endsWith("PROGRESS")) {
				note = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
			}
			else {
				got.add(i);
			}
		}
	};

	@Before
	public void setUp() throws Exception {
		LocalBroadcasts.reset();
		new Random(4).nextBytes(body);
		// Port 0 lets the system pick a free port, and base is built from the port it got.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			String p = x.getRequestURI().getPath();
			// Paths ending in .html get an HTML type, which refusedDownloadsEndInError expects to
			// end in an error; all others claim audio.
			x.getResponseHeaders().set("Content-Type", p.endsWith(".html") ? "text/html; charset=UTF-8" : "audio/mpeg");
			// Paths ending in 404 get status 404 but the same length; the declared length is
			// always 20000, so the downloader knows its progress maximum before any data arrives.
			x.sendResponseHeaders(p.endsWith("404") ? 404 : 200, body.length);
			OutputStream o = x.getResponseBody();
			// The first 100 bytes are flushed before any wait, so a slow download already has its
			// file on disk when the test cancels it.
			o.write(body, 0, 100);
			o.flush();
			try {
				// Only /slow paths wait, for up to 10 seconds; an interrupt just ends the wait
				// early.
				if (p.startsWith("/slow")) go.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {
			}
			o.write(body, 100, body.length - 100);
			x.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		for (String a : new String[] { BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_SAVED, BROADCAST_LOADED,
			BROADCAST_ERROR, BROADCAST_CANCELLED, BROADCAST_ALREADY_IN_CACHE }) {
			filter.addAction(a);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
	}

	@After
	public void tearDown() {
		// Releases any /slow handler still blocked before the server stops.
		go.countDown();
		server.stop(0);
		lbm().unregisterReceiver(rec);
		svcs.forEach(AudioCacheService::onDestroy);
	}

	LocalBroadcastManager lbm() {
		return LocalBroadcastManager.getInstance(app);
	}

	/**
	 * Pops the next intent passed to startService, or null when none is left.
	 */
	Intent next() {
		return shadowOf(app).getNextStartedService();
	}

	/**
	 * Returns null when no broadcast has action a, so a test that reads an extra from it fails on
	 * the missing broadcast.
	 */
	Intent has(String a) {
		return got.stream().filter(i -> a.equals(i.getAction())).findFirst().orElse(null);
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 2 ms for up to 10 seconds, draining the main looper on each pass so
		// broadcasts posted by a worker thread are delivered before done is checked again.
		for (long end = System.nanoTime() + 10_000_000_000L; !done.getAsBoolean(); Thread.sleep(2)) {
			assertTrue("timed out", System.nanoTime() < end);
			idle();
		}
	}

	/** Plays the system: builds the next worker the code started and runs its work. */
	void run(Class<? extends AudioCacheWorker> c) {
		Intent i = next();
		// Fails if the next started service is not of class c, so each call also checks the order
		// in which the code starts its workers.
		assertEquals(c.getName(), i.getComponent().getClassName());
		Robolectric.buildService(c, i).create().get().onHandleIntent(i);
		idle();
	}

	/** A service whose current file is f (not on disk yet); got then holds that load's result. */
	AudioCacheService start(String f) {
		AudioCacheService s = Robolectric.buildService(AudioCacheService.class).create().get();
		svcs.add(s);
		// Unregistering first keeps rec registered only once when a test calls start twice.
		lbm().unregisterReceiver(rec);
		lbm().registerReceiver(rec, filter); // after the service's receivers
		got.clear();
		registerCacheMap(f, null); // registered maps are static: no other test's map
		s.setCurrentFile(f, false);
		// Runs the load that setCurrentFile started; for a file not on disk it ends in an error
		// broadcast.
		run(AudioCacheLoader.class);
		return s;
	}

	void merge(String f) {
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.MERGE_AND_DELETE", true)
			.putExtra(EXTRA_FILENAME, f));
		run(AudioCacheLoader.class);
	}

	void fetch(AudioCacheService s, String u) {
		// Drops earlier started intents so run finds the downloader first.
		shadowOf(app).clearStartedServices();
		assertTrue(s.download(u, false, false, null));
		run(FileDownloader.class);
	}

	@Test
	public void downloadSong() throws Exception {
		AudioCacheService s = start("t1.cache");
		// Drops the load error broadcast for the new file.
		got.clear();
		String u = base + "/a/1.mp3";
		PendingIntent play = PendingIntent.getService(app, 0,
			new Intent(app, AudioCacheService.class).setAction(ACTION_START), PendingIntent.FLAG_IMMUTABLE);
		// Goes through the intent path with autoplay, so once the download ends the service starts
		// the play intent.
		s.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, u).putExtra(EXTRA_AUTOPLAY, true)
			.putExtra(EXTRA_AUTOPLAY_INTENT, play), 0, 1);
		// A second request is accepted, yet only one downloader is started.
		assertTrue(s.download(u, false, false, null)); // already pending: not started twice
		run(FileDownloader.class);
		// The notification shows the last path segment and takes the Content-Length, 20000, as its
		// progress maximum.
		assertEquals("1.mp3", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(body.length, note.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertTrue(s.isCached(u));
		assertEquals(DOWNLOADED, s.getItem(u).status);
		assertArrayEquals(body, Files.readAllBytes(new File(s.getFilePath(u)).toPath()));
		assertTrue(shadowOf(s).isForegroundStopped());
		assertEquals(ACTION_START, next().getAction()); // autoplay
		// The saver runs after the download, so SAVED comes last and the map file on disk holds
		// the song.
		run(AudioCacheSaver.class);
		assertEquals(Arrays.asList(BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_SAVED),
			got.stream().map(Intent::getAction).toList());
		assertTrue(AudioCacheMap.load(app, "t1.cache").isCached(u));
	}

	@Test
	public void cachedSongIsNotFetchedAgainWhileItsFileExists() throws Exception {
		AudioCacheService s = start("t2.cache");
		String u = base + "/2.mp3";
		fetch(s, u);
		shadowOf(app).clearStartedServices();
		assertTrue(s.download(u, false, false, null));
		idle();
		// A second request for a cached song whose file is present only broadcasts its path.
		assertEquals(s.getFilePath(u), has(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
		assertNull(next());
		assertTrue(shadowOf(s).isForegroundStopped()); // nothing started, so nothing to wait for
		// Once the file is deleted, the next request starts a downloader again.
		assertTrue(new File(s.getFilePath(u)).delete());
		s.download(u, false, false, null);
		assertEquals(FileDownloader.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void refusedDownloadsEndInError() throws Exception {
		AudioCacheService s = start("t3.cache");
		// An HTML response and a 404 are both refused, and each leaves ERROR status, a message
		// naming the URL and no file.
		for (String p : new String[] { "/3.html", "/3.404" }) {
			String u = base + p;
			got.clear();
			fetch(s, u);
			assertEquals(ERROR, s.getItem(u).status);
			assertTrue(has(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains(u));
			assertFalse(new File(s.getFilePath(u)).exists());
			assertTrue(shadowOf(s).isForegroundStopped());
		}
	}

	@Test
	public void cancelledDownloadLeavesNoFileAndLaterRequestsRun() throws Exception {
		AudioCacheService s = start("t4.cache");
		String u = base + "/slow/4.mp3", v = base + "/4b.mp3";
		// Not run through run(): startCommand puts the work on the worker's thread, so the test
		// can cancel it mid-transfer.
		s.download(u, false, false, null);
		ServiceController<FileDownloader> c = Robolectric.buildService(FileDownloader.class, next()).create();
		c.startCommand(0, 1); // runs on the worker's own thread
		File f = new File(s.getFilePath(u));
		await(f::exists); // the body is being written
		// Sent to the same worker instance while the /slow handler waits; go then lets the
		// transfer end.
		c.get().onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 2);
		go.countDown();
		await(() -> s.getItem(u).status == CANCELLED);
		assertFalse(f.exists());
		assertTrue(shadowOf(s).isForegroundStopped());
		await(() -> !c.get().cancelled); // the cancel reached the worker: later requests run
		shadowOf(app).clearStartedServices();
		s.download(v, false, false, null);
		// The same controller takes the next request, so the earlier cancel does not block it.
		c.withIntent(next()).startCommand(0, 3);
		await(() -> s.isCached(v));
	}

	@Test
	public void saveAndLoadCache() throws Exception {
		AudioCacheService s = start("t5.cache");
		String u = base + "/5.mp3";
		// Marks u as pinned and downloaded at a path that need not exist, so the map has a change
		// to save.
		s.audioCacheMap.setFilePath(u, "/music/5.mp3");
		s.setPinned(u, true);
		s.setItemStatus(u, DOWNLOADED);
		Intent save = new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true);
		s.onStartCommand(save, 0, 1); // changed: saved
		run(AudioCacheSaver.class);
		assertEquals("t5.cache", has(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
		s.onStartCommand(save, 0, 2);
		assertNull(next()); // nothing changed since
		s.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "u5.cache"), 0, 3);
		run(AudioCacheSaver.class); // saved anyway without the extra
		// start() then drops any registered map for t5.cache, so t reads the file back from disk.
		s.onDestroy();
		AudioCacheService t = start("t5.cache");
		assertEquals("t5.cache", has(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
		assertEquals("/music/5.mp3", t.getFilePath(u));
		assertTrue(t.isCached(u));
		t.onStartCommand(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "u5.cache"), 0, 4);
		run(AudioCacheLoader.class); // another file becomes current
		assertEquals("u5.cache", t.currentFileName);
	}

	@Test
	public void mergeTakesOverAndDeletesOldCacheFile() throws Exception {
		String u = base + "/6.mp3";
		// An old cache file holding one pinned song is written before the service starts.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setFilePath(u, "/music/6.mp3");
		old.setPinned(u, true);
		old.save(app, "old6.cache");
		AudioCacheService s = start("t6.cache");
		merge("old6.cache");
		assertNotNull(has(BROADCAST_LOADED));
		assertTrue(s.isCached(u));
		// The merged source is marked not found and its map unregistered; its file is removed
		// later, so the test waits for that.
		assertTrue(isNotFound(app, "old6.cache"));
		assertNull(getCacheMap("old6.cache"));
		await(() -> !app.getFileStreamPath("old6.cache").exists());
	}

	@Test
	public void downloadForAnotherCacheFileUpdatesThatFile() throws Exception {
		AudioCacheService s = start("a7.cache");
		String u = base + "/7.mp3";
		s.download(u, false, false, null);
		// b7.cache becomes current after u was requested but before the downloader runs.
		s.setCurrentFile("b7.cache", false);
		got.clear();
		run(FileDownloader.class);
		run(AudioCacheLoader.class); // b7.cache
		// The updater writes the finished download into a7.cache, while the current map never
		// holds u.
		run(AudioCacheUpdater.class);
		assertEquals(u, has(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
		assertTrue(AudioCacheMap.load(app, "a7.cache").isCached(u));
		assertFalse(s.hasItem(u));
		assertTrue(shadowOf(s).isForegroundStopped());
	}

	@Test
	public void missingOrBrokenCacheFiles() throws Exception {
		start("t8.cache");
		assertEquals("", has(BROADCAST_ERROR).getStringExtra(EXTRA_FILE)); // missing
		// A single byte: the file exists but is not a cache file.
		try (OutputStream o = app.openFileOutput("bad8.cache", 0)) {
			o.write(1);
		}
		start("bad8.cache");
		assertNotNull(has(BROADCAST_ERROR)); // not a cache file
		got.clear();
		merge("gone8.cache"); // a missing merge source is only marked
		assertTrue(got.isEmpty());
		assertTrue(isNotFound(app, "gone8.cache"));
	}
}
