package com.lanrarix.aws.s3;

/**
 * One source path and the path it is copied or moved to.
 */
public class FromToListElement {
	private final String fromPath;
	private final String toPath;

	public FromToListElement(String fromPath, String toPath) {
		this.fromPath = fromPath;
		this.toPath = toPath;
	}

	public String getFromPath() {
		return fromPath;
	}

	public String getToPath() {
		return toPath;
	}
}
