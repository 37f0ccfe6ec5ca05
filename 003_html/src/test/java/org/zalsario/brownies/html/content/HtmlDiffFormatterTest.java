package org.zalsario.brownies.html.content;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.diff.StringDiff;
import org.zalsario.brownies.core.diff.StringDiff.MarkerMode;
import org.zalsario.brownies.core.diff.StringDiff.StringDiffResult;

public class HtmlDiffFormatterTest {

	static final String TEXT0 = "gone\nkeep\nab c\n";
	static final String TEXT1 = "keep\naX c\nnew\n";

	/** The texts of the spans in the HTML are written with "_" for a non-breaking space */
	static String html(HtmlDiffFormatter formatter, StringDiffResult diff) {
		return formatter.getDiffElem(diff).toString().replace('\u00A0', '_');
	}

	@Test
	public void testDiffElem() {
		StringDiffResult diff = StringDiff.diff(TEXT0, TEXT1, MarkerMode.CHARS);
		HtmlDiffFormatter formatter = new HtmlDiffFormatter();
		// Two columns: each side shows its own characters of the changed line
		assertEquals(html(formatter, diff), "<table class=\"diff\">"
				+ "<tr><td class=\"lineNum\"><p>1</p></td><td class=\"lineText\"><p><span class=\"diffRem\">gone</span></p></td><td />"
				+ "<td class=\"lineNum\"><p></p></td><td class=\"lineText\" /></tr>"
				+ "<tr><td class=\"lineNum\"><p>2</p></td><td class=\"lineText\"><p><span class=\"lineText\">keep</span></p></td><td />"
				+ "<td class=\"lineNum\"><p>1</p></td><td class=\"lineText\"><p><span class=\"lineText\">keep</span></p></td></tr>"
				+ "<tr><td class=\"lineNum\"><p>3</p></td><td class=\"lineText\"><p><span class=\"diffDiff\">a</span>"
				+ "<span class=\"diffRem\">b</span><span class=\"diffDiff\">_c</span></p></td><td />"
				+ "<td class=\"lineNum\"><p>2</p></td><td class=\"lineText\"><p><span class=\"diffDiff\">a</span>"
				+ "<span class=\"diffAdd\">X</span><span class=\"diffDiff\">_c</span></p></td></tr>"
				+ "<tr><td class=\"lineNum\"><p></p></td><td class=\"lineText\" /><td />"
				+ "<td class=\"lineNum\"><p>3</p></td><td class=\"lineText\"><p><span class=\"diffAdd\">new</span></p></td></tr>"
				+ "</table>");

		// One column: the changed line once with the characters of both sides
		formatter.setFormatOneCol(true);
		assertEquals(html(formatter, diff), "<table class=\"diff\">"
				+ "<tr><td class=\"lineNum\"><p>1 / -</p></td><td class=\"lineText\"><p><span class=\"diffRem\">gone</span></p></td></tr>"
				+ "<tr><td class=\"lineNum\"><p>2 / 1</p></td><td class=\"lineText\"><p><span class=\"lineText\">keep</span></p></td></tr>"
				+ "<tr><td class=\"lineNum\"><p>3 / 2</p></td><td class=\"lineText\"><p><span class=\"diffDiff\">a</span>"
				+ "<span class=\"diffRem\">b</span><span class=\"diffAdd\">X</span><span class=\"diffDiff\">_c</span></p></td></tr>"
				+ "<tr><td class=\"lineNum\"><p>- / 3</p></td><td class=\"lineText\"><p><span class=\"diffAdd\">new</span></p></td></tr>"
				+ "</table>");

		// Text: no table and no line numbers
		formatter.setRenderTable(false);
		formatter.setRenderLineNum(false);
		assertEquals(html(formatter, diff), "<div class=\"diff\">"
				+ "<p><span class=\"diffRem\">gone</span></p><p><span class=\"lineText\">keep</span></p>"
				+ "<p><span class=\"diffDiff\">a</span><span class=\"diffRem\">b</span><span class=\"diffAdd\">X</span>"
				+ "<span class=\"diffDiff\">_c</span></p><p><span class=\"diffAdd\">new</span></p></div>");
	}

	@Test
	public void testLineMarkers() {
		// Without character markers a changed line is shown as removed and added line
		StringDiffResult diff = StringDiff.diff(TEXT0, TEXT1, MarkerMode.LINES);
		HtmlDiffFormatter formatter = new HtmlDiffFormatter();
		formatter.setFormatOneCol(true);
		formatter.setRenderLineNum(false);
		// Line numbers off: still a table unless renderTable is off too
		assertEquals(html(formatter, diff), "<table class=\"diff\">"
				+ "<tr><td class=\"lineText\"><p><span class=\"diffRem\">gone</span></p></td></tr>"
				+ "<tr><td class=\"lineText\"><p><span class=\"lineText\">keep</span></p></td></tr>"
				+ "<tr><td class=\"lineText\"><p><span class=\"diffRem\">ab c</span></p></td></tr>"
				+ "<tr><td class=\"lineText\"><p><span class=\"diffAdd\">aX c</span></p></td></tr>"
				+ "<tr><td class=\"lineText\"><p><span class=\"diffAdd\">new</span></p></td></tr>"
				+ "</table>");

		// formatPre marks the paragraphs
		formatter.setFormatPre(true);
		formatter.setRenderTable(false);
		assertEquals(html(formatter, StringDiff.diff("x\n", "x\n", MarkerMode.LINES)),
				"<div class=\"diff\"><p class=\"pre\"><span class=\"lineText\">x</span></p></div>");
	}

	@Test
	public void testWhitespace() {
		HtmlDiffFormatter formatter = new HtmlDiffFormatter();
		// Tabs become non-breaking spaces, CR and LF spaces; in a run of whitespace only the first stays
		// breakable, and a leading one becomes non-breaking too
		assertEquals(formatter.formatLine("  a\tb   c\rd").toString().replace('\u00A0', '_'),
				"<p><span class=\"lineText\">_a___b __c d</span></p>");
		formatter.setSpacesPerTab(1);
		assertEquals(formatter.formatLine("+\t\tx").toString().replace('\u00A0', '_'),
				"<p><span class=\"diffAdd\">__x</span></p>");
	}

	@Test
	public void testErrors() {
		HtmlDiffFormatter formatter = new HtmlDiffFormatter();
		StringDiffResult plain = StringDiff.diff("a\n", "b\n", MarkerMode.NONE);
		// Unmarked lines cannot be formatted in any form
		String msg = "StringDiffResult must be marked";
		assertEquals(expectThrows(IllegalArgumentException.class, () -> formatter.getDiffElem(plain)).getMessage(), msg);
		formatter.setFormatOneCol(true);
		assertEquals(expectThrows(IllegalArgumentException.class, () -> formatter.getDiffElem(plain)).getMessage(), msg);
		assertEquals(expectThrows(IllegalArgumentException.class, () -> formatter.formatText(plain)).getMessage(), msg);

		// A marker without its character, an unknown marker, a line without marker
		assertEquals(expectThrows(IllegalArgumentException.class, () -> formatter.formatLine("** a-")).getMessage(),
				"Invalid unified diff string");
		assertEquals(expectThrows(IllegalArgumentException.class, () -> formatter.formatLine("** a?b")).getMessage(),
				"No mapping found for key ?");
		expectThrows(AssertionError.class, () -> formatter.formatLine("x"));
	}
}
