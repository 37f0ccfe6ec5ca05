/*
 * Declares an empty public class with no fields or methods.
 */
package org.zalsario.brownies.core;

public class FormatTools {
}
