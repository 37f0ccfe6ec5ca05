package org.zalsario.brownies.test.java;

/**
 * Enum used as annotation value.
 */
public enum MyEnum {
	ONE, TWO
}
