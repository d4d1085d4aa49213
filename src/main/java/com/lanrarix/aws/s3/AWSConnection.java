/*
 * Holds one process-wide S3ReliabilityLayer that wraps an S3Client built from credentials, an
 * optional endpoint URL, region, path-style flag and connection limit. init builds it only while
 * none exists, restart discards it and builds again, and getS3Connection hands it out. A
 * construction failure is logged as fatal, which leaves the holder empty.
 */
package com.lanrarix.aws.s3;

import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.net.URI;
import java.net.URISyntaxException;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.S3Configuration;

public class AWSConnection {
	private static final Logger log = LogManager.getLogger(AWSConnection.class);
	/**
	 * Null means not initialised. It is written only inside the class-locked static methods, while
	 * getS3Connection reads it without the lock.
	 */
	private static AWSConnection INSTANCE;

	private final S3ReliabilityLayer s3Connection;

	private AWSConnection(String accessKey, String privateKey,
			int s3MaxRetries, long s3MinBackoff, long s3MaxBackoff, String url, String region, Boolean pathStyleAccess, int maxHttpConnections)
			throws S3ReliabilityLayer.S3InterfacingException {
		// Path-style access is set only when the flag is non-null, so null keeps the SDK default.
		S3Configuration.Builder s3ConfigurationBuilder = S3Configuration.builder().useArnRegionEnabled(true);
		if(pathStyleAccess != null){
			s3ConfigurationBuilder.pathStyleAccessEnabled(pathStyleAccess);
		}

		// Cross-region access lets the client reach buckets outside the configured region.
		S3ClientBuilder s3ClientBuilder= S3Client.builder()
					.serviceConfiguration(s3ConfigurationBuilder.build())
					.crossRegionAccessEnabled(true);

		// if accessKey has not been configured, then assume we are running on an AWS
		// instance with an IAM role and use that to authenticate, otherwise use
		// the key + secret passed in
		if (StringUtilities.isEmpty(accessKey)) {
			AwsCredentialsProvider awsCredsPrv = DefaultCredentialsProvider.builder().build();
			log.info("Using AWS credentials provider:" + awsCredsPrv.getClass());
			s3ClientBuilder.credentialsProvider(awsCredsPrv);
		} else {
			log.info("Using AWSStaticCredentialsProvider provider");
			s3ClientBuilder.credentialsProvider(
					StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, privateKey)));
		}

		// A null url keeps the standard S3 endpoint. A malformed url raises
		// S3InterfacingException, which init logs, leaving INSTANCE null.
		if(url != null) {
			try {
				s3ClientBuilder.endpointOverride(new URI(url));
			} catch (URISyntaxException e) {
				throw new S3ReliabilityLayer.S3InterfacingException(e);
			}
		}
		// The short init overload passes a null region, so the SDK default region lookup applies.
		if(!StringUtilities.isEmpty(region)) {
			s3ClientBuilder.region(Region.of(region));
		}

		ApacheHttpClient.Builder httpClientBuilder = null;

		// A value of 0 or below keeps the SDK default HTTP client. For example, 50 gives an Apache
		// client with a pool of 50 connections.
		if(maxHttpConnections > 0) {
			// Requests that can't be serviced immediately block until another connection is
			// freed and available. Applications with large request volumes sometimes need
			// to increase this setting to avoid these blocked requests and timeouts
			httpClientBuilder = ApacheHttpClient.builder();
			httpClientBuilder.maxConnections(maxHttpConnections);
		}

		if (httpClientBuilder != null) {
			s3ClientBuilder.httpClientBuilder(httpClientBuilder);
		}
			
		S3Client s3Client = s3ClientBuilder.build();
		s3Connection = new S3ReliabilityLayer(s3Client, s3MaxRetries,
				s3MinBackoff, s3MaxBackoff);
	}

	public synchronized static void init(String accessKey, String privateKey,
			int s3MaxRetries, long s3MinBackoff, long s3MaxBackoff, int maxHttpConnections) {
		init(accessKey, privateKey, s3MaxRetries, s3MinBackoff, s3MaxBackoff, null, null, null, maxHttpConnections);
	}

	public synchronized static void init(String accessKey, String privateKey,
			int s3MaxRetries, long s3MinBackoff, long s3MaxBackoff, String url, String region, Boolean pathStyleAccess, int maxHttpConnections) {
		// Only the first call that builds successfully has any effect. Later calls with different
		// settings are ignored until shutdown.
		if (INSTANCE == null) {
			try {
				INSTANCE = new AWSConnection(accessKey, privateKey,
						s3MaxRetries, s3MinBackoff, s3MaxBackoff, url, region, pathStyleAccess, maxHttpConnections);
			} catch (S3ReliabilityLayer.S3InterfacingException e) {
				log.fatal("Unable to instantiate the S3 Connection", e);
			}
		}
	}

	public synchronized static void shutdown() {
		if (INSTANCE != null) {
			INSTANCE = null;
		}
	}

	public synchronized static boolean isInitialised() {
		return (INSTANCE != null);
	}

	/**
	 * Goes through the short overload, so the rebuilt client uses the default endpoint, region and
	 * path-style setting. maxHttpConnections must be non-null, because intValue is called on it.
	 */
	public synchronized static void restart(String accessKey,
			String privateKey, int s3MaxRetries, long s3MinBackoff, long s3MaxBackoff,
			Integer maxHttpConnections) {
		shutdown();
		init(accessKey, privateKey, s3MaxRetries, s3MinBackoff, s3MaxBackoff, maxHttpConnections.intValue());
	}

	/**
	 * Returns null before init, after shutdown, or when init failed.
	 */
	public static S3ReliabilityLayer getS3Connection() {
		return INSTANCE == null ? null : INSTANCE.s3Connection;
	}
}
