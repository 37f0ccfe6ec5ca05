package org.zalsario.brownies.core.exceptions;

/**
 * Base class for all Brownies runtime exceptions.
 */
public class BrowniesException extends RuntimeException {
	/**
	 * Unchecked base, so callers need no throws clause. Message and cause go to RuntimeException
	 * as given, null included.
	 */
	public BrowniesException() {
		super();
	}

	public BrowniesException(String msg) {
		super(msg);
	}

	public BrowniesException(Throwable t) {
		super(t);
	}

  /**
   * Constructs an <code>BrowniesException</code> with the specified
   * detail message and cause.
   *
   * @param  msg
   * 		The detail message
   * @param  t
   * 		The cause (which is saved for later retrieval by the
   * 		{@link #getCause()} method).  (A null value is permitted,
   *      and indicates that the cause is nonexistent or unknown.)
   */
	public BrowniesException(String msg, Throwable t) {
		super(msg, t);
	}
}
