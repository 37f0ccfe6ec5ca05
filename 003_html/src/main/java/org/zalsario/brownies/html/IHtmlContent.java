package org.zalsario.brownies.html;

/**
 * HTML content which can be shown, e.g. a whole document or a part of it.
 */
public interface IHtmlContent {

	/**
	 * @return element holding the content
	 */
	IHtmlElement getContent();
}
