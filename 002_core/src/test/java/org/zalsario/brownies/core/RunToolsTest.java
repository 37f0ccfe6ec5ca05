/*
 * Tests RunTools, which runs Callables, Runnables and throwing runnables in several modes. Checked
 * errors can be rethrown wrapped, returned in a Result, or swallowed into null, a default, an
 * empty Optional or false. Other modes assert that a given exception is thrown. The tests also
 * cover adapters between callables and runnables, and a fallback that runs when the main action
 * fails.
 */
package org.zalsario.brownies.core;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.exceptions.WrapperException;
import org.zalsario.brownies.core.objects.Result;

public class RunToolsTest {

	/**
	 * One shared instance lets each test check by identity that the same exception arrives as
	 * cause or error.
	 */
	static final IOException IOE = new IOException("io");

	static final Callable<String> FAILING = () -> {
		throw IOE;
	};

	@Test
	public void callAndRun() {
		assertEquals(RunTools.call(() -> "a"), "a");
		WrapperException we = expectThrows(WrapperException.class, () -> RunTools.call(FAILING));
		assertSame(we.getCause(), IOE);

		// callResult and runResult do not throw for a failing action; the Result holds either the
		// value or the thrown exception.
		Result<String> ok = RunTools.callResult(() -> "b");
		assertTrue(ok.isSuccess());
		assertEquals(ok.getValue(), "b");
		Result<String> err = RunTools.callResult(FAILING);
		assertTrue(err.isError());
		assertSame(err.getError(), IOE);

		List<String> done = new ArrayList<>();
		// The list shows that the Runnable ran exactly once.
		assertTrue(RunTools.runResult(() -> done.add("run")).isSuccess());
		assertEquals(done, List.of("run"));
		assertSame(RunTools.runResult(() -> {
			throw IOE;
		}).getError(), IOE);
	}

	@Test
	public void callVariantsSwallowErrors() {
		// On failure callIf gives null or the given default, and callOptional gives an empty
		// Optional.
		assertNull(RunTools.callIf(FAILING));
		assertEquals(RunTools.callIf(FAILING, "def"), "def");
		assertFalse(RunTools.callOptional(FAILING).isPresent());
		// A null result looks like a failure
		assertFalse(RunTools.callOptional(() -> null).isPresent());
		assertEquals(RunTools.callOptional(() -> "c").get(), "c");
		// callBool is true when the call returns, even with null, and false when it throws.
		assertTrue(RunTools.callBool(() -> null));
		assertFalse(RunTools.callBool(FAILING));
		// An int array is formatted by its elements, and a failure as a marker holding the error
		// message.
		assertEquals(RunTools.callToString(() -> new int[] { 1, 2 }), "[1, 2]");
		assertEquals(RunTools.callToString(FAILING), "<ERROR: io>");
		assertFalse(RunTools.runBool(() -> {
			throw IOE;
		}));
		assertFalse(RunTools.runBoolLog(() -> {
			throw IOE;
		}));
		// runSafely must return normally although the action throws.
		RunTools.runSafely(() -> {
			throw IOE;
		});
	}

	@Test
	public void throwingRunnableRethrowsUnchanged() {
		RunTools.ThrowingRunnable tr = () -> {
			throw IOE;
		};
		// Converted to a Runnable, the ThrowingRunnable rethrows the checked IOException itself,
		// not wrapped.
		Throwable t = expectThrows(IOException.class, () -> RunTools.toRunnable(tr).run());
		assertSame(t, IOE);
		// run wraps checked exceptions, but passes runtime exceptions
		assertSame(expectThrows(WrapperException.class, () -> RunTools.run(tr)).getCause(), IOE);
		IllegalStateException ise = new IllegalStateException();
		assertSame(expectThrows(IllegalStateException.class, () -> RunTools.run(() -> {
			throw ise;
		})), ise);
	}

	@Test
	public void runThrowingChecksError() {
		// Passes because the action throws an exception of the given class; runThrowingLog, given
		// no class, passes for the IOException.
		RunTools.runThrowing(IOException.class, () -> {
			throw IOE;
		});
		RunTools.runThrowingLog(() -> {
			throw IOE;
		});
		// No exception, or one of another class, fails
		expectThrows(IllegalArgumentException.class, () -> RunTools.runThrowing(() -> {
		}));
		// An IOException where an IllegalStateException is expected fails just like no exception
		// at all.
		expectThrows(IllegalArgumentException.class, () -> RunTools.runThrowing(IllegalStateException.class, () -> {
			throw IOE;
		}));
	}

	@Test
	public void adapters() throws Exception {
		// The adapter keeps the callable's result: null before run, "r" after it.
		RunTools.CallableAsRunnable<String> car = RunTools.toRunnable(() -> "r");
		assertNull(car.get());
		car.run();
		assertEquals(car.get(), "r");
		// Run as a Runnable, a failing Callable throws its checked error wrapped.
		assertSame(expectThrows(WrapperException.class, () -> RunTools.toRunnable(FAILING).run()).getCause(), IOE);

		List<String> done = new ArrayList<>();
		Runnable r = () -> done.add("x");
		// The Callable runs the Runnable when called and returns null.
		assertNull(RunTools.toCallable(r).call());
		assertEquals(done, List.of("x"));
	}

	@Test
	public void fallbackRunsOnFailure() {
		List<String> done = new ArrayList<>();
		// The fallback runs only when the main action fails, so only "main" is recorded here.
		RunTools.runWithFallback(() -> done.add("main"), () -> done.add("fallback"));
		assertEquals(done, List.of("main"));

		IllegalStateException first = new IllegalStateException("first");
		IllegalArgumentException second = new IllegalArgumentException("second");
		// When both fail, the first exception is thrown with the fallback's exception suppressed
		// on it.
		IllegalStateException t = expectThrows(IllegalStateException.class, () -> RunTools.runWithFallback(() -> {
			throw first;
		}, () -> {
			throw second;
		}));
		assertSame(t, first);
		assertSame(t.getSuppressed()[0], second);
	}

}
