/*
 * Declares a package-private top-level class with one empty method; MyClassNestedType stores an
 * instance of it in localClass2.
 */
package org.zalsario.brownies.test.java;

class MyClassNestedTypeLocalClass2 {
	
	void localMethod () {	
	}
}
