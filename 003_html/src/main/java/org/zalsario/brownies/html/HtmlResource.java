package org.zalsario.brownies.html;

/**
 * Named content for the head of HTML documents, e.g. the CSS some content needs.
 */
public class HtmlResource {

	/** Name of the resource, e.g. the class it is made for */
	final String name;
	final HtmlHead head = new HtmlHead();

	public HtmlResource(String name) {
		this.name = name;
	}

	public HtmlHead getHead() {
		return head;
	}
}
