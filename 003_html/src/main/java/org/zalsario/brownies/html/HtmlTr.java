package org.zalsario.brownies.html;

/**
 * HTML "tr" element.
 */
public class HtmlTr extends HtmlElement {

	HtmlTr() {
		super("tr");
	}

	/**
	 * Adds a new cell and returns it.
	 */
	public HtmlFlow newTd() {
		return add(new HtmlFlow("td"));
	}
}
