package com.Ixlalor.songs.PrincessShahrzad;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches an M3U or PLS playlist off the main thread and calls back on the main thread with its
 * entries, or with an error code: -1 connection or I/O failure, -2 no entries, -3 an HTTP status
 * other than 200.
 */
public class PlaylistLoader {

	public interface PlaylistListener {
		void onPlaylistData(PlaylistData pd);

		void onPlaylistError(String url, int errno);
	}

	private static final Pattern PLS_FILE = Pattern.compile("(?i)File\\d+\\s*=\\s*(.*)");

	private static final Pattern PLS_KEY = Pattern.compile("\\w+\\s*=.*");

	private final String url;

	private final PlaylistListener listener;

	private final Handler handler = new Handler(Looper.getMainLooper());

	public PlaylistLoader(String url, PlaylistListener listener) {
		this.url = url;
		this.listener = listener;
	}

	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				load();
			}
		}).start();
	}

	private void load() {
		HttpURLConnection c = null;
		try {
			URL at = new URL(url);
			c = (HttpURLConnection) at.openConnection();
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				error(-3);
				return;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
			final List<String> entries = parse(reader, at);
			reader.close();
			if (entries.isEmpty()) {
				error(-2);
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onPlaylistData(new PlaylistData(url, entries));
				}
			});
		} catch (IOException e) {
			error(-1);
		} finally {
			if (c != null)
				c.disconnect();
		}
	}

	/**
	 * Entry URLs of an M3U (one a line, "#" lines are comments) or PLS ("FileN=" keys) playlist,
	 * resolved against the playlist's own URL.
	 */
	static List<String> parse(BufferedReader reader, URL base) throws IOException {
		List<String> entries = new ArrayList<String>();
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			Matcher m = PLS_FILE.matcher(line);
			if (m.matches())
				line = m.group(1).trim();
			else if (line.startsWith("#") || line.startsWith("[") || PLS_KEY.matcher(line).matches())
				continue;
			if (line.length() > 0)
				entries.add(new URL(base, line).toString());
		}
		return entries;
	}

	private void error(final int errno) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPlaylistError(url, errno);
			}
		});
	}
}
