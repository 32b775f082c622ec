package com.quarera.android.tools.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An LRU cache of files in one directory. Value i of the entry named key lives in the file "key.i"
 * once committed ("clean") and in "key.i.tmp" while being edited ("dirty"). The entries are the
 * clean files found on disk, so they survive a restart, in the order their files were last
 * modified. A commit or a read through getCleanFile counts as a use. When the values pass maxSize
 * bytes, the least recently used entries are removed. Other files in the directory are left alone.
 */
public final class ICSDiskLruCache {
	/** A value file: key, index and, for a dirty file, ".tmp". */
	private static final Pattern VALUE_FILE = Pattern.compile("(.+)\\.(\\d{1,9})(\\.tmp)?");

	private final File directory;
	private final int valueCount;
	private final long maxSize;
	private long size;
	private boolean closed;
	/** Bytes of each entry's values, least recently used first. */
	private final LinkedHashMap<String, Long> lruEntries = new LinkedHashMap<String, Long>(0, 0.75f, true);

	private ICSDiskLruCache(File directory, int valueCount, long maxSize) {
		this.directory = directory;
		this.valueCount = valueCount;
		this.maxSize = maxSize;
	}

	/**
	 * Opens the cache in directory, creating the directory when there is none. Dirty files left by
	 * unfinished edits are deleted. appVersion is not used: entries are files and need no journal.
	 */
	public static ICSDiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("could not create " + directory);
		}
		ICSDiskLruCache cache = new ICSDiskLruCache(directory, valueCount, maxSize);
		List<File> files = cache.valueFiles();
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
			}
		});
		for (File file : files) {
			if (file.getName().endsWith(".tmp")) {
				file.delete();
			} else {
				Long length = cache.lruEntries.get(cache.keyOf(file));
				cache.lruEntries.put(cache.keyOf(file), (length == null ? 0 : length) + file.length());
				cache.size += file.length();
			}
		}
		cache.trimToSize();
		return cache;
	}

	/** The clean and dirty files of all entries in the directory. */
	private List<File> valueFiles() {
		List<File> files = new ArrayList<File>();
		File[] all = directory.listFiles();
		for (File file : all == null ? new File[0] : all) {
			if (keyOf(file) != null) {
				files.add(file);
			}
		}
		return files;
	}

	/** The key whose value file this is, or null when it is no value file. */
	private String keyOf(File file) {
		Matcher m = VALUE_FILE.matcher(file.getName());
		return file.isFile() && m.matches() && Integer.parseInt(m.group(2)) < valueCount ? m.group(1) : null;
	}

	private File getCleanFile(String key, int index) {
		return new File(directory, key + "." + index);
	}

	/** The clean file of value 0 of the entry named key, or null when there is no such entry. */
	public synchronized File getCleanFile(String key) throws IOException {
		checkNotClosed();
		return lruEntries.get(key) == null ? null : getCleanFile(key, 0);
	}

	/** An editor for the entry named key: its values are written to dirty files until commit(). */
	public synchronized Editor edit(String key) throws IOException {
		checkNotClosed();
		return new Editor(key);
	}

	/** Deletes the entry named key. Returns false when there was none. */
	public synchronized boolean remove(String key) throws IOException {
		checkNotClosed();
		Long length = lruEntries.remove(key);
		if (length == null) {
			return false;
		}
		for (int i = 0; i < valueCount; i++) {
			getCleanFile(key, i).delete();
		}
		size -= length;
		return true;
	}

	/** Removes the least recently used entries until the values fit in maxSize. */
	private void trimToSize() throws IOException {
		while (size > maxSize && !lruEntries.isEmpty()) {
			remove(lruEntries.keySet().iterator().next());
		}
	}

	/** Nothing to do: commits write straight to the files and trim the cache. */
	public void flush() {
	}

	private void checkNotClosed() {
		if (closed) {
			throw new IllegalStateException("cache is closed");
		}
	}

	/** Ends this cache. Its files stay on disk for the next open. */
	public synchronized void close() throws IOException {
		closed = true;
	}

	/** Closes the cache and deletes its clean and dirty files. */
	public synchronized void delete() throws IOException {
		close();
		for (File file : valueFiles()) {
			file.delete();
		}
	}

	/** Edits the values of one entry. */
	public final class Editor {
		private final String key;

		private Editor(String key) {
			this.key = key;
		}

		/** The file that value index is written to until commit() moves it in place. */
		public File getDirtyFile(int index) {
			return new File(directory, key + "." + index + ".tmp");
		}

		/** A new unbuffered stream writing value index to its dirty file. */
		public OutputStream newOutputStream(int index) throws IOException {
			return new FileOutputStream(getDirtyFile(index));
		}

		/** Moves the dirty files over the clean ones and counts the entry as just used. */
		public void commit() throws IOException {
			synchronized (ICSDiskLruCache.this) {
				checkNotClosed();
				long length = 0;
				boolean readable = false;
				for (int i = 0; i < valueCount; i++) {
					File dirty = getDirtyFile(i);
					File clean = getCleanFile(key, i);
					if (dirty.exists()) {
						clean.delete();
						if (!dirty.renameTo(clean)) {
							throw new IOException("could not rename " + dirty + " to " + clean);
						}
					}
					readable |= clean.exists();
					length += clean.length();
				}
				Long old = readable ? lruEntries.put(key, length) : lruEntries.remove(key);
				size += length - (old == null ? 0 : old);
				trimToSize();
			}
		}
	}
}
