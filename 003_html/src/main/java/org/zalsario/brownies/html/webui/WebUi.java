/*
 * Couples a Java process to a browser page over a local WebSocket. start() picks a port, writes
 * the page returned by getHtmlSource to an HTML file, opens it in a browser, then starts a
 * WebSocket server on the loopback address and waits for the page to connect. Server callbacks run
 * on the socket library's threads and only put WebSocketMessage entries into a blocking queue. The
 * caller's thread takes them out with readMessage, which also tracks closes and reopens. Outgoing
 * JSON commands (addCss, addHtml, executeJs) go through sendMessage to the single accepted
 * connection.
 */
package org.zalsario.brownies.html.webui;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.StringTools;
import org.zalsario.brownies.core.exceptions.WrapperException;
import org.zalsario.brownies.core.files.FileTools;
import org.zalsario.brownies.core.json.JsonObject;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.net.NetTools;
import org.zalsario.brownies.core.reflect.ClassTools;
import org.zalsario.brownies.html.HtmlElement;
import org.zalsario.brownies.html.HtmlTools;
import org.zalsario.brownies.html.ReportTools;
import org.zalsario.brownies.jdom.JdomTools;
import org.slf4j.Logger;

public abstract class WebUi {

	public enum AddMode {
		APPEND, // append at the end
		PREPEND, // add at beginning
		HTML, // replace HTML content
		TEXT, // replace text content
	}

	static final Logger LOG = LogbackTools.getConsoleLogger();

	// ---------------------------------------------------------------------
	// ---
	// --- Fields
	// ---
	// ---------------------------------------------------------------------

	/** Maximum time to wait for the opening of the WebSocket */
	static int MAX_START_TIME = 5000;

	/** HTML file used */
	String htmlFile;

	/** Port configured for WebSocket */
	int port = -1;

	/** Maximum time to wait for a lost connection (1 minute) */
	int maxReconnectTime = 1 * 60 * 1000;

	/** Maximum time to wait for a message in {@link #readMessage()} */
	int maxWaitMessages = Integer.MAX_VALUE;

	/** HTML file used to show content */
	String webFile;

	/** Port used for WebSocket */
	int webPort;

	/** WebSocket connection */
	WebSocketConnection webConn;

	/** Queue for all message received */
	BlockingDeque<WebSocketMessage> queue = new LinkedBlockingDeque<>();

	/** Messages sent to the browser */
	IList<JsonObject> sendQueue = GapList.create();

	/** Timeout for reconnect */
	Instant latestReconnectTime;

	// ---------------------------------------------------------------------
	// ---
	// --- Methods
	// ---
	// ---------------------------------------------------------------------

	public void start() {
		// The order matters: the port must be known before the page is written, because
		// getJsSource embeds it, and the page is opened before the server waits for the browser's
		// OPEN event.
		try {
			initPort();
			initHtmlFile();
			startWebBrowser();
			startWebSocket();
		} catch (Exception e) {
			LOG.warn("Error on start", e);
			// Shuts down a server that may already be running, then rethrows the original
			// exception to the caller.
			stopWebSocket();
			throw e;
		}
	}

	public void stop() {
		stopWebSocket();
	}

	public boolean isStarted() {
		return webConn != null;
	}

	// ---------------------------------------------------------------------

	void initPort() {
		// -1, the default, means no port was configured, so a free one is looked up; any other
		// value is used as given.
		if (port == -1)
			webPort = producePort();
		else
			webPort = port;
	}

	int producePort() {
		return NetTools.findFreePort();
	}

	public int getPortConfig() {
		return port;
	}

	public int getPort() {
		return webPort;
	}

	public WebUi setPort(int port) {
		this.port = port;
		return this;
	}

	public WebUi setMaxWaitMessages(int maxWaitMessages) {
		this.maxWaitMessages = maxWaitMessages;
		return this;
	}

	// ---------------------------------------------------------------------

	void initHtmlFile() {
		if (htmlFile == null)
			webFile = produceHtmlFile();
		else
			webFile = htmlFile;
	}

	@SuppressWarnings("deprecation")
	public String produceHtmlFile() {
		// Temporary HTML file named after the class
		String name = ClassTools.getSimpleName(getClass());
		// For a subclass named MyTool this creates a temporary file whose name starts with MyTool
		// and ends with .html.
		String file = FileTools.createTemp().setPrefix(name).setSuffix(".html").create();
		return file;
	}

	public String getHtmlFile() {
		return htmlFile;
	}

	public String getWebFile() {
		return webFile;
	}

	public WebUi setHtmlFile(String htmlFile) {
		this.htmlFile = htmlFile;
		return this;
	}

	// ---------------------------------------------------------------------

	protected void startWebSocket() {
		// initPort must have run first; webPort stays 0 until then.
		assert webPort > 0;
		LOG.info("Running WebConsole with port {}", webPort);
		webConn = new WebSocketConnection(webPort);
		webConn.start();
		// Checks that the first queued event within MAX_START_TIME (5000 ms) is an OPEN; anything
		// else, or nothing, fails the start.
		waitForOpenMessage();
	}

	protected void stopWebSocket() {
		if (webConn != null) {
			try {
				webConn.stop();
			} catch (Exception e) {
				// Wraps the checked exception that the server's stop can throw, so callers need
				// not declare it.
				throw new WrapperException(e);
			}
		}
	}

	// ---------------------------------------------------------------------

	public String getJsSource() {
		// For port 8080 the script starts with "let WS_PORT = 8080", followed by the bundled
		// WebUi.js, so the page knows which port to connect to.
		String jsSource = "let WS_PORT = " + webPort + "\n";
		String webUiJs = FileTools.readFile().setResource(WebUi.class, "WebUi.js").readText();
		jsSource += webUiJs;
		return jsSource;
	}

	public abstract String getHtmlSource();

	// ---------------------------------------------------------------------

	protected void startWebBrowser() {
		assert webFile != null;
		LOG.info("Running browser with HTML file {}", webFile);

		String htmlSource = getHtmlSource();
		htmlSource = HtmlTools.commentCdata(htmlSource);
		FileTools.writeFile().setFile(webFile).setText(htmlSource).write();
		ReportTools.showHtmlFile(webFile);
	}

	// ---------------------------------------------------------------------

	public void addCssFile(String file) {
		JsonObject obj = new JsonObject();
		obj.add("type", "addCss");
		obj.add("file", file);
		sendMessage(obj);
	}

	public void addCssText(String text) {
		JsonObject obj = new JsonObject();
		obj.add("type", "addCss");
		obj.add("text", text);
		sendMessage(obj);
	}

	// ---------------------------------------------------------------------

	public void addHtml(String html, String target, AddMode mode) {
		JsonObject obj = new JsonObject();
		obj.add("type", "addHtml");
		obj.add("html", html);
		obj.add("target", target);
		// The browser receives the mode in lower case; for example, AddMode.HTML is sent as
		// "html".
		obj.add("mode", mode.toString().toLowerCase());
		sendMessage(obj);
	}

	public void addHtml(HtmlElement elem, String target, AddMode mode) {
		// The element is serialized with JdomTools.print and sent as an HTML string.
		String html = JdomTools.print(elem.getElement());
		addHtml(html, target, mode);
	}

	// ---------------------------------------------------------------------

	public void executeJs(String jsCode) {
		JsonObject obj = new JsonObject();
		obj.add("type", "executeJs");
		obj.add("src", jsCode);
		sendMessage(obj);
	}

	// ---------------------------------------------------------------------

	public void sendMessage(JsonObject obj) {
		LOG.info("sendMessage {}", obj);
		// Every outgoing message is appended to sendQueue before sending, including messages that
		// send drops because no browser is connected.
		sendQueue.add(obj);
		doSend(obj);
	}

	protected void reconnect() {
		LOG.info("reconnect not implemented");
	}

	void doSend(JsonObject obj) {
		// Requires a started connection, since webConn is null before startWebSocket.
		webConn.send(obj.toString());
	}

	// ---------------------------------------------------------------------

	void waitForOpenMessage() {
		WebSocketMessage msg = readMessage(MAX_START_TIME);
		// Uses the raw timed read instead of readMessage(), so the OPEN event is checked here
		// rather than being consumed by the reconnect handling.
		CheckTools.check(msg != null, "WebSocket connection could not be established");
		CheckTools.check(msg.type == WebSocketMessage.Type.OPEN, "WebSocket connection could not be opened");
	}

	public WebSocketMessage requireMessage() {
		WebSocketMessage msg = readMessage();
		CheckTools.check(msg != null, "No message receveived");
		return msg;
	}

	public WebSocketMessage readMessage() {
		while (true) {
			// A null result from the poll means maxWaitMessages elapsed with nothing queued.
			WebSocketMessage msg = readMessage(maxWaitMessages);
			if (msg == null) {
				// Fail if the connection was lost and no reconnect happened in time
				if ((latestReconnectTime != null) && Instant.now().isAfter(latestReconnectTime)) {
					CheckTools.error("No reconnect in {} ms - exiting", maxReconnectTime);
				}
				return null; // Note: used when maximum amount of time is waited for
			}

			// Control events are handled inside this loop; only MESSAGE entries are returned to
			// the caller.
			if (msg.type == WebSocketMessage.Type.MESSAGE) {
				// We received a normal message
				return msg;
			} else if (msg.type == WebSocketMessage.Type.OPEN) {
				// The connection has been (re-)established
				LOG.info("Reconected");
				latestReconnectTime = null;
				reconnect();
			} else if ((msg.type == WebSocketMessage.Type.CLOSE) && (maxReconnectTime > 0)) {
				// A reconnect is expected
				latestReconnectTime = Instant.now().plusMillis(maxReconnectTime);
				LOG.info("WebSocket connection closed - waiting for reconnect (max {} ms)", maxReconnectTime);
			} else {
				// Reached for ERROR events, and for CLOSE events when maxReconnectTime is zero or
				// negative.
				CheckTools.error("Error on WebSocket");
			}
		}
	}

	WebSocketMessage readMessage(int millis) {
		try {
			// Blocks for up to millis and returns null on timeout.
			WebSocketMessage msg = queue.poll(millis, TimeUnit.MILLISECONDS);
			return msg;
		} catch (InterruptedException e) {
			throw new WrapperException(e);
		}
	}

	// ---------------------------------------------------------------------
	// ---
	// --- WebSocketMessage
	// ---
	// ---------------------------------------------------------------------

	public static class WebSocketMessage {
		Type type;
		/**
		 * Text of a MESSAGE event; it is null for OPEN, CLOSE and ERROR, because their callbacks
		 * pass null to notify.
		 */
		String message;

		enum Type {
			OPEN, CLOSE, ERROR, MESSAGE
		};

		public WebSocketMessage(Type type, String message) {
			this.type = type;
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		public JsonObject getJson() {
			return JsonObject.parse(message);
		}
	}

	// ---------------------------------------------------------------------
	// ---
	// --- WebSocket
	// ---
	// ---------------------------------------------------------------------

	class WebSocketConnection extends WebSocketServer {
		/**
		 * The one accepted browser socket: null until the first open and again after that socket
		 * closes. It is written by the server callbacks and read by send.
		 */
		WebSocket webSocket;

		public WebSocketConnection(int port) {
			// Binds to the loopback address only, so only connections from the same machine reach
			// the server.
			super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		}

		public boolean isOpen() {
			return webSocket != null;
		}

		// ---------------------------------------------------------------------

		@Override
		public void onStart() {
			LOG.info("onStart");
		}

		// ---------------------------------------------------------------------

		@Override
		public void onOpen(WebSocket ws, ClientHandshake handshake) {
			// Only the first connection is kept. Later opens are ignored while it is set, and the
			// identity checks below ignore their messages, errors and closes.
			if (webSocket != null) {
				LOG.info("onOpen {}: ignored", getInfo(ws));
				return;
			}
			LOG.info("onOpen {}", getInfo(ws));
			webSocket = ws;
			notify(WebSocketMessage.Type.OPEN, null);
		}

		@Override
		public void onClose(WebSocket ws, int code, String reason, boolean remote) {
			if (ws != webSocket) {
				LOG.info("onClose {}: ignored {}", getInfo(ws), reason);
				return;
			}

			LOG.info("onClose {}", getInfo(ws));
			// Clearing the socket lets the next browser connection become the active one.
			webSocket = null;
			notify(WebSocketMessage.Type.CLOSE, null);
		}

		@Override
		public void onMessage(WebSocket ws, String message) {
			if (ws != webSocket) {
				LOG.info("onMessage {}: ignored {}", getInfo(ws), logMessage(message));
				return;
			}

			LOG.info("onMessage {}: {}", getInfo(ws), logMessage(message));
			notify(WebSocketMessage.Type.MESSAGE, message);
		}

		@Override
		public void onError(WebSocket ws, Exception ex) {
			if (ws != webSocket) {
				LOG.info("onError {}: ignored", getInfo(ws));
				return;
			}

			LOG.info("onError {}", getInfo(ws));
			notify(WebSocketMessage.Type.ERROR, null);
		}

		// ---------------------------------------------------------------------

		String getInfo(WebSocket ws) {
			if (ws != null) {
				return ws.getRemoteSocketAddress().getAddress().getHostAddress().toString();
			}
			return "unknown";
		}

		void notify(WebSocketMessage.Type type, String msg) {
			WebSocketMessage wsm = new WebSocketMessage(type, msg);
			// queue is a LinkedBlockingDeque, so entries added here on a server thread reach
			// readMessage polling on another thread without extra locking.
			queue.add(wsm);
		}

		public void send(String msg) {
			// The field is read once into a local, so a concurrent onClose that nulls it cannot
			// change the socket between the check and the send.
			WebSocket ws = webSocket;
			if (ws == null) {
				LOG.info("send: no connection, message kept in send queue");
				return;
			}
			ws.send(msg);
		}

	}

	String logMessage(String msg) {
		// Logged messages are passed with a limit of 65536 (64 * 1024) and a "..." marker.
		return StringTools.truncate(msg, 64 * 1024, "...");
	}
}
