package org.zalsario.brownies.test.java;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.List;

/**
 * Abstract, so the Collection<Boolean> methods need not be implemented here.
 */
@SuppressWarnings({ "serial", "unused" })
public abstract class MyClassReferences<T extends Serializable> implements Collection<Boolean> {

	Byte obj;
	
	/** Test unused field */
	Short unused;
	
	/** Test primitive type */
	int primitive;

	/** Test type */
	Integer val;

	/** Test list with type parameter */
	List<Long> list;
	
	/**
	 * Test method with references.
	 * 
	 * @param val parameter with annotation
	 * @return result type
	 */
	BigInteger method(@MyAnnotation(classVal = String.class) BigDecimal val) throws Exception {
		// Referenced types from code:
		// - Double (type declaration)
		// - List<T>, List<Double> (type declaration)
		Double d = null;
		List<Double> dd = null;
		// T is the class type parameter, bounded by Serializable.
		List<T> tt = null;
		return null;
	}
}
