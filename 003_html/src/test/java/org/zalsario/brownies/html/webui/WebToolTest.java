package org.zalsario.brownies.html.webui;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;
import org.zalsario.brownies.core.json.JsonObject;
import org.zalsario.brownies.core.net.NetTools;
import org.zalsario.brownies.html.HtmlDiv;
import org.zalsario.brownies.html.webtool.WebTool;

/**
 * Runs a {@link WebTool} on a free loopback port; a WebSocket client plays the browser.
 */
public class WebToolTest {

	/** The tool: answers a command with the command in upper case */
	static class UpperTool extends WebTool {
		@Override
		protected WebCommand executeCommand(String command) {
			if (command.isEmpty()) {
				throw new IllegalArgumentException("Empty command");
			}
			HtmlDiv div = new HtmlDiv();
			div.newP().addText(command.toUpperCase());
			return new WebCommand(div, "console.log('" + command + "')");
		}
	}

	/** The browser: keeps the messages it receives */
	static class Browser extends WebSocketClient {
		BlockingQueue<String> messages = new LinkedBlockingQueue<>();

		Browser(int port) {
			super(URI.create("ws://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port));
		}

		/** Connects, trying again while the server does not yet listen */
		Browser open() throws InterruptedException {
			long end = System.currentTimeMillis() + 5000;
			boolean open = connectBlocking(1, TimeUnit.SECONDS);
			while (!open && System.currentTimeMillis() < end) {
				Thread.sleep(50);
				open = reconnectBlocking();
			}
			assertTrue(open, "connected");
			return this;
		}

		JsonObject next() throws InterruptedException {
			String msg = messages.poll(5, TimeUnit.SECONDS);
			assertNotNull(msg, "message");
			return JsonObject.parse(msg);
		}

		/** Checks the next message, JSON is compared as JsonObject prints it */
		void next(String json) throws InterruptedException {
			assertEquals(next().toString(), JsonObject.parse(json).toString());
		}

		void command(String command) {
			send("{\"type\": \"setCommand\", \"command\": \"" + command + "\"}");
		}

		@Override
		public void onMessage(String message) {
			messages.add(message);
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
		}

		@Override
		public void onError(Exception ex) {
		}
	}

	Path page;

	@BeforeClass
	public void before() throws IOException {
		// No real browser may open the page: ReportTools then only logs its path
		System.setProperty("java.awt.headless", "true");
		page = Files.createTempFile("WebToolTest", ".html");
	}

	@AfterClass
	public void after() throws IOException {
		Files.delete(page);
	}

	UpperTool tool() {
		UpperTool tool = new UpperTool();
		tool.setHtmlFile(page.toString()).setPort(NetTools.findFreePort());
		return tool;
	}

	/** Starts show() in a thread; the tool ends maxReconnectTime ms after the browser left */
	static Thread show(UpperTool tool, int maxReconnectTime) {
		((WebUi) tool).maxReconnectTime = maxReconnectTime;
		Thread thread = new Thread(tool::show);
		thread.start();
		return thread;
	}

	static String addHtml(String html) {
		return "{\"type\":\"addHtml\",\"html\":\"" + html + "\",\"target\":\"#content\",\"mode\":\"html\"}";
	}

	@Test
	public void testCommand() throws Exception {
		UpperTool tool = tool();
		tool.setCommand("hello").setStartupMessage(new HtmlDiv().addText("Ready"));
		Thread thread = show(tool, 100);
		Browser browser = new Browser(tool.getPortConfig()).open();

		// The page the browser is given: WebTool.html with the scripts, CDATA commented out
		String html = Files.readString(page);
		assertTrue(html.contains("<script>\n/*<![CDATA[*/\nlet WS_PORT = " + tool.getPort() + "\n"), html);
		assertTrue(html.contains("function setCommand(command)") && html.contains("id=\"command\""), html);
		assertFalse(html.contains("{{WS_SCRIPT}}"), html);

		// CSS, the command and the startup message
		JsonObject css = browser.next();
		assertEquals(css.get("type"), "addCss");
		// The style sheet is copied to a temp file: a browser reads it also when the library runs from its jars
		Path cssFile = Path.of(URI.create(css.<String> get("file")));
		assertTrue(cssFile.startsWith(System.getProperty("java.io.tmpdir")) && Files.readString(cssFile).startsWith("/* Default style"), css.toString());
		assertTrue(browser.next().<String> get("text").startsWith(".dialog {"));
		browser.next("{\"type\":\"showCommand\",\"command\":\"hello\"}");
		browser.next(addHtml("<div>Ready</div>"));

		// A command is answered with its HTML and JavaScript
		browser.command("hello");
		browser.next(addHtml("<div><p>HELLO</p></div>"));
		browser.next("{\"type\":\"executeJs\",\"src\":\"console.log('hello')\"}");

		// The tool ends when the browser does not come back
		browser.closeBlocking();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test(timeOut = 10000)
	public void testNoBrowser() {
		int maxStartTime = WebUi.MAX_START_TIME;
		WebUi.MAX_START_TIME = 300;
		try {
			UpperTool tool = tool();
			assertEquals(expectThrows(IllegalArgumentException.class, tool::start).getMessage(),
					"WebSocket connection could not be established");
			// show() logs the error and returns
			tool.show();
		} finally {
			WebUi.MAX_START_TIME = maxStartTime;
		}
	}

	@Test
	public void testBadMessages() throws Exception {
		UpperTool tool = tool();
		Thread thread = show(tool, 100);
		Browser browser = new Browser(tool.getPortConfig()).open();
		browser.next();
		browser.next();

		// An unknown message is ignored, a failing command shows the error
		browser.send("{\"type\": \"unknown\"}");
		browser.command("");
		JsonObject msg = browser.next();
		assertTrue(msg.<String> get("html").startsWith("<div><p><b>Error occurred</b></p><pre>java.lang.IllegalArgumentException: Empty command"),
				msg.toString());
		// The tool goes on
		browser.command("x");
		browser.next(addHtml("<div><p>X</p></div>"));

		browser.closeBlocking();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void testReconnect() throws Exception {
		UpperTool tool = tool();
		Thread thread = show(tool, 1000);
		Browser browser = new Browser(tool.getPortConfig()).open();
		browser.next();
		browser.next();
		browser.closeBlocking();
		// A message sent while the page is away does not fail
		while (((WebUi) tool).webConn.isOpen()) {
			Thread.sleep(10);
		}
		tool.executeJs("x");

		// The page is loaded again within maxReconnectTime: the tool serves it beyond that time
		browser = new Browser(tool.getPortConfig()).open();
		Thread.sleep(1500);
		assertTrue(thread.isAlive());
		browser.command("again");
		browser.next(addHtml("<div><p>AGAIN</p></div>"));

		browser.closeBlocking();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}
}
