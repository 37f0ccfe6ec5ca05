package org.zalsario.brownies.jdom;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.Verifier;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Helpers for JDOM elements and attributes.
 * Child elements and attributes are addressed by name without namespace.
 */
public class JdomTools {

	//---------------------------------------------------------------------
	// PRINT
	//---------------------------------------------------------------------

	/**
	 * Returns the XML of the element with its content, written unchanged (no indentation).
	 */
	public static String print(Element elem) {
		return new XMLOutputter(Format.getRawFormat()).outputString(elem);
	}

	/**
	 * Returns the attribute as written in XML, e.g. {@code name="value"}.
	 */
	public static String print(Attribute attr) {
		XMLOutputter out = new XMLOutputter(Format.getRawFormat());
		return attr.getQualifiedName() + "=\"" + out.escapeAttributeEntities(attr.getValue()) + "\"";
	}

	/**
	 * Removes all characters which are not allowed in XML.
	 */
	public static String makeStringValid(String str) {
		StringBuilder buf = new StringBuilder(str.length());
		str.codePoints().filter(Verifier::isXMLCharacter).forEach(buf::appendCodePoint);
		return buf.toString();
	}

	//---------------------------------------------------------------------
	// CHILDREN
	//---------------------------------------------------------------------

	/**
	 * @return first child with the given name, null if there is none
	 */
	public static Element getChild(Element elem, String child) {
		return elem.getChild(child);
	}

	/**
	 * @return first child with the given name having the attribute attrName with value attrValue,
	 * 			null if there is none
	 */
	public static Element getChild(Element elem, String child, String attrName, String attrValue) {
		for (Element e : elem.getChildren(child)) {
			if (attrValue.equals(e.getAttributeValue(attrName))) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Appends a new child with the given name.
	 */
	public static Element addChild(Element elem, String child) {
		Element e = new Element(child);
		elem.addContent(e);
		return e;
	}

	/**
	 * Removes the first child with the given name.
	 */
	public static void removeChild(Element elem, String child) {
		elem.removeChild(child);
	}

	/**
	 * @return text of the first child with the given name, null if there is no such child
	 */
	public static String getChildText(Element elem, String child) {
		return elem.getChildText(child);
	}

	/**
	 * @return text of the child with the given name as set by {@link #setTextValue}, null if there is no such child
	 */
	public static String getTextValue(Element elem, String child) {
		return getChildText(elem, child);
	}

	/**
	 * Sets the text of the child with the given name, which is created if needed.
	 */
	public static void setTextValue(Element elem, String child, String value) {
		Element e = getChild(elem, child);
		if (e == null) {
			e = addChild(elem, child);
		}
		e.setText(value);
	}

	//---------------------------------------------------------------------
	// ATTRIBUTES
	//---------------------------------------------------------------------

	public static Attribute getAttribute(Element elem, String name) {
		return elem.getAttribute(name);
	}

	/**
	 * @return attribute value, null if there is no such attribute
	 */
	public static String getAttributeValue(Element elem, String name) {
		return elem.getAttributeValue(name);
	}

	/**
	 * Sets the attribute, which is created if needed.
	 */
	public static void setAttributeValue(Element elem, String name, String value) {
		elem.setAttribute(name, value);
	}

	public static void removeAttribute(Element elem, String name) {
		elem.removeAttribute(name);
	}

	//---------------------------------------------------------------------
	// NAMESPACES
	//---------------------------------------------------------------------

	/**
	 * @return URI of the default namespace in scope at the element, "" if there is none
	 */
	public static String getDefaultNamespace(Element elem) {
		Namespace ns = elem.getNamespace("");
		return (ns != null) ? ns.getURI() : "";
	}

}
