/*
 * Runs the library's S3 and Auto Scaling calls end to end against an in-process S3MockApplication
 * and an AutoScalingStandIn, printing each result. The S3 part uploads two reports with metadata,
 * lists them, copies their folder, downloads one copy and deletes the copies. The Auto Scaling
 * part looks up the instance's group, turns protection on and off for one job and completes the
 * launch hook. AWSConnection and S3ParallelOMDFetcher are initialised before the first S3 call,
 * and everything started is shut down at the end, with the two servers stopped last.
 */
package com.lanrarix.example;

import com.adobe.testing.s3mock.S3MockApplication;
import com.lanrarix.aws.autoscale.AutoScaleManager;
import com.lanrarix.aws.autoscale.InstanceProtectionManager;
import com.lanrarix.aws.s3.AWSConnection;
import com.lanrarix.aws.s3.FromToListElement;
import com.lanrarix.aws.s3.S3Helper;
import com.lanrarix.aws.s3.S3Item;
import com.lanrarix.aws.s3.S3ListItem;
import com.lanrarix.aws.s3.S3MetaData;
import com.lanrarix.aws.s3.S3ParallelOMDFetcher;
import com.lanrarix.stubs.AutoScalingStandIn;
import com.lanrarix.util.DataCoder;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The caller's part, as a web service would do it, against S3Mock and the Auto Scaling stand-in on
 * 127.0.0.1. Run with the command in the README.
 */
public class Example {

	/** The caller's own coder for metadata values. */
	static final DataCoder CODER = new DataCoder() {
		@Override
		public String encode(String value) {
			// Metadata values are URL-encoded in UTF-8, so "Zoë Ann" is stored as "Zo%C3%AB+Ann".
			return URLEncoder.encode(value, StandardCharsets.UTF_8);
		}

		@Override
		public String decode(String value) {
			// Reverses encode, turning "Zo%C3%AB+Ann" back into "Zoë Ann" when metadata is listed
			// or downloaded.
			return URLDecoder.decode(value, StandardCharsets.UTF_8);
		}
	};

	public static void main(String[] args) throws Exception {
		// Port 0 lets S3Mock pick free ports, which getHttpPort reads back below; the bucket
		// "files" exists from the start.
		S3MockApplication s3 = S3MockApplication.start(new HashMap<>(Map.of("http.port", 0, "server.port", 0,
				"com.adobe.testing.s3mock.store.initial-buckets", "files", "silent", true)));
		AutoScalingStandIn autoScaling = new AutoScalingStandIn(0);
		// The instance id must match the one given to AutoScaleManager.init below, or no group is
		// found for it.
		autoScaling.addGroup("web", List.of("i-0example"), "web-launch-lifecycle-hook");
		System.setProperty("aws.region", "us-east-1");
		System.setProperty("aws.accessKeyId", "example");
		System.setProperty("aws.secretAccessKey", "example");
		// Points the SDK's Auto Scaling endpoint at the AutoScalingStandIn; S3 gets its endpoint
		// through AWSConnection.init instead.
		System.setProperty("aws.endpointUrlAutoScaling", autoScaling.url());

		AWSConnection.init("example", "example", 3, 10, 100, "http://127.0.0.1:" + s3.getHttpPort(), "us-east-1", true, 10);
		// listFiles refuses to run before this init, throwing an IllegalStateException.
		S3ParallelOMDFetcher.init(2, 2, 4, 30, true);

		for (String name : new String[] {"q1.txt", "q2.txt"}) {
			File file = File.createTempFile("example", ".txt");
			Files.writeString(file.toPath(), "Report " + name);
			S3Helper.uploadFile(new S3Item("files", "reports/" + name), file,
					new S3MetaData(Map.of("author", "Zoë Ann", "title", "Quarter " + name)), CODER, "text/plain", false);
			System.out.println("uploaded reports/" + name);
		}

		// Keys come back relative to the prefix, so this prints q1.txt and q2.txt, each with its
		// decoded metadata.
		for (S3ListItem item : S3Helper.listFiles("files", "reports/", false, CODER, null).getItems()) {
			System.out.println("listed " + item.getKey() + " " + item.getSize() + " bytes " + item.getMetaData().getMap());
		}

		// The target "copy" doesn't exist yet, so reports/q1.txt becomes copy/q1.txt rather than
		// copy/reports/q1.txt.
		for (FromToListElement copied : S3Helper.copyFiles("files", "reports", null, "files", "copy")) {
			System.out.println("copied " + copied.getFromPath() + " -> " + copied.getToPath());
		}

		File local = File.createTempFile("download", ".txt");
		S3MetaData metaData = S3Helper.downloadFile(new S3Item("files", "copy/q1.txt"), local, CODER);
		System.out.println("downloaded copy/q1.txt: \"" + Files.readString(local.toPath()) + "\" " + metaData.getMap());

		// Recursive, so the whole copy folder goes; the deleted keys are printed.
		System.out.println("deleted " + Arrays.toString(S3Helper.deletePath(new S3Item("files", "copy"), true)));

		// An empty key and a null secret, as in the tests; the group is still found because
		// i-0example was added to "web" above.
		AutoScaleManager.getInstance().init("", null, "us-east-1", "i-0example", false);
		System.out.println("auto scaling group: " + AutoScaleManager.getInstance().getAutoScalingGroupName());
		System.out.println("protection on for job-1: " + InstanceProtectionManager.enableInstanceProtection("job-1", "nightly report"));
		System.out.println("protected: " + autoScaling.isProtected("i-0example"));
		// Returns true because job-1 was the only job holding protection.
		System.out.println("protection off after job-1: " + InstanceProtectionManager.disableInstanceProtection("job-1"));
		System.out.println("launch hook completed: " + AutoScaleManager.getInstance().completeLaunchLifecycleActionHook());

		AutoScaleManager.getInstance().shutdown();
		S3ParallelOMDFetcher.shutdown();
		AWSConnection.shutdown();
		autoScaling.stop();
		s3.stop();
	}
}
