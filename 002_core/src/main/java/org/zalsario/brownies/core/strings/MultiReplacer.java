/*
 * Combines several replacers. At each search position it asks every replacer's matcher, keeps the
 * earliest match, and lets that same replacer produce the replacement. The chosen replacer is kept
 * in a field between doMatch and addMatch, so those calls must come in that order, as
 * Replacer.process does. Text between matches goes through this object's own stringApplier.
 */
package org.zalsario.brownies.core.strings;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;

public class MultiReplacer extends Replacer<MultiReplacer> {
	
	IList<Replacer<?>> replacers;
	
	/** Current replacer. */
	Replacer<?> currentReplacer;
	
	public MultiReplacer(Replacer<?> ... replacers) {
		this.replacers = GapList.create(replacers);
	}
	
	public IList<Replacer<?>> getReplacers() {
		return replacers;
	}
	
	@Override
	IMatch doMatch(String input, int pos) {
		currentReplacer = null;
		IMatch currentMatch = null;
        for (Replacer<?> replacer : replacers) {
        	IMatch match = replacer.matcher.find(input, pos);
        	if (match != null) {
        		// Strict less-than means that when two matches start at the same index, the
        		// replacer listed first wins.
        		if ((currentMatch == null) || (match.getStart() < currentMatch.getStart())) {
        			currentReplacer = replacer;
    				currentMatch = match;
        		}
        	}
        }
        return currentMatch;
	}
	
	@Override
	void addMatch(IStringJoiner joiner, IMatch match) {
		currentReplacer.addMatch(joiner, match);
	}
	
}
