package com.almeren.client.android.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The tile cache; hands on to com.jakewharton.disklrucache.DiskLruCache.
 */
public final class DiskLruCache {
	private final com.jakewharton.disklrucache.DiskLruCache cache;

	private DiskLruCache(com.jakewharton.disklrucache.DiskLruCache cache) {
		this.cache = cache;
	}

	public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
		return new DiskLruCache(com.jakewharton.disklrucache.DiskLruCache.open(directory, appVersion, valueCount, maxSize));
	}

	public Snapshot get(String key) throws IOException {
		com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot = cache.get(key);
		return null == snapshot ? null : new Snapshot(snapshot);
	}

	public Editor edit(String key) throws IOException {
		com.jakewharton.disklrucache.DiskLruCache.Editor editor = cache.edit(key);
		return null == editor ? null : new Editor(editor);
	}

	/**
	 * Flush.
	 */
	public void a() throws IOException {
		cache.flush();
	}

	/**
	 * Close.
	 */
	public void b() throws IOException {
		cache.close();
	}

	public static final class Snapshot {
		private final com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot;

		private Snapshot(com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot) {
			this.snapshot = snapshot;
		}

		public InputStream getInputStream(int index) {
			return snapshot.getInputStream(index);
		}

		public void close() {
			snapshot.close();
		}
	}

	public static final class Editor {
		private final com.jakewharton.disklrucache.DiskLruCache.Editor editor;

		private Editor(com.jakewharton.disklrucache.DiskLruCache.Editor editor) {
			this.editor = editor;
		}

		public OutputStream newOutputStream(int index) throws IOException {
			return editor.newOutputStream(index);
		}

		/**
		 * Commit.
		 */
		public void a() throws IOException {
			editor.commit();
		}

		/**
		 * Abort.
		 */
		public void c() throws IOException {
			editor.abort();
		}
	}
}
