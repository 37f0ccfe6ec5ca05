/*
 * Maps JavaParser node positions, which count lines and columns from 1 and include the last
 * column, onto zero-based TextRange values and cuts the matching text out of a source string. Each
 * range helper goes through createTextRange, so taking text by node, by a set of nodes or by a
 * node plus its children all use one conversion.
 */
package org.zalsario.brownies.javassist.sources;

import com.github.javaparser.Range;
import com.github.javaparser.ast.Node;

import java.util.Collection;
import java.util.Optional;

import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.FuncTools;
import org.zalsario.brownies.core.function.Predicates;
import org.zalsario.brownies.core.strings.text.Text;
import org.zalsario.brownies.core.strings.text.TextPos;
import org.zalsario.brownies.core.strings.text.TextRange;

/**
 * Provide additional source code functionality beyond what JavaParser already
 * provides.
 * 
 */
// @snap:off
public class JavaParserSource {
	public static String getSource(String source, Node node) {
		TextRange tr = getTextRange(node);
		return getText(source, tr);
	}

	public static String getSourceBefore(String source, Node node) {
		TextRange tr = getTextRange(node);
		// Covers everything from the very start of the source up to, but not including, the node's
		// first character.
		tr = new TextRange(new TextPos(0, 0), tr.getStart());
		return getText(source, tr);
	}

	public static String getSourceAfter(String source, Node node) {
		Text t = Text.of(source);
		TextRange tr = getTextRange(node);
		tr = new TextRange(tr.getEnd(), t.getEndPos());
		return t.getText(tr).toString();
	}

	static String getText(String text, TextRange range) {
		Text t = Text.of(text);
		Text s = t.getText(range);
		return s.toString();
	}

	public static IList<Node> getWalkNodes(Node node) {
		return JavaParserTools.findAll(node, Predicates.allow());
	}

	public static TextRange getTextRange(Node node) {
		// Calling get() throws when the node carries no position, unlike getLineStart and
		// getLineCount, which return null in that case.
		Range r = node.getRange().get();
		TextRange tr = createTextRange(r);
		return tr;
	}

	public static TextRange getTextRange(Collection<Node> nodes) {
		TextPos start = null;
		TextPos end = null;

		for (Node n : nodes) {
			TextRange tr = getTextRange(n);
			if (start == null) {
				start = tr.getStart();
				end = tr.getEnd();
			} else {
				start = FuncTools.min(start, tr.getStart());
				end = FuncTools.max(end, tr.getEnd());
			}
		}
		// With an empty collection, start and end stay null and the range is built from two nulls.
		return new TextRange(start, end);
	}

	public static TextRange getTextRangeChildNodes(Node node) {
		TextRange tr = getTextRange(node);
		TextPos start = tr.getStart();
		TextPos end = tr.getEnd();

		// Widens the node's own range by any child that reaches outside it.
		for (Node n : node.getChildNodes()) {
			TextRange r = getTextRange(n);
			start = FuncTools.min(start, r.getStart());
			end = FuncTools.max(end, r.getEnd());
		}
		return new TextRange(start, end);
	}

	public static TextRange createTextRange(Range range) {
		// Example: begin 3:5 and end 3:10 become 2,4 to 2,10. The end column is not decremented
		// because an inclusive one-based column equals an exclusive zero-based one.
		return new TextRange(range.begin.line - 1, range.begin.column - 1, range.end.line - 1, range.end.column);
	}

	public static Integer getLineStart(Node node) {
		Optional<Range> r = node.getRange();
		return r.isPresent() ? Integer.valueOf(r.get().begin.line) : null;
	}

	public static Integer getLineCount(Node node) {
		Optional<Range> r = node.getRange();
		return r.isPresent() ? Integer.valueOf(r.get().getLineCount()) : null;
	}
}
// @snap:on
