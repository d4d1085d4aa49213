package com.lanrarix.util;

public class ExceptionUtils {

	/**
	 * The deepest cause, or t itself when it has none.
	 */
	public static Throwable getRootCause(Throwable t) {
		while (t.getCause() != null && t.getCause() != t) {
			t = t.getCause();
		}
		return t;
	}
}
