package org.zalsario.brownies.core.exceptions;

/**
 * Exception thrown when current thread is interrupted and we should stop
 * what we are doing for good:
 * <ul>
 * 	<li>Throw exception
 * 	<li>Cancel running task
 * 	<li>Stop retrying</li>
 * </ul>
 * 
 * Actually an InterruptedException would fit better.
 * But when throwing an InterruptedException, the interruption state is reset
 * by the JVM. However at the place the InterruptedException is caught,
 * we want to know that the actual thread has been interrupted.
 * 
 * Extensions should instead define a IOInterruptedException, MyInterruptedException, ...
 */
public class InterruptException extends RuntimeException {

	/**
	 * Unchecked, so it passes through code that does not declare InterruptedException. Throwing it
	 * leaves the thread's interrupt flag as it is.
	 */
	public InterruptException() {
		super();
	}
	
	public InterruptException(String msg) {
		super(msg);
	}
}
