package org.zalsario.brownies.core.exceptions;

/**
 * FastException is a subclass of RuntimeException which avoids filling
 * the stack trace.
 */
public class FastException extends RuntimeException {
	public FastException() {
		super();
	}
	public FastException(String msg) {
		super(msg);
	}
	public FastException(Throwable t) {
		super(t);
	}
	public FastException(String msg, Throwable t) {
		super(msg, t);
	}
	/**
	 * Skipping super.fillInStackTrace() records no frames, so construction is cheap and the trace
	 * stays empty.
	 */
	@Override
	public Throwable fillInStackTrace() {
		// Override to not generate stack trace
		return this;
	}
}
