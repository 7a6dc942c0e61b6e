package com.IxdaVel.adfly.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * A client of the adf.ly API, which turns a URL into a short link.
 */
public class Adfly {
	/**
	 * A web address with or without an http, https or ftp scheme: dotted host names ending in a
	 * word of letters, an optional port, then an optional path or query.
	 */
	private static final Pattern URL_PATTERN = Pattern.compile(
			"^(?:(?:https?|ftp)://)?(?:[a-z0-9-]+\\.)+[a-z]{2,}(?::\\d+)?(?:[/?#]\\S*)?$",
			Pattern.CASE_INSENSITIVE);

	private final Account account;

	public Adfly(Account account) {
		this.account = account;
	}

	/**
	 * Without an account, requests send an empty key and uid.
	 */
	public Adfly() {
		this(null);
	}

	public static boolean urlMatcher(String token) {
		return URL_PATTERN.matcher(token).matches();
	}

	/**
	 * Asks the API at domain for a short link to url, with timeout seconds for connecting and for
	 * reading. An answer that is not a link, or a failed request, throws IOException.
	 */
	public static String supportMe(URL url, Adfly adfly, int timeout, String domain, AdTypes type)
			throws IOException {
		String key = adfly.account == null ? "" : adfly.account.getKey().getKey();
		String uid = adfly.account == null ? "" : String.valueOf(adfly.account.getUid().getUid());
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + domain + "/api.php?key="
				+ URLEncoder.encode(key, "UTF-8") + "&uid=" + uid + "&advert_type=" + type.getValue()
				+ "&url=" + URLEncoder.encode(url.toString(), "UTF-8")).openConnection();
		connection.setConnectTimeout(timeout * 1000);
		connection.setReadTimeout(timeout * 1000);
		try {
			int status = connection.getResponseCode();
			InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
			String answer = "";
			if (in != null) {
				Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
				answer = scanner.hasNext() ? scanner.next().trim() : "";
				scanner.close();
			}
			if (status != HttpURLConnection.HTTP_OK || !answer.matches("(?i)https?://\\S+"))
				throw new IOException("adf.ly answered " + status + ": " + answer);
			return answer;
		} finally {
			connection.disconnect();
		}
	}
}
