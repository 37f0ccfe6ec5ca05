/*
 * Tests ExceptionTools. It covers wrapping checked exceptions into WrapperException, walking cause
 * chains, building messages and cut stack traces, and throwing checked exceptions without
 * declaring them. It also tests the Releaser, which keeps the failures of several calls and throws
 * them together. Finally, it checks the message format of MultiException and that FastException
 * carries no stack trace.
 */
package org.zalsario.brownies.core;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.exceptions.FastException;
import org.zalsario.brownies.core.exceptions.MultiException;
import org.zalsario.brownies.core.exceptions.WrapperException;

public class ExceptionToolsTest {

	static void fail(String msg) throws IOException {
		throw new IOException(msg);
	}

	/**
	 * Sends a checked IOException through wrap, so callers see only an unchecked exception with
	 * the IOException as its cause.
	 */
	static void failWrapped() {
		try {
			fail("disk full");
		} catch (IOException e) {
			throw ExceptionTools.wrap(e);
		}
	}

	@Test
	public void wrapAndUnwrap() {
		RuntimeException e = expectThrows(WrapperException.class, ExceptionToolsTest::failWrapped);
		IOException cause = (IOException) e.getCause();
		assertSame(ExceptionTools.getBaseCause(e), cause);
		// The chain is listed from outer to inner, and the wrapper's message is its cause's
		// toString.
		assertEquals(ExceptionTools.getThrowables(e), List.of(e, cause));
		assertEquals(ExceptionTools.getMessages(e), List.of("java.io.IOException: disk full", "disk full"));
		// The wrapper is skipped in the combined message
		assertEquals(ExceptionTools.getMessage(e), "disk full (IOException)");
		// Without a wrapper the outer message and class name come first; the cause, which has no
		// message, follows by its toString after a colon.
		assertEquals(ExceptionTools.getMessage(new IllegalStateException("outer", new IllegalArgumentException())),
				"outer (IllegalStateException): java.lang.IllegalArgumentException");
		assertTrue(ExceptionTools.isCause(e, cause));
		assertFalse(ExceptionTools.isCause(cause, e));
	}

	@Test
	public void wrapKeepsRuntimeExceptions() {
		IllegalStateException ise = new IllegalStateException();
		// A runtime exception is returned as it is, while an Error is wrapped and becomes the
		// cause.
		assertSame(ExceptionTools.wrap(ise), ise);
		Error error = new AssertionError();
		assertSame(ExceptionTools.wrap(error).getCause(), error);
		assertSame(ExceptionTools.getBaseCause(ise), ise);
	}

	@Test
	public void throwCheckedUndeclared() {
		IOException ioe = new IOException();
		// The very same checked IOException is thrown, unwrapped; null is rejected with
		// IllegalArgumentException.
		Throwable t = expectThrows(IOException.class, () -> ExceptionTools.throwException(ioe));
		assertSame(t, ioe);
		expectThrows(IllegalArgumentException.class, () -> ExceptionTools.throwException(null));
	}

	@Test
	public void stackTraceStopsAfterFrame() {
		IOException inner = new IOException("inner");
		Exception e = new IllegalStateException("outer", inner);
		String full = ExceptionTools.getStackTrace(e);
		assertTrue(full.startsWith("java.lang.IllegalStateException: outer"));
		String name = getClass().getName() + ".stackTraceStopsAfterFrame";
		// The second argument names a frame as class name plus method; each throwable's frames are
		// cut after it.
		String cut = ExceptionTools.getStackTrace(e, name);
		List<String> lines = Arrays.asList(cut.split("\n"));
		// Each throwable keeps its frames up to and including the first matching one
		assertEquals(lines.get(0), "java.lang.IllegalStateException: outer");
		assertTrue(lines.get(1).startsWith("\tat " + name));
		assertEquals(lines.get(2), "Caused by: java.io.IOException: inner");
		assertTrue(lines.get(3).startsWith("\tat " + name));
		assertTrue(lines.size() < full.split("\n").length);
	}

	@Test
	public void releaserCombinesErrors() {
		// The Releaser runs calls, returns their results and keeps what they throw; throwIf does
		// nothing while no error was kept.
		ExceptionTools.Releaser releaser = new ExceptionTools.Releaser();
		assertEquals(releaser.call(() -> "ok"), "ok");
		releaser.throwIf(null);

		IOException e1 = new IOException("e1");
		// A failing call returns null, and its exception is stored.
		assertNull(releaser.call(() -> {
			throw e1;
		}));
		Throwable[] seen = new Throwable[1];
		// throwIf throws an IllegalArgumentException with the stored error as cause, and hands
		// that exception to the given consumer first.
		RuntimeException one = expectThrows(IllegalArgumentException.class, () -> releaser.throwIf(t -> seen[0] = t));
		assertSame(one.getCause(), e1);
		assertSame(seen[0], one);

		releaser.call(() -> {
			throw new IllegalStateException("e2");
		});
		// After a second failing call, the exception thrown next carries two suppressed
		// exceptions.
		RuntimeException two = expectThrows(IllegalArgumentException.class, () -> releaser.throwIf(null));
		assertEquals(two.getSuppressed().length, 2);
	}

	@Test
	public void exceptionTypes() {
		MultiException me = new MultiException(new IOException("a"), new IllegalStateException("b"));
		// The messages of the given exceptions follow a heading, one per line.
		assertEquals(me.getMessage(), "Multiple errors:\na\nb");
		assertEquals(new FastException("x").getStackTrace().length, 0);
	}

}
