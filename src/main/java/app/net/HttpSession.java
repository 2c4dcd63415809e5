/*
 * Speaks HTTP/1.1 on one connection: execute reads a request line, headers and a Content-Length
 * body, builds a ContentRequest, asks the RequestHandler for a response and writes it with send.
 * Parse errors become status responses and close the connection, and handler failures become 500
 * responses. Any path that must end the connection goes through shutdown, whose exception the
 * caller uses to stop.
 */
package app.net;

import app.net.handler.RequestHandler;
import app.net.response.ContentResponse;
import app.net.response.Status;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

/**
 * Reads HTTP/1.1 requests from one connection and writes the handler's responses. Each execute
 * call handles one request; when the connection is to be closed, execute closes the streams and
 * throws a SocketException.
 */
public class HttpSession {

	/**
	 * Size of the input buffer and of every copy buffer, 16 KiB.
	 */
	private static final int BUFSIZE = 16 * 1024;

	private final BaseContentServer server;
	private final RequestHandler handler;
	private final BufferedInputStream inputStream;
	private final OutputStream outputStream;

	public HttpSession(BaseContentServer server, RequestHandler handler, InputStream inputStream, OutputStream outputStream, InetAddress remoteAddress) {
		this.server = server;
		this.handler = handler;
		// readLine reads one byte at a time, so this buffer keeps those reads from reaching the
		// socket one by one.
		this.inputStream = new BufferedInputStream(inputStream, BUFSIZE);
		this.outputStream = outputStream;
	}

	public void execute() throws IOException {
		String method = null;
		// Stays false unless the headers are read, so a request that fails early closes the
		// connection.
		boolean keepAlive = false;
		ContentResponse response;
		try {
			String requestLine;
			try {
				requestLine = readLine();
			} catch (SocketException e) {
				// The connection was closed or reset between requests.
				throw shutdown();
			}
			// The client closed the connection before sending a new request.
			if (requestLine == null) {
				throw shutdown();
			}
			// "GET /a?b=1 HTTP/1.1" splits into method, target and version.
			String[] parts = requestLine.trim().split("\\s+");
			method = parts[0];

			Map<String, String> headers = new HashMap<>();
			String line = readLine();
			while (line != null && !line.isEmpty()) {
				int colon = line.indexOf(':');
				// Also rejects a line starting with a colon, which would give an empty name.
				if (colon <= 0) {
					throw new BaseContentServer.ResponseException(Status.BAD_REQUEST, "Malformed header");
				}
				// A repeated header keeps its last value.
				headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
				line = readLine();
			}
			// The stream ended inside the header block.
			if (line == null) {
				throw shutdown();
			}

			String connection = headers.get("connection");
			connection = connection == null ? "" : connection.toLowerCase(Locale.US);
			// Keep-alive is the default; "Close" in any case ends the connection.
			keepAlive = !connection.contains("close");

			String uri = parts[1];
			Map<String, String> parameters = new LinkedHashMap<>();
			// "/x%20y?a=1" gives the path "/x%20y" and the parameter a=1; the path is decoded only
			// below.
			int query = uri.indexOf('?');
			if (query >= 0) {
				decodeParameters(uri.substring(query + 1), parameters);
				uri = uri.substring(0, query);
			}

			// The body is read in full before the handler runs, so the next request starts at the
			// right byte.
			byte[] body = readBody(headers);
			ContentRequest request = new ContentRequest(decodePath(uri), parameters, headers, body);
			try {
				response = this.handler.handle(request);
				if (response == null) {
					response = ContentResponse.newTextResponse(Status.NOT_FOUND, "text/plain", "404 Not Found");
				}
			} catch (RuntimeException e) {
				BaseContentServer.LOG.log(Level.SEVERE, "Request handler failed", e);
				response = ContentResponse.newTextResponse(Status.INTERNAL_ERROR, "text/plain", "500 Internal Server Error");
			}
		} catch (BaseContentServer.ResponseException e) {
			// The request could not be read, so the connection cannot be kept in step.
			keepAlive = false;
			response = ContentResponse.newTextResponse(e.getStatus(), "text/plain",
					e.getStatus().getCode() + " " + e.getStatus().getDescription());
		}

		// For HEAD the headers, Content-Length included, are sent without the body.
		if (!send(response, "HEAD".equalsIgnoreCase(method), keepAlive)) {
			throw shutdown();
		}
	}

	/**
	 * Writes the status line, the headers and, unless head is set, the body. Returns whether the
	 * connection may carry another request.
	 */
	private boolean send(ContentResponse response, boolean head, boolean keepAlive) throws IOException {
		// Closed in the finally block even when writing fails.
		InputStream data = response.getData();
		try {
			boolean chunked = response.isChunkedTransfer();
			long length = response.getContentLength();

			StringBuilder header = new StringBuilder();
			Status status = response.getStatus();
			header.append("HTTP/1.1 ").append(status.getCode()).append(' ').append(status.getDescription()).append("\r\n");
			// The lookup ignores case, so a "Content-Type" header set by the handler takes the
			// place of the mime type.
			if (response.getHeader("content-type") == null) {
				header.append("Content-Type: ").append(response.getMimeType()).append("\r\n");
			}
			for (Map.Entry<String, String> entry : response.getHeaders().entrySet()) {
				String name = entry.getKey();
				// These are decided here from how the body is sent.
				if (name.equalsIgnoreCase("content-length") || name.equalsIgnoreCase("transfer-encoding")
						|| name.equalsIgnoreCase("connection")) {
					continue;
				}
				header.append(name).append(": ").append(entry.getValue()).append("\r\n");
			}
			header.append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n");
			if (chunked) {
				header.append("Transfer-Encoding: chunked\r\n");
			} else {
				// newTextResponse(NOT_FOUND, ..., "404 Not Found") sends "Content-Length: 13".
				header.append("Content-Length: ").append(length).append("\r\n");
			}
			header.append("\r\n");

			// Buffers the header and body together; the flush below sends them before this
			// returns.
			OutputStream out = new BufferedOutputStream(this.outputStream, BUFSIZE);
			out.write(header.toString().getBytes(StandardCharsets.UTF_8));
			if (!head) {
				if (chunked) {
					sendChunked(data, out);
				} else {
					sendFixed(data, out, length);
				}
			}
			out.flush();
			return keepAlive;
		} finally {
			BaseContentServer.safeClose(data);
		}
	}

	private static void sendFixed(InputStream data, OutputStream out, long length) throws IOException {
		byte[] buffer = new byte[BUFSIZE];
		long pending = length;
		while (pending > 0) {
			// A length of 40000 reads 16384, 16384 and then 7232 bytes; the cast cannot overflow
			// because the count is at most BUFSIZE.
			int read = data.read(buffer, 0, (int) Math.min(pending, BUFSIZE));
			if (read == -1) {
				// The announced length has already been sent, so a shorter body cannot be
				// completed.
				throw new EOFException("Response body ended " + pending + " bytes early");
			}
			out.write(buffer, 0, read);
			pending -= read;
		}
	}

	private static void sendChunked(InputStream data, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFSIZE];
		int read;
		while ((read = data.read(buffer)) != -1) {
			// Each chunk starts with its size in hex: a full buffer of 16384 bytes gives "4000".
			out.write((Integer.toHexString(read) + "\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(buffer, 0, read);
			out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
			// Flushed per chunk so the client gets data as the stream yields it.
			out.flush();
		}
		// A zero-size chunk and an empty trailer end the body.
		out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Reads the body by content-length.
	 */
	private byte[] readBody(Map<String, String> headers) throws IOException {
		long length;
		try {
			String contentLength = headers.get("content-length");
			length = contentLength == null ? 0 : Long.parseLong(contentLength);
		} catch (NumberFormatException e) {
			// A value that will not parse counts as no body; a negative value also reads nothing,
			// since copyExactly's loop never runs.
			length = 0;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		copyExactly(length, body);
		return body.toByteArray();
	}

	private void copyExactly(long length, OutputStream target) throws IOException {
		byte[] buffer = new byte[BUFSIZE];
		while (length > 0) {
			int read = this.inputStream.read(buffer, 0, (int) Math.min(length, BUFSIZE));
			if (read == -1) {
				// The client closed the connection before sending the announced body.
				throw shutdown();
			}
			target.write(buffer, 0, read);
			length -= read;
		}
	}

	/**
	 * Reads one line ending in LF (a CR before it is dropped). Returns null at the end of the
	 * stream.
	 */
	private String readLine() throws IOException {
		StringBuilder line = new StringBuilder();
		int b;
		while ((b = this.inputStream.read()) != -1) {
			if (b == '\n') {
				int end = line.length();
				if (end > 0 && line.charAt(end - 1) == '\r') {
					line.setLength(end - 1);
				}
				return line.toString();
			}
			// Each byte becomes one char, so non-ASCII bytes are not decoded as UTF-8.
			line.append((char) b);
		}
		return null;
	}

	/**
	 * Closes the connection; the returned exception, thrown by the caller, ends ClientHandler's
	 * loop quietly.
	 */
	private SocketException shutdown() {
		BaseContentServer.safeClose(this.outputStream);
		BaseContentServer.safeClose(this.inputStream);
		return new SocketException("NanoHttpd Shutdown");
	}

	/**
	 * Decodes "a=1&b=2" into the map; for a repeated name the first value is kept.
	 */
	private static void decodeParameters(String query, Map<String, String> parameters) {
		// "a=1&&b" gives a="1" and b=""; the empty pair is skipped.
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = decodeQueryPart(eq < 0 ? pair : pair.substring(0, eq)).trim();
			String value = eq < 0 ? "" : decodeQueryPart(pair.substring(eq + 1));
			if (!parameters.containsKey(name)) {
				parameters.put(name, value);
			}
		}
	}

	private static String decodeQueryPart(String part) {
		try {
			// Besides percent escapes, URLDecoder turns "+" into a space.
			return URLDecoder.decode(part, "UTF-8");
		} catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
			// A malformed escape such as "%zz" leaves the part as it was.
			return part;
		}
	}

	/**
	 * Percent-decodes a path as UTF-8; a "+" stays a "+".
	 */
	private static String decodePath(String path) {
		// "/a+b%20c" becomes "/a+b c".
		return decodeQueryPart(path.replace("+", "%2B"));
	}
}
