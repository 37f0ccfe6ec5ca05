package org.zalsario.brownies.html;

/**
 * HTML element holding flow content, e.g. "p" or "td".
 */
public class HtmlFlow extends HtmlElement {

	public HtmlFlow(String tag) {
		super(tag);
	}

	/**
	 * Adds a new "span" element and returns it.
	 */
	public HtmlInline newSpan() {
		return add(new HtmlInline("span"));
	}
}
