package org.zalsario.brownies.html;

/**
 * An HTML element.
 */
public interface IHtmlElement {

	/**
	 * @return HTML of the element with its content
	 */
	@Override
	String toString();
}
