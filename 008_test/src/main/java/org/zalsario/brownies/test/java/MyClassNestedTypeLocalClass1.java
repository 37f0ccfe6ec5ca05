/*
 * Declares a package-private top-level class with one empty method; MyClassNestedType stores an
 * instance of it in localClass.
 */
package org.zalsario.brownies.test.java;

class MyClassNestedTypeLocalClass1 {

	void localMethod () {	
	}
}
