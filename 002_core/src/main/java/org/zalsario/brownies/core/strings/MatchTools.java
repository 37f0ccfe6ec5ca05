package org.zalsario.brownies.core.strings;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.MatchResult;

import org.zalsario.brownies.core.CollectionTools;
import org.zalsario.brownies.core.ObjectHelper;
import org.zalsario.brownies.core.regex.RegexMatch;

public class MatchTools {
	
	/** Information to store if a match group of a RegexMatch has an associated Match. */
	public static class MatchGroup {  
		int match;
		int group;
		public MatchGroup(int match, int group) {
			this.match = match;
			this.group = group;
		}
		public int getMatch() {
			return match;
		}
		public int getGroup() {
			return group;
		}
		@Override
		public int hashCode() {
			return ObjectHelper.implHashCode(this, MatchGroup::getMatch, MatchGroup::getGroup);
		}
		@Override
		public boolean equals(Object that) {
			return ObjectHelper.implEquals(this, that, MatchGroup::getMatch, MatchGroup::getGroup);
		}
		@Override
		public String toString() {
			return match + "." + group;
		}
	}

	//----------------------------------------------------------------------
	// General Methods
	//----------------------------------------------------------------------
	
	/**
	 * Converts a string and a list of Match into a TokenString, where the
	 * token is the index of the Match or null if no Match.
	 * @param str string
	 * @param matches list of Match
	 * @return TokenString
	 */
	public static TokenString<Integer> getStringWithMatches(String str, List<IRange> matches) {
		TokenString<Integer> ts = new TokenString<>(str);
		for (int i = 0; i < matches.size(); i++) {
			IRange match = matches.get(i);
			// The token value is the position of the range in matches.
			ts.setToken(match.getStart(), match.getEnd(), i);
		}
		return ts;
	}
	
	/**
	 * Converts a string and a list of Match into a TokenString, where the
	 * token is a set of {{MatchGroup} from Regex group.
	 * @param str string
	 * @param matches list of Match
	 * @return TokenString
	 */
	public static TokenString<Set<MatchGroup>> getStringWithMatchGroups(String str, List<IRange> matches) {
		TokenString<Set<MatchGroup>> ts = new TokenString<>(str);
		for (int i = 0; i < matches.size(); i++) {
			IRange match = matches.get(i);
			// RegexMatch gets an entry for each participating group; any other range counts as
			// group 0 only.
			if (match instanceof RegexMatch) {
				addRegexMatch(ts, i, (RegexMatch)match);
			} else {
				MatchGroup mg = new MatchGroup(i, 0);
				ts.setToken(match.getStart(), match.getEnd(), CollectionTools.createHashSet(mg));
			}
		}
		return ts;
	}
  
	static void addRegexMatch(TokenString<Set<MatchGroup>> ts, int index, RegexMatch match) {
		MatchResult mr = match.getMatchResult();
		// Using <= includes group 0, the whole match.
		for (int i = 0; i <= mr.groupCount(); i++) {
			// A start of -1 means the group did not take part in this match.
			if (mr.start(i) != -1) {
				MatchGroup mg = new MatchGroup(index, i);
				// updateToken takes a length, not an end: start 3 and end 7 pass 4.
				ts.updateToken(mr.start(i), mr.end(i)-mr.start(i), mg, MatchTools::updateToken); 
			}
		}
	}
	
	/**
	 * Never mutates the given set: a group already present returns the same set, and adding one
	 * makes a copy.
	 */
	static Set<MatchGroup> updateToken(Set<MatchGroup> set, MatchGroup add) {
		if (set == null) {
			return CollectionTools.createHashSet(add);
		} else if (set.contains(add)) {
			return set;
		} else {
			set = new HashSet<>(set);
			set.add(add);
			return set;
		}
	}
	
}
