/*
 * Tests against the connection from TestS3: AWSConnection's init, restart and shutdown, uploads
 * and downloads with metadata, when folder markers get written, and uploading from a stream. The
 * connection is shared by the whole class, so a test that shuts it down connects again before it
 * ends.
 */
package com.lanrarix.aws.s3;

import static com.lanrarix.aws.s3.TestS3.BUCKET;
import static com.lanrarix.aws.s3.TestS3.CODER;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConnectUploadDownloadTest {

	@BeforeAll
	static void connect() {
		TestS3.connect();
	}

	@Test
	void job1InitShutdownAndBadUrl() throws Exception {
		AWSConnection.shutdown();
		// The space makes the endpoint unusable, so init leaves AWSConnection uninitialised with
		// no client.
		AWSConnection.init("test", "test", 3, 1, 5, "http://bad host", TestS3.REGION, true, 10);
		assertFalse(AWSConnection.isInitialised());
		assertNull(AWSConnection.getS3Connection());

		TestS3.connect();
		assertTrue(AWSConnection.isInitialised());
		assertFalse(AWSConnection.getS3Connection().doesObjectExist(BUCKET, "nothing-here"));

		// After restart the connection still answers, here with false for a missing key.
		AWSConnection.restart("test", "test", 3, 1, 5, 10);
		assertFalse(AWSConnection.getS3Connection().doesObjectExist(BUCKET, "nothing-here"));

		AWSConnection.shutdown();
		assertFalse(AWSConnection.isInitialised());
		assertNull(AWSConnection.getS3Connection());
		// Reconnects so the class's other tests still find a connection.
		TestS3.connect();
	}

	@Test
	void job2And3UploadThenDownloadWithMetadata() throws Exception {
		Map<String, String> meta = new HashMap<>();
		meta.put("owner", "Zoë");
		// A null metadata value survives the round trip: the map read back equals this one, null
		// entry included.
		meta.put("empty", null);
		S3Item item = new S3Item(BUCKET, "a/b/c.txt");
		S3Helper.uploadFile(item, TestS3.file("hello"), new S3MetaData(meta), CODER, "text/plain", true);

		// sub/ doesn't exist yet, but the download still writes the file there.
		File local = new File(Files.createTempDirectory("dl").toFile(), "sub/c.txt");
		S3MetaData got = S3Helper.downloadFile(item, local, CODER);
		assertEquals("hello", Files.readString(local.toPath()));
		assertEquals("text/plain", got.getContentType());
		assertEquals(meta, got.getMap());
		// folderExists takes the folder with or without its trailing slash.
		assertTrue(S3Helper.folderExists(BUCKET, "a"));
		assertTrue(S3Helper.folderExists(BUCKET, "a/b/"));

		try (InputStream in = S3Helper.getInputStream(item)) {
			assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void job2FolderMarkersOnlyWhereAsked() throws Exception {
		// Folder markers are switched off for this one upload; the finally clears the property so
		// later tests get the default again.
		System.setProperty(S3Helper.PROP_S3_CREATE_FOLDERS_AS_REQUIRED, "false");
		try {
			S3Helper.uploadFile(new S3Item(BUCKET, "off/x/y.txt"), TestS3.file("y"), null, CODER, null, false);
		} finally {
			System.clearProperty(S3Helper.PROP_S3_CREATE_FOLDERS_AS_REQUIRED);
		}
		assertFalse(S3Helper.folderExists(BUCKET, "off"));
		assertTrue(S3Helper.fileExists(new S3Item(BUCKET, "off/x/y.txt")));

		// The overload with the flags false and true writes no markers, even with the property
		// unset.
		S3Helper.uploadFile(BUCKET, "owner/x/y.txt", TestS3.file("y"), false, true, "text/plain");
		assertFalse(S3Helper.folderExists(BUCKET, "owner/x"));

		// The S3Item overload writes a marker for each level: plain/ and plain/x/.
		S3Helper.uploadFile(new S3Item(BUCKET, "plain/x/y.txt"), TestS3.file("y"), false, "text/plain");
		assertTrue(S3Helper.folderExists(BUCKET, "plain/x"));
		assertTrue(S3Helper.folderExists(BUCKET, "plain"));
	}

	@Test
	void job2StreamUpload() throws Exception {
		S3Item item = new S3Item(BUCKET, "stream/s.txt");
		// A stream of length 0 is refused.
		assertThrows(IllegalArgumentException.class, () -> S3Helper.uploadFile(item,
				new ByteArrayInputStream(new byte[0]), 0, null, CODER, null, false));

		byte[] data = "streamed".getBytes(StandardCharsets.UTF_8);
		S3Helper.uploadFile(item, new ByteArrayInputStream(data), data.length,
				new S3MetaData(Map.of("k", "v")), CODER, "text/plain", false);
		assertEquals(Map.of("k", "v"), S3Helper.getFileDetails(BUCKET, "stream/s.txt", CODER).getMetaData().getMap());
	}
}
