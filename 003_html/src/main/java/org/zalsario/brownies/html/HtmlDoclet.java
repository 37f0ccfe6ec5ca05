package org.zalsario.brownies.html;

/**
 * A part of an HTML document, see {@link HtmlDocument#addDoclet}.
 */
public class HtmlDoclet implements IHtmlContent {

	final HtmlElement elem;

	public HtmlDoclet(HtmlElement elem) {
		this.elem = elem;
	}

	@Override
	public IHtmlElement getContent() {
		return elem;
	}
}
