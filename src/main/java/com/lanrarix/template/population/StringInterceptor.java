package com.lanrarix.template.population;

/**
 * Called by the template engine for each value it reads. Returns true when the value was dealt
 * with, false to leave it to the engine.
 */
public interface StringInterceptor {

	boolean process(String key, String value, MutableDataProvider dataDest) throws StringInterceptorException;
}
