/*
 * Static helpers without state: an MD5 hex digest of a string and a blocking HTTP GET returning
 * the whole body.
 */
package com.jalrorel.sdk.amazon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class Utils {

	private Utils() {
	}

	/** @return the MD5 digest of the string's UTF-8 bytes as lower-case hex. */
	static String MD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02x prints a negative byte as unsigned and pads to two digits, so the 16-byte
				// digest always gives 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the body of an HTTP GET of the URL. */
	static byte[] httpRequest(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// getInputStream throws IOException for a 4xx or 5xx status, so only a successful body is
		// returned; finally disconnects either way.
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			return body.toByteArray();
		} finally {
			connection.disconnect();
		}
	}
}
