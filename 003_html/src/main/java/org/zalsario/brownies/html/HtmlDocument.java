package org.zalsario.brownies.html;

/**
 * HTML document: an "html" element with "head" and "body".
 */
public class HtmlDocument implements IHtmlContent {

	final HtmlElement html = new HtmlElement("html");
	final HtmlHead head = new HtmlHead();
	final HtmlFlow body = new HtmlFlow("body");

	public HtmlDocument() {
		head.newElem("meta").setAttribute("charset", "UTF-8");
		html.addElem(head);
		html.addElem(body);
	}

	/**
	 * Adds the element of the doclet at the end of the body.
	 */
	public HtmlDocument addDoclet(HtmlDoclet doclet) {
		body.addElem(doclet.elem);
		return this;
	}

	public HtmlFlow getBody() {
		return body;
	}

	@Override
	public IHtmlElement getContent() {
		return html;
	}
}
