/*
 * Wraps a JDOM Element to build HTML trees by chained calls: mutators return this element, while
 * newElem and add return the new child for further building. Printing goes through JdomTools on
 * the wrapped element.
 */
package org.zalsario.brownies.html;

import org.jdom2.Element;
import org.zalsario.brownies.jdom.JdomTools;

/**
 * HTML element backed by a JDOM element.
 */
public class HtmlElement implements IHtmlElement {

	final Element element;

	public HtmlElement(String tag) {
		element = new Element(tag);
	}

	public Element getElement() {
		return element;
	}

	// ---------------------------------------------------------------------

	public HtmlElement setAttribute(String name, String value) {
		element.setAttribute(name, value);
		return this;
	}

	public HtmlElement setClass(String clazz) {
		return setAttribute("class", clazz);
	}

	/**
	 * Adds the class to the classes already set.
	 */
	public HtmlElement addClass(String clazz) {
		String classes = element.getAttributeValue("class");
		// Appends with one space, e.g. class "a" plus "b" gives "a b"; a missing or empty
		// attribute gives just "b".
		return setClass((classes == null || classes.isEmpty()) ? clazz : classes + " " + clazz);
	}

	// ---------------------------------------------------------------------

	public HtmlElement addElem(HtmlElement elem) {
		return addElem(elem.getElement());
	}

	public HtmlElement addElem(Element elem) {
		element.addContent(elem);
		return this;
	}

	/**
	 * Adds a new child element with the given tag and returns it.
	 */
	public HtmlElement newElem(String tag) {
		return add(new HtmlElement(tag));
	}

	<T extends HtmlElement> T add(T elem) {
		// Returns the child as its own type T, so helpers such as newSpan or newTr get the
		// subclass back.
		addElem(elem);
		return elem;
	}

	public HtmlElement addText(String text) {
		// Added as a text node, not parsed as markup.
		element.addContent(text);
		return this;
	}

	// ---------------------------------------------------------------------

	@Override
	public String toString() {
		return JdomTools.print(element);
	}
}
