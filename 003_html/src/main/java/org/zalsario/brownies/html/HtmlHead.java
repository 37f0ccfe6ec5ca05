package org.zalsario.brownies.html;

import org.jdom2.CDATA;

/**
 * HTML "head" element.
 */
public class HtmlHead extends HtmlElement {

	HtmlHead() {
		super("head");
	}

	/**
	 * Adds a "style" element with the CSS. The CSS is written as CDATA, see {@link HtmlTools#commentCdata}.
	 */
	public HtmlHead addStyleCss(String css) {
		newElem("style").getElement().addContent(new CDATA(css));
		return this;
	}
}
