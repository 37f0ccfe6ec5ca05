package org.zalsario.brownies.core.print;

/**
 * Prints nested records, each with a type, a naming key/value pair and further key/value pairs.
 */
public abstract class RecordPrinter {

	/**
	 * Begins a record, nested in the current one if there is one.
	 */
	public abstract void beginRecord(String type, String key, String name);

	/**
	 * Adds a key/value pair to the current record.
	 */
	public abstract void add(String key, Object value);

	/**
	 * Ends the current record.
	 */
	public abstract void end();

}
