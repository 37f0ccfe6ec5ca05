package org.zalsario.brownies.html;

import org.apache.commons.lang3.StringUtils;

/**
 * Tools for HTML text. The resource "style.css" beside this class holds the default style.
 */
public class HtmlTools {

	/**
	 * Puts the CDATA markers into comments, so the content of "script" and "style" elements written
	 * as XML is also valid JavaScript and CSS in HTML: "&lt;![CDATA[" becomes "/*&lt;![CDATA[*&#47;"
	 * and "]]&gt;" becomes "/*]]&gt;*&#47;".
	 */
	public static String commentCdata(String html) {
		html = StringUtils.replace(html, "<![CDATA[", "/*<![CDATA[*/");
		return StringUtils.replace(html, "]]>", "/*]]>*/");
	}
}
