package app.net.handler;

import app.net.BaseContentServer;
import app.net.ContentRequest;
import app.net.response.ContentResponse;

/**
 * Per-connection handler: hands each request of the connection to the server.
 */
public class RequestHandler {

	private final BaseContentServer server;

	public RequestHandler(BaseContentServer server) {
		this.server = server;
	}

	public ContentResponse handle(ContentRequest request) {
		return this.server.handleRequest(request);
	}
}
