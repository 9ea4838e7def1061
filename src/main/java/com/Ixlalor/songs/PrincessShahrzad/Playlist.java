package com.Ixlalor.songs.PrincessShahrzad;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's playlist: its properties and songs.
 */
public class Playlist {

	public final String id;
	public final String packageName;
	public String title;
	public String comment;
	public String description;
	public int options;
	public final List<AudioItem> items = new ArrayList<AudioItem>();

	public Playlist(String id, String packageName) {
		this.id = id;
		this.packageName = packageName;
	}

	public Playlist(PlaylistFile file, Context c) {
		this(file.id, c.getPackageName());
		title = file.title;
		comment = file.comment;
		description = file.description;
		options = file.options;
		items.addAll(file.items);
	}

	/**
	 * The saved form of a playlist. Its state may be set to CANCELLED from another thread while it
	 * is read.
	 */
	public static class PlaylistFile {

		public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Marks the start of a playlist file.
		 */
		private static final int FILE_MAGIC = 0x504c5331;

		public volatile FileState state = FileState.PENDING;
		public long timestamp;
		String id;
		String title;
		String comment;
		String description;
		int options;
		final List<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist p) {
			id = p.id;
			title = p.title;
			comment = p.comment;
			description = p.description;
			options = p.options;
			items.addAll(p.items);
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/**
		 * Reads the app-private file. A missing file throws FileNotFoundException, an I/O error
		 * leaves FAILED and is thrown, and a file that is not a playlist leaves FAILED.
		 */
		public void load(Context c, String filename) throws IOException {
			DataInputStream is = new DataInputStream(new BufferedInputStream(c.openFileInput(filename)));
			try {
				if (state == FileState.PENDING)
					state = FileState.RUNNING;
				if (is.readInt() != FILE_MAGIC) {
					state = FileState.FAILED;
					return;
				}
				timestamp = is.readLong();
				id = readString(is);
				title = readString(is);
				comment = readString(is);
				description = readString(is);
				options = is.readInt();
				items.clear();
				for (int n = is.readInt(); n > 0; n--) {
					if (isCancelled())
						return;
					items.add(new AudioItem(readString(is), readString(is), readString(is), readString(is)));
				}
				if (!isCancelled())
					state = FileState.DONE;
			} catch (IOException e) {
				if (!isCancelled())
					state = FileState.FAILED;
				throw e;
			} finally {
				is.close();
			}
		}

		/**
		 * Stores the time of writing, the fields and the items.
		 */
		public void write(DataOutputStream os) throws IOException {
			timestamp = System.currentTimeMillis();
			os.writeInt(FILE_MAGIC);
			os.writeLong(timestamp);
			writeString(os, id);
			writeString(os, title);
			writeString(os, comment);
			writeString(os, description);
			os.writeInt(options);
			os.writeInt(items.size());
			for (AudioItem item : items) {
				writeString(os, item.url);
				writeString(os, item.title);
				writeString(os, item.description);
				writeString(os, item.type);
			}
		}

		private static String readString(DataInputStream is) throws IOException {
			return is.readBoolean() ? is.readUTF() : null;
		}

		private static void writeString(DataOutputStream os, String s) throws IOException {
			os.writeBoolean(s != null);
			if (s != null)
				os.writeUTF(s);
		}
	}

	/**
	 * Builds a playlist from string arrays of files, titles, descriptions and track types.
	 */
	public static class PlaylistExpander {

		public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

		private final String id;
		private final String packageName;
		public String title;
		public String comment;
		public String description;
		public int options;
		public volatile ExpanderState state = ExpanderState.PENDING;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistExpander(String id, String packageName) {
			this.id = id;
			this.packageName = packageName;
		}

		/**
		 * Adds a song per file, with the other arrays' entries at the same index ("" where an
		 * array is shorter).
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state == ExpanderState.PENDING)
				state = ExpanderState.RUNNING;
			for (int i = 0; i < files.length && !isCancelled(); i++)
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
			return this;
		}

		/**
		 * Returns null when cancelled or when no track was added.
		 */
		public Playlist build() {
			if (isCancelled() || items.isEmpty())
				return null;
			Playlist p = new Playlist(id, packageName);
			p.title = title;
			p.comment = comment;
			p.description = description;
			p.options = options;
			p.items.addAll(items);
			state = ExpanderState.DONE;
			return p;
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		private static String at(String[] values, int i) {
			return values != null && i < values.length ? values[i] : "";
		}
	}
}
