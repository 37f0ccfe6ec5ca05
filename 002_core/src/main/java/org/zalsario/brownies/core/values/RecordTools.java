package org.zalsario.brownies.core.values;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static methods on {@link Record} and {@link IRecordModel} instances.
 */
public class RecordTools {

	/**
	 * @return new map with the names and values of the record, in record order
	 */
	public static Map<String, Object> toMap(Record rec) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < rec.getNumElems(); i++) {
			map.put(rec.getName(i), rec.getObject(i));
		}
		return map;
	}

	public static IRecordType getRecordType(IRecordModel rec) {
		return rec.getRecordType();
	}
}
