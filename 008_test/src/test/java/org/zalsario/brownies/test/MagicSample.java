package org.zalsario.brownies.test;

import org.testng.annotations.Test;

/** Test class run by {@link MagicTestRunnerTest} through the runner (its name keeps the build from running it itself). */
public class MagicSample {

	static int runs;
	static boolean magicTest;

	@Test
	public void test() {
		runs++;
		magicTest = TestEnvironment.isMagicTest();
	}
}
