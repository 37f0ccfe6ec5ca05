package org.zalsario.brownies.sql.model;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.zalsario.brownies.collections.KeyList;

/**
 * List of named model objects, keyed by their name (key1).
 *
 * @param <E> element type
 */
public class NamedObjList<E extends NamedObj> extends KeyList<E> {

	NamedObjList(Consumer<? super E> beforeInsert, Consumer<? super E> beforeDelete) {
		getBuilder().withBeforeInsertTrigger(beforeInsert).withBeforeDeleteTrigger(beforeDelete).build();
	}

	/** Returns the first element with the name, or null. */
	public E getByKey1(String name) {
		int index = indexOfKey1(name);
		return (index == -1 ? null : get(index));
	}

	public boolean containsKey1(String name) {
		return indexOfKey1(name) != -1;
	}

	/** Returns the index of the first element with the name, or -1. */
	public int indexOfKey1(String name) {
		for (int i = 0; i < size(); i++) {
			if (get(i).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** Removes the first element with the name and returns it, or null. */
	public E removeByKey1(String name) {
		int index = indexOfKey1(name);
		return (index == -1 ? null : remove(index));
	}

	/** Returns the names of the elements, in list order. */
	public Set<String> getDistinctKeys1() {
		Set<String> names = new LinkedHashSet<>();
		forEach(elem -> names.add(elem.getName()));
		return names;
	}
}
