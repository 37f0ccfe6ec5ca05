/*
 * Declares an empty package-private class whose only member is the default constructor.
 */
package org.zalsario.brownies.test.java;

class MyClassInSameFile {
}
