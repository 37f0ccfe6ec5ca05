/*
 * Builds text ranges from JavaParser tokens, converting their one-based inclusive positions to
 * zero-based TextPos values, so that a node's first token can be taken together with the token
 * that precedes it.
 */
package org.zalsario.brownies.javassist.sources;

import com.github.javaparser.JavaToken;
import com.github.javaparser.Range;
import com.github.javaparser.TokenRange;
import com.github.javaparser.ast.Node;

import java.util.Iterator;

import org.zalsario.brownies.core.strings.text.TextPos;
import org.zalsario.brownies.core.strings.text.TextRange;

public class JavaParserTokens {
	public static TextRange getTextRangeWithBefore(Node node) {
		// Range from the last non-space token before the node's first token up to the end of that first token
		JavaToken name = node.getTokenRange().get().iterator().next();
		Node parent = node.getParentNode().get();
		JavaToken beforeName = null;
		Iterator<JavaToken> iter = parent.getTokenRange().get().iterator();
		while (iter.hasNext()) {
			JavaToken jt = iter.next();
			// The comparison is by identity, so the node's first token must be the same object as
			// the one found in the parent's token range.
			if (jt == name) {
				break;
			}
			if (jt.getKind() != JavaToken.Kind.SPACE.getKind()) {
				beforeName = jt;
			}
		}
		// This happens when nothing but spaces precedes the node inside its parent, and the range
		// then covers only the first token.
		if (beforeName == null) {
			beforeName = name;
		}
		TextPos begin = getBeginPos(beforeName);
		TextPos end = getEndPos(name);
		return new TextRange(begin, end);
	}

	public static TextPos getBeginPos(JavaToken jt) {
		Range r = jt.getRange().get();
		return new TextPos(r.begin.line - 1, r.begin.column - 1);
	}

	public static TextPos getEndPos(JavaToken jt) {
		Range r = jt.getRange().get();
		return new TextPos(r.end.line - 1, r.end.column);
	}
}
