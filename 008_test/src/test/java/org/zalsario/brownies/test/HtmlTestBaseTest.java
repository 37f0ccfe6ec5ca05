/*
 * Tests HtmlTestBase, which prints HTML pages to standard output and writes them to a file. Before
 * each test, a fresh temporary directory and a fresh HtmlTestBase with page.html in that directory
 * as its file are set up. capture swaps System.out for a buffer so the tests can compare printed
 * text, and readPage reads back what was written. The tests cover single elements, doclets,
 * documents and reports, the formatter and the on/off switches, and multi mode, which collects
 * doclets until showHtml() is called without arguments.
 */
package org.zalsario.brownies.test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.html.HtmlDoclet;
import org.zalsario.brownies.html.HtmlDocument;
import org.zalsario.brownies.html.HtmlElement;
import org.zalsario.brownies.html.HtmlReport;

public class HtmlTestBaseTest {

	Path dir;
	/**
	 * Both are recreated before every test, so switches set in one test do not affect the next.
	 */
	HtmlTestBase htb;

	@BeforeMethod
	public void before() throws IOException {
		dir = Files.createTempDirectory("html");
		htb = new HtmlTestBase().setHtmlFile(FilePath.of(dir.resolve("page.html").toString()));
	}

	/** Returns what the action prints to standard output. */
	static String capture(Runnable action) {
		// The original stream is restored in finally, so an action that throws does not leave
		// later output going into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush and UTF-8 on both sides make the buffer hold all printed text when it is
		// decoded.
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString(StandardCharsets.UTF_8);
	}

	String readPage(String name) throws IOException {
		return Files.readString(dir.resolve(name));
	}

	/** T7: the page of an element, a doclet, a document and a report is printed and written to the file. */
	@Test
	public void testShowHtml() throws IOException {
		String out = capture(() -> htb.showHtml(new HtmlElement("p").addText("Hello")));
		assertTrue(out.contains("<body><p>Hello</p></body>"), out);
		assertTrue(readPage("page.html").contains("<body><p>Hello</p></body>"));

		htb.showHtml(new HtmlDoclet(new HtmlElement("div").addText("Doclet")));
		assertTrue(readPage("page.html").contains("<body><div>Doclet</div></body>"));

		HtmlDocument doc = new HtmlDocument();
		doc.getBody().newElem("h1").addText("Doc");
		htb.showHtml(doc);
		// Only a whole document adds the doctype at the start of the file.
		assertTrue(readPage("page.html").startsWith("<!DOCTYPE html>"));
		assertTrue(readPage("page.html").contains("<body><h1>Doc</h1></body>"));

		doc.getBody().newElem("h2").addText("Report");
		// The report renders the same document, now with the h2 appended, and overwrites
		// page.html.
		htb.showHtml(new HtmlReport().setDoc(doc));
		assertTrue(readPage("page.html").contains("<h1>Doc</h1><h2>Report</h2>"));
	}

	/** The formatter changes the printed text; switched off, nothing is printed or written. */
	@Test
	public void testSwitches() throws IOException {
		htb.setHtmlFormatter(String::toUpperCase).setShowHtmlInBrowser(false);
		// The formatter changes only the printed text: with it still set, the file at 313 holds
		// lowercase "<p>b</p>".
		assertTrue(capture(() -> htb.showHtml(new HtmlElement("p").addText("a"))).contains("<P>A</P>"));
		// With the browser switch off, no file is written.
		assertFalse(Files.exists(dir.resolve("page.html")));
		htb.setShowHtmlInTest(false).setShowHtmlInBrowser(true);
		assertEquals(capture(() -> htb.showHtml(new HtmlElement("p").addText("b"))), "");
		assertTrue(readPage("page.html").contains("<p>b</p>"));
		// showHtml() without an argument is rejected outside multi mode.
		expectThrows(IllegalArgumentException.class, htb::showHtml);
		htb.setMultiMode(true);
		// In multi mode, too, nothing is printed while test output is off.
		assertEquals(capture(() -> htb.showHtml(new HtmlElement("p").addText("c"))), "");
	}

	/** In multi mode the doclets are collected on one page until showHtml(); the next page gets a counter. */
	@Test
	public void testMultiMode() throws IOException {
		htb.setMultiMode(true);
		String out = capture(() -> {
			htb.showHtml(new HtmlElement("p").addText("one"));
			htb.showHtml(new HtmlElement("p").addText("two"));
		});
		assertTrue(out.contains("<body><p>one</p></body>"), out);
		// The first doclet prints as a full page and the next only as a fragment on a new line.
		assertTrue(out.contains("\n<p>two</p>"), out);
		assertFalse(Files.exists(dir.resolve("page.html")));
		htb.showHtml();
		// Each collected doclet is followed by a horizontal rule.
		assertTrue(readPage("page.html").contains("<body><p>one</p><hr /><p>two</p><hr /></body>"), readPage("page.html"));

		htb.showHtml(new HtmlElement("p").addText("three"));
		htb.showHtml();
		// The second page goes to page-1.html, so the first page is kept.
		assertTrue(readPage("page-1.html").contains("<body><p>three</p><hr /></body>"));

		// Without the browser, showHtml() also starts a new page
		htb.setShowHtmlInBrowser(false);
		htb.showHtml(new HtmlElement("p").addText("four"));
		htb.showHtml();
		htb.showHtml(new HtmlElement("p").addText("five"));
		// showHtml() with the browser off still closes the page, so "four" does not appear in the
		// later output.
		assertFalse(capture(htb::showHtml).contains("four"));
	}
}
