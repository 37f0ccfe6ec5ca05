/*
 * Bundles several throwables into one unchecked exception whose message lists each one's message
 * on its own line under a fixed heading.
 */
package org.zalsario.brownies.core.exceptions;

/**
 * Package multiple exceptions into one.
 */
public class MultiException extends RuntimeException {

  /** Errors. */
  Throwable[] errors;

  public MultiException(Throwable... errors) {
    // The varargs array is copied, so later changes to the caller's array leave this list
    // unchanged.
    this.errors = errors.clone();
  }

  public Throwable[] getErrors() {
    return this.errors;
  }

  @Override
  public String getMessage() {
    StringBuilder buf = new StringBuilder("Multiple errors:\n");
    for (int i = 0; i < errors.length; i++) {
      if (i > 0)
        buf.append("\n");
      // A null message is appended as the text "null".
      buf.append(errors[i].getMessage());
    }
    return buf.toString();
  }
}
