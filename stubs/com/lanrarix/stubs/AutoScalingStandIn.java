/*
 * STAND-IN for the AWS Auto Scaling service, which no served package emulates. Test-only: an HTTP
 * server on 127.0.0.1 speaking the AWS Query protocol for the three actions the library sends
 * (DescribeAutoScalingInstances, SetInstanceProtection, CompleteLifecycleAction) and no others.
 * Its caller sets the groups, their instances and lifecycle hooks; it records each instance's
 * scale-in protection, each completed lifecycle action and the access key and region that each
 * request is signed for.
 */
package com.lanrarix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutoScalingStandIn {
	private static final String NS = "http://autoscaling.amazonaws.com/doc/2011-01-01/";
	/** the access key and region in a signature's credential scope: key/date/region/service/... */
	private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/]+)/[^/]+/([^/]+)/");

	private final HttpServer server;
	private final Map<String, String> groupOfInstance = new ConcurrentHashMap<>();
	private final Map<String, Set<String>> hooksOfGroup = new ConcurrentHashMap<>();
	private final Map<String, Boolean> protectedInstances = new ConcurrentHashMap<>();
	/** every action received, in order */
	private final List<String> actions = Collections.synchronizedList(new ArrayList<>());
	/** "group instance hook result" for each completed lifecycle action */
	private final List<String> completedActions = Collections.synchronizedList(new ArrayList<>());
	/** "action access-key region" for each request */
	private final List<String> signedActions = Collections.synchronizedList(new ArrayList<>());

	/** Port 0 takes a free one. */
	public AutoScalingStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void addGroup(String group, List<String> instances, String... lifecycleHooks) {
		hooksOfGroup.put(group, Set.of(lifecycleHooks));
		for (String instance : instances) {
			groupOfInstance.put(instance, group);
		}
	}

	public boolean isProtected(String instance) {
		return protectedInstances.getOrDefault(instance, false);
	}

	public List<String> actions() {
		return List.copyOf(actions);
	}

	public List<String> completedActions() {
		return List.copyOf(completedActions);
	}

	public List<String> signedActions() {
		return List.copyOf(signedActions);
	}

	/**
	 * The signature is only read for its access key and region and never verified, unlike AWS,
	 * which rejects a request whose signature does not match.
	 */
	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String action = String.valueOf(params.get("Action"));
		actions.add(action);
		Matcher credential = CREDENTIAL.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
		signedActions.add(action + (credential.find() ? " " + credential.group(1) + " " + credential.group(2) : ""));
		try {
			String result;
			switch (action) {
			case "DescribeAutoScalingInstances":
				result = describe(params);
				break;
			case "SetInstanceProtection":
				result = setProtection(params);
				break;
			case "CompleteLifecycleAction":
				result = completeLifecycleAction(params);
				break;
			default:
				reply(exchange, 400, error("InvalidAction", "Not served by this stand-in: " + action));
				return;
			}
			reply(exchange, 200, "<" + action + "Response xmlns=\"" + NS + "\"><" + action + "Result>" + result
					+ "</" + action + "Result>" + requestId() + "</" + action + "Response>");
		} catch (IllegalArgumentException e) {
			reply(exchange, 400, error("ValidationError", e.getMessage()));
		}
	}

	private String describe(Map<String, String> params) {
		List<String> ids = members(params, "InstanceIds");
		StringBuilder xml = new StringBuilder("<AutoScalingInstances>");
		for (String instance : ids.isEmpty() ? groupOfInstance.keySet() : ids) {
			String group = groupOfInstance.get(instance);
			if (group != null) {
				// Every instance is reported InService with only these fields, whatever was done
				// to it, unlike AWS, which reports each instance's actual lifecycle state and more
				// details.
				xml.append("<member><InstanceId>").append(instance).append("</InstanceId><AutoScalingGroupName>")
						.append(group).append("</AutoScalingGroupName><LifecycleState>InService</LifecycleState>")
						.append("<ProtectedFromScaleIn>").append(isProtected(instance))
						.append("</ProtectedFromScaleIn></member>");
			}
		}
		return xml.append("</AutoScalingInstances>").toString();
	}

	private String setProtection(Map<String, String> params) {
		String group = knownGroup(params.get("AutoScalingGroupName"));
		// A missing ProtectedFromScaleIn is read as false here, while AWS refuses the request
		// because that parameter is required.
		boolean protect = Boolean.parseBoolean(params.get("ProtectedFromScaleIn"));
		List<String> ids = members(params, "InstanceIds");
		for (String instance : ids) {
			instanceOf(group, instance);
		}
		for (String instance : ids) {
			protectedInstances.put(instance, protect);
		}
		return "";
	}

	private String completeLifecycleAction(Map<String, String> params) {
		String group = knownGroup(params.get("AutoScalingGroupName"));
		String hook = params.get("LifecycleHookName");
		if (!hooksOfGroup.get(group).contains(hook)) {
			throw new IllegalArgumentException("No lifecycle hook found: " + hook);
		}
		// No lifecycle action token or result value is checked, so any LifecycleActionResult is
		// recorded as sent, a missing one as "null", while AWS accepts only CONTINUE or ABANDON.
		String instance = instanceOf(group, params.get("InstanceId"));
		completedActions.add(group + " " + instance + " " + hook + " " + params.get("LifecycleActionResult"));
		return "";
	}

	private String knownGroup(String group) {
		if (group == null || !hooksOfGroup.containsKey(group)) {
			throw new IllegalArgumentException("AutoScalingGroup name not found: " + group);
		}
		return group;
	}

	private String instanceOf(String group, String instance) {
		if (!group.equals(groupOfInstance.get(instance))) {
			throw new IllegalArgumentException("The instance " + instance + " is not part of group " + group);
		}
		return instance;
	}

	private static List<String> members(Map<String, String> params, String list) {
		List<String> values = new ArrayList<>();
		for (int i = 1; params.containsKey(list + ".member." + i); i++) {
			values.add(params.get(list + ".member." + i));
		}
		return values;
	}

	private static String requestId() {
		return "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>";
	}

	private static String error(String code, String message) {
		return "<ErrorResponse xmlns=\"" + NS + "\"><Error><Type>Sender</Type><Code>" + code + "</Code><Message>"
				+ message + "</Message></Error>" + "<RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>";
	}

	private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
