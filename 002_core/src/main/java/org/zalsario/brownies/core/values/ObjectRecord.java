package org.zalsario.brownies.core.values;

import org.zalsario.brownies.core.types.PropertyClass;

/**
 * A bean seen as record: its properties are the fields.
 */
public class ObjectRecord {

	final Object object;
	final PropertyClass<?> recordType;

	public ObjectRecord(Object object) {
		this.object = object;
		this.recordType = new PropertyClass<>(object.getClass());
	}

	/**
	 * @return the properties of the bean class
	 */
	public PropertyClass<?> getRecordType() {
		return recordType;
	}

	/**
	 * @return the bean
	 */
	public Object getObject() {
		return object;
	}
}
