package org.zalsario.brownies.core.strings;

/** 
 * Interface used to print a string where separate parts are either printed as constant parts (same for all instances) and
 * as parameter parts (dependend on the instance printed).
 * Example: "Customer '{}' has sold articles for {}".
 */
public interface IStringPrinter {
	
	/**
	 * Print a constant part of a string.
	 * For example: print("Customer '") 
	 * @param str String
	 */
	void printConst(String str);
	
	/**
	 * Print a parameter part of a string.
	 * For example: print(custName) 
	 * @param obj Object
	 */
	void printParam(Object obj);

}
