package com.lanrarix.template.population;

import java.io.File;

/**
 * The template's data, handed in by the template engine.
 */
public interface MutableDataProvider {

	void setImage(String key, File image);
}
