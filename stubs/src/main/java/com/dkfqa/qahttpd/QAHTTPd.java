// Stand-in for the QAHTTPd web server library (not served by any registry): the web server, on NanoHTTPD's NanoWSD.
package com.dkfqa.qahttpd;

import com.dkfqa.qahttpd.websocket.Frame;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocketFrame.CloseCode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves each request in this order: the path is rewritten by the exact-match rewrite map; every request
 * filter runs, and one that set an abort response has it sent; then, for a path below a loadable class path,
 * a WebSocket processlet class serves a WebSocket upgrade, a weblet class serves HTTP, and any other resource
 * on the class path is served as static content. Everything else is 404.
 */
public class QAHTTPd {

	private final QAHTTPdProperties properties;
	private final QAHTTPdContext httpdContext;
	private final List<Server> servers = new ArrayList<Server>();
	private volatile boolean startCompleted = false;

	public QAHTTPd(QAHTTPdProperties properties) {
		this.properties = properties;
		this.httpdContext = new QAHTTPdContext(properties);
	}

	/**
	 * Starts listening on each port through its connection adapter class and returns.
	 */
	public void start() throws Exception {
		for (QAHTTPdProperties.IpPortAdapter ipPortAdapter : properties.getIpPortAdapters()) {
			HTTPdConnectionAdapterInterface connectionAdapter = (HTTPdConnectionAdapterInterface) Class.forName(ipPortAdapter.adapterClassName()).getConstructor().newInstance();
			Server server = new Server(ipPortAdapter.ipAddress(), ipPortAdapter.port());
			server.setServerSocketFactory(() -> connectionAdapter.createServerSocket(ipPortAdapter.serverSocketFactory()));
			server.start(0, false); // no socket read timeout, so an idle WebSocket stays open
			servers.add(server);
			httpdContext.getLogAdapter().message(HTTPdLogAdapterInterface.LOG_INFO, properties.getServerName() + " listening on port " + server.getListeningPort());
		}
		startCompleted = true;
	}

	public boolean isStartCompleted() {
		return startCompleted;
	}

	public QAHTTPdContext getHttpdContext() {
		return httpdContext;
	}

	/**
	 * Blocks while the server runs.
	 */
	public void join() throws InterruptedException {
		while (servers.stream().anyMatch(NanoHTTPD::isAlive)) {
			Thread.sleep(1000);
		}
	}

	static NanoHTTPD.Response newResponse(int statusCode, String contentType, byte[] body) {
		NanoHTTPD.Response.IStatus status = NanoHTTPD.Response.Status.lookup(statusCode);
		if (status == null) {
			throw new IllegalArgumentException("Unsupported HTTP status code " + statusCode);
		}
		return NanoHTTPD.newFixedLengthResponse(status, contentType, new ByteArrayInputStream(body), body.length);
	}

	private static NanoHTTPD.Response newTextResponse(int statusCode, String text) {
		return newResponse(statusCode, NanoHTTPD.MIME_PLAINTEXT, text.getBytes(StandardCharsets.UTF_8));
	}

	private class Server extends NanoWSD {

		/** The WebSocket of the upgrade request this thread is serving, handed to openWebSocket. */
		private final ThreadLocal<WebSocket> upgradingWebSocket = new ThreadLocal<WebSocket>();

		Server(String ipAddress, int port) {
			super(ipAddress, port);
		}

		@Override
		protected WebSocket openWebSocket(IHTTPSession session) {
			return upgradingWebSocket.get();
		}

		@Override
		public Response serve(IHTTPSession session) {
			HTTPdLogAdapterInterface log = httpdContext.getLogAdapter();
			String path = properties.getRequestPathRewriteMap().rewrite(session.getUri());
			HTTPdRequest req = new HTTPdRequest(session, path, httpdContext);
			try {
				HTTPdConnection connection = new HTTPdConnection();
				for (QAHTTPdProperties.RequestFilter requestFilter : properties.getRequestFilters()) {
					HTTPdAbstractRequestFilter filter = (HTTPdAbstractRequestFilter) Class.forName(requestFilter.filterClassName()).getConstructor().newInstance();
					filter.filterRequest(connection, req, httpdContext, requestFilter.configurationArgs());
					if (filter.getAbortResponse() != null) {
						return filter.getAbortResponse().toResponse();
					}
				}

				String classPath = path.substring(1);
				if (classPath.contains("..") || properties.getLoadableClassPaths().stream().noneMatch(classPath::startsWith)) {
					return newTextResponse(404, "Not Found");
				}
				Object target = newInstanceOfServingClass(classPath.replace('/', '.'));
				if (target instanceof HTTPdWebSocketProcessletInterface) {
					if (!isWebsocketRequested(session)) {
						return newTextResponse(400, "WebSocket upgrade required");
					}
					ProcessletWebSocket webSocket = new ProcessletWebSocket(session, req, (HTTPdWebSocketProcessletInterface) target);
					try {
						webSocket.processlet.onOpen(webSocket.webSocketContext, httpdContext);
					}
					catch (Exception ex) {
						log.message(HTTPdLogAdapterInterface.LOG_WARNING, "WebSocket connection to " + path + " from " + req.getRemoteAddress() + " refused", ex);
						return newTextResponse(403, "Forbidden");
					}
					upgradingWebSocket.set(webSocket);
					try {
						return super.serve(session);
					}
					finally {
						upgradingWebSocket.remove();
					}
				}
				if (target instanceof HTTPdWebletInterface) {
					HTTPdWebletInterface weblet = (HTTPdWebletInterface) target;
					if (!Arrays.asList(weblet.getAllowedHTTPRequestMethods()).contains(req.getMethod())) {
						return newTextResponse(405, "Method Not Allowed");
					}
					HTTPdResponse res = new HTTPdResponse(req, connection, httpdContext);
					weblet.execute(req, res, httpdContext);
					return res.toResponse();
				}
				try (InputStream in = QAHTTPd.class.getClassLoader().getResourceAsStream(classPath)) {
					if (in == null || classPath.endsWith("/")) {
						return newTextResponse(404, "Not Found");
					}
					Response response = newResponse(200, NanoHTTPD.getMimeTypeForFile(classPath), in.readAllBytes());
					response.addHeader("Cache-Control", "max-age=" + properties.getStaticContentMaxAgeSeconds());
					return response;
				}
			}
			catch (Exception ex) {
				log.message(HTTPdLogAdapterInterface.LOG_ERROR, "Request " + path + " failed", ex);
				return newTextResponse(500, "Internal Server Error");
			}
			finally {
				try {
					req.getContent(); // a body nobody read would otherwise be taken as the next request on the connection
				}
				catch (IOException | RuntimeException ex) {
					log.message(HTTPdLogAdapterInterface.LOG_DEBUG, "Request body of " + path + " unreadable", ex);
				}
			}
		}

		/**
		 * A new instance of the named class when it is a weblet or a processlet, else null.
		 */
		private Object newInstanceOfServingClass(String className) throws ReflectiveOperationException {
			Class<?> servingClass;
			try {
				servingClass = Class.forName(className, false, QAHTTPd.class.getClassLoader());
			}
			catch (ClassNotFoundException | LinkageError ex) {
				return null;
			}
			if (HTTPdWebSocketProcessletInterface.class.isAssignableFrom(servingClass) || HTTPdWebletInterface.class.isAssignableFrom(servingClass)) {
				return servingClass.getConstructor().newInstance();
			}
			return null;
		}
	}

	private class ProcessletWebSocket extends NanoWSD.WebSocket {

		private final HTTPdWebSocketProcessletInterface processlet;
		private final HTTPdWebSocketContext webSocketContext;
		private Thread executeThread = null;

		ProcessletWebSocket(NanoHTTPD.IHTTPSession session, HTTPdRequest req, HTTPdWebSocketProcessletInterface processlet) {
			super(session);
			this.processlet = processlet;
			this.webSocketContext = new HTTPdWebSocketContext(req, this);
		}

		@Override
		protected void onOpen() {
			executeThread = new Thread(() -> {
				try {
					processlet.execute(webSocketContext, httpdContext);
				}
				catch (InterruptedException ex) {
					// connection closed
				}
				catch (Exception ex) {
					closeOnError("execute", ex);
				}
			}, processlet.getClass().getSimpleName() + "-execute");
			executeThread.setDaemon(true);
			executeThread.start();
		}

		@Override
		protected void onMessage(NanoWSD.WebSocketFrame message) {
			try {
				processlet.processReceivedFrame(new Frame(message.getOpCode().getValue(), message.isFin(), message.getBinaryPayload()), webSocketContext, httpdContext);
			}
			catch (Exception ex) {
				closeOnError("processReceivedFrame", ex);
			}
		}

		@Override
		protected void onClose(CloseCode code, String reason, boolean initiatedByRemote) {
			if (executeThread != null) {
				executeThread.interrupt();
			}
			try {
				processlet.onClose(webSocketContext, httpdContext);
			}
			catch (IOException ex) {
				httpdContext.getLogAdapter().message(HTTPdLogAdapterInterface.LOG_WARNING, processlet.getClass().getSimpleName() + " onClose failed", ex);
			}
		}

		@Override
		protected void onPong(NanoWSD.WebSocketFrame pong) {
		}

		@Override
		protected void onException(IOException exception) {
			httpdContext.getLogAdapter().message(HTTPdLogAdapterInterface.LOG_DEBUG, processlet.getClass().getSimpleName() + " connection ended", exception);
		}

		private void closeOnError(String step, Exception ex) {
			httpdContext.getLogAdapter().message(HTTPdLogAdapterInterface.LOG_WARNING, processlet.getClass().getSimpleName() + " " + step + " failed, closing connection", ex);
			try {
				close(CloseCode.PolicyViolation, step + " failed", false);
			}
			catch (IOException closeEx) {
				// already closed
			}
		}
	}
}
