/*
 * Describes a matched range inside an input sequence, exposing the input and the matched text.
 */
package org.zalsario.brownies.core.strings;

public interface IMatch extends IRange {

	CharSequence getInput();
	
	String getString();
	
}
