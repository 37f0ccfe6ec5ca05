package org.zalsario.brownies.test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.GapList;

public class MagicTestRunnerTest {

	/** T8: MagicTest and MagicTest-NG run a test class in this process; the test sees it runs under MagicTest. */
	@Test
	public void testRunInProcess() {
		int runs = MagicSample.runs;
		MagicTestRunner runner = new MagicTestRunner();
		runner.runMagicTestEclipse(GapList.create("-class", MagicSample.class.getName()));
		assertEquals(MagicSample.runs, runs + 1);
		assertTrue(MagicSample.magicTest);
		runner.runMagicTestNgEclipse(GapList.create("-testclass", MagicSample.class.getName()));
		assertEquals(MagicSample.runs, runs + 2);
	}

	/** A forked run prints the test results; a run that fails fails the caller. */
	@Test
	public void testRunForked() {
		MagicTestRunner runner = new MagicTestRunner();
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			runner.runMagicTestForkEclipse(GapList.create("-class", MagicSample.class.getName()));
			runner.runMagicTestNgForkEclipse(GapList.create("-testclass", MagicSample.class.getName()));
		} finally {
			System.setOut(out);
		}
		String text = buf.toString(Charset.defaultCharset());
		assertEquals(text.split("Total tests run: 1, Passes: 1, Failures: 0", -1).length, 3, text);
		IllegalArgumentException e = expectThrows(IllegalArgumentException.class,
				() -> runner.runMagicTestNgForkEclipse(GapList.create("-testclass", "no.such.Test")));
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
