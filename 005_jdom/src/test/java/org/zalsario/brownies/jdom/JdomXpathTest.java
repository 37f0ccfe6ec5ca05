/*
 * Tests the JdomXpath helpers on a small JDOM tree parsed from a string: selection typed by a
 * result class, single selection, matching, rewriting of expressions for a default namespace, and
 * the exceptions for wrong result kinds, bad syntax and unknown functions. A String result class
 * accepts attribute values, element names and texts, and the namespace rewrite adds the prefix ns
 * to name steps while leaving axes, node tests and string literals alone.
 */
package org.zalsario.brownies.jdom;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.StringReader;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.xpath.XPath;
import org.testng.annotations.Test;

public class JdomXpathTest {

	/**
	 * The path attribute holds a slash, which later shows that the namespace rewrite does not
	 * touch literals.
	 */
	static final String XML = "<data name='test'><attr path='x/y'>1</attr><attr>2</attr><other>t</other></data>";

	/**
	 * SAXBuilder reads from a StringReader and only the root element is kept.
	 */
	static Element parse(String xml) throws Exception {
		return new SAXBuilder().build(new StringReader(xml)).getRootElement();
	}

	@Test
	public void selectNodes() throws Exception {
		Element root = parse(XML);
		List<Element> attrs = JdomXpath.selectNodes(root, "/data/attr", Element.class);
		assertEquals(attrs.size(), 2);
		assertEquals(attrs.get(1).getText(), "2");
		// Strings: attribute values, element names, texts
		assertEquals(JdomXpath.selectNodes(root, "//@path | /data/other | /data/other/text()", String.class).toString(),
				"[x/y, other, t]");
		// The predicate on the path value picks the first attr element out of the two.
		Element one = JdomXpath.selectSingleNode(root, "/data/attr[@path='x/y']", Element.class);
		assertEquals(one.getText(), "1");
		assertNull(JdomXpath.selectSingleNode(root, "/data/none", Element.class));
		// The result says whether the node is among those the expression selects from root.
		assertTrue(JdomXpath.match(one, root, "/data/attr"));
		assertFalse(JdomXpath.match(root.getChild("other"), root, "/data/attr"));

		// Compiled expressions may give other values than nodes
		assertEquals(JdomXpath.selectNodes(root, JdomXpath.<String> createXPathExpr("string(/data/other)"), String.class)
				.toString(), "[t]");
	}

	@Test
	public void defaultNamespace() throws Exception {
		// The default namespace goes onto the root and, by XML namespace rules, also onto its
		// unprefixed children.
		Element root = parse(XML.replace("<data ", "<data xmlns='urn:d' "));
		// Without prefix nothing in the namespace is found
		assertTrue(JdomXpath.selectNodes(root, "/data/attr", Element.class).isEmpty());
		// Steps get the prefix, string literals stay as they are
		XPath xp = JdomXpath.createXPathWithDefaultNamespace("/data[@name='test']/attr[@path='x/y']", root);
		assertEquals(xp.getXPath(), "/ns:data[@name='test']/ns:attr[@path='x/y']");
		assertEquals(JdomXpath.selectSingleNode(root, xp, Element.class).getText(), "1");
		// Node tests and axes keep their form; the first step of a relative path gets the prefix too
		assertEquals(JdomXpath.createXPathWithDefaultNamespace("/data/child::attr/text()", root).getXPath(), "/ns:data/child::ns:attr/text()");
		// A relative path is evaluated from root and selects both attr children, which as String
		// results give their names.
		assertEquals(JdomXpath.selectNodes(root, JdomXpath.createXPathWithDefaultNamespace("attr", root), String.class).toString(), "[attr, attr]");
		// createXPath binds the explicit prefix d to the namespace, so prefixed steps find both
		// elements.
		assertEquals(JdomXpath.selectNodes(root, JdomXpath.createXPath("/d:data/d:attr", "d", "urn:d"), Element.class).size(), 2);
	}

	@Test
	public void wrongResults() throws Exception {
		Element root = parse(XML);
		// Two matching elements make a single selection fail instead of picking one.
		expectThrows(IllegalArgumentException.class, () -> JdomXpath.selectSingleNode(root, "/data/attr", Element.class));
		// An attribute cannot be returned as an Element.
		expectThrows(IllegalArgumentException.class, () -> JdomXpath.selectNodes(root, "/data/@name", Element.class));
		// count yields a number, not a String.
		expectThrows(IllegalArgumentException.class, () -> JdomXpath.selectNodes(root,
				JdomXpath.createXPathExpr("count(/data/attr)"), String.class));
		// The syntax error already fails when the expression is compiled.
		expectThrows(RuntimeException.class, () -> JdomXpath.createXPath("/data["));
		// Unknown function fails on evaluation
		expectThrows(JdomException.class, () -> JdomXpath.selectNodes(root, "nofunc(/data)", String.class));
	}

}
