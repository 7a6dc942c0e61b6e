// Stand-in for the adf.ly API, which can't be had here: a plain local link shortener.
// GET /api.php?key=...&uid=...&advert_type=...&url=... answers a new short link
// http://<the Host it was asked at>/<code> when key and uid are the ones it was started with, and
// an error text otherwise; GET /<code> redirects to the URL that the code stands for.
// Run: java stubs/AdflyApi.java PORT KEY UID
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdflyApi {
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		List<String> links = new CopyOnWriteArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			int status;
			String answer = "";
			if (path.equals("/api.php")) {
				String url = query.get("url");
				if (!args[1].equals(query.get("key")) || !args[2].equals(query.get("uid"))) {
					status = 403;
					answer = "error: unknown key or uid";
				} else if (url == null || !url.matches("(?i)(https?|ftp)://\\S+")) {
					status = 400;
					answer = "error: no url to shorten";
				} else {
					links.add(url);
					status = 200;
					answer = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + Integer.toString(links.size(), 36);
				}
			} else {
				int index = -1;
				try {
					index = Integer.parseInt(path.substring(1), 36) - 1;
				} catch (NumberFormatException e) {
					// no such code
				}
				if (index >= 0 && index < links.size()) {
					status = 302;
					exchange.getResponseHeaders().set("Location", links.get(index));
				} else {
					status = 404;
					answer = "error: no such link";
				}
			}
			System.out.println("GET " + exchange.getRequestURI() + " -> " + status + " " + answer);
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.out.println("adf.ly API stand-in at http://localhost:" + port + "/api.php");
	}
}
