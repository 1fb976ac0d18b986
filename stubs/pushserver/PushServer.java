package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game's push server, which can't be had: an HTTP server on a loopback port that
 * keeps the registered devices and each message's open count in memory. It takes form posts to
 * /regist (token, guid, noahid), /unregist (token) and /open (token of a registered device, mid),
 * answers 200 for what it took, 400 for a missing field and 404 for an unknown device or path,
 * and prints each request.
 */
public class PushServer {
	/** Registered devices: token to the fields it was registered with. */
	public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
	public final Map<String, Integer> openCounts = new ConcurrentHashMap<>();
	private final HttpServer server;

	public PushServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] pair = field.split("=", 2);
			if (pair.length == 2)
				form.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
		}
		String path = exchange.getRequestURI().getPath();
		int code = take(path, form);
		System.out.println("push server: " + path + " " + form + " -> " + code);
		exchange.sendResponseHeaders(code, -1);
		exchange.close();
	}

	private synchronized int take(String path, Map<String, String> form) {
		String token = form.getOrDefault("token", "");
		switch (path) {
		case "/regist":
			if (token.isEmpty())
				return 400;
			devices.put(token, form);
			return 200;
		case "/unregist":
			return devices.remove(token) != null ? 200 : 404;
		case "/open":
			String mid = form.getOrDefault("mid", "");
			if (mid.isEmpty())
				return 400;
			if (!devices.containsKey(token))
				return 404;
			openCounts.merge(mid, 1, Integer::sum);
			return 200;
		default:
			return 404;
		}
	}
}
