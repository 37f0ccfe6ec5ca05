/*
 * Groups static nested classes whose static methods call each other. C.write calls the setters of
 * C1 and C2 with false and 0, while C0.run and C.read do nothing.
 */
package org.zalsario.brownies.test.java;

public class MyClassImport {

	static class C0 {
		static void run() {
		}
	}

	static class C1 {
		static boolean get() {
			return true;
		}

		static void set(boolean val) {
		}
	}

	static class C2 {
		static int get() {
			return 0;
		}

		static void set(int val) {
		}
	}

	static class C {
		static void read() {
		}

		static void write() {
			C1.set(false);
			C2.set(0);
		}
	}
}
