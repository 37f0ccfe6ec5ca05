package org.zalsario.brownies.jdom;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;

import org.jdom2.Element;
import org.jdom2.Namespace;
import org.testng.annotations.Test;

public class JdomToolsTest {

	@Test
	public void elementHelpers() {
		Element root = new Element("root");
		JdomTools.setTextValue(root, "name", "a");
		// An existing child is reused
		JdomTools.setTextValue(root, "name", "b & c");
		JdomTools.setAttributeValue(root, "id", "1");
		Element e1 = JdomTools.addChild(root, "e");
		Element e2 = JdomTools.addChild(root, "e");
		JdomTools.setAttributeValue(e1, "k", "x");
		JdomTools.setAttributeValue(e2, "k", "y");
		assertEquals(JdomTools.print(root), "<root id=\"1\"><name>b &amp; c</name><e k=\"x\" /><e k=\"y\" /></root>");

		assertEquals(JdomTools.getTextValue(root, "name"), "b & c");
		assertEquals(JdomTools.getChildText(root, "name"), "b & c");
		assertNull(JdomTools.getChildText(root, "none"));
		assertSame(JdomTools.getChild(root, "e"), e1);
		assertSame(JdomTools.getChild(root, "e", "k", "y"), e2);
		assertNull(JdomTools.getChild(root, "e", "k", "z"));
		assertEquals(JdomTools.getAttributeValue(root, "id"), "1");
		assertEquals(JdomTools.print(JdomTools.getAttribute(root, "id")), "id=\"1\"");

		JdomTools.removeChild(root, "e");
		JdomTools.removeAttribute(root, "id");
		assertEquals(JdomTools.print(root), "<root><name>b &amp; c</name><e k=\"y\" /></root>");
	}

	@Test
	public void validStringsAndNamespaces() {
		// Control characters are dropped, a character outside the BMP stays
		assertEquals(JdomTools.makeStringValid("a\u0001b\u0000\tc\uFFFE\uD83D\uDE00"), "ab\tc\uD83D\uDE00");

		Element root = new Element("root", Namespace.getNamespace("urn:d"));
		Element child = new Element("child", Namespace.getNamespace("p", "urn:p"));
		root.addContent(child);
		assertEquals(JdomTools.getDefaultNamespace(child), "urn:d");
		assertEquals(JdomTools.getDefaultNamespace(new Element("x")), "");
	}

	@Test
	public void exceptionMessageShowsNode() {
		Element elem = new Element("a").setAttribute("b", "c");
		assertEquals(new JdomException("Bad", elem).getMessage(), "Bad (<a b=\"c\" />)");
		assertEquals(new JdomException("Bad", elem.getAttribute("b")).getMessage(), "Bad (b=\"c\")");
		assertEquals(new JdomException("Bad").getMessage(), "Bad");
	}

}
