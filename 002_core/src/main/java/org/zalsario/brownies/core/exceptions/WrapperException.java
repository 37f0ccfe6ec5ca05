package org.zalsario.brownies.core.exceptions;

/**
 * Additional wrapper exception functionality.
 */
public class WrapperException extends RuntimeException {

  /**
   * The message comes from cause.toString(), or is null for a null cause.
   */
  public WrapperException(Throwable t) {
    super(t);
  }
}
