package com.lanrarix.aws.s3;

import static com.lanrarix.aws.s3.TestS3.BUCKET;
import static org.junit.jupiter.api.Assertions.*;

import com.lanrarix.stubs.BucketEncryptionStandIn;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.BucketVersioningStatus;
import software.amazon.awssdk.services.s3.model.Delete;
import software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import software.amazon.awssdk.services.s3.model.DeletedObject;
import software.amazon.awssdk.services.s3.model.ObjectCannedACL;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Object;

class PoolAndReliabilityTest {

	@BeforeAll
	static void connect() {
		// Starts the mock and sets the aws.* system properties (region, keys, S3 endpoint), which
		// the plain S3Client builders in the job11 tests rely on to reach the mock.
		TestS3.connect();
		// read when AWSPooledConnection loads: a pool smaller than the callers below
		System.setProperty("aws.connection.pool.initialSize", "2");
		AWSPooledConnection.init("test", "test", 3, 1, 5);
	}

	/**
	 * The stream is closed through try-with-resources whether the read succeeds or throws, so
	 * callers never leave a response stream open.
	 */
	private static String read(InputStream in) throws Exception {
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void job10PooledCalls() throws Exception {
		assertTrue(AWSPooledConnection.isInitialised());
		AWSPooledConnection.putObject(PutObjectRequest.builder().bucket(BUCKET).key("pool/a.txt").build(), TestS3.file("a"));
		AWSPooledConnection.putObject(BUCKET, "pool/b.txt", TestS3.file("b"));
		AWSPooledConnection.putObject(BUCKET, "pool/c.txt", new ByteArrayInputStream(new byte[] {'c'}), 1, Map.of("k", "v"));
		assertEquals("a", read(AWSPooledConnection.getObject(BUCKET, "pool/a.txt")));
		assertEquals(Map.of("k", "v"), AWSPooledConnection.getObjectMetadata(BUCKET, "pool/c.txt").metadata());

		AWSPooledConnection.copyObject(BUCKET, "pool/b.txt", BUCKET, "pool/d.txt");
		AWSPooledConnection.deleteObject(BUCKET, "pool/b.txt");
		// S3 lists keys in ascending order, so after b.txt is copied to d.txt and deleted the
		// prefix holds exactly a, c and d in that order.
		List<String> keys = new ArrayList<>();
		for (S3Object o : AWSPooledConnection.listObjects(BUCKET, "pool/").contents()) {
			keys.add(o.key());
		}
		assertEquals(List.of("pool/a.txt", "pool/c.txt", "pool/d.txt"), keys);
		// The narrower prefix "pool/d" matches only d.txt, which checks that a full request keeps
		// its prefix.
		assertEquals(1, AWSPooledConnection.listObjects(software.amazon.awssdk.services.s3.model.ListObjectsV2Request
				.builder().bucket(BUCKET).prefix("pool/d").build()).contents().size());

		// The URL is read with a plain URL stream, outside the SDK; d.txt is the copy of b.txt,
		// hence the expected "b".
		URL url = AWSPooledConnection.generatePresignedUrl(BUCKET, "pool/d.txt", new Date(System.currentTimeMillis() + 60000));
		assertEquals("b", read(url.openStream()));

		// Restarting with the same settings must leave the pool initialised for the tests that
		// follow.
		AWSPooledConnection.restart("test", "test", 3, 1, 5);
		assertTrue(AWSPooledConnection.isInitialised());
	}

	@Test
	void job10MoreCallersThanConnectionsAllFinish() throws Exception {
		AWSPooledConnection.putObject(BUCKET, "pool/shared.txt", TestS3.file("s"));
		// Six callers share two pooled connections and each makes a failing call and then a read,
		// so all six finish within the 20-second waits only if every call, the failing one
		// included, hands its connection back.
		ExecutorService callers = Executors.newFixedThreadPool(6);
		List<Future<String>> results = new ArrayList<>();
		for (int i = 0; i < 6; i++) {
			results.add(callers.submit(() -> {
				// a failing call must give its connection back as well
				assertThrows(S3ReliabilityLayer.S3NotFoundException.class,
						() -> AWSPooledConnection.getObjectMetadata(BUCKET, "pool/none.txt"));
				// The shared object is written before any caller starts, so every caller expects
				// "s".
				return read(AWSPooledConnection.getObject(BUCKET, "pool/shared.txt"));
			}));
		}
		for (Future<String> result : results) {
			assertEquals("s", result.get(20, TimeUnit.SECONDS));
		}
		callers.shutdown();
	}

	/** An expiry that, read inside generatePresignedUrl, holds the call until go is true. */
	private static Date heldExpiry(CountDownLatch inside, BooleanSupplier go) {
		return new Date(System.currentTimeMillis() + 60000) {
			@Override
			public long getTime() {
				// Counted down before the spin, so the test thread learns the call has reached the
				// expiry while it holds its connection.
				inside.countDown();
				while (!go.getAsBoolean()) {
					Thread.onSpinWait();
				}
				// Once released, the call gets the real expiry, one minute ahead.
				return super.getTime();
			}
		};
	}

	@Test
	void job10CallsCancelledOrRestartedUnderwayGiveTheirConnectionsBack() throws Exception {
		// One thread runs the held calls one after another; ThreadPoolExecutor clears the
		// interrupt a cancel leaves before starting its next task, so the next held call spins
		// again instead of returning at once.
		ExecutorService caller = Executors.newSingleThreadExecutor();
		// the pool holds 2: each caller is interrupted while it holds a connection
		for (int i = 0; i < 2; i++) {
			CountDownLatch inside = new CountDownLatch(1);
			// Here the spin ends only when the worker thread is interrupted, which cancel(true)
			// below does.
			Date expiry = heldExpiry(inside, () -> Thread.currentThread().isInterrupted());
			Future<URL> call = caller.submit(() -> AWSPooledConnection.generatePresignedUrl(BUCKET, "pool/x.txt", expiry));
			assertTrue(inside.await(10, TimeUnit.SECONDS));
			call.cancel(true);
		}
		// After two cancelled calls on a pool of two, this third call gets a connection only if
		// both cancelled calls returned theirs.
		assertNotNull(caller.submit(() -> AWSPooledConnection.generatePresignedUrl(BUCKET, "pool/x.txt",
				new Date(System.currentTimeMillis() + 60000))).get(10, TimeUnit.SECONDS));

		// a restart while a call holds a connection of the old pool
		CountDownLatch inside = new CountDownLatch(1);
		// restarted turns true only after restart returns, so the held call finishes on a
		// connection of the replaced pool and must still produce a URL.
		AtomicBoolean restarted = new AtomicBoolean();
		Date expiry = heldExpiry(inside, restarted::get);
		Future<URL> call = caller.submit(() -> AWSPooledConnection.generatePresignedUrl(BUCKET, "pool/x.txt", expiry));
		assertTrue(inside.await(10, TimeUnit.SECONDS));
		AWSPooledConnection.restart("test", "test", 3, 1, 5);
		restarted.set(true);
		assertNotNull(call.get(10, TimeUnit.SECONDS));
		caller.shutdown();
	}

	@Test
	void job11NotFoundAtOnceAndFailureAfterRetries() throws Exception {
		// Built without endpoint settings, this client takes its region, keys and the mock's
		// endpoint from the system properties TestS3 set.
		S3Client client = S3Client.builder().forcePathStyle(true).build();
		// 5000 and 5001 stand where the shared connection has its 1 and 5 millisecond backoffs, so
		// any backoff before the not-found error would break the 3-second bound below.
		S3ReliabilityLayer slow = new S3ReliabilityLayer(client, 3, 5000, 5001);
		long start = System.nanoTime();
		assertThrows(S3ReliabilityLayer.S3NotFoundException.class, () -> slow.getObject(BUCKET, "none.txt"));
		assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(3), "no backoff before a 404");

		// Binding port 0 and closing the socket again yields a port nobody listens on, so every
		// request to it is refused.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		S3Client dead = S3Client.builder().forcePathStyle(true).endpointOverride(URI.create("http://127.0.0.1:" + port)).build();
		// With 1 and 3 millisecond backoffs the retries end quickly, and the layer must give up
		// with AmazonFailedException rather than a not-found error.
		S3ReliabilityLayer layer = new S3ReliabilityLayer(dead, 2, 1, 3);
		assertThrows(S3ReliabilityLayer.AmazonFailedException.class, () -> layer.doesObjectExist(BUCKET, "x"));
	}

	@Test
	void job11ObjectAndBucketCalls() throws Exception {
		S3ReliabilityLayer s3 = AWSConnection.getS3Connection();
		s3.putObject(BUCKET, "rel/a.txt", TestS3.file("a"));
		s3.putObject(BUCKET, "rel/b.txt", TestS3.file("b"));
		assertTrue(s3.doesObjectExist(BUCKET, "rel/a.txt"));
		// A missing key must give false, not a not-found exception.
		assertFalse(s3.doesObjectExist(BUCKET, "rel/none.txt"));
		s3.setObjectAcl(BUCKET, "rel/a.txt", ObjectCannedACL.PUBLIC_READ);
		// REGION is the one TestS3 put in aws.region and handed to the shared connection.
		assertEquals(TestS3.REGION, s3.getBucketLocation(BUCKET));

		URL url = s3.generatePresignedUrl(BUCKET, "rel/a.txt", new Date(System.currentTimeMillis() + 60000));
		assertEquals("a", read(url.openStream()));

		List<ObjectIdentifier> ids = List.of(ObjectIdentifier.builder().key("rel/a.txt").build(),
				ObjectIdentifier.builder().key("rel/b.txt").build());
		List<String> deleted = new ArrayList<>();
		for (DeletedObject d : s3.deleteObjects(DeleteObjectsRequest.builder().bucket(BUCKET)
				.delete(Delete.builder().objects(ids).build()).build()).deleted()) {
			deleted.add(d.key());
		}
		// The test expects the mock to report both deletions in request order.
		assertEquals(List.of("rel/a.txt", "rel/b.txt"), deleted);
		assertFalse(s3.doesObjectExist(BUCKET, "rel/a.txt"));
	}

	@Test
	void job11BucketVersioning() throws Exception {
		// The mock is seeded only with BUCKET and OTHER, so this bucket is created here through a
		// raw client; a new bucket starts unversioned.
		S3Client client = S3Client.builder().forcePathStyle(true).build();
		client.createBucket(b -> b.bucket("versioned"));
		S3ReliabilityLayer s3 = AWSConnection.getS3Connection();
		assertFalse(s3.isBucketVersioningEnabled("versioned"));
		client.putBucketVersioning(b -> b.bucket("versioned")
				.versioningConfiguration(v -> v.status(BucketVersioningStatus.ENABLED)));
		assertTrue(s3.isBucketVersioningEnabled("versioned"));
	}

	@Test
	void job11BucketEncryption() throws Exception {
		BucketEncryptionStandIn standIn = new BucketEncryptionStandIn();
		try {
			standIn.setEncryption("secure", "AES256");
			S3Client client = S3Client.builder().forcePathStyle(true).endpointOverride(URI.create(standIn.url())).build();
			S3ReliabilityLayer s3 = new S3ReliabilityLayer(client, 2, 1, 3);
			assertTrue(s3.isBucketEncryptionEnabled("secure"));
			assertFalse(s3.isBucketEncryptionEnabled("plain"));
		} finally {
			standIn.stop();
		}
	}
}
