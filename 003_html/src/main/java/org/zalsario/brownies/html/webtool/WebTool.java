/*
 * Runs a browser-based command tool: it builds its page from the bundled WebTool.html with the
 * socket script injected, then loops over messages from the browser. Each setCommand message goes
 * to executeCommand. The HTML of the returned WebCommand replaces the #content element, and its
 * JavaScript is sent to the browser to run. Exceptions thrown while running a command are shown in
 * the page as a stack trace. setCommand and setStartupMessage must be called before show(),
 * because startWebSocket reads both fields only once, right after the connection opens.
 */
package org.zalsario.brownies.html.webtool;

import org.apache.commons.lang3.StringUtils;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.ExceptionTools;
import org.zalsario.brownies.core.files.FileResourceTools;
import org.zalsario.brownies.core.files.FileTools;
import org.zalsario.brownies.core.json.JsonObject;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.strings.StringPrinter;
import org.zalsario.brownies.html.HtmlDiv;
import org.zalsario.brownies.html.HtmlElement;
import org.zalsario.brownies.html.HtmlTools;
import org.zalsario.brownies.html.content.HtmlJs;
import org.zalsario.brownies.html.webui.WebUi;
import org.slf4j.Logger;

public abstract class WebTool extends WebUi {

	/**
	 * Result of one command: the HTML to show and optional JavaScript; handleSetCommand skips
	 * whichever part is null.
	 */
	public static class WebCommand {
		HtmlElement htmlElem;
		String jsCode;

		public WebCommand(HtmlElement htmlElem) {
			this.htmlElem = htmlElem;
		}

		public WebCommand(HtmlElement htmlElem, String jsCode) {
			this.htmlElem = htmlElem;
			this.jsCode = jsCode;
		}

		public HtmlElement getHtmlElem() {
			return htmlElem;
		}

		public String getJsCode() {
			return jsCode;
		}
	}

	static final Logger LOG = LogbackTools.getConsoleLogger();

	// ---------------------------------------------------------------------
	// ---
	// --- Fields
	// ---
	// ---------------------------------------------------------------------

	HtmlElement startupMessage;
	String command;

	// ---------------------------------------------------------------------
	// ---
	// --- Methods
	// ---
	// ---------------------------------------------------------------------

	protected abstract WebCommand executeCommand(String command);

	// ---------------------------------------------------------------------

	public WebTool setStartupMessage(HtmlElement startupMessage) {
		this.startupMessage = startupMessage;
		return this;
	}

	public WebTool setCommand(String command) {
		this.command = command;
		return this;
	}

	// ---------------------------------------------------------------------

	@Override
	public String getHtmlSource() {
		Class<?> clazz = WebTool.class;
		String htmlText = FileTools.readFile().setResource(clazz, "WebTool.html").readText();
		StringPrinter buf = new StringPrinter();
		buf.println(getJsSource());
		buf.println(FileTools.readFile().setResource(clazz, "WebTool.js").readText());
		buf.println(HtmlJs.getDialogJs());
		String jsText = buf.toString();
		// The placeholder is replaced together with its surrounding single quotes, so the script
		// text ends up unquoted in the page.
		htmlText = StringUtils.replace(htmlText, "'{{WS_SCRIPT}}'", jsText);
		return htmlText;
	}

	@Override
	public void startWebSocket() {
		// The connection must be open first: the CSS, command and startup messages below are sent
		// over it, and super waits for the browser's OPEN event.
		super.startWebSocket();
		String cssFile = FileResourceTools.getResorceFileUriString(HtmlTools.class, "style.css");
		addCssFile(cssFile);
		addCssText(".dialog { background-color: #ddf; padding: 4px; border: 1px solid #000; display: inline-block; }");
		if (command != null)
			showCommand(command);
		if (startupMessage != null)
			showHtml(startupMessage);
	}

	public void showCommand(String command) {
		JsonObject obj = new JsonObject();
		obj.add("type", "showCommand");
		obj.add("command", command);
		sendMessage(obj);
	}

	// ---------------------------------------------------------------------

	public void show() {
		try {
			start();
			handle();
		} catch (Exception e) {
			// start() already stops the socket when it fails itself; this stop also covers
			// exceptions that escape handle(), such as those thrown while reading messages.
			LOG.error("Error", e);
			stop();
		}
	}

	public void handle() {
		// With a 100 ms poll, readMessage returns null often, which lets it keep checking the
		// reconnect deadline; each null result just loops again.
		setMaxWaitMessages(100);
		while (true) {
			WebSocketMessage msg = readMessage();
			if (msg == null)
				continue;

			JsonObject obj = msg.getJson();
			String type = obj.get("type", String.class);
			// A message without a type throws a NullPointerException here, which is caught and
			// logged like any other bad message, so the loop keeps running.
			try {
				if (type.equals("setCommand")) {
					handleSetCommand(obj);
				} else {
					CheckTools.error("Unknown message type: {}", type);
				}
			} catch (Exception e) {
				LOG.warn("Error: ", e);
			}
		}
	}

	public void handleSetCommand(JsonObject request) {
		String command = (String) request.get("command");
		try {
			// A null result fails on getHtmlElem and is reported through the error branch below.
			WebCommand wc = executeCommand(command);
			if (wc.getHtmlElem() != null)
				showHtml(wc.getHtmlElem());
			if (wc.getJsCode() != null)
				executeJs(wc.getJsCode());

		} catch (Exception e) {
			String title = "Error occurred";
			LOG.warn(title, e);
			String msg = ExceptionTools.getStackTrace(e);
			HtmlDiv div = new HtmlDiv();
			div.newP().newElem("b").addText(title);
			div.newPre(msg);
			showHtml(div);
		}
	}

	public void showHtml(HtmlElement content) {
		// AddMode.HTML replaces the whole content of #content, so each command result replaces the
		// previous one.
		addHtml(content, "#content", AddMode.HTML);
	}

}
