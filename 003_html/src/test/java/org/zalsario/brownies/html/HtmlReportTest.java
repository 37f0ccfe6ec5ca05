package org.zalsario.brownies.html;

import static org.testng.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jdom2.CDATA;
import org.testng.annotations.Test;

public class HtmlReportTest {

	@Test
	public void testShowHtml() throws Exception {
		// No real browser may open the file: ReportTools then only logs its path
		System.setProperty("java.awt.headless", "true");

		HtmlElement style = new HtmlElement("style");
		style.getElement().addContent(new CDATA("p > b { color: red; }"));
		HtmlDiv div = new HtmlDiv();
		div.newP().newElem("b").addText("a & b");
		div.newPre("x < y").addClass("code").addClass("small");
		HtmlDocument doc = new HtmlDocument().addDoclet(new HtmlDoclet(style)).addDoclet(new HtmlDoclet(div));
		doc.getBody().addElem(new HtmlElement("hr").getElement());

		Path file = Files.createTempFile("HtmlReportTest", ".html");
		try {
			new HtmlReport().setDoc(doc).setHtmlFile(file.toString()).showHtml();
			// CDATA is commented out so that the CSS stays valid in HTML
			assertEquals(Files.readString(file), "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\" /></head><body>"
					+ "<style>/*<![CDATA[*/p > b { color: red; }/*]]>*/</style>"
					+ "<div><p><b>a &amp; b</b></p><pre class=\"code small\">x &lt; y</pre></div><hr /></body></html>");
		} finally {
			Files.delete(file);
		}
	}
}
