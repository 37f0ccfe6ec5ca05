package org.zalsario.brownies.core.exceptions;

/**
 * Base class for all file related runtime exceptions.
 */
public class FilesException extends BrowniesException {
  /**
   * Adds no state; only narrows the type so file errors can be caught together.
   */
  public FilesException(String msg) {
  	super(msg);
  }

  public FilesException(String msg, Throwable t) {
  	super(msg, t);
  }
  
	public FilesException(Throwable t) {
		super(t);
	}
}
