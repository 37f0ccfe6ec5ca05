/*
 * Detects and resolves duplicate names in a collection. The constructor records every name in
 * allSet and repeated names in dupSet. makeUnique and getUniqueName append a counter that collides
 * with nothing in allSet. makeShort uses the splitter to shorten each name to the fewest parts
 * that keep all names distinct, and it requires setSplitter first and unique input names.
 */
package org.zalsario.brownies.core.strings;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.helper.GapLists;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.StringTools;

public class NameTools {
	
	Collection<String> names;
	StringSplitter splitter;
	Set<String> allSet;
	Set<String> dupSet;
	
	public NameTools(Collection<String> names) {
		this.names = names;
		allSet = new HashSet<>();
		dupSet = new HashSet<>();
		initUnique(names, allSet, dupSet);
	}
	
	Collection<String> getNames() {
		return names;
	}
	
	Set<String> getDuplicates(Collection<String> names) {
		Set<String> allSet = new HashSet<>();
		Set<String> dupSet = new HashSet<>();
		initUnique(names, allSet, dupSet);
		return dupSet;
	}
	
	/**
	 * A name enters dupSet on its second occurrence, and later copies are skipped, so [a, b, a, a]
	 * gives allSet {a, b} and dupSet {a}.
	 */
	void initUnique(Collection<String> names, Set<String> allSet, Set<String> dupSet) {
		for (String name : names) {
			if (!dupSet.contains(name)) {
				if (!allSet.add(name)) {
					dupSet.add(name);
				}
			}
		}
	}
	
	public NameTools setSplitter(StringSplitter splitter) {
		this.splitter = splitter;
		return this;
	}
	
	public boolean isUnique() {
		return dupSet.isEmpty();
	}
	
	public void checkUnique() {
		CheckTools.check(isUnique(), "Names are not unique: {}", dupSet);
	}
	
	public IList<String> makeUnique() {
		if (dupSet.isEmpty()) {
			return GapList.create(names);
		} else {
			Set<String> uniqueSet = new HashSet<>();
			IList<String> uniqueNames = GapList.create();
			// The first occurrence of a duplicated name keeps it, and later ones get a counter, so
			// [a, a, a] becomes [a, a2, a3].
			for (String name : names) {
				if (!dupSet.contains(name)) {
					uniqueNames.add(name);
					uniqueSet.add(name);
				} else {
					if (uniqueSet.add(name)) {
						uniqueNames.add(name);
					} else {
						String newName = findNewName(name);
						// allSet already holds every original name, so a generated name cannot
						// clash with a name further down the list, and adding it here makes the
						// next findNewName call skip it.
						allSet.add(newName);
						uniqueSet.add(newName);
						uniqueNames.add(newName);
					}
				}
			}
			assert uniqueSet.size() == uniqueNames.size();
			return uniqueNames;
		}
	}
	
	/**
	 * The returned name is not added to allSet, so repeated calls with the same taken name return
	 * the same result.
	 */
	public String getUniqueName(String name) {
		if (!allSet.contains(name)) {
			return name;
		}
			
		return findNewName(name);
	}
	
	/**
	 * Tries name2, name3 and so on until a candidate is absent from allSet.
	 */
	String findNewName(String name) {
		int n = 2;
		while (true) {
			String newName = createName(name, n);
			if (!allSet.contains(newName)) {
				return newName;
			}
			n++;
		}
	}
	
	String createName(String name, int count) {
		return name + count;
	}
	

	/**
	 * With addLeft the trailing parts are kept. For splits [a, x] and [b, x], size 1 yields x
	 * twice, so both entries are reset and rebuilt from two parts.
	 */
	public IList<String> makeShort() {
		CheckTools.checkNonNull(splitter, "splitter");
		CheckTools.check(splitter.getSeparatorMode() == StringSplitter.SeparatorMode.ADD_LEFT || splitter.getSeparatorMode() == StringSplitter.SeparatorMode.ADD_RIGHT,
				"splitter.separatorMode must be ADD_LEFT or ADD_RIGHT");
		checkUnique();
		
		boolean addLeft = (splitter.getSeparatorMode() == StringSplitter.SeparatorMode.ADD_LEFT);
		IList<IList<String>> splits = names.stream().map(n -> splitter.split(n)).collect(GapLists.toGapList());
		int size = 1;
		IList<String> newNames = GapList.create();
		// Every slot starts as null so that the first buildNames pass fills all of them.
		newNames.initMult(names.size(), null);
		while (true) {
			buildNames(splits, addLeft, size, newNames);
			
			// Only entries that are still duplicated are reset, so names that are already distinct
			// keep their shorter form; a later clash with them is caught again on the next pass.
			Set<String> dups = getDuplicates(newNames);
			if (dups.isEmpty()) {
				break;
			}
			
			// Set duplicates to null so that they can be recomputed
			for (int i = 0; i < newNames.size(); i++) {
				if (dups.contains(newNames.get(i))) {
					newNames.set(i, null);
				}
			}
			size++;
		}
		return newNames;
	}
	
	void buildNames(IList<IList<String>> splits, boolean addLeft, int size, IList<String> newNames) {
		for (int i = 0; i < newNames.size(); i++) {
			if (newNames.get(i) == null) {
				newNames.set(i, buildName(splits.get(i), addLeft, size));
			}
		}
	}
	
	String buildName(IList<String> split, boolean addLeft, int size) {
		// The size is capped at the number of parts, so a name with fewer parts is built in full
		// at every larger size.
		size = Math.min(size, split.size());
		
		if (addLeft) {
			split = split.getAll(split.size()-size, size);
		} else {
			split = split.getAll(0, size);
		}
		
		String name = StringTools.join(split);
		return name;
	}
	
}
