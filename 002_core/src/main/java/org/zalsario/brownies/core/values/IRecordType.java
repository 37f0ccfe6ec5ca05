package org.zalsario.brownies.core.values;

import org.zalsario.brownies.core.types.Type;

/**
 * Structure of a record: an ordered list of named and typed elements.
 */
public interface IRecordType {

	int getNumElems();

	String getName(int index);

	Type<?> getType(int index);

	/**
	 * @return index of the element with the given name, -1 if there is none
	 */
	int indexOfName(String name);
}
