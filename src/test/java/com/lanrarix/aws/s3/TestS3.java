package com.lanrarix.aws.s3;

import com.adobe.testing.s3mock.S3MockApplication;
import com.lanrarix.util.DataCoder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * One S3Mock for the whole test run, the SDK pointed at it by JVM settings, and a caller's coder.
 */
public final class TestS3 {
	public static final String BUCKET = "bucket";
	public static final String OTHER = "other";
	public static final String REGION = "us-east-1";

	/** Base64 coder, as a caller would hand in; a value that is not Base64 is refused. */
	public static final DataCoder CODER = new DataCoder() {
		@Override
		public String encode(String value) {
			return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
		}

		@Override
		public String decode(String value) throws BadCodingException {
			try {
				return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				throw new BadCodingException(e.getMessage());
			}
		}
	};

	private static String url;

	public static synchronized String url() {
		if (url == null) {
			S3MockApplication mock = S3MockApplication.start(new HashMap<>(Map.of("http.port", 0, "server.port", 0,
					"com.adobe.testing.s3mock.store.initial-buckets", BUCKET + "," + OTHER, "silent", true)));
			url = "http://127.0.0.1:" + mock.getHttpPort();
			System.setProperty("aws.region", REGION);
			System.setProperty("aws.accessKeyId", "test");
			System.setProperty("aws.secretAccessKey", "test");
			System.setProperty("aws.endpointUrlS3", url);
		}
		return url;
	}

	/** The caller's initialisation: the shared connection with millisecond backoffs. */
	public static void connect() {
		AWSConnection.init("test", "test", 3, 1, 5, url(), REGION, true, 10);
	}

	/** Every real key under prefix, straight from S3. */
	public static List<String> realKeys(String prefix) throws Exception {
		List<String> keys = new ArrayList<>();
		for (S3Object o : AWSConnection.getS3Connection().listObjects(BUCKET, prefix).contents()) {
			keys.add(o.key());
		}
		return keys;
	}

	public static void delete(String key) {
		try {
			AWSConnection.getS3Connection().deleteObject(BUCKET, key);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static File file(String content) throws IOException {
		File f = File.createTempFile("s3test", ".txt");
		f.deleteOnExit();
		Files.writeString(f.toPath(), content);
		return f;
	}

	private TestS3() {
	}
}
