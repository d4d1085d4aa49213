package com.lanrarix.util;

/**
 * Settings read from the JVM system properties.
 */
public class DMProperties {

	/**
	 * The default when the property is unset.
	 */
	public static int getInt(String name, int defaultValue) {
		return Integer.getInteger(name, defaultValue);
	}
}
