// Stand-in for Bitbucket's issue API 1.0, which can't be had here: a plain in-memory server for
// trying the library and the plug-in's error reports. It keeps each repository's issues,
// comments, components and versions until it stops, for the one user and password (or OAuth
// consumer key) it was started with.
// Run: java stubs/BitbucketApi.java PORT USER PASSWORD [CONSUMER_KEY]
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Answers the repository issue, component, version, comment and follower calls from in-memory
 * maps, serving each request under one lock on the repository map and rendering answers as flat
 * JSON strings.
 */
public class BitbucketApi {
	static final String PREFIX = "/api/1.0/repositories/";

	record Answer(int status, String body) {
	}

	static class Repo {
		int nextIssue = 1;
		int nextComment = 1;
		final Map<String, Map<String, Object>> issues = new HashMap<>();
		final Set<String> components = new HashSet<>();
		final Set<String> versions = new HashSet<>();
	}

	static final Map<String, Repo> repos = new HashMap<>();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		String basic = "Basic " + Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
		String consumer = args.length > 3 ? "oauth_consumer_key=\"" + args[3] + "\"" : null;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(PREFIX, exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String path = exchange.getRequestURI().getPath();
			Answer answer;
			// Accepts an OAuth header that merely contains the consumer key, with no signature or
			// nonce check, unlike Bitbucket, which verifies the OAuth signature.
			if (basic.equals(auth) || consumer != null && auth != null && auth.startsWith("OAuth ") && auth.contains(consumer)) {
				String user = basic.equals(auth) ? args[1] : args[3];
				// The library sends the fields unencoded, in ISO-8859-1.
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
				synchronized (repos) {
					answer = handle(exchange.getRequestMethod(), path.substring(PREFIX.length()).split("/"), fields(body), user);
				}
			} else {
				answer = new Answer(401, "{\"error\": \"unauthorized\"}");
			}
			String shown = answer.body().length() > 160 ? answer.body().substring(0, 160) + "..." : answer.body();
			System.out.println(exchange.getRequestMethod() + " " + path + " -> " + answer.status() + " " + shown);
			byte[] bytes = answer.body().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(answer.status(), answer.status() == 204 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer.status() == 204 ? new byte[0] : bytes);
			}
		});
		server.start();
		System.out.println("Bitbucket issue API stand-in at http://localhost:" + port + "/api");
	}

	/**
	 * Splits a form body on "&" and each pair on its first "=".
	 */
	static Map<String, Object> fields(String body) {
		Map<String, Object> fields = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return fields;
	}

	/**
	 * parts: owner, slug, "issues", then the rest of the path.
	 */
	static Answer handle(String method, String[] parts, Map<String, Object> fields, String user) {
		if (parts.length < 3 || !parts[2].equals("issues"))
			return new Answer(404, "{\"error\": \"not found\"}");
		Repo repo = repos.computeIfAbsent(parts[0] + "/" + parts[1], key -> new Repo());
		String what = parts.length > 3 ? parts[3] : "";
		if (parts.length == 3 && method.equals("POST")) {
			for (String kind : new String[] { "component", "version" }) {
				Object name = fields.get(kind);
				if (name != null && !(kind.equals("component") ? repo.components : repo.versions).contains(name))
					return new Answer(400, "{\"error\": \"unknown " + kind + " " + escape(name) + "\"}");
			}
			Map<String, Object> issue = new LinkedHashMap<>();
			issue.put("local_id", repo.nextIssue++);
			issue.putAll(fields);
			issue.put("reported_by", user);
			issue.put("follower_count", 1); // the reporter follows the issue
			repo.issues.put(String.valueOf(issue.get("local_id")), issue);
			return new Answer(200, json(issue));
		}
		if (parts.length == 4 && method.equals("POST") && (what.equals("components") || what.equals("versions"))) {
			(what.equals("components") ? repo.components : repo.versions).add(String.valueOf(fields.get("name")));
			return new Answer(200, json(Map.of("name", fields.get("name"))));
		}
		Map<String, Object> issue = repo.issues.get(what);
		if (issue == null)
			return new Answer(404, "{\"error\": \"no issue " + escape(what) + "\"}");
		// The comment gets an id and is echoed back but is not attached to the issue, unlike
		// Bitbucket, which keeps it with the issue's comments.
		if (parts.length == 5 && parts[4].equals("comments") && method.equals("POST")) {
			Map<String, Object> comment = new LinkedHashMap<>();
			comment.put("comment_id", repo.nextComment++);
			comment.put("content", fields.get("content"));
			comment.put("author", user);
			return new Answer(200, json(comment));
		}
		// The follower list is always just the reporter with count 1, unlike Bitbucket, which
		// lists whoever follows the issue.
		if (parts.length == 5 && parts[4].equals("followers") && method.equals("GET"))
			return new Answer(200, "{\"count\": 1, \"followers\": [{\"username\": \"" + escape(issue.get("reported_by")) + "\"}]}");
		if (parts.length == 4 && method.equals("GET"))
			return new Answer(200, json(issue));
		if (parts.length == 4 && method.equals("DELETE")) {
			repo.issues.remove(what);
			return new Answer(204, "");
		}
		return new Answer(405, "{\"error\": \"method not allowed\"}");
	}

	static String json(Map<String, Object> object) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> entry : object.entrySet()) {
			if (sb.length() > 1)
				sb.append(", ");
			Object value = entry.getValue();
			sb.append('"').append(entry.getKey()).append("\": ")
					.append(value instanceof Integer ? value : "\"" + escape(value) + "\"");
		}
		return sb.append('}').toString();
	}

	static String escape(Object value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
				.replace("\r", "\\r").replace("\t", "\\t");
	}
}
