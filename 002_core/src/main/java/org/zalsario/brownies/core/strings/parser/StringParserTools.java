/*
 * Removes comment parts from source text. The configured StringParser splits the input into typed
 * parts. Each part whose type is in the comment list is replaced, and every other part is copied
 * unchanged. Parser and comment types must be set before strip is called.
 */
package org.zalsario.brownies.core.strings.parser;

import java.util.List;

import org.zalsario.brownies.collections.IList;

public class StringParserTools {

	public static class StripComments {
		StringParser parser;
		IList<String> commentTypes;
		boolean keepWhiteSpace;
		
		public StringParser getParser() {
			return this.parser;
		}

		public StripComments setParser(StringParser parser) {
			this.parser = parser;
			return this;
		}

		public IList<String> getCommentTypes() {
			return this.commentTypes;
		}

		public StripComments setCommentTypes(IList<String> commentTypes) {
			this.commentTypes = commentTypes;
			return this;
		}

		public boolean isKeepWhiteSpace() {
			return this.keepWhiteSpace;
		}

		public StripComments setKeepWhiteSpace(boolean keepWhiteSpace) {
			this.keepWhiteSpace = keepWhiteSpace;
			return this;
		}
		
		public String strip(String src) {
			StringBuilder buf = new StringBuilder();
			List<StringParser.Part> parts = this.parser.parseParts(src);
			for (StringParser.Part part: parts) {
				if (this.commentTypes.contains(part.getType())) {
					if (this.keepWhiteSpace) {
						buf.append(spacify(part.getString()));
					} else {
						// One space still separates the text on either side of the removed
						// comment.
						buf.append(" ");
					}
				} else {
					buf.append(part.getString());
				}
			}
			return buf.toString();
		}

		public static String spacify(String str) {
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < str.length(); i++) {
				char c = str.charAt(i);
				if ((c != '\t') && (c != '\r') && (c != '\n')) {
					c = ' ';
				}
				buf.append(c);
			}
			return buf.toString();
		}
	}

}
