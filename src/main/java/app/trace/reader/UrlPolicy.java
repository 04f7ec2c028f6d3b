/*
 * Classifies URLs against one origin that the constructor parses once. isInternal matches scheme,
 * host and effective port, and isExternal picks which absolute https (or, when allowed, http) URLs
 * may go to the browser. isReading and isStandalone add a path-prefix check on top of isInternal.
 * Every check goes through parse, so relative, scheme-less or malformed input is neither internal
 * nor external and has an empty path.
 */
package app.trace.reader;

import java.net.URI;

/** Tells the app's own pages from others, and which URLs may be handed to the browser. */
final class UrlPolicy {
	private final URI origin;
	private final boolean allowHttp;

	/** With allowHttp, plain-http links may also leave the app for the browser. */
	UrlPolicy(String origin, boolean allowHttp) {
		this.origin = URI.create(origin);
		this.allowHttp = allowHttp;
	}

	/** Same scheme, host and port as the origin, without user info. */
	boolean isInternal(String url) {
		URI uri = parse(url);
		return uri != null && uri.getRawUserInfo() == null && uri.getHost() != null
				&& origin.getScheme().equalsIgnoreCase(uri.getScheme())
				&& origin.getHost().equalsIgnoreCase(uri.getHost()) && port(origin) == port(uri);
	}

	/** An https URL with a host and no user info, or http when allowed; internal pages count. */
	boolean isExternal(String url) {
		URI uri = parse(url);
		return uri != null && uri.getHost() != null && uri.getRawUserInfo() == null
				&& ("https".equalsIgnoreCase(uri.getScheme())
						|| allowHttp && "http".equalsIgnoreCase(uri.getScheme()));
	}

	/** The URL's path, "" when it has none or cannot be parsed. */
	String path(String url) {
		URI uri = parse(url);
		return uri == null || uri.getPath() == null ? "" : uri.getPath();
	}

	/** An internal book page; the shelf /read itself is not one. */
	boolean isReading(String url) {
		return isInternal(url) && path(url).startsWith("/read/");
	}

	/** Pages shown without the app toolbar: reading pages and the online English course. */
	boolean isStandalone(String url) {
		return isReading(url) || isInternal(url) && path(url).startsWith("/learn/");
	}

	private static URI parse(String url) {
		try {
			URI uri = new URI(url);
			return uri.getScheme() == null ? null : uri;
		} catch (Exception garbage) {
			return null;
		}
	}

	private static int port(URI uri) {
		if (uri.getPort() != -1) return uri.getPort();
		// Every scheme other than https, http included, defaults to 80 when no port is written.
		return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
	}
}
