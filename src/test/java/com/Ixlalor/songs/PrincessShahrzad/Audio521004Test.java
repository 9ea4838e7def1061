/*
 * Robolectric tests that drive the Audio521004 screen against an AudioCacheService built here and
 * a local HTTP server, plus direct checks of PlaylistLoader.parse and AspectRatioImageView
 * measuring. setUp clears shared static state, registers the built cache service as the answer to
 * the screen's bind, and serves an M3U playlist at /s.m3u with 404 for every other path. The tests
 * act as the system: they pull started-service intents one by one, run the playlist manager's
 * intents by hand, and idle the main looper so that callbacks posted from background threads reach
 * the screen before assertions run.
 */
package com.Ixlalor.songs.PrincessShahrzad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio521004Test {

	private Application app;
	private AudioCacheService cache;
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		LocalBroadcasts.reset();
		app = RuntimeEnvironment.getApplication();
		// With no current playlist and no cache map registered under the screen's cache file name,
		// the screen's first start has to start AudioCacheLoader, which launch asserts.
		Audio521004_PlaylistManager.setCurrentPlaylist(null);
		AudioCacheService.registerCacheMap(Audio521004.CACHE_FILE_NAME, null);
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// The activity's bind to AudioCacheService is answered with this instance's binder, so
		// launch can check that the screen holds the very same service.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The comment lines are skipped by the parser, and the relative "one.mp3" resolves
			// against the playlist URL, so the first entry becomes base + "one.mp3".
			byte[] body = "#EXTM3U\n#EXTINF:1,One\none.mp3\nhttp://127.0.0.1:1/two.mp3\n".getBytes();
			boolean found = exchange.getRequestURI().getPath().equals("/s.m3u");
			// A length of -1 sends no body; any path other than /s.m3u gets 404, which the loader
			// reports as error -3.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			exchange.getResponseBody().write(found ? body : new byte[0]);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedService();
	}

	/** The next intent the code started for the given service. */
	private Intent started(Class<?> service) {
		// Intents for other services are popped and thrown away; the result is null once the queue
		// runs out without a match.
		Intent i;
		while ((i = nextStarted()) != null && !service.getName().equals(i.getComponent().getClassName()))
			;
		return i;
	}

	/** Plays the system's part for the playlist manager: runs the intent the screen started. */
	private void runManager(Intent intent) {
		// The manager's onHandleIntent runs right here on the test thread, and idling afterwards
		// delivers whatever it posted to the main thread.
		Robolectric.buildService(Audio521004_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Launches the screen with a loaded playlist of the given items. */
	private Audio521004 launchWith(AudioItem... items) {
		Audio521004 a = Robolectric.buildActivity(Audio521004.class).setup().get();
		Playlist p = new Playlist("test", app.getPackageName());
		p.items.addAll(Arrays.asList(items));
		// Saving and then loading through the manager writes this playlist to PLAYLIST_FILE_NAME
		// and loads it back, the way the screen gets its list; clearing started services
		// afterwards leaves only the intents caused by the test's own taps.
		Audio521004_PlaylistManager.setCurrentPlaylist(p);
		runManager(new Intent(Audio521004_PlaylistManager.ACTION_SAVE)
				.putExtra(Audio521004_PlaylistManager.EXTRA_FILENAME, Audio521004.PLAYLIST_FILE_NAME));
		runManager(Audio521004_PlaylistManager.createLoadIntent(app, Audio521004.PLAYLIST_FILE_NAME));
		shadowOf(app).clearStartedServices();
		return a;
	}

	private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms for up to 10 s, idling the main looper on each round so Handler posts
		// from loader threads are delivered; the assertion fails once the deadline passes.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void launch() {
		// Without a saved playlist file, this launch counts as a first start.
		app.deleteFile(Audio521004.PLAYLIST_FILE_NAME);
		Audio521004 a = Robolectric.buildActivity(Audio521004.class).setup().get();
		// On setup the screen starts the cache service with ACTION_START, binds it, selects
		// CACHE_FILE_NAME and starts the cache loader, in that order of started intents.
		assertEquals(AudioCacheService.ACTION_START, started(AudioCacheService.class).getAction());
		assertSame(cache, a.cache);
		assertEquals(Audio521004.CACHE_FILE_NAME, cache.currentFileName);
		assertNotNull(started(AudioCacheLoader.class));
		shadowOf(app).clearStartedServices();
		// First start: no saved playlist, so it is expanded from arrays.xml and saved.
		runManager(Audio521004_PlaylistManager.createLoadIntent(app, Audio521004.PLAYLIST_FILE_NAME));
		// The load finds no file and starts ACTION_EXPAND instead.
		Intent expand = started(Audio521004_PlaylistManager.class);
		assertEquals(Audio521004_PlaylistManager.ACTION_EXPAND, expand.getAction());
		runManager(expand);
		ListView list = a.findViewById(R.id.songs);
		String[] titles = app.getResources().getStringArray(R.array.track_titles);
		assertEquals(titles.length, list.getAdapter().getCount());
		assertTrue(list.getAdapter().getItem(0).toString().contains(titles[0]));
		// Next start: the saved playlist is loaded.
		Audio521004 b = Robolectric.buildActivity(Audio521004.class).setup().get();
		runManager(started(Audio521004_PlaylistManager.class));
		assertEquals(titles.length, ((ListView) b.findViewById(R.id.songs)).getAdapter().getCount());
	}

	@Test
	public void tapPlaysCachedSongOrDownloadsWithAutoplay() {
		String cached = "http://localhost:8080/cached.mp3", fresh = base + "fresh.mp3";
		// The cached URL is never fetched: once it has a file path and a pin it counts as cached,
		// so tapping it plays directly, while the uncached song starts FileDownloader with
		// autoplay set.
		Audio521004 a = launchWith(new AudioItem(cached, "C", "", "audio"), new AudioItem(fresh, "F", "", "audio"));
		cache.audioCacheMap.setFilePath(cached, "/music/cached.mp3");
		cache.setPinned(cached, true);
		ListView list = a.findViewById(R.id.songs);
		list.performItemClick(null, 0, 0);
		Intent play = nextStarted();
		assertEquals(AudioService.ACTION_PLAY, play.getAction());
		assertEquals(cached, play.getStringExtra(AudioService.EXTRA_URI));
		list.performItemClick(null, 1, 1);
		Intent download = nextStarted();
		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
		assertEquals(fresh, download.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertTrue(download.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		assertNotNull(download.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
	}

	@Test
	public void streamItemPlaysFirstEntryAndKeepsFailedUrl() throws Exception {
		// The missing URL gets a 404 from the server; the refused one points at port 1, where the
		// test relies on the connection failing. Both end with the screen holding that URL in
		// failedUrl.
		String missing = base + "missing.m3u", refused = "http://127.0.0.1:1/x.m3u";
		Audio521004 a = launchWith(new AudioItem(base + "s.m3u", "S", "", "playlist"),
				new AudioItem(missing, "M", "", "playlist"), new AudioItem(refused, "R", "", "playlist"));
		ListView list = a.findViewById(R.id.songs);
		list.performItemClick(null, 0, 0);
		// A one-element array lets the lambda store the intent it polls for.
		Intent[] play = new Intent[1];
		waitFor(() -> (play[0] = nextStarted()) != null);
		assertEquals(base + "one.mp3", play[0].getStringExtra(AudioService.EXTRA_URI));
		list.performItemClick(null, 1, 1);
		waitFor(() -> missing.equals(a.failedUrl));
		list.performItemClick(null, 2, 2);
		waitFor(() -> refused.equals(a.failedUrl));
	}

	@Test
	public void longPressShowsTrackInfo() throws Exception {
		String song = base + "tagged.mp3", bad = base + "bad.mp3";
		// The tagged song has a title and an artist but no album; the bad URL makes setDataSource
		// throw.
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
		ShadowMediaMetadataRetriever.addException(
				org.robolectric.shadows.util.DataSource.toDataSource(bad), new IllegalArgumentException());
		Audio521004 a = launchWith(new AudioItem(song, "Song", "Desc", "audio"),
				new AudioItem(base + "s.m3u", "Stream", "Stream desc", "playlist"),
				new AudioItem(bad, "Bad", "", "audio"));
		ListView list = a.findViewById(R.id.songs);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		waitFor(() -> a.infoReady);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The message is the title tag, then the artist tag, then the item's own description,
		// joined by newlines.
		assertEquals("Tag Title\nTag Artist\nDesc", shadowOf(d).getMessage().toString());
		assertEquals("Song", shadowOf(d).getTitle().toString());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		waitFor(() -> a.infoReady);
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		// For a playlist item only its description is shown, with no tags.
		assertEquals("Stream desc", shadowOf(d).getMessage().toString());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// A source that cannot be read shows a toast, and infoReady stays false.
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertFalse(a.infoReady);
	}

	@Test
	public void parsesM3uAndPls() throws Exception {
		URL at = new URL("http://h/lists/a.pls");
		assertEquals(Arrays.asList("http://h/lists/one.mp3", "http://x/two.mp3?a=b"), PlaylistLoader.parse(
				new BufferedReader(new StringReader("#EXTM3U\n\n#EXTINF:-1,One\none.mp3\nhttp://x/two.mp3?a=b\n")), at));
		// Keys such as NumberOfEntries, Title1 and Version, and the [playlist] header, are
		// skipped; "file2 = 2.mp3" still matches because File keys are case-insensitive and allow
		// spaces around "=".
		assertEquals(Arrays.asList("http://s/1", "http://h/lists/2.mp3"), PlaylistLoader.parse(new BufferedReader(
				new StringReader("[playlist]\nNumberOfEntries=2\nFile1=http://s/1\nTitle1=A\nfile2 = 2.mp3\nVersion=2\n")), at));
		assertTrue(PlaylistLoader.parse(new BufferedReader(new StringReader("[playlist]\nVersion=2\n")), at).isEmpty());
	}

	private View measured(String flags, String widthRatio, int widthSpec, int heightSpec) {
		org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.ratioFlags, flags).addAttribute(R.attr.widthRatio, widthRatio)
				.addAttribute(R.attr.relativeViewId, "@id/root");
		// The view measures a 200x100 bitmap, a 2:1 ratio, with 10 px of padding on the left and
		// right, two layers below a 400x400 root whose id is the relative view id.
		AspectRatioImageView v = new AspectRatioImageView(app, attrs.build());
		v.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		FrameLayout root = new FrameLayout(app);
		root.setId(R.id.root);
		root.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		FrameLayout inner = new FrameLayout(app);
		root.addView(inner);
		inner.addView(v);
		v.setPadding(10, 0, 10, 0);
		v.measure(widthSpec, heightSpec);
		return v;
	}

	@Test
	public void aspectRatioImageViewMeasures() {
		int w300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
		int h300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
		// Height from width: 280 px inside the padding, drawable 2:1.
		assertEquals(140, measured("1", "1.0", w300, h300).getMeasuredHeight());
		// Width from height: 300 high gives 600 plus padding, within an unspecified width.
		assertEquals(620, measured("2", "1.0", MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), h300).getMeasuredWidth());
		// Fit inside: the ancestor's 400 px at ratio 0.5 less 20 px of padding caps the width at 180.
		View fit = measured("3", "0.5", w300, h300);
		// The 180 px content width plus 20 px of padding gives 200, and 180 over the 2:1 drawable
		// gives a height of 90.
		assertEquals(200, fit.getMeasuredWidth());
		assertEquals(90, fit.getMeasuredHeight());
		// No flags: the plain ImageView measure.
		assertEquals(300, measured("0", "0.5", w300, h300).getMeasuredWidth());
		// An id that no ancestor has: the walk ends at the window, whose parent is not a view.
		Audio521004 a = Robolectric.buildActivity(Audio521004.class).setup().get();
		View v = new AspectRatioImageView(a, Robolectric.buildAttributeSet().addAttribute(R.attr.ratioFlags, "3")
				.addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.relativeViewId, "@id/songs").build());
		a.addContentView(v, new FrameLayout.LayoutParams(10, 10));
		// Nothing is asserted here: the test passes as long as measure returns without throwing.
		v.measure(w300, h300);
	}
}
