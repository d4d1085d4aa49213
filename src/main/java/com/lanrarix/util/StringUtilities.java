package com.lanrarix.util;

public class StringUtilities {

	/**
	 * True for null or "".
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * The last segment of a path: "a/b/c.txt" gives "c.txt".
	 */
	public static String stripDirectoryFromPath(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
