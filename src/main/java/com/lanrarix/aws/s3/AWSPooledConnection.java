/*
 * Spreads S3 calls across a fixed pool of S3ReliabilityLayer objects, each with its own S3Client
 * built from a static access key pair. Each static operation borrows a connection from the bounded
 * queue, blocking while all are in use, delegates the call, and puts the connection back in
 * finally. init fills the pool once, shutdown drops it, and restart does both. The pool size is
 * read from DMProperties when the class loads and defaults to 20.
 */
package com.lanrarix.aws.s3;

import com.lanrarix.util.DMProperties;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;

public class AWSPooledConnection {
	private static final Logger log = LogManager.getLogger(AWSConnection.class);
	private static AWSPooledConnection INSTANCE;

	/**
	 * Sets both the queue capacity and the number of clients built. It is read once, so a changed
	 * property takes effect only in a new JVM.
	 */
	private static final int POOL_SIZE = 
		DMProperties.getInt("aws.connection.pool.initialSize", 20);
	
	/**
	 * Wraps an interrupt that happens while the pool is being filled. init logs it as fatal.
	 */
	private static class InitFailedException extends Exception {
		private InitFailedException(String message, Throwable cause) {
			super(message , cause);
		}
	}
	/**
	 * Holds the idle connections. It is full right after construction, and take blocks while it is
	 * empty.
	 */
	private final ArrayBlockingQueue<S3ReliabilityLayer> s3ConnectionPool;

	private AWSPooledConnection(String accessKey, String privateKey,
			int s3MaxRetries, long s3MinBackoff, long s3MaxBackoff)
			throws S3ReliabilityLayer.S3InterfacingException, InitFailedException {
		log.info("Creating connection pool to AWS size:" + POOL_SIZE);
		s3ConnectionPool = new ArrayBlockingQueue<S3ReliabilityLayer>(
			POOL_SIZE);
		try {
			// Each client gets only the static key pair. Region and endpoint come from the SDK
			// default resolution, and the retry and backoff settings go to S3ReliabilityLayer.
			for (int i=0; i<POOL_SIZE; i++) {
				S3Client s3Client = S3Client.builder().credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, privateKey))).build();

				// The loop adds exactly POOL_SIZE items to a queue of that capacity, so put never
				// waits for space. It can still throw InterruptedException if the thread is
				// interrupted.
				s3ConnectionPool.put(new S3ReliabilityLayer(s3Client,
					s3MaxRetries, s3MinBackoff, s3MaxBackoff));
			}
		} catch (InterruptedException e) {
			throw new InitFailedException("Interrupted while populating pool", e);
		}
		log.info("Creating connection pool complete");
	}

	/**
	 * take waits with no timeout. The warning fires when the borrowed connection was the last idle
	 * one. With a size of 20, the 20th concurrent borrower logs it and the 21st blocks until a
	 * put.
	 */
	private S3ReliabilityLayer get() throws S3ReliabilityLayer.S3InterfacingException {
		try {
			S3ReliabilityLayer conn = s3ConnectionPool.take();
			if (s3ConnectionPool.isEmpty()) {
				log.warn("AWS Pool is at capacity (" + POOL_SIZE + ")");
			}
			return conn;
		} catch (InterruptedException e) {
			log.error("Interrupted getting aws connection", e);
			// On interrupt the flag is set again and the caller gets S3InterfacingException.
			Thread.currentThread().interrupt();
			throw new S3ReliabilityLayer.S3InterfacingException(e);
		}
	}

	private void put(S3ReliabilityLayer conn) {
		// ArrayBlockingQueue rejects null, so a null connection is dropped here.
		if (conn != null) {
			try {
				s3ConnectionPool.put(conn);
			} catch (InterruptedException e) {
				log.error("Interrupted getting aws connection", e);
				// put gave up before queueing, as the interrupt flag was set. offer never waits, and
				// the pool always has room for a connection taken from it.
				s3ConnectionPool.offer(conn);
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Builds the pool only while none exists. On failure the error is logged as fatal and INSTANCE
	 * stays null.
	 */
	public synchronized static void init(String accessKey, String privateKey,
			int s3MaxRetries, long s3MinBackoff, long s3MaxBackoff) {
		if (INSTANCE == null) {
			try {
				INSTANCE = new AWSPooledConnection(accessKey, privateKey,
						s3MaxRetries, s3MinBackoff, s3MaxBackoff);
			} catch (S3ReliabilityLayer.S3InterfacingException e) {
				log.fatal("Unable to instantiate the S3 Connection", e);
			} catch (InitFailedException e) {
				log.fatal(e);
			}
		}
	}

	/**
	 * Only drops the reference. Connections still on loan go back to the old pool, because each
	 * operation holds that pool in a local variable.
	 */
	public synchronized static void shutdown() {
		log.info("Shutdown");
		if (INSTANCE != null) {
			INSTANCE = null;
		}
	}

	public synchronized static boolean isInitialised() {
		return (INSTANCE != null);
	}

	public synchronized static void restart(String accessKey,
			String privateKey, int s3MaxRetries, long s3MinBackoff, long s3MaxBackoff) {
		shutdown();
		init(accessKey, privateKey, s3MaxRetries, s3MinBackoff, s3MaxBackoff);
	}

	public static void copyObject(String sourceBucketName, String sourceKey,
			String destinationBucketName, String destinationKey)
			throws S3ReliabilityLayer.S3NotFoundException, S3ReliabilityLayer.S3InterfacingException,
			S3ReliabilityLayer.AmazonFailedException {
		// The connection is returned in finally, so it goes back to the pool even when the S3 call
		// throws. It goes back to the pool it came from, even if a restart or shutdown has since
		// replaced INSTANCE.
		AWSPooledConnection pool = INSTANCE;
		S3ReliabilityLayer con = pool.get();
		try {
			con.copyObject(sourceBucketName, sourceKey,
					destinationBucketName, destinationKey);
		} finally {
			pool.put(con);
		}
	}

	public static void deleteObject(String bucketName, String key)
			throws S3ReliabilityLayer.S3InterfacingException, S3ReliabilityLayer.AmazonFailedException {
		AWSPooledConnection pool = INSTANCE;
		S3ReliabilityLayer con = pool.get();
		try {
			con.deleteObject(bucketName, key);
		} finally {
			pool.put(con);
		}
	}

	/**
	 * The URL is computed before finally runs, so the connection is back in the pool before the
	 * caller gets the result.
	 */
	public static URL generatePresignedUrl(String bucketName, String key,
			Date expiration) throws S3ReliabilityLayer.AmazonFailedException, S3ReliabilityLayer.S3InterfacingException {
		AWSPooledConnection pool = INSTANCE;
		S3ReliabilityLayer con = pool.get();
		try {
			return con.generatePresignedUrl(bucketName, key, expiration);
		} finally {
			pool.put(con);
		}
	}

	/**
	 * The stream is returned after the connection has gone back to the pool. Another thread may
	 * therefore use the same S3ReliabilityLayer while the caller is still reading.
	 */
	public static ResponseInputStream<GetObjectResponse> getObject(
			String bucketName, String key) throws S3ReliabilityLayer.AmazonFailedException, 
			S3ReliabilityLayer.S3InterfacingException, S3ReliabilityLayer.S3NotFoundException,
			S3ReliabilityLayer.S3NoPermissionException {
		AWSPooledConnection pool = INSTANCE;
		S3ReliabilityLayer con = pool.get();
		try {
			return con.getObject(bucketName, key);
		} finally {
			pool.put(con);
		}
	}

	public static HeadObjectResponse getObjectMetadata(String bucketName,
			String key) throws S3ReliabilityLayer.AmazonFailedException, S3ReliabilityLayer.S3InterfacingException {
		AWSPooledConnection pool = INSTANCE;
		S3ReliabilityLayer con = pool.get();
		try {
			return con.getObjectMetadata(bucketName, key);
		} finally {
			pool.put(con);
		}
	}

	/**
	 * Passes the caller's request unchanged to the borrowed connection, and follows the same
	 * borrow-and-return pattern as copyObject.
	 */
	public static ListObjectsV2Response listObjects(ListObjectsV2Request lor)
			throws S3ReliabilityLayer.AmazonFailedException, S3ReliabilityLayer.S3InterfacingException {
		AWSPooledConnection pool = INSTANCE;
		S3ReliabilityLayer con = pool.get();
		try {
			return con.listObjects(lor);
		} finally {
			pool.put(con);
		}
	}

	public static ListObjectsV2Response listObjects(String bucketName,
			String prefix) throws S3ReliabilityLayer.AmazonFailedException, S3ReliabilityLayer.S3InterfacingException {
		AWSPooledConnection pool = INSTANCE;
		S3ReliabilityLayer con = pool.get();
		try {
			return con.listObjects(bucketName, prefix);
		} finally {
			pool.put(con);
		}
	}

	/**
	 * The request and file are passed unchanged to the borrowed connection, and the connection is
	 * returned even if the upload throws.
	 */
	public static PutObjectResponse putObject(PutObjectRequest request, File file)
			throws S3ReliabilityLayer.S3InterfacingException, S3ReliabilityLayer.AmazonFailedException {
		AWSPooledConnection pool = INSTANCE;
		S3ReliabilityLayer con = pool.get();
		try {
			return con.putObject(request, file);
		} finally {
			pool.put(con);
		}
	}

	public static PutObjectResponse putObject(String bucketName, String key,
			File file) throws S3ReliabilityLayer.S3InterfacingException, S3ReliabilityLayer.AmazonFailedException {
		AWSPooledConnection pool = INSTANCE;
		S3ReliabilityLayer con = pool.get();
		try {
			return con.putObject(bucketName, key, file);
		} finally {
			pool.put(con);
		}
	}

	/**
	 * contentLength and metadata pass straight through. The input stream is consumed while the
	 * connection is on loan.
	 */
	public static PutObjectResponse putObject(String bucketName, String key,
			InputStream input, long contentLength, Map<String, String> metadata)
			throws S3ReliabilityLayer.S3InterfacingException, S3ReliabilityLayer.AmazonFailedException {
		AWSPooledConnection pool = INSTANCE;
		S3ReliabilityLayer con = pool.get();
		try {
			return con.putObject(bucketName, key, input,
					contentLength, metadata);
		} finally {
			pool.put(con);
		}
	}
}
