package org.zalsario.brownies.html;

/**
 * HTML element holding inline content, e.g. "span".
 */
public class HtmlInline extends HtmlElement {

	HtmlInline(String tag) {
		super(tag);
	}
}
