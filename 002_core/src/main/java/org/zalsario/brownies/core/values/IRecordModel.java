package org.zalsario.brownies.core.values;

import org.zalsario.brownies.core.types.Type;

/**
 * Read access to a record: named and typed values in a fixed order.
 */
public interface IRecordModel {

	IRecordType getRecordType();

	int getNumElems();

	String getName(int index);

	Type<?> getType(int index);

	Object getObject(int index);

	/**
	 * @return index of the element with the given name, -1 if there is none
	 */
	int indexOfName(String name);
}
