package com.lanrarix.util.properties;

/**
 * Source of the service's settings.
 */
public interface PropertiesProvider {

	boolean getBoolean(String name, boolean defaultValue);
}
