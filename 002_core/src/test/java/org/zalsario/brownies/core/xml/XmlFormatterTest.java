/*
 * Checks that XmlFormatter, fed by StAX event readers from StaxTools, pretty-prints with two
 * spaces per level and a declaration that gains encoding UTF-8, compacts to one line, and
 * round-trips between both forms. A formatter is set up through chained setters, given its reader,
 * then asked for format(). Other tests cover inline and raw elements, whitespace options, reading
 * a file and failing input.
 */
package org.zalsario.brownies.core.xml;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.exceptions.WrapperException;

/** Job C30: pretty-print and compact XML with XmlFormatter and StaxTools. */
public class XmlFormatterTest {

	/**
	 * One input with a comment, an attribute, an entity, whitespace-only text between elements, an
	 * empty element and a CDATA section.
	 */
	static final String XML = "<?xml version=\"1.0\"?><!-- c --><root a=\"1\"><x>t &amp; u</x>  <y><z/></y><w><![CDATA[a<b]]></w></root>";

	/**
	 * The empty z becomes a start and end tag pair, the whitespace between x and y is dropped, and
	 * entity and CDATA text stay as written.
	 */
	static final String PRETTY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- c -->\n<root a=\"1\">\n  <x>t &amp; u</x>\n"
			+ "  <y>\n    <z></z>\n  </y>\n  <w><![CDATA[a<b]]></w>\n</root>";

	static String format(XmlFormatter formatter, String xml) {
		return formatter.setXmlReader(StaxTools.createXMLEventReaderForString(xml)).format();
	}

	@Test
	public void prettyPrintAndCompact() {
		String pretty = format(new XmlFormatter(), XML);
		assertEquals(pretty, PRETTY);
		String compact = format(new XmlFormatter().setCompact(), pretty);
		assertEquals(compact, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!-- c --><root a=\"1\"><x>t &amp; u</x><y><z></z></y><w><![CDATA[a<b]]></w></root>");
		assertEquals(format(new XmlFormatter(), compact), PRETTY);
	}

	@Test
	public void inlineAndRawElements() {
		XmlFormatter f = new XmlFormatter();
		// A child matching the first predicate stays within its parent's line; one matching the
		// second has its text written unescaped, so "a &lt; b" becomes "a < b".
		f.getInlineElements().add(q -> q.getLocalPart().equals("b"), true);
		f.getRawElements().add(q -> q.getLocalPart().equals("script"), true);
		String xml = "<p:html xmlns:p=\"urn:p\"><p>a <b>b</b> c &lt; d</p><script>a &lt; b</script></p:html>";
		assertEquals(format(f, xml), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<p:html xmlns:p=\"urn:p\">\n"
				+ "  <p>a <b>b</b> c &lt; d</p>\n  <script>a < b</script>\n</p:html>");
	}

	@Test
	public void keepOrIndentWhitespace() {
		String xml = "<a> <b>x</b></a>";
		assertEquals(format(new XmlFormatter().setRemoveWhitespaces(false).setIndentElements(false), xml), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml);
		assertEquals(format(new XmlFormatter().setIndentText(true), xml),
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<a>\n  <b>\n    x\n  </b>\n</a>");
		// Text holding an entity stays one piece
		assertEquals(format(new XmlFormatter().setIndentText(true), "<a>Tom &amp; Jerry</a>"),
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<a>\n  Tom &amp; Jerry\n</a>");
	}

	@Test
	public void readFileAndFailOnInvalidXml() throws Exception {
		Path file = Files.createTempFile("xmlformatter", ".xml");
		try {
			Files.writeString(file, XML);
			assertEquals(new XmlFormatter().setXmlReader(StaxTools.createXMLEventReaderForFile(file.toString())).format(), PRETTY);
		} finally {
			Files.delete(file);
		}
		expectThrows(RuntimeException.class, () -> format(new XmlFormatter(), "<a><b></a>"));
		// The file was deleted in the finally block, so opening it again fails.
		expectThrows(WrapperException.class, () -> StaxTools.createXMLEventReaderForFile(file.toString()));
	}
}
