package org.zalsario.brownies.test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

import org.testng.Assert;
import org.testng.annotations.Test;
import org.zalsario.brownies.collections.GapList;

public class MagicTestRunnerTest {

	/** Test class run by the runner (a nested class, so the build does not run it itself). */
	public static class Sample {
		static int runs;
		static boolean magicTest;

		@Test
		public void test() {
			runs++;
			magicTest = TestEnvironment.isMagicTest();
		}
	}

	public static class FailingSample {
		@Test
		public void test() {
			Assert.fail("fails on purpose");
		}
	}

	/** T8: MagicTest and MagicTest-NG run a test class in this process; the test sees it runs under MagicTest. */
	@Test
	public void testRunInProcess() {
		int runs = Sample.runs;
		MagicTestRunner runner = new MagicTestRunner();
		runner.runMagicTestEclipse(GapList.create("-class", Sample.class.getName()));
		assertEquals(Sample.runs, runs + 1);
		assertTrue(Sample.magicTest);
		runner.runMagicTestNgEclipse(GapList.create("-testclass", Sample.class.getName()));
		assertEquals(Sample.runs, runs + 2);
	}

	/** A forked run prints the test results; a failing test fails the run. */
	@Test
	public void testRunForked() {
		MagicTestRunner runner = new MagicTestRunner();
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			runner.runMagicTestForkEclipse(GapList.create("-class", Sample.class.getName()));
			runner.runMagicTestNgForkEclipse(GapList.create("-testclass", Sample.class.getName()));
		} finally {
			System.setOut(out);
		}
		String text = buf.toString(Charset.defaultCharset());
		assertEquals(text.split("Total tests run: 1, Passes: 1, Failures: 0", -1).length, 3, text);
		IllegalArgumentException e = expectThrows(IllegalArgumentException.class,
				() -> runner.runMagicTestNgForkEclipse(GapList.create("-testclass", FailingSample.class.getName())));
		assertTrue(e.getMessage().contains("org.magictest.ng.MagicTestNG failed with exit code 1"), e.getMessage());
	}

	/** The report class follows "-class" (MagicTest) or "-testclass" (MagicTest-NG); without a value there is none. */
	@Test
	public void testReportClass() {
		MagicTestRunner runner = new MagicTestRunner();
		assertEquals(runner.getClassInMagicTestArgs(GapList.create("-x", "-class", "a.B", "-class", "c.D")), "a.B");
		assertNull(runner.getClassInMagicTestArgs(GapList.create("-testclass", "a.B", "-class")));
		assertEquals(runner.getClassInMagicTestNgArgs(GapList.create("-testclass", "a.B")), "a.B");
		assertEquals(runner.getReportFileFromClass("a.b.C", "act.html"), "magictest/a/b/C.act.html");
	}
}
