package org.zalsario.brownies.core.validator;

import org.zalsario.brownies.collections.primitive.IByteList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.function.IValidator;

/**
 * Validator which checks for maximum size of binary. 
 */
public class BinarySizeValidator implements IValidator<IByteList> {
	
	int maxSize;
	
	/**
	 * Constructor.
	 *  
	 * @param maxSize	maximum length
	 */
	public BinarySizeValidator(int maxSize) {
		// -1 means no limit; 0 allows only empty binaries.
		CheckTools.check(maxSize >= -1, "maxLength must be >= -1");
		this.maxSize = maxSize;
	}
	
	/**
	 * Return maximum size.
	 * 
	 * @return	maximum size.
	 */
	public int getMaxSize() {
		return(maxSize);
	}
	
	@Override
	public void validate(IByteList val) {
		// A size equal to maxSize passes, and with -1 any size passes. Example: maxSize 4 rejects
		// 5 bytes.
		if ((val.size() > maxSize) && (maxSize != -1)) {
			throw new ValidateException("Binary too long (max size " + maxSize + ")");
		}
	}
}
