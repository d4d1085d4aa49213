package com.lanrarix.web.service.init;

import com.lanrarix.util.properties.PropertiesProvider;

/**
 * PropertiesProvider over the JVM system properties. A setting that is unset gives the default.
 */
public class ServicePropertiesPropertiesProviderAdapter implements PropertiesProvider {

	@Override
	public boolean getBoolean(String name, boolean defaultValue) {
		String value = System.getProperty(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
