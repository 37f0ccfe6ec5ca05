package org.zalsario.brownies.core.strings;

/**
 * Reads a part of a string stream (see {@link IStringStream#readConsume}).
 */
@FunctionalInterface
public interface StringStreamConsumer {

	/**
	 * Reads from the stream and returns the number of characters consumed.
	 */
	int consume(IStringStream stream);

}
