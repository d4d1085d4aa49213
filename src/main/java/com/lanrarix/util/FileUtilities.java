package com.lanrarix.util;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtilities {
	private static final Logger log = LogManager.getLogger(FileUtilities.class);

	/**
	 * Writes the whole stream to the file. The stream is left open for its owner to close.
	 */
	public static void storeToFile(InputStream in, File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			streamOut(in, out, new byte[8192]);
		}
	}

	/**
	 * Copies in to out through the given buffer, until in ends. Neither stream is closed.
	 */
	public static void streamOut(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	public static File createTempFile(String prefix, String suffix) throws IOException {
		return File.createTempFile(prefix, suffix);
	}

	/**
	 * Null-safe; a failure to close is logged and swallowed.
	 */
	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				log.warn("Error closing " + c, e);
			}
		}
	}

	/**
	 * The parent of an S3 key, a trailing slash ignored: "a/b/c.txt" and "a/b/" give "a/b" and
	 * "a", "a" gives "".
	 */
	public static String getParentPath(String key) {
		if (key.endsWith("/")) {
			key = key.substring(0, key.length() - 1);
		}
		int idx = key.lastIndexOf('/');
		return idx < 0 ? "" : key.substring(0, idx);
	}

	/**
	 * A file that deletes itself once it is finalized.
	 */
	public static class FileCleanupOnFinalize extends File {

		public FileCleanupOnFinalize(String path) {
			super(path);
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void finalize() {
			delete();
		}
	}
}
