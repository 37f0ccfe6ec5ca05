/*
 * Checks that XmlParser splits XML into parts where comments and CDATA sections carry a type and
 * markup has none, and that XPathParser types quoted strings in which a doubled quote stands for
 * the quote itself.
 */
package org.zalsario.brownies.core.xml;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.core.strings.parser.StringParser.Part;
import org.zalsario.brownies.core.strings.parser.StringParserTools;

/** Job C28: XmlParser and XPathParser. */
public class XmlParserTest {

	static List<String> format(List<Part> parts) {
		// Renders each part as "type:text", or as its bare text when it has no type.
		return parts.stream().map(p -> (p.getType() == null ? "" : p.getType() + ":") + p.getString()).collect(Collectors.toList());
	}

	@Test
	public void commentsCDataAndXPathStrings() {
		// The comment holds a tag and the CDATA holds comment syntax, yet each comes out as one
		// part.
		String xml = "<a><!-- <b> --><![CDATA[<!--x-->]]></a>";
		assertEquals(format(new XmlParser().parseParts(xml)),
				List.of("<a>", XmlParser.COMMENT + ":<!-- <b> -->", XmlParser.CDATA + ":<![CDATA[<!--x-->]]>", "</a>"));
		StringParserTools.StripComments sc = new StringParserTools.StripComments().setParser(new XmlParser())
				.setCommentTypes(GapList.create(XmlParser.COMMENT));
		assertEquals(sc.strip(xml), "<a> <![CDATA[<!--x-->]]></a>");

		String xpath = "/a[@n=\"x\"\"]\"]/b[@m='it''s']";
		assertEquals(format(new XPathParser().parseParts(xpath)),
				List.of("/a[@n=", "string:\"x\"\"]\"", "]/b[@m=", "string:'it''s'", "]"));
		// parse drops the string parts and keeps the rest joined.
		assertEquals(new XPathParser().parse(xpath), "/a[@n=]/b[@m=]");
	}

	@Test
	public void unclosedCommentOrString() {
		expectThrows(IllegalArgumentException.class, () -> new XmlParser().parseParts("<a><!-- x</a>"));
		// The doubled quote does not close the string, so it never ends.
		expectThrows(IllegalArgumentException.class, () -> new XPathParser().parseParts("a['x'']"));
	}
}
