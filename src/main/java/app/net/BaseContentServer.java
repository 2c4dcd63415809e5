/*
 * Runs a loopback-only HTTP server: start binds the port and a listener thread accepts
 * connections, handing each to AsyncRunner, which gives it its own thread and tracks it. stop
 * closes the listening socket, asks every tracked connection to close and waits for the listener
 * to end. Requests reach the subclass's handleRequest through the RequestHandler instances made by
 * the handler factory.
 */
package app.net;

import app.net.handler.RequestHandler;
import app.net.response.ContentResponse;
import app.net.response.Status;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A small HTTP/1.1 server on the loopback address. Each accepted connection runs in its own daemon
 * thread as a ClientHandler; subclasses answer the requests in handleRequest.
 */
public abstract class BaseContentServer {

	public static final Logger LOG = Logger.getLogger(BaseContentServer.class.getName());

	/**
	 * Read timeout of a connection, so idle keep-alive connections end.
	 */
	public static final int SOCKET_READ_TIMEOUT = 5000;

	private final int port;
	/**
	 * Volatile because isAlive reads it without taking the server's lock.
	 */
	private volatile ServerSocket serverSocket;
	private Thread listenThread;
	/**
	 * Each create call returns a new handler bound to this server.
	 */
	private final HandlerFactory handlerFactory = new HandlerFactory() {
		@Override
		public RequestHandler create() {
			return new RequestHandler(BaseContentServer.this);
		}
	};
	protected final AsyncRunner asyncRunner = new AsyncRunner();

	/**
	 * Nothing is bound here; the port is opened only by start.
	 */
	public BaseContentServer(int port) throws IOException {
		this.port = port;
	}

	public abstract ContentResponse handleRequest(ContentRequest request);

	/**
	 * Closes a Closeable (Socket and ServerSocket included), ignoring null and errors.
	 */
	public static void safeClose(Object closeable) {
		if (closeable == null) {
			return;
		}
		try {
			((Closeable) closeable).close();
		} catch (IOException e) {
			LOG.log(Level.SEVERE, "Could not close", e);
		}
	}

	public HandlerFactory getHandlerFactory() {
		return this.handlerFactory;
	}

	/**
	 * Binds the port and starts accepting connections on a daemon thread.
	 */
	public synchronized void start() throws IOException {
		final ServerSocket socket = new ServerSocket();
		// Set before bind so a quick restart on the same port is not refused while old connections
		// linger.
		socket.setReuseAddress(true);
		try {
			socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), this.port));
		} catch (IOException e) {
			// The socket is closed before rethrowing so a failed bind leaves no open socket
			// behind.
			safeClose(socket);
			throw e;
		}
		this.serverSocket = socket;
		this.listenThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Ends once stop closes the socket: the blocked accept then throws, and the closed
				// check below keeps that expected exception out of the log.
				while (!socket.isClosed()) {
					try {
						Socket client = socket.accept();
						client.setSoTimeout(SOCKET_READ_TIMEOUT);
						asyncRunner.exec(new ClientHandler(BaseContentServer.this, client.getInputStream(), client));
					} catch (IOException e) {
						if (!socket.isClosed()) {
							LOG.log(Level.FINE, "Communication with the client broken", e);
						}
					}
				}
			}
		}, "ContentServer Main Listener");
		// A daemon thread does not keep the process alive on its own.
		this.listenThread.setDaemon(true);
		this.listenThread.start();
	}

	/**
	 * Closes the server socket and all open connections.
	 */
	public synchronized void stop() {
		// Closing the listening socket first unblocks accept, which lets the join below return.
		safeClose(this.serverSocket);
		this.asyncRunner.closeAll();
		if (this.listenThread != null) {
			try {
				this.listenThread.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller can still see the interruption.
				Thread.currentThread().interrupt();
			}
			this.listenThread = null;
		}
	}

	public boolean isAlive() {
		return this.serverSocket != null && !this.serverSocket.isClosed()
				&& this.listenThread != null && this.listenThread.isAlive();
	}

	public interface HandlerFactory {
		RequestHandler create();
	}

	/**
	 * Runs each ClientHandler on a new daemon thread and remembers it until it is closed.
	 */
	public static class AsyncRunner {

		/**
		 * Guarded by the runner's lock; entries leave through closed.
		 */
		private final List<ClientHandler> running = new ArrayList<>();
		private long requestCount;

		public void exec(ClientHandler clientHandler) {
			Thread thread;
			synchronized (this) {
				this.requestCount++;
				this.running.add(clientHandler);
				thread = new Thread(clientHandler, "ContentServer Request Processor (#" + this.requestCount + ")");
			}
			thread.setDaemon(true);
			thread.start();
		}

		public synchronized void closed(ClientHandler clientHandler) {
			this.running.remove(clientHandler);
		}

		public void closeAll() {
			List<ClientHandler> handlers;
			synchronized (this) {
				// Copied under the lock and closed outside it, so closing a handler does not hold
				// the runner's lock while the list changes.
				handlers = new ArrayList<>(this.running);
			}
			for (ClientHandler clientHandler : handlers) {
				clientHandler.closeResources();
			}
		}
	}

	public static final class ResponseException extends Exception {

		private static final long serialVersionUID = 1L;

		private final Status status;

		public ResponseException(Status status, String message) {
			super(message);
			this.status = status;
		}

		public Status getStatus() {
			return this.status;
		}
	}
}
