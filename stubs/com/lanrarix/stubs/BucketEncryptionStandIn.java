/*
 * STAND-IN for S3's bucket default-encryption call (GetBucketEncryption), which S3Mock does not
 * implement. Test-only: an HTTP server on 127.0.0.1 that answers GET /{bucket}?encryption from the
 * configurations its caller sets, and refuses every other request.
 */
package com.lanrarix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BucketEncryptionStandIn {
	private final HttpServer server;
	/** bucket to its default SSE algorithm, such as "AES256" or "aws:kms" */
	private final Map<String, String> algorithms = new ConcurrentHashMap<>();

	public BucketEncryptionStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void setEncryption(String bucket, String algorithm) {
		algorithms.put(bucket, algorithm);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String bucket = exchange.getRequestURI().getPath().replaceAll("^/|/$", "");
		String query = exchange.getRequestURI().getQuery();
		if (!"GET".equals(exchange.getRequestMethod()) || query == null || !query.startsWith("encryption")
				|| bucket.isEmpty() || bucket.contains("/")) {
			reply(exchange, 501, error("NotImplemented", "Only GetBucketEncryption is served here", bucket));
			return;
		}
		// Any bucket without a set algorithm gets ServerSideEncryptionConfigurationNotFoundError,
		// even one that does not exist, where S3 would answer NoSuchBucket; request signatures are
		// not checked either.
		String algorithm = algorithms.get(bucket);
		if (algorithm == null) {
			reply(exchange, 404, error("ServerSideEncryptionConfigurationNotFoundError",
					"The server side encryption configuration was not found", bucket));
		} else {
			reply(exchange, 200, "<ServerSideEncryptionConfiguration xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
					+ "<Rule><ApplyServerSideEncryptionByDefault><SSEAlgorithm>" + algorithm
					+ "</SSEAlgorithm></ApplyServerSideEncryptionByDefault></Rule></ServerSideEncryptionConfiguration>");
		}
	}

	private static String error(String code, String message, String bucket) {
		return "<Error><Code>" + code + "</Code><Message>" + message + "</Message><BucketName>" + bucket
				+ "</BucketName></Error>";
	}

	private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
