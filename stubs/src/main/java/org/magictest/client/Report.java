// Stand-in for the maker's test runner MagicTest, handing on to TestNG.
package org.magictest.client;

/**
 * Output of a test run; TestNG captures nothing itself, so the text goes to standard output.
 */
public class Report {

	/** Prints the text as output of the current test. */
	public static void printCapture(String text) {
		System.out.print(text);
	}
}
