/*
 * Checks AutoScaleManager and InstanceProtectionManager against an AutoScalingStandIn started
 * fresh for each test, with group "web" holding instance i-web. The manager is one shared
 * instance, so every test calls init and @AfterEach shuts it down before the next test. The tests
 * cover protection and the launch hook, calls after shutdown, an instance with no group, the
 * local-dev flag, a retried init and protection shared between jobs.
 */
package com.lanrarix.aws.autoscale;

import static org.junit.jupiter.api.Assertions.*;

import com.lanrarix.stubs.AutoScalingStandIn;

import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AutoScaleTest {
	/**
	 * getInstance returns the same manager every time, so state left by one test would reach the
	 * next one without the shutdown in stop.
	 */
	private static final AutoScaleManager MANAGER = AutoScaleManager.getInstance();
	private AutoScalingStandIn standIn;

	@BeforeAll
	static void credentials() {
		System.setProperty("aws.region", "us-east-1");
		System.setProperty("aws.accessKeyId", "test");
		System.setProperty("aws.secretAccessKey", "test");
	}

	@BeforeEach
	void start() throws Exception {
		standIn = start(0);
	}

	/** The stand-in on the port, the SDK's Auto Scaling endpoint (only) pointed at it. */
	private static AutoScalingStandIn start(int port) throws Exception {
		AutoScalingStandIn standIn = new AutoScalingStandIn(port);
		standIn.addGroup("web", List.of("i-web"), "web-launch-lifecycle-hook");
		// Set on every start, since the port can differ between starts.
		System.setProperty("aws.endpointUrlAutoScaling", standIn.url());
		return standIn;
	}

	@AfterEach
	void stop() {
		// Shut down before the service stops, so the next test's init starts from an uninitialised
		// manager.
		MANAGER.shutdown();
		standIn.stop();
	}

	@Test
	void job13ProtectionAndLaunchHook() {
		MANAGER.init("test", "test", "us-east-1", "i-web", false);
		assertTrue(MANAGER.isInitialised());
		assertEquals("web", MANAGER.getAutoScalingGroupName());

		assertTrue(MANAGER.enableInstanceProtection());
		assertTrue(standIn.isProtected("i-web"));
		assertTrue(MANAGER.disableInstanceProtection());
		assertFalse(standIn.isProtected("i-web"));
		assertTrue(MANAGER.completeLaunchLifecycleActionHook());
		// The recorded entry holds the group, the instance, the hook name and the CONTINUE result,
		// so the hook was completed for i-web in web.
		assertEquals(List.of("web i-web web-launch-lifecycle-hook CONTINUE"), standIn.completedActions());

		MANAGER.shutdown();
		// After shutdown every call answers false instead of reaching the service.
		assertFalse(MANAGER.enableInstanceProtection());
		assertFalse(MANAGER.disableInstanceProtection());
		assertFalse(MANAGER.completeLaunchLifecycleActionHook());
	}

	@Test
	void job13LaunchHookUsesTheConfiguredKeyAndRegion() {
		MANAGER.init("hook-key", "hook-secret", "eu-west-1", "i-web", false);
		assertTrue(MANAGER.completeLaunchLifecycleActionHook());
		// Each signed call records the key id and region it was signed with, so both calls used
		// hook-key and eu-west-1 rather than the test and us-east-1 system properties.
		assertEquals(List.of("DescribeAutoScalingInstances hook-key eu-west-1",
				"CompleteLifecycleAction hook-key eu-west-1"), standIn.signedActions());
	}

	@Test
	void job13NoGroupAndLocalDev() {
		// i-lonely belongs to no group: init still counts as done, but every call returns false.
		MANAGER.init("", null, "us-east-1", "i-lonely", false);
		assertTrue(MANAGER.isInitialised());
		assertFalse(MANAGER.enableInstanceProtection());
		assertFalse(MANAGER.disableInstanceProtection());
		assertFalse(MANAGER.completeLaunchLifecycleActionHook());
		MANAGER.shutdown();

		MANAGER.init("test", "test", "us-east-1", "i-web", true);
		assertTrue(MANAGER.isInitialised());
		assertFalse(MANAGER.enableInstanceProtection());
		assertFalse(MANAGER.disableInstanceProtection());
		assertFalse(MANAGER.completeLaunchLifecycleActionHook());
		// There is one DescribeAutoScalingInstances across both inits, made for i-lonely, so the
		// init with the last flag true made no call to the service.
		assertEquals(List.of("DescribeAutoScalingInstances"), standIn.actions());
	}

	@Test
	void job13InitRetriedOnceTheServiceAnswers() throws Exception {
		int port;
		// Takes a free port and closes it, leaving nothing listening there, so this init fails and
		// the manager stays uninitialised.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("aws.endpointUrlAutoScaling", "http://127.0.0.1:" + port);
		MANAGER.init("test", "test", "us-east-1", "i-web", false);
		assertFalse(MANAGER.isInitialised());

		standIn.stop();
		standIn = start(port);
		// A later init on the same manager succeeds once the service answers on that port.
		MANAGER.init("test", "test", "us-east-1", "i-web", false);
		assertTrue(MANAGER.isInitialised());
		assertTrue(MANAGER.enableInstanceProtection());
	}

	@Test
	void job14ProtectionKeptWhileAnyJobRuns() {
		MANAGER.init("test", "test", "us-east-1", "i-web", false);
		assertTrue(InstanceProtectionManager.enableInstanceProtection("A", "first"));
		assertTrue(InstanceProtectionManager.enableInstanceProtection("B", "second"));
		// Protection is set once for the first job; the second job adds no SetInstanceProtection
		// call.
		assertEquals(1, standIn.actions().stream().filter("SetInstanceProtection"::equals).count());

		// Releasing A returns false and keeps protection while B still runs; releasing the last
		// job turns protection off and returns true.
		assertFalse(InstanceProtectionManager.disableInstanceProtection("A"));
		assertTrue(standIn.isProtected("i-web"));
		assertTrue(InstanceProtectionManager.disableInstanceProtection("B"));
		assertFalse(standIn.isProtected("i-web"));
	}
}
