package com.lanrarix.util.logging;

/**
 * Hands out the Logger of a class.
 */
public class LogManager {

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
	}
}
