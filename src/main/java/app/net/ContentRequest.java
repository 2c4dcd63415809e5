package app.net;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One parsed HTTP request: the decoded path, the query parameters, the headers (names in lower
 * case) and the body bytes.
 */
public class ContentRequest {

	private final String uri;
	private final Map<String, String> parameters;
	private final Map<String, String> headers;
	private final byte[] body;

	public ContentRequest(String uri, Map<String, String> parameters, Map<String, String> headers, byte[] body) {
		this.uri = uri;
		this.parameters = parameters;
		this.headers = headers;
		this.body = body == null ? new byte[0] : body;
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
	 * Puts the body text (UTF-8), if there is a body, under "postData".
	 */
	public void parseBody(Map<String, String> files) throws IOException, BaseContentServer.ResponseException {
		if (this.body.length > 0) {
			files.put("postData", new String(this.body, StandardCharsets.UTF_8));
		}
	}
}
