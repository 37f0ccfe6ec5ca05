package org.zalsario.brownies.html;

/**
 * HTML "div" element.
 */
public class HtmlDiv extends HtmlFlow {

	public HtmlDiv() {
		super("div");
	}

	/**
	 * Adds a new "p" element and returns it.
	 */
	public HtmlFlow newP() {
		return add(new HtmlFlow("p"));
	}

	/**
	 * Adds a new "pre" element with the text and returns it.
	 */
	public HtmlFlow newPre(String text) {
		HtmlFlow pre = add(new HtmlFlow("pre"));
		pre.addText(text);
		return pre;
	}
}
