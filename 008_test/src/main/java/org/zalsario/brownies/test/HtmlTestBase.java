/*
 * Renders HTML test output into the captured test report and can also open it in a browser. In
 * single mode each element or doclet is wrapped in its own HtmlDocument and shown at once. In
 * multi mode doclets are appended to one shared multiDoc, each followed by a cloned separator.
 * Only the new part is printed, and the accumulated document is shown when showHtml() is called.
 * Browser display is suppressed whenever the gradleMagicTest property is set.
 */
package org.zalsario.brownies.test;

import ch.qos.logback.classic.Logger;

import java.util.function.UnaryOperator;

import org.jdom2.Element;
import org.magictest.client.Report;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.html.HtmlDoclet;
import org.zalsario.brownies.html.HtmlDocument;
import org.zalsario.brownies.html.HtmlElement;
import org.zalsario.brownies.html.HtmlReport;
import org.zalsario.brownies.html.IHtmlContent;
import org.zalsario.brownies.html.IHtmlElement;

public class HtmlTestBase {

	static final Logger LOG = LogbackTools.getConsoleLogger();

	/**
	 * Fixed when the object is created: false under a Gradle-driven MagicTest run, and
	 * isShowInHtmlBrowser then ignores showHtmlInBrowser.
	 */
	boolean canShowHtmlInBrowser = !TestEnvironment.isGradleMagicTest();
	boolean showHtmlInTest = true;
	boolean showHtmlInBrowser = true;
	UnaryOperator<String> htmlFormatter;
	
	FilePath htmlFile;
	boolean multiMode;
	int multiCount;
	HtmlDocument multiDoc;
	/**
	 * Appended after every doclet in multi mode; a null value disables the separators.
	 */
	HtmlElement multiDocSeparator = new HtmlElement("hr");
	
	public boolean isShowHtmlInBrowser() {
		return this.showHtmlInBrowser;
	}
	
	public HtmlTestBase setShowHtmlInBrowser(boolean showHtmlInBrowser) {
		this.showHtmlInBrowser = showHtmlInBrowser;
		return this;
	}
	
	public boolean isShowHtmlInTest() {
		return this.showHtmlInTest;
	}
	
	public HtmlTestBase setShowHtmlInTest(boolean showHtmlInTest) {
		this.showHtmlInTest = showHtmlInTest;
		return this;
	}
	
	public HtmlTestBase setMultiMode(boolean multiMode) {
		this.multiMode = multiMode;
		return this;
	}

	public HtmlTestBase setHtmlFile(FilePath htmlFile) {
		this.htmlFile = htmlFile;
		return this;
	}

	public HtmlTestBase setHtmlFormatter(UnaryOperator<String> htmlFormatter) {
		this.htmlFormatter = htmlFormatter;
		return this;
	}
	
	/**
	 * Flushes the accumulated multi-mode document and requires multi mode. It does nothing if no
	 * doclet was added since the last flush, and it clears multiDoc afterwards so the next doclet
	 * starts a new document.
	 */
	public void showHtml() {
		CheckTools.check(this.multiMode, "multiMode not set");
		if (this.multiDoc != null) {
			showHtml(this.multiDoc);
			this.multiDoc = null;
		}
	}
	
	public void showHtml(HtmlElement elem) {
		showHtml(new HtmlDoclet(elem));
	}

	public void showHtml(HtmlDoclet doclet) {
		if (this.multiMode) {
			HtmlDocument doc = this.multiDoc;
			if (doc == null) {
				doc = new HtmlDocument();
			}
			doc.addDoclet(doclet);
			// The first doclet prints the whole new document and later ones print only themselves,
			// so the captured text is not repeated.
			if (this.multiDoc == null) {
				if (this.showHtmlInTest) {
					showHtmlInTest(doc);
				}
				this.multiDoc = doc;
			} else if (this.showHtmlInTest) {
				showHtmlInTest(doclet);
			}

			// Show separator between reports
			if (this.multiDocSeparator != null) {
				// Cloned because a JDOM element can have only one parent, so adding the same
				// separator to the body twice would fail.
				Element elem = this.multiDocSeparator.getElement().clone();
				doc.getBody().addElem(elem);
			}
		} else {
			HtmlDocument doc = new HtmlDocument();
			doc.addDoclet(doclet);
			showHtml(doc);
		}
	}
	
	public void showHtml(HtmlReport rep) {
		showHtml(rep.getDoc());
	}
	
	public void showHtml(HtmlDocument doc) {
		if (this.showHtmlInTest) {
			showHtmlInTest(doc);
		}
		if (isShowInHtmlBrowser()) {
			showHtmlInBrowser(doc);
		}
	}
	
	// Possibly check show in browser
	public boolean isShowInHtmlBrowser() {
		return this.showHtmlInBrowser && this.canShowHtmlInBrowser;
	}
	
	void showHtmlInTest(IHtmlContent content) {
		// Convert HTML document to text and format
		IHtmlElement elem = content.getContent();
		String html = elem.toString();
		html = formatHtml(html);
		
		// Show HTML text
		Report.printCapture(html + "\r\n");

		// Generate empty line to separate reports if not running within MagicTest
		if (!TestEnvironment.isMagicTest()) {
			System.out.println();
		}
	}

	String formatHtml(String html) {
		if (this.htmlFormatter != null) {
			return this.htmlFormatter.apply(html);
		} else {
			return html;
		}
	}
	
	// Show in browser
	void showHtmlInBrowser(HtmlDocument doc) {
		// Write file
		HtmlReport report = new HtmlReport();
		report.setDoc(doc);
		String file = null;
		
		if (this.multiMode) {
			if (this.htmlFile != null) {
				if (this.multiCount > 0) {
					// Later pages get a counter suffix so earlier ones are not overwritten, e.g.
					// report.html, then report-1.html, then report-2.html.
					file = this.htmlFile.getSibling(this.htmlFile.getNameBase() + "-" + this.multiCount + '.' + this.htmlFile.getNameSuffix()).getFilePath();
				}
				this.multiCount++;
			}
			
			// Possibly reset doc
			if (this.multiDoc == doc) {
				this.multiDoc = null;
			}
		}

		if ((file == null) && (this.htmlFile != null)) {
			file = this.htmlFile.getFilePath();
		}
			
		report.setHtmlFile(file);
		
		// Show in browser
		report.showHtml();
	}

}
