/*
 * Robolectric tests of AudioCacheService and AudioCacheMap: the bound service API and the status
 * broadcasts it sends, the delete action, switching the current cache map file, what counts as
 * cached, file path generation, merging two maps, and the saved file format. listen collects local
 * broadcasts into a list, and idle runs the main looper; LocalBroadcastManager delivers through
 * the main looper, so lists fill only after idle. AsyncTask work in the delete test goes to an
 * executor the test captures, so it can check the state both before and after the background part
 * runs.
 */
package com.Ixlalor.songs.PrincessShahrzad;

import static com.Ixlalor.songs.PrincessShahrzad.AudioCacheService.*;
import static com.Ixlalor.songs.PrincessShahrzad.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	final Application app = RuntimeEnvironment.getApplication();

	@org.junit.Before
	public void setUp() throws Exception {
		LocalBroadcasts.reset();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	List<Intent> listen(String action) {
		final List<Intent> got = new ArrayList<>();
		IntentFilter f = new IntentFilter(action);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				got.add(i);
			}
		}, f);
		return got;
	}

	/** Started with ACTION_START and bound, as Audio521004 does. */
	@SuppressWarnings("unchecked")
	AudioCacheService bound() {
		// The service is started with ACTION_START and then bound, and getService is read from the
		// returned ServiceBinder.
		Intent i = new Intent(ACTION_START, null, app, AudioCacheService.class);
		ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class, i).create().startCommand(0, 1);
		return ((ServiceBinder<AudioCacheService>) c.get().onBind(i)).getService();
	}

	@Test
	public void boundApiChangesCurrentMapAndBroadcastsStatus() {
		AudioCacheService s = bound();
		s.setCurrentFile("t1.cache", true);
		List<Intent> got = listen(BROADCAST_STATUS_CHANGE);
		String k = "http://h/s1.mp3";
		assertFalse(s.hasItem(k));
		s.setItemStatus(k, QUEUED);
		s.setItemStatus(k, QUEUED); // unchanged: no second broadcast
		s.setPinned(k, true);
		s.updateProgress(k, 42);
		s.audioCacheMap.setFilePath(k, "/x/s1.mp3"); // as a finished download does
		idle();
		CacheItem it = AudioCacheService.getCacheMap("t1.cache").getItem(k);
		assertEquals(QUEUED, it.status);
		assertTrue(it.pinned);
		assertEquals(42, it.progress);
		assertTrue(s.hasItem(k));
		assertTrue(s.isCached(k));
		assertEquals("/x/s1.mp3", s.getFilePath(k));
		assertEquals(42, s.getItem(k).progress);
		// Only the status change broadcasts: the repeated QUEUED, the pin, the progress and the
		// file path add nothing.
		assertEquals(1, got.size());
		assertEquals("QUEUED", got.get(0).getStringExtra(EXTRA_STATUS));
		assertEquals(k, got.get(0).getStringExtra(EXTRA_FILE));
	}

	@Test
	public void deleteActionDeletesOffMainThreadThenUnpinsAndBroadcasts() throws Exception {
		List<Runnable> bg = new ArrayList<>();
		// Background tasks are held in bg rather than run, so the test can show that nothing is
		// deleted on the main thread.
		ShadowPausedAsyncTask.overrideExecutor(bg::add);
		String k = "http://h/s2.mp3";
		File f = File.createTempFile("song", ".mp3");
		Intent del = new Intent(ACTION_DELETE, null, app, AudioCacheService.class).putExtra(EXTRA_FROM_URI, k);
		ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class, del).create();
		AudioCacheService s = c.get();
		// A status, a pin and a path to a real file make the item cached and deletable.
		s.setItemStatus(k, DOWNLOADED);
		s.setPinned(k, true);
		s.audioCacheMap.setFilePath(k, f.getPath());
		List<Intent> got = listen(BROADCAST_DELETED);
		c.startCommand(0, 1);
		idle();
		assertTrue("deleted on the main thread", f.exists());
		assertTrue(got.isEmpty());
		assertEquals(1, bg.size());
		// The captured task runs on its own thread, and idling afterwards delivers its main-thread
		// completion: the file is gone, the item is unpinned and back to READY, and one
		// BROADCAST_DELETED carries the URI and the old path.
		Thread t = new Thread(bg.get(0));
		t.start();
		t.join(10000);
		idle();
		assertFalse(f.exists());
		assertFalse(s.getItem(k).pinned);
		assertEquals(READY, s.getItem(k).status);
		assertEquals(1, got.size());
		assertEquals(k, got.get(0).getStringExtra(EXTRA_FROM_URI));
		assertEquals(f.getPath(), got.get(0).getStringExtra(EXTRA_TO_PATH));
	}

	@Test
	public void setCurrentFileLoadsUnknownNameAndMergesPinsOnlyWithKeepPins() {
		AudioCacheService s = bound();
		s.setCurrentFile("t3a.cache", true);
		// An unregistered name starts AudioCacheLoader for that file, and the new empty map is
		// registered under the name at once.
		Intent load = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
		assertEquals("t3a.cache", load.getStringExtra(EXTRA_FILENAME));
		assertSame(s.audioCacheMap, AudioCacheService.getCacheMap("t3a.cache"));
		String k = "http://h/s3.mp3";
		s.setPinned(k, true);
		s.audioCacheMap.setFilePath(k, "/x/s3.mp3");
		// Maps registered in advance are adopted without starting a loader. With keepPins true,
		// k's pin and path are carried into b, which held only a READY status; with false, c gets
		// nothing of k.
		AudioCacheMap b = new AudioCacheMap(null), c = new AudioCacheMap(null);
		b.setStatus(k, READY);
		registerCacheMap("t3b.cache", b);
		registerCacheMap("t3c.cache", c);
		s.setCurrentFile("t3b.cache", true);
		assertSame(b, s.audioCacheMap);
		assertTrue(s.isCached(k));
		assertEquals("/x/s3.mp3", s.getFilePath(k));
		assertNull(shadowOf(app).getNextStartedService());
		List<Intent> got = listen(BROADCAST_STATUS_CHANGE);
		s.setItemStatus(k, QUEUED); // the adopted map reports to this service
		idle();
		assertEquals(1, got.size());
		s.setCurrentFile("t3c.cache", false);
		assertSame(c, s.audioCacheMap);
		assertFalse(s.hasItem(k));
	}

	@Test
	public void cachedNeedsPinAndPathAndUncachedIsNotDeleted() throws Exception {
		AudioCacheService s = bound();
		String pinOnly = "http://h/p.mp3", pathOnly = "http://h/q.mp3";
		File f = File.createTempFile("song", ".mp3");
		s.setItemStatus(pinOnly, DOWNLOADED);
		s.setPinned(pinOnly, true);
		s.setItemStatus(pathOnly, DOWNLOADED);
		s.audioCacheMap.setFilePath(pathOnly, f.getPath());
		// isCached needs both a pin and a file path, and deleteCache returns false for every one
		// of these keys without touching the file, the status, the pin, or creating an item.
		for (String k : new String[] { pinOnly, pathOnly, "http://h/none.mp3" }) {
			assertFalse(k, s.isCached(k));
			assertFalse(k, s.deleteCache(k));
		}
		idle();
		assertTrue(f.exists());
		assertEquals(DOWNLOADED, s.getItem(pathOnly).status);
		assertTrue(s.getItem(pinOnly).pinned);
		assertFalse(s.hasItem("http://h/none.mp3"));
	}

	@Test
	public void generatePathUsesLastSegmentElseHash() {
		AudioCacheMap m = new AudioCacheMap(null);
		String dir = m.getDirectory(), k = "http://h/a/song.mp3", other = "http://x/song.mp3";
		String byName = new File(dir, "song.mp3").getPath();
		assertEquals(byName, m.generatePath(k));
		assertEquals(new File(dir, Integer.toHexString("http://h/".hashCode())).getPath(), m.generatePath("http://h/"));
		m.setFilePath(k, byName); // its own path is not taken
		assertEquals(byName, m.generatePath(k));
		// Another URL with the same last segment finds song.mp3 already taken and falls back to
		// its hash, while the owner gets its own path back.
		assertEquals(new File(dir, Integer.toHexString(other.hashCode())).getPath(), m.generatePath(other));
	}

	@Test
	public void mergeFromTakesMissingAndKeepsOwnFileDeletingOthers() throws Exception {
		List<String> reports = new ArrayList<>();
		// The listener records each file the merge deletes, with its key, path and success flag.
		AudioCacheMap mine = new AudioCacheMap((k, p, ok) -> reports.add(k + " " + p + " " + ok));
		AudioCacheMap theirs = new AudioCacheMap(null);
		File m1 = File.createTempFile("mine", ".mp3"), t1 = File.createTempFile("theirs", ".mp3");
		cache(theirs, "new", "/x/new.mp3", DOWNLOADED);
		cache(theirs, "pin", "/x/pin.mp3", DOWNLOADED);
		mine.setStatus("pin", READY);
		cache(mine, "both", m1.getPath(), READY);
		cache(theirs, "both", t1.getPath(), READY);
		cache(mine, "same", m1.getPath(), READY);
		cache(theirs, "same", m1.getPath(), READY);
		mine.mergeFrom(theirs);
		assertTrue(mine.isCached("new"));
		assertEquals(DOWNLOADED, mine.getItem("new").status);
		assertTrue(mine.isCached("pin"));
		assertEquals("/x/pin.mp3", mine.getFilePath("pin"));
		assertEquals(m1.getPath(), mine.getFilePath("both"));
		assertTrue(m1.exists());
		assertFalse(t1.exists());
		// Only "both" is reported: the two maps held different files, so mine keeps its own and
		// theirs' file is deleted. "same" shares one file, which is kept; "pin" takes theirs' pin
		// and path because mine had only a status.
		assertEquals(Arrays.asList("both " + t1.getPath() + " true"), reports);
	}

	/**
	 * Status, path and pin together are what make isCached true for a key.
	 */
	static void cache(AudioCacheMap m, String k, String path, CacheItem.Status st) {
		m.setStatus(k, st);
		m.setFilePath(k, path);
		m.setPinned(k, true);
	}

	@Test
	public void fileFormatRoundTripsAndRefusesOtherFiles() throws Exception {
		AudioCacheMap m = new AudioCacheMap(null);
		cache(m, "http://h/a.mp3", "/x/a.mp3", DOWNLOADED);
		// An ERROR item without a pin or path must survive the round trip too.
		m.setStatus("http://h/b.mp3", ERROR);
		m.save(app, "t7.cache");
		AudioCacheMap r = AudioCacheMap.load(app, "t7.cache");
		assertTrue(r.isCached("http://h/a.mp3"));
		assertEquals("/x/a.mp3", r.getFilePath("http://h/a.mp3"));
		assertEquals(DOWNLOADED, r.getItem("http://h/a.mp3").status);
		assertEquals(ERROR, r.getItem("http://h/b.mp3").status);
		assertFalse(r.getItem("http://h/b.mp3").pinned);
		try (OutputStream os = app.openFileOutput("t7.txt", 0)) {
			os.write("hello, not a cache".getBytes());
		}
		// A file that does not start like a cache file makes load throw IOException.
		try {
			AudioCacheMap.load(app, "t7.txt");
			fail();
		} catch (IOException expected) {
		}
	}
}
