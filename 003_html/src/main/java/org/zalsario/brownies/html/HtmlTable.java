package org.zalsario.brownies.html;

/**
 * HTML "table" element.
 */
public class HtmlTable extends HtmlElement {

	public HtmlTable() {
		super("table");
	}

	/**
	 * Adds a new row and returns it.
	 */
	public HtmlTr newTr() {
		return add(new HtmlTr());
	}
}
