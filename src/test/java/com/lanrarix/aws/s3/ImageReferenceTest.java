/*
 * Tests S3ImageReferenceInterceptor: values naming an S3 object are downloaded and handed to the
 * template data as a file, and other values are left to the engine. The images map records each
 * setImage call, so its contents show what reached the template.
 */
package com.lanrarix.aws.s3;

import static com.lanrarix.aws.s3.TestS3.BUCKET;
import static org.junit.jupiter.api.Assertions.*;

import com.lanrarix.template.population.MutableDataProvider;
import com.lanrarix.template.population.StringInterceptorException;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ImageReferenceTest {
	private final Map<String, File> images = new HashMap<>();
	private final MutableDataProvider data = images::put;

	@BeforeAll
	static void connect() {
		TestS3.connect();
	}

	private static S3ImageReferenceInterceptor interceptor(boolean missingImagesFatal) {
		return new S3ImageReferenceInterceptor(AWSConnection.getS3Connection(), missingImagesFatal);
	}

	@Test
	void job12ImageLoadedIntoTheTemplateData() throws Exception {
		byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
		File local = TestS3.file("");
		Files.write(local.toPath(), png);
		AWSConnection.getS3Connection().putObject(BUCKET, "img/logo.png", local);

		// The upper-case S3: prefix is accepted, and the file handed over holds exactly the
		// uploaded bytes.
		assertTrue(interceptor(true).process("logo", "S3:" + BUCKET + "/img/logo.png", data));
		assertArrayEquals(png, Files.readAllBytes(images.get("logo").toPath()));
	}

	@Test
	void job12OtherValuesAndBadReferences() throws Exception {
		assertFalse(interceptor(true).process("k", "plain text", data));
		// Plain text and null both return false, leaving them to the engine.
		assertFalse(interceptor(true).process("k", null, data));

		StringInterceptorException bad = assertThrows(StringInterceptorException.class,
				() -> interceptor(false).process("k", "s3:bucketonly", data));
		assertTrue(bad.isUserMessage());

		// With missingImagesFatal false a missing object still counts as dealt with and returns
		// true, but adds no image; with true it throws an error not meant for the user.
		assertTrue(interceptor(false).process("k", "s3:" + BUCKET + "/img/none.png", data));
		StringInterceptorException missing = assertThrows(StringInterceptorException.class,
				() -> interceptor(true).process("k", "s3:" + BUCKET + "/img/none.png", data));
		assertFalse(missing.isUserMessage());
		assertTrue(images.isEmpty());
	}
}
