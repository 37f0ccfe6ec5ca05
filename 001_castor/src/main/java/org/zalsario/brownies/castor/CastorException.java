/*
 * CastorTools always uses the cause constructor, so getCause() holds the original Castor or I/O
 * error.
 */
package org.zalsario.brownies.castor;

/**
 * Runtime exceptions used by CastorTools.
 *
 */
public class CastorException extends RuntimeException {

	public CastorException() {
		super();
	}

	public CastorException(String message) {
		super(message);
	}

	public CastorException(Throwable cause) {
		super(cause);
	}

	public CastorException(String message, Throwable cause) {
		super(message, cause);
	}

}
