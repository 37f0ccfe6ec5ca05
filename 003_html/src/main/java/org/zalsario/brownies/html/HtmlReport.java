package org.zalsario.brownies.html;

import org.zalsario.brownies.core.files.FileTools;

/**
 * Writes an HTML document to a file and shows it in the browser.
 */
public class HtmlReport {

	HtmlDocument doc;
	/** File to write, a temporary file if null */
	String htmlFile;

	public HtmlDocument getDoc() {
		return doc;
	}

	public HtmlReport setDoc(HtmlDocument doc) {
		this.doc = doc;
		return this;
	}

	public HtmlReport setHtmlFile(String htmlFile) {
		this.htmlFile = htmlFile;
		return this;
	}

	/**
	 * Writes the document to the HTML file and shows it, see {@link ReportTools#showHtmlFile}.
	 */
	public void showHtml() {
		String file = htmlFile;
		if (file == null) {
			file = FileTools.createTemp().setPrefix("HtmlReport").setSuffix(".html").create();
		}
		String html = "<!DOCTYPE html>\n" + HtmlTools.commentCdata(doc.getContent().toString());
		FileTools.writeFile().setFile(file).setText(html).write();
		ReportTools.showHtmlFile(file);
	}
}
