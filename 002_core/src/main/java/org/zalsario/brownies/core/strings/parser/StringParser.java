package org.zalsario.brownies.core.strings.parser;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.FuncTools;
import org.zalsario.brownies.core.ObjectTools;
import org.zalsario.brownies.core.function.Operators;
import org.zalsario.brownies.core.function.Predicates;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.strings.CharSequenceTools;
import org.zalsario.brownies.core.strings.IMatch;
import org.zalsario.brownies.core.strings.IRange;
import org.zalsario.brownies.core.strings.TokenString;
import org.zalsario.brownies.core.strings.matcher.IStringMatcher;
import org.zalsario.brownies.core.strings.text.TextTools;
import org.slf4j.Logger;

/**
 * Parse string into parts. Note any text before/between/after the parts
 * is returned as parts as well (but with type null).
 * 
 * Some examples:
 * <pre>
 * text
 * &lt;planet&gt;earth&lt;/planet&gt;
 * &lt;planet&gt;earth&lt;planet&gt;
 * </pre>
 *    
 */
public class StringParser {

	/** Part as result of string parsing.
	 * TODO: line + column
	 */
	public static class Part implements IMatch {
		/**
		 * start and end are offsets into the parsed string, end exclusive. string may differ from
		 * that substring after getMatch or normalization. parent is set only for nested parts of a
		 * recursive matcher.
		 */
		ParserMatcher parser;
		int start;
		int end;
		String string;
		Part parent;

		public Part(ParserMatcher parser, int start, int end, String string) {
			this.parser = parser;
			this.start = start;
			this.end = end;
			this.string = string;
		}

		public ParserMatcher getParser() {
			return this.parser;
		}

		public String getType() {
			if (this.parser == null) {
				return null;
			}
			return this.parser.getType();
		}
		
		@Override
		public int getStart() {
			return this.start;
		}
		
		@Override
		public int getEnd() {
			return this.end;
		}
		
		@Override
		public String getString() {
			return this.string;
		}
		
		public Part getParent() {
			return this.parent;
		}
		
		public Part setParent(Part parent) {
			this.parent = parent;
			return this;
		}
		
		@Override
		public String toString() {
			return this.string + " (type: " + getType() + ", start: " + this.start + ", end: " + this.end + ")";
		}
		
		@Override
		public CharSequence getInput() {
			return null;
		}

	}
	
	/** Parse recognized elements. 
	 * 
	 * - Parse element which must be "intermediate"
	 * - Parse element not intermediate and before other element:
	 *   - Check for possible merges
	 *   - In case of merge, create one specific part
	 *   - Else push intermediate elements to element list
	 *
	 * TODO: line+column
	 * TODO: find with filter (on type)
	 */
	public static class ParserMatcher {
		String type;
		IStringMatcher startMatcher;
		IStringMatcher endMatcher;
		boolean recursive;
		boolean intermediate;
		StringParser detailParser;
		UnaryOperator<String> normalizeTransformer = Operators.identity();

		public ParserMatcher(String type) {
			this.type = type;
		}

		public ParserMatcher(String type, IStringMatcher matcher) {
			this.type = type;
			this.startMatcher = matcher;
		}

		public ParserMatcher(String type, IStringMatcher startMatcher, IStringMatcher endMatcher) {
			this.type = type;
			this.startMatcher = startMatcher;
			this.endMatcher = endMatcher;
		}

		public ParserMatcher setIntermediate(boolean intermediate) {
			this.intermediate = intermediate;
			return this;
		}
	
		public ParserMatcher setDetailParser(StringParser detailParser) {
			this.detailParser = detailParser;
			return this;
		}

		public ParserMatcher setRecursive(boolean recursive) {
			this.recursive = recursive;
			return this;
		}
		
		public ParserMatcher setNormalizeTransformer(UnaryOperator<String> normalizeTransformer) {
			this.normalizeTransformer = normalizeTransformer;
			return this;
		}

		public String getType() {
			return this.type;
		}

		public IStringMatcher getStartMatcher() {
			return this.startMatcher;
		}

		public IStringMatcher getEndMatcher() {
			return this.endMatcher;
		}

		public StringParser getDetailParser() {
			return this.detailParser;
		}

		public String getMatch(String match) {
			return match;
		}

		/** Normalize given part from this parser.
		 * E.g. remove quotes from string or convert "<b>" to "<b/>"
		 * @param part part to normalize
		 * @return normalized part
		 */
		public Part normalize(Part part) {
			String str = part.getString();
			String newStr = this.normalizeTransformer.apply(str);
			if (!newStr.equals(str)) {
				// A copy is made only when the transformer changes the text; otherwise the same
				// instance is returned.
				return new Part(part.getParser(), part.getStart(), part.getEnd(), newStr).setParent(part.getParent());
			} else {
				return part;	
			}
		}

		/**
		 * Default never merges. An override returning true must also override merge, which
		 * otherwise throws.
		 */
		public boolean canMerge(Part intermediatePart) {
			return false;
		}

		public Part merge(Part part, IList<Part> mergeParts) {
			throw CheckTools.error("merge must be overridden if canMerge returns true");
		}

	}

	/** Specialized ParserMatcher to handle rather complex cases where
	 * the end matcher can only be computed from the found start match.
	 */
	public static abstract class ParserMatcherDynamic extends ParserMatcher {
		public ParserMatcherDynamic() {
			super(null, (IStringMatcher) null);
		}

		public ParserMatcherDynamic setType(String type) {
			this.type = type;
			return this;
		}
	
		public ParserMatcherDynamic setStartMatcher(IStringMatcher startMatcher) {
			// The wrapped matcher rebuilds the end matcher from the text of a start match it
			// finds; until then getEndMatcher fails.
			this.startMatcher = createStartMatcher(startMatcher);
			this.endMatcher = null;
			return this;
		}

		@Override
		public IStringMatcher getEndMatcher() {
			return CheckTools.checkNonNull(this.endMatcher, "Match must be found before endMatcher can be created");
		}

		/** Create matcher for end part according to start part.
		 *  
		 * @param match start match (or null if no match)
		 * @return matcher for end part
		 */
		public abstract IStringMatcher createEndMatcher(String match);

		IStringMatcher createStartMatcher(IStringMatcher startMatcher) {
			return new IStringMatcher() {
				String match;
				
				@Override
				public IMatch find(CharSequence str, int start) {
					IMatch match = startMatcher.find(str, start);
					String matchStr = match != null ? match.getString() : null;
					if (!ObjectTools.equals(matchStr, this.match)) {
						ParserMatcherDynamic.this.endMatcher = createEndMatcher(matchStr);
					}
					return match;
				}
				
			};
		}

	}

	static final Logger LOG = LogbackTools.getLogger();

	IList<ParserMatcher> parsers = GapList.create();
	Predicate<String> typeFilter = Predicates.<String>allow();

	boolean fastFind;

	String str;
	int pos;
	int detailStart;
	ParserMatcher detailMatcher;
	IList<Part> resultParts = GapList.create();

	/** Elements which must be intermediate elements. */
	// TODO: check only one element can use intermediate parsers
	IList<Part> intermediateParts = GapList.create();

	public StringParser setTypeFilter(Predicate<String> typeFilter) {
		this.typeFilter = typeFilter;
		return this;
	}

	public IList<ParserMatcher> getParsers() {
		return this.parsers;
	}

	/** Set whether to use fast find, i.e. limit the search of further start matches
	 * to the text before the nearest match found so far.
	 * @param fastFind true to use fast find
	 * @return this
	 */
	public StringParser setFastFind(boolean fastFind) {
		this.fastFind = fastFind;
		return this;
	}

	public void addParser(ParserMatcher parser) {
		this.parsers.add(parser);
	}

	public String parse(String str) {
		return parse(str, true);
	}
	
	public String parse(String str, boolean onlyDefault) {
		if (str == null) {
			return null;
		} else {
			List<Part> parts = parseParts(str);
			StringBuilder buf = new StringBuilder();
			for (Part part: parts) {
				// With onlyDefault only untyped parts are kept, e.g. the plain text around all
				// matches. Null input gives null.
				if (onlyDefault && (part.getType() != null)) {
					continue;
				}
				buf.append(part.getString());
			}
			return buf.toString();
		}
	}

	public TokenString<Part> parseTokenString(String str) {
		TokenString<Part> ts = new TokenString<>(str);
		IList<Part> parts = parseParts(str);
		for (Part part: parts) {
			int start = part.getStart();
			int end = part.getEnd();
			// Where a range already holds a part, a nested part (one with a parent) replaces it,
			// while a top-level part keeps the existing one.
			ts.updateToken(start, end-start, part, (oldPart, newPart) -> {
				return (oldPart != null) && (newPart.getParent() == null) ? oldPart : newPart;
			});
		}
		
		return ts;
	}
	
	public IList<Part> parseParts(String str) {
		if (str == null) {
			return null;
		} else {
			IList<Part> parts = GapList.<Part>create();
			
			Part part = nextPart(str);
			while (part != null) {
				parts.add(part);
				part = nextPart();
			}
			
			return parts;
		}
	}

	// TODO: integrate with parts or not?
	@SuppressWarnings("unchecked")
	public IList<TokenString<Part>> parseLines(String str) {
		TokenString<Part>  ts = parseTokenString(str);
		
		TextTools.LineIterator li = new TextTools.LineIterator(ts);
		IList<TokenString<Part>> lines = GapList.create();
		while (li.hasNext()) {
			TokenString<Part> line = (TokenString<Part>) li.nextSubSequence(true);
			lines.add(line);
		}
		
		return lines;
	}	

	public Part nextPart(String str) {
		init(str);
		return nextPart();
	}

	public void init(String str) {
		init(str, 0);
	}

	/**
	 * The parser keeps its state in fields, and the queues are not reset here either, so one
	 * instance parses one string at a time.
	 */
	public void init(String str, int pos) {
		this.str = str;
		this.pos = pos;
		
		// Do not clear detailMatcher, as this might be a detail being parsed
		// between init and nextPart();
	}

	public Part nextTypedPart(String type) {
		Part part = nextPart();
		// TODO: location information for error message
		if ((part != null) && !ObjectTools.equals(type, part.getType())) {
			// A null part at end of input passes without a type check.
			throw new IllegalArgumentException("Invalid type: requested " + type + ", retrieved " + part.getType());
		}
		return part;
	}

	/** Return next part. Return null if there is no next part.
	 * 
	 * TODO: IMatch as enhanced "Part"
	 * 
	 * TODO: In init, clear intermediates?
	 */
	public Part nextPart() {
		// intermediateParts is a queue. Intermediate parts wait there, and so does a
		// non-intermediate part that followed them without merging. Such a part is only released
		// once the parts ahead of it were merged away, or were polled when the input is exhausted.
		while (true) {
			Part queuedPart = this.intermediateParts.peekFirst();
			if ((queuedPart != null) && !queuedPart.getParser().intermediate) {
				this.intermediateParts.removeFirst();
				return normalizePart(queuedPart);
			}
			
			Part part = doNextPart();
			if (part == null) {
				// TODO: do additional filter for typeFilter
				return this.intermediateParts.pollFirst();
			}
	
			// Skip parts rejected by the type filter
			if (!this.typeFilter.test(part.getType())) {
				continue;
			}

			// Plain text is returned at once, ahead of any parts still waiting in the queue.
			if (part.getParser() == null) {
				return normalizePart(part);
			}
			
			if (part.getParser().intermediate) {
				this.intermediateParts.add(part);
				continue;
			}
			
			// No intermediate elements, so nothing found so far: return result
			if (queuedPart == null) {
				return normalizePart(part);
			}
			assert queuedPart.getParser().intermediate;
		
			// We found something "meaningful" after one or more intermediate elements
			// (e.g. for instance text "</html content). Check if any queued element
			// must be merged into current element (e.g. for instance the content above
			// could indeed be a single token name "/html").
			// Note more than one queued element may be merged (e.g. for instance
			// matcher for properties like "color=red width=13")
			IList<Part> mergeParts = this.intermediateParts.extractIf(p -> part.getParser().canMerge(p));
			if (!mergeParts.isEmpty()) {
				// TODO: adapt start, queue remaining not mergeable intermediates
				return part.getParser().merge(part, mergeParts);
			}

			// TODO: move intermediates to detail??
			this.intermediateParts.add(part);
		}
	}

	Part normalizePart(Part part) {
		if (part.getParser() != null) {
			return part.getParser().normalize(part);
		} else {
			return part;
		}
	}

	public Part doNextPart() {
		// Parts queued by an earlier call (nested parts, or a match found behind plain text) are
		// served before the input is searched again.
		Part result = resultParts.pollFirst();
		if (result != null) {
			return result;
		}
		
		if (this.detailMatcher != null) {
			Part part = this.detailMatcher.getDetailParser().nextPart();
			if (part != null) {
				// Detail parts are shifted into outer coordinates, and untyped ones take the outer
				// matcher. For example, detailStart 10 and a detail part 2..5 give 12..15.
				ParserMatcher parser = FuncTools.nvl(part.getParser(), this.detailMatcher);
				Part newPart = new Part(parser, this.detailStart + part.getStart(), this.detailStart + part.getEnd(), part.getString());
				return newPart;
			} else {
				// Detail parser exhausted: continue with the outer string at pos, which already
				// lies after the detailed match.
				this.detailMatcher = null;
			}
		}

		// Requires init to have set str. An empty string yields no parts at all.
		if (this.pos == this.str.length()) {
			return null;
		}

		ParserMatcher currentMatcher = null;
		ParserMatcher defaultMatcher = null;
		IRange currentMatch = null;
	
		// Determine nearest position to next match of any parser
		for (int i = 0; i < this.parsers.size(); i++) {
			ParserMatcher parser = this.parsers.get(i);
			IStringMatcher matcher = parser.getStartMatcher();
			if (matcher != null) {
				// All parsers with a start matcher must come before the single default parser that
				// has none.
				CheckTools.check(defaultMatcher == null, "Default parser without matchers must be at end");
				
				// Return nearest match
				CharSequence cs = this.str;
				// Later parsers then search only the prefix ending at the nearest start found so
				// far, since only an earlier start could replace it.
				if (this.fastFind) {
					if (currentMatch != null) {
						// Optimization trick: to improve performance when search strings becomes rather long,
						// we just search maximum until first match.
						// TODO: use SubSequence when implemented
						cs = new CharSequenceTools.CharSequenceView(this.str, 0, currentMatch.getStart());
					}
				}
				IRange match = matcher.find(cs, this.pos);
				// Strict comparison: on equal start positions the parser added first wins.
				if ((match != null) && ((currentMatch == null) || (match.getStart() < currentMatch.getStart()))) {
					currentMatcher = parser;
					currentMatch = match;
				}
			} else {
				CheckTools.check(defaultMatcher == null, "Only one default parser without matchers allowed");
				defaultMatcher = parser;
			}
		}

		// If no match found or other element (without parser) is before match: return
		// other element
		int start = -1;
		int plainStart = -1;
		if (currentMatcher == null) {
			plainStart = this.pos;
			this.pos = this.str.length();
		} else {
			start = currentMatch.getStart();
			if (start > this.pos) {
				plainStart = this.pos;
				this.pos = start;
			}
		}
		if (plainStart != -1) {
			// Text before a match always gets a null parser. The default parser only takes text
			// after the last match, or all of it when nothing matches.
			ParserMatcher matcher = (currentMatcher == null) ? defaultMatcher : null;
			Part p = createPart(matcher, plainStart, this.pos);
			int index = this.resultParts.size();
			if (currentMatcher != null) {
				// Immediately handle match (e.g. to set element parent), put result in queue
				// (but after plain match)
				Part part = handleMatch(currentMatcher, currentMatch);
				if (part == null) {
					part = createPart(currentMatcher, currentMatch.getStart(), this.pos);
				}
				this.resultParts.add(index, part);
			}
			return p;
		}
		
		Part part = handleMatch(currentMatcher, currentMatch);
		if (part == null) {
			part = createPart(currentMatcher, currentMatch.getStart(), this.pos);
		}
		return part;
	}

	Part createPart(ParserMatcher currentMatcher, int start, int end) {
		String partStr = this.str.substring(start, end);

		if (currentMatcher == null) {
			return new Part(currentMatcher, start, end, partStr); 
		}
		
		partStr = currentMatcher.getMatch(partStr);

		// TODO: merge both create-parts
		if (currentMatcher.getDetailParser() == null) {
			Part part = new Part(currentMatcher, start, end, partStr); 
			return part;
		}
		
		// The matched text is handed to the detail parser. Its parts come back through this
		// parser's nextPart until it runs dry.
		this.detailStart = start;
		this.detailMatcher = currentMatcher;
		this.detailMatcher.getDetailParser().init(partStr);
		return doNextPart();
	}

	Part handleMatch(ParserMatcher currentMatcher, IRange currentMatch) {
		// From here on pos lies after the start match, so the end is searched only behind it.
		this.pos = currentMatch.getStart() + currentMatch.getLength();
		
		// Search for end matcher
		IStringMatcher endMatcher = currentMatcher.getEndMatcher();
		if (endMatcher != null) {
			if (currentMatcher.recursive) {
				int level = 1;
				IList<Part> recursiveParts = GapList.create();
				// End and string stay 0 and null until the matching end is found.
				Part currentPart = new Part(currentMatcher, currentMatch.getStart(), 0, null);
				recursiveParts.add(currentPart);
				
				// Open parts form a stack: each start match pushes a part, and each end match
				// closes the innermost one. When both occur at the same position the start match
				// wins.
				while (true) {
					IRange startMatch = currentMatcher.getStartMatcher().find(this.str, this.pos);
					IRange endMatch = currentMatcher.getEndMatcher().find(this.str, this.pos);
					boolean end;
					if ((startMatch != null) && (endMatch != null)) {
						end = (endMatch.getStart() < startMatch.getStart());
					} else if (startMatch != null) {
						end = false;
					} else if (endMatch != null) {
						end = true;
					} else {
						// Neither a start nor an end remains, so the group is unclosed.
						throw new IllegalArgumentException("No matching end found in: " + this.str.substring(this.pos));
					}
					if (end) {
						this.pos = endMatch.getStart() + endMatch.getLength();
						assert ((this.pos >= 0) && (this.pos <= this.str.length()));
						Part part = recursiveParts.removeLast();
						part.end = this.pos;
						String partStr = this.str.substring(part.start, part.end);
						part.string = currentMatcher.getMatch(partStr);
						level--;
						if (level == 0) {
							// The outermost part is returned rather than queued, so it comes
							// before its nested parts.
							return part;
						}
						currentPart = recursiveParts.getLast();
					} else {
						Part part = new Part(currentMatcher, startMatch.getStart(), 0, null);
						part.setParent(currentPart);
						currentPart = part;
						recursiveParts.add(part);
						// Nested parts are queued when opened. They are the same objects that get
						// their end and string when closed, and the whole loop finishes before any
						// is returned.
						resultParts.add(part);
						level++;
						this.pos = startMatch.getStart() + startMatch.getLength();
						assert ((this.pos >= 0) && (this.pos <= this.str.length()));
					}
				}
			} else {
				currentMatch = endMatcher.find(this.str, this.pos);
				if (currentMatch == null) {
					throw CheckTools.error("No matching end found for {} in {}", currentMatcher.type, this.str.substring(this.pos));
				}
				this.pos = currentMatch.getStart() + currentMatch.getLength();
				assert ((this.pos >= 0) && (this.pos <= this.str.length()));
			}
		}

		// Null tells the caller to build the part itself from the match start to pos. That is
		// after the end match or, without an end matcher, after the start match.
		return null;
	}

}
