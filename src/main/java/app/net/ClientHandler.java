/*
 * Serves one accepted socket: it gets the output stream, builds a request handler from the
 * server's factory, and calls execute on one HttpSession over the socket's streams until the
 * socket is closed or an exception ends the loop. The finally block closes output, input and
 * socket, then reports this handler to the server's async runner.
 */
package app.net;

import app.net.handler.RequestHandler;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

/**
 * Handles one client connection, running HTTP sessions until the socket is closed.
 */

public class ClientHandler implements Runnable {

	private final BaseContentServer server;
	private final InputStream input;
	private final Socket socket;

	public ClientHandler(BaseContentServer server, InputStream inputStream, Socket socket) {
		this.server = server;
		this.input = inputStream;
		this.socket = socket;
	}

	/**
	 * Closes the input and the socket but not the output stream, which exists only as a local
	 * inside run.
	 */
	public void closeResources() {
		BaseContentServer.safeClose(this.input);
		BaseContentServer.safeClose(this.socket);
	}

	@Override
	public void run() {
		OutputStream outputStream = null;
		try {
			outputStream = this.socket.getOutputStream();
			RequestHandler handler = this.server.getHandlerFactory().create();
			 HttpSession session = new HttpSession(this.server, handler, this.input, outputStream, this.socket.getInetAddress());
			// isClosed turns true only after this socket is closed locally, so a remote hang-up
			// ends the loop only through an exception from execute.
			while (!this.socket.isClosed()) {
				session.execute();
			}
		} catch (Exception e) {
			// A shutdown SocketException or a SocketTimeoutException is expected;
			// anything else is logged.
			if (!(e instanceof SocketException && "NanoHttpd Shutdown".equals(e.getMessage())) && !(e instanceof SocketTimeoutException)) {

				BaseContentServer.LOG.log(Level.SEVERE, "Communication with the client broken, or an bug in the handler code", e);
			}
		} finally {
			BaseContentServer.safeClose(outputStream);
			BaseContentServer.safeClose(this.input);
			BaseContentServer.safeClose(this.socket);
			this.server.asyncRunner.closed(this); // notify the runner that this handler finished

		}
	}
}
