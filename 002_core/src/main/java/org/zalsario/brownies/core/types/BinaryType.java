package org.zalsario.brownies.core.types;

import org.zalsario.brownies.collections.primitive.IByteList;
import org.zalsario.brownies.core.validator.BinarySizeValidator;

/**
 * Type for binary data with a maximum size.
 */
public class BinaryType extends Type<IByteList> {

	/** Maximum size, -1 for unlimited */
	int maxSize = -1;

	protected BinaryType() {
	}

	/**
	 * Create binary type.
	 *
	 * @param maxSize	maximum size in bytes (-1 for unlimited)
	 * @return			created type
	 */
	public static BinaryType create(int maxSize) {
		Builder<IByteList, BinaryType> builder = builder(BinaryType.class, IByteList.class);
		builder.type.maxSize = maxSize;
		return builder.with(new BinarySizeValidator(maxSize)).toType();
	}

	/**
	 * Return maximum size.
	 *
	 * @return maximum size, -1 for unlimited
	 */
	public int getMaxSize() {
		return maxSize;
	}
}
