/*
 * Wraps a java.util.logging.Logger obtained through LogManager and maps each level name onto a JUL
 * Level. Every message goes through String.valueOf, so a null message is logged as "null".
 */
package com.lanrarix.util.logging;

import java.util.logging.Level;

/**
 * Thin wrapper over java.util.logging: fatal and error log at SEVERE, warn at WARNING, info at
 * INFO and debug at FINE.
 */
public class Logger {
	private final java.util.logging.Logger log;

	/**
	 * Package-private, so loggers are made only by LogManager.getLogger, a new wrapper on each
	 * call.
	 */
	Logger(java.util.logging.Logger log) {
		this.log = log;
	}

	public void debug(Object msg) {
		log.log(Level.FINE, String.valueOf(msg));
	}

	public void debug(Object msg, Throwable t) {
		log.log(Level.FINE, String.valueOf(msg), t);
	}

	public void info(Object msg) {
		log.log(Level.INFO, String.valueOf(msg));
	}

	public void info(Object msg, Throwable t) {
		log.log(Level.INFO, String.valueOf(msg), t);
	}

	public void warn(Object msg) {
		log.log(Level.WARNING, String.valueOf(msg));
	}

	public void warn(Object msg, Throwable t) {
		log.log(Level.WARNING, String.valueOf(msg), t);
	}

	public void error(Object msg) {
		log.log(Level.SEVERE, String.valueOf(msg));
	}

	public void error(Object msg, Throwable t) {
		log.log(Level.SEVERE, String.valueOf(msg), t);
	}

	/**
	 * JUL has no standard level above SEVERE, so fatal is logged exactly like error.
	 */
	public void fatal(Object msg) {
		error(msg);
	}

	public void fatal(Object msg, Throwable t) {
		error(msg, t);
	}
}
