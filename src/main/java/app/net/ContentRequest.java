package app.net;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One parsed HTTP request: the decoded path, the query parameters, the headers (names in lower
 * case) and the body bytes.
 */
public class ContentRequest {

	private final String method;
	private final String uri;
	private final Map<String, String> parameters;
	private final Map<String, String> headers;
	private final byte[] body;

	public ContentRequest(String method, String uri, Map<String, String> parameters, Map<String, String> headers, byte[] body) {
		this.method = method;
		this.uri = uri;
		this.parameters = parameters;
		this.headers = headers;
		this.body = body == null ? new byte[0] : body;
	}

	public String getMethod() {
		return this.method;
	}

	/**
	 * The URL-decoded path, without the query.
	 */
	public String getUri() {
		return this.uri;
	}

	public Map<String, String> getParameters() {
		return this.parameters;
	}

	public Map<String, String> getHeaders() {
		return this.headers;
	}

	/**
	 * Puts the body text, if there is a body, under "postData". The charset comes from the
	 * content-type header and defaults to UTF-8.
	 */
	public void parseBody(Map<String, String> files) throws IOException, BaseContentServer.ResponseException {
		if (this.body.length > 0) {
			files.put("postData", new String(this.body, bodyCharset()));
		}
	}

	private Charset bodyCharset() {
		String contentType = this.headers.get("content-type");
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					try {
						return Charset.forName(part.substring(8).replace("\"", "").trim());
					} catch (IllegalArgumentException e) {
						break;
					}
				}
			}
		}
		return StandardCharsets.UTF_8;
	}
}
