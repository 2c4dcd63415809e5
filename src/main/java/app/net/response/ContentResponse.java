package app.net.response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * One HTTP response: a status, a mime type, a body stream and extra headers. The body is either
 * of fixed length (exactly contentLength bytes of data are sent) or chunked (data is sent until it
 * ends).
 */
public class ContentResponse {

	private final Status status;
	private final String mimeType;
	private final InputStream data;
	private final long contentLength;
	// Header names are unique ignoring case; adding a header again replaces its value.
	private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private boolean chunkedTransfer;

	protected ContentResponse(Status status, String mimeType, InputStream data, long contentLength) {
		this.status = status;
		this.mimeType = mimeType;
		this.data = data;
		this.contentLength = contentLength;
		this.chunkedTransfer = contentLength < 0;
	}

	public static ContentResponse newFixedLengthResponse(Status status, String mimeType, InputStream data, long length) {
		return new ContentResponse(status, mimeType, data, length);
	}

	public static ContentResponse newChunkedResponse(Status status, String mimeType, InputStream data) {
		return new ContentResponse(status, mimeType, data, -1);
	}

	public static ContentResponse newTextResponse(Status status, String mimeType, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		return newFixedLengthResponse(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
	}

	public void addHeader(String name, String value) {
		this.headers.put(name, value);
	}

	public String getHeader(String name) {
		return this.headers.get(name);
	}

	public Map<String, String> getHeaders() {
		return this.headers;
	}

	public Status getStatus() {
		return this.status;
	}

	public String getMimeType() {
		return this.mimeType;
	}

	public InputStream getData() {
		return this.data;
	}

	/**
	 * The number of body bytes of a fixed-length response, or -1 when the length is unknown.
	 */
	public long getContentLength() {
		return this.contentLength;
	}

	public boolean isChunkedTransfer() {
		return this.chunkedTransfer;
	}

	public void setChunkedTransfer(boolean chunkedTransfer) {
		this.chunkedTransfer = chunkedTransfer;
	}
}
