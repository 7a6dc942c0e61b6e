/*
 * Runs an HTTP server in the test process on a free localhost port. Each request is captured as a
 * Request and appended to requests, then answered with the current status and the text from
 * answer. Both of those fields are volatile, so a test can change them between calls. A 204 status
 * sends no body.
 */
package com.IxdaVel;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * An HTTP server on localhost for tests: records every request and answers with status and the
 * text that answer gives.
 */
public class LocalServer implements AutoCloseable {
	public record Request(String method, String uri, String body, String auth) {
	}

	public final List<Request> requests = new CopyOnWriteArrayList<>();
	public volatile int status = 200;
	public volatile Function<Request, String> answer = request -> "{}";
	private final HttpServer server;

	public LocalServer() throws IOException {
		// Port 0 lets the system pick a free port, and url() reads it back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
					new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
					exchange.getRequestHeaders().getFirst("Authorization"));
			requests.add(request);
			byte[] body = answer.apply(request).getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer there is no body, as a 204 answer needs.
			exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (status != 204)
					out.write(body);
			}
		});
		server.start();
	}

	public String url() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public Request last() {
		// This throws IndexOutOfBoundsException when no request has arrived yet.
		return requests.get(requests.size() - 1);
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
