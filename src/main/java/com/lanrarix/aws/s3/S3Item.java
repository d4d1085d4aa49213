package com.lanrarix.aws.s3;

/**
 * An object or folder in S3: its bucket and key.
 */
public class S3Item {
	public final String bucket;
	public final String key;

	public S3Item(String bucket, String key) {
		this.bucket = bucket;
		this.key = key;
	}

	/**
	 * Splits "bucket/dir/img.png" into bucket "bucket" and key "dir/img.png". A reference without
	 * a bucket or a key is refused, the message starting with messagePrefix.
	 */
	public static S3Item splitString(String ref, String messagePrefix) throws IllegalS3ReferenceException {
		int idx = ref.indexOf('/');
		if (idx < 1 || idx == ref.length() - 1) {
			throw new IllegalS3ReferenceException(messagePrefix + " no bucket or key in [" + ref + "]");
		}
		return new S3Item(ref.substring(0, idx), ref.substring(idx + 1));
	}

	public String getBucket() {
		return bucket;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String toString() {
		return "s3:" + bucket + "/" + key;
	}
}
