package verifyserver;

import com.jalrorel.sdk.amazon.AmazonIAP;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's purchase verification server (not available here), on 127.0.0.1. Among a request's
 * values it looks for a d and a t whose sign MD5(MD5(d) + t + gameId + storeId) is also among them, and then
 * answers MD5(d + t + gameId + storeId + "true"); else an empty body.
 */
public final class VerifyServer {
	private final HttpServer server;
	private final String gameId;
	private final String storeId;

	public VerifyServer(int port, String gameId) throws IOException, ReflectiveOperationException {
		this.gameId = gameId;
		java.lang.reflect.Field store = AmazonIAP.class.getDeclaredField("VERIFY_PURCHASE_ONLINE_STORE_ID");
		store.setAccessible(true);
		storeId = String.valueOf(store.getInt(null));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		List<String> values = new ArrayList<String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			values.add(URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		}
		String body = "";
		for (String d : values) {
			for (String t : values) {
				if (values.contains(md5(md5(d) + t + gameId + storeId))) {
					body = md5(d + t + gameId + storeId + "true");
				}
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the server: java verifyserver.VerifyServer PORT GAME_ID */
	public static void main(String[] args) throws Exception {
		VerifyServer server = new VerifyServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("verifying purchases at " + server.getUrl());
	}
}
