/*
 * Works out at startup whether this EC2 instance belongs to an AWS auto scaling group, then lets
 * callers switch its scale-in protection or complete its launch lifecycle hook. init sends one
 * DescribeAutoScalingInstances request for the given instance ID and records the group name from
 * the reply. Each later operation builds a short-lived client from the shared static builder and
 * closes it after the one request. The public operations return false, after logging a warning,
 * until init has succeeded and found a group. Every method that changes state is synchronized on
 * the single instance.
 */
package com.lanrarix.aws.autoscale;

import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.autoscaling.AutoScalingClient;
import software.amazon.awssdk.services.autoscaling.AutoScalingClientBuilder;
import software.amazon.awssdk.services.autoscaling.model.CompleteLifecycleActionRequest;
import software.amazon.awssdk.services.autoscaling.model.CompleteLifecycleActionResponse;
import software.amazon.awssdk.services.autoscaling.model.DescribeAutoScalingInstancesRequest;
import software.amazon.awssdk.services.autoscaling.model.DescribeAutoScalingInstancesResponse;
import software.amazon.awssdk.services.autoscaling.model.SetInstanceProtectionRequest;
import software.amazon.awssdk.services.autoscaling.model.SetInstanceProtectionResponse;

public class AutoScaleManager {
	private static final Logger log = LogManager.getLogger(AutoScaleManager.class);
	/**
	 * Created eagerly and exposed only through getInstance, since the constructor is private.
	 */
	private static final AutoScaleManager INSTANCE = new AutoScaleManager();
	/**
	 * Static and shared. It is kept after init so that each protection or lifecycle hook call builds
	 * a fresh client with the same credentials and region. shutdown sets it to null.
	 */
	private static AutoScalingClientBuilder AS_CLIENT_BUILDER;

	/**
	 * Becomes true only when the describe request succeeds, or at once in local development mode.
	 * The public operations check it before any AWS call.
	 */
	private boolean initialised;
	/**
	 * True only when the describe reply listed at least one instance. It is not reset by shutdown.
	 */
	private boolean belongsToAutoScalingGroup;
	/**
	 * Taken from the first described instance. It stays null when the instance is in no group, and
	 * then the protection and hook helpers make no request.
	 */
	private String autoScalingGroupName = null;
	private String instanceId = null;

	private AutoScaleManager() {
		initialised = false;
	}

	/**
	 * Replaces the shared builder on every call. An empty accessKey selects the SDK default
	 * provider chain, and privateKey is then ignored. The region is applied only when non-null;
	 * otherwise the SDK resolves it when build is called. Any exception is logged and rethrown, so
	 * the catch in init handles it.
	 */
	private void createClientBuilder(String accessKey, String privateKey, String awsRegion) throws Exception {

		try {
			AS_CLIENT_BUILDER = AutoScalingClient.builder();

			// if accessKey has not been configured, then assume we are running on an AWS
			// instance with an IAM role and use that to authenticate, otherwise use
			// the key + secret passed in
			if (StringUtilities.isEmpty(accessKey)) {
				log.info("Using AWS Default credentials provider");
				DefaultCredentialsProvider awsCredsPrv = DefaultCredentialsProvider.builder().build();
				AS_CLIENT_BUILDER.credentialsProvider(awsCredsPrv);
			} else {
				log.info("Using AWSStaticCredentialsProvider provider");
				StaticCredentialsProvider basicCredentials = StaticCredentialsProvider
						.create(AwsBasicCredentials.create(accessKey, privateKey));
				AS_CLIENT_BUILDER.credentialsProvider(basicCredentials);
			}

			if (awsRegion != null) {
				AS_CLIENT_BUILDER.region(Region.of(awsRegion));
			}

		} catch (Exception e) {
			log.error("Unable to create AutoScaling Client builder", e);
			throw e;
		}
	}

	/**
	 * In localDev mode no AWS call is made: the manager counts as initialised but not in a group,
	 * so every operation then returns false. Otherwise the method does work only while
	 * uninitialised. A thrown exception or a non-2xx reply leaves initialised false, so a later
	 * call tries again. instanceId is stored before the request, even when the request fails.
	 */
	public synchronized void init(String accessKey, String privateKey, String awsRegion, String instanceId,
			boolean localDev) {
		if (localDev) {
			belongsToAutoScalingGroup = false;
			initialised = true;
		} else if (!initialised) {
			log.info("Beginning AutoScaleManager initialisation");
			this.instanceId = instanceId;

			AutoScalingClient amazonASClient = null;
			try {
				createClientBuilder(accessKey, privateKey, awsRegion);
				// This client serves only the describe request and is closed in finally. The
				// builder is kept for the later operations.
				amazonASClient = AS_CLIENT_BUILDER.build();

				// The request filters on this one instance ID, so an instance outside any group
				// gets an empty list back.
				DescribeAutoScalingInstancesResponse describeAutoScalingInstancesResponse = amazonASClient.describeAutoScalingInstances(DescribeAutoScalingInstancesRequest.builder().instanceIds(instanceId).build());

				if(describeAutoScalingInstancesResponse.sdkHttpResponse().isSuccessful()) {
					// List auto scaling group instances. If there is >= 1 instance, then set the instances ASG name, else the instance does not belong to an ASG.
					if(!describeAutoScalingInstancesResponse.autoScalingInstances().isEmpty()) {
						this.autoScalingGroupName = describeAutoScalingInstancesResponse.autoScalingInstances().get(0).autoScalingGroupName();
						log.info("Part of autoscaling group: " + autoScalingGroupName);
						this.belongsToAutoScalingGroup = true;
					} else {
						log.info("Instance not part of an autoscaling group.");
						this.belongsToAutoScalingGroup = false;
					}

					// Set only on an HTTP 2xx reply. The error branch below leaves the flag false.
					initialised = true;
					log.info("AutoScaleManager initialized");
				}else{
					log.error("Failed to make request to auto scaling endpoint. Message: " + describeAutoScalingInstancesResponse.toString());
				}
			} catch (Exception e) {
				log.error("Unable to initialize AutoScaleManager:", e);
			}finally{
				if(amazonASClient != null){
					amazonASClient.close();
				}
			}
		}
	}

	/**
	 * Clears the builder and the flag, but keeps the group name, instance ID and group membership.
	 * The operations then stop at the initialised check, and a later init goes through the full
	 * describe again.
	 */
	public synchronized void shutdown() {
		if (initialised) {
			log.info("Beginning AutoScaleManager shutdown");
			AS_CLIENT_BUILDER = null;
			initialised = false;
			log.info("Completed AutoScaleManager shutdown");
		}
	}

	public boolean isInitialised() {
		return initialised;
	}

	public static AutoScaleManager getInstance() {
		return INSTANCE;
	}

	public String getAutoScalingGroupName() {
		return autoScalingGroupName;
	}
	
	/**
	 * The group check comes before the initialised check. An instance known to be outside a group
	 * therefore logs the group warning even after shutdown.
	 */
	public synchronized boolean enableInstanceProtection() {
		if (!belongsToAutoScalingGroup) {
			log.warn("Instance not part of an aws autoscaling group");
			return false;
		}
		if (initialised) {
			return setInstanceProtection(true);
		} else {
			log.warn("AutoScaleManager not initialised");
			return false;
		}
	}

	public synchronized boolean disableInstanceProtection() {
		if (!belongsToAutoScalingGroup) {
			log.warn("Instance not part of an aws autoscaling group");
			return false;
		}
		if (initialised) {
			return setInstanceProtection(false);
		} else {
			log.warn("AutoScaleManager not initialised");
			return false;
		}
	}
	

	/**
	 * Checks the preconditions again here: initialised, plus a non-empty group name and instance
	 * ID. If any is missing it returns false without a request. Any 2xx reply counts as success; a
	 * non-2xx reply or an exception is logged and reported as false. The per-call client is closed
	 * in finally.
	 */
	private boolean setInstanceProtection(boolean protectedFromScaleIn) {
		AutoScalingClient amazonASClient = null;
		boolean succeeded = false;
		if (initialised && !StringUtilities.isEmpty(autoScalingGroupName) && !StringUtilities.isEmpty(instanceId)) {
			try {
				amazonASClient = AS_CLIENT_BUILDER.build();

				// Only this instance's ID is sent, so protection changes for this instance alone
				// within the group.
				SetInstanceProtectionRequest setInstanceProtectionRequest = SetInstanceProtectionRequest.builder().autoScalingGroupName(autoScalingGroupName).instanceIds(instanceId).protectedFromScaleIn(protectedFromScaleIn).build();
				SetInstanceProtectionResponse setInstanceProtectionResult = amazonASClient.setInstanceProtection(setInstanceProtectionRequest);

				if (setInstanceProtectionResult.sdkHttpResponse().isSuccessful()) {
					if (protectedFromScaleIn) {
						log.info("Autoscaling Instance Protection has been enabled.");
					}else {
						log.info("Autoscaling Instance Protection has been disabled.");
					}
					succeeded = true;
				} else{
					log.error("Failed to set instance protection. Message: " + setInstanceProtectionResult.toString());
				}
			} catch (Exception e) {
				log.error("Unable to set instance protection", e);
			}finally{
				if(amazonASClient != null){
					amazonASClient.close();
				}
			}
		}
		return succeeded;
	}
	
	/**
	 * Uses the same group-then-initialised gating as the protection methods before completing the
	 * hook.
	 */
	public synchronized boolean completeLaunchLifecycleActionHook() {
		if (!belongsToAutoScalingGroup) {
			log.warn("Instance not part of an aws autoscaling group");
			return false;
		}
		if (initialised) {
			return executeCompleteLaunchLifecycleActionHook();
		} else {
			log.warn("AutoScaleManager not initialised");
			return false;
		}
	}

	private boolean executeCompleteLaunchLifecycleActionHook(){
		boolean succeeded = false;
		if (initialised && !StringUtilities.isEmpty(autoScalingGroupName) && !StringUtilities.isEmpty(instanceId)) {
			// The hook name is derived from the group name, so the group must have a hook with
			// exactly this name. For example, group "web-asg" gives
			// "web-asg-launch-lifecycle-hook".
			String lifecycleHookName = autoScalingGroupName + "-launch-lifecycle-hook";
			// Built from the same builder as the protection calls, so it has init's credentials
			// and region.
			try (AutoScalingClient amazonASClient = AS_CLIENT_BUILDER.build()) {
				// CONTINUE tells auto scaling to let the launch proceed past the hook.
				CompleteLifecycleActionRequest completeLifecycleActionRequest = CompleteLifecycleActionRequest.builder().autoScalingGroupName(autoScalingGroupName).instanceId(instanceId).lifecycleHookName(lifecycleHookName).lifecycleActionResult("CONTINUE").build();
				
				CompleteLifecycleActionResponse completeLifecycleActionResponse = amazonASClient.completeLifecycleAction(completeLifecycleActionRequest);

				// Success here means exactly status 200, whereas the protection call accepts any
				// 2xx.
				if (completeLifecycleActionResponse.sdkHttpResponse().statusCode() == 200) { 
					log.info("Autoscaling launch lifecycle hook complete");
					succeeded = true;
				} else {
					log.error("Failed to complete launch lifecycle hook. Message: " + completeLifecycleActionResponse.toString());
				}
			} catch (Exception e) {
				log.error("Unable to complete launch lifecycle hook", e);
			}
		}
		return succeeded;
	}
}
