// Stand-in for the maker's test runner MagicTest-NG, handing on to TestNG.
package org.magictest.ng;

import org.magictest.MagicTest;

/**
 * Runs tests with TestNG. Arguments: "-testclass NAME" (repeatable) names a test class.
 */
public class MagicTestNG {

	public static void main(String[] args) {
		System.exit(mainWithoutExit(args));
	}

	/** Runs the tests (through {@link MagicTest#run(String[])}) and returns TestNG's exit status. */
	public static int mainWithoutExit(String[] args) {
		String[] args2 = args.clone();
		for (int i = 0; i < args2.length; i++) {
			if (args2[i].equals("-testclass")) {
				args2[i] = "-class";
			}
		}
		return new MagicTest().run(args2);
	}
}
