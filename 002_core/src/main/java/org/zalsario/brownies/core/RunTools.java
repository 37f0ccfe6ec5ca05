package org.zalsario.brownies.core;

import java.util.Optional;
import java.util.concurrent.Callable;

import org.zalsario.brownies.collections.helper.Option;
import org.zalsario.brownies.core.exceptions.WrapperException;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.objects.Result;
import org.zalsario.brownies.core.print.PrintTools;
import org.zalsario.brownies.core.strings.StringPrinter;
import org.slf4j.Logger;

/**
 * Class containing tools to run methods.
 * Methods are run as {@link Callable} or {@link Runnable}.
 */
public class RunTools {
	/**
	 * Specialization of Runnable which allows declaring checked exceptions.
	 * Provide default implementation of {@link #run()} (declaring no checked exceptions)
	 * which calls {@link #tryRun()} (allowing checked exceptions).
	 */
	@FunctionalInterface
	public static interface ThrowingRunnable extends Runnable {

		/**
		 * Runs {@link #tryRun()} and rethrows any exception via {@link ExceptionTools#throwException(Throwable)}.
		 */
		public default void run() {
			// Lets a lambda with checked exceptions serve as a plain Runnable; the throwable is
			// rethrown unchanged, not wrapped.
			try {
				tryRun();
			} catch (Throwable t) {
				ExceptionTools.throwException(t);
			}
		}

		/**
		 * Performs this operation.
		 */
		public void tryRun() throws Throwable;
	}


	static final Logger LOG = LogbackTools.getLogger();


	public static class CallableAsRunnable<T> implements Runnable {
		Callable<T> callable;
		/**
		 * Stays null until run() completes without error.
		 */
		T result;

		public CallableAsRunnable(Callable<T> callable) {
			this.callable = callable;
		}

		/** Return result, set after run */
		public T get() {
			return result;
		}

		public void run() {
			try {
				this.result = callable.call();
			} catch (Exception e) {
				// Checked and unchecked exceptions are both wrapped, so callers catch
				// WrapperException.
				throw new WrapperException(e);
			}
		}
	}

	// Class to collect runnable statistics
	static class TracingInfo {
		long submitTime; // tick when task was submitted
		long startTime; // tick when task was run
		long stopTime; // tick when task finished running
	}

	static class TracingRunnable implements Runnable {
		Runnable runnable;
		TracingInfo info;

		public TracingRunnable(Runnable runnable) {
			this.runnable = runnable;

			info = new TracingInfo();
			info.submitTime = getTicks();
		}

		public void run() {
			try {
				// Collect statistics
				info.startTime = getTicks();
				runnable.run();
			} finally {
				info.stopTime = getTicks();
			}
		}
	}


	/** Get current time in ticks (nanoseconds) */
	public static long getTicks() {
		// Only differences between ticks are meaningful; the absolute value has no fixed origin.
		return System.nanoTime();
	}


	public static <T> Runnable toRunnable(final ThrowingRunnable runnable) {
		return runnable;
	}

	public static <T> CallableAsRunnable<T> toRunnable(Callable<T> callable) {
		return new CallableAsRunnable<T>(callable);
	}

	public static Callable<Void> toCallable(Runnable runnable) {
		return () -> {
			runnable.run();
			return null;
		};
	}

	public static Callable<Void> toCallable(ThrowingRunnable runnable) {
		return () -> {
			runnable.run();
			return null;
		};
	}

	// ---
	// Tried-call
	// ---

	public static <T> T call(Callable<T> callable) {
		try {
			// Exceptions are converted by ExceptionTools.wrap so callers need not declare checked
			// ones.
			return callable.call();
		} catch (Exception e) {
			throw ExceptionTools.wrap(e);
		}
	}

	public static <T> T callIf(Callable<T> callable) {
		return callIf(callable, null);
	}

	public static <T> T callIf(Callable<T> callable, T defVal) {
		try {
			return callable.call();
		} catch (Exception e) {
			// Any exception, including a runtime one, is swallowed and the default returned.
			return defVal;
		}
	}

	public static <T> Result<T> callResult(Callable<T> callable) {
		try {
			return Result.value(callable.call());
		} catch (Exception e) {
			return Result.error(e);
		}
	}

	public static <T> Optional<T> callOptional(Callable<T> callable) {
		try {
			// Optional.of throws NullPointerException on a null result, which the catch turns into
			// an empty Optional, so null and failure look the same.
			return Optional.of(callable.call());
		} catch (Exception e) {
			return Optional.empty();
		}
	}

	public static <T> Option<T> callOption(Callable<T> callable) {
		try {
			return Option.of(callable.call());
		} catch (Exception e) {
			return Option.empty();
		}
	}

	public static <T> boolean callBool(Callable<T> callable) {
		try {
			callable.call();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Run a {@link Callable} and return a {@link String} describing either the result of
	 * calling the {@link Callable} (by wrapping uses {@link PrintTools#toString(Object)}) or catching
	 * an {@link Exception} and return an error description.
	 */
	public static <T> String callToString(Callable<T> callable) {
		try {
			return PrintTools.toString(callable.call());
		} catch (Exception e) {
			// The message may be null, giving "<ERROR: null>".
			return "<ERROR: " + e.getMessage() + ">";
		}
	}

	// ---
	// Tried-run
	// ---

	public static Result<Void> runResult(ThrowingRunnable runnable) {
		return callResult(toCallable(runnable));
	}

	public static boolean runBool(ThrowingRunnable runnable) {
		return callBool(toCallable(runnable));
	}

	/**
	 * Run a code block that may throw a checked exception and return false if such exception occurs.
	 * The error is logged.
	 *
	 * @return false if throwable occured and was logged, true otherwise
	 */
	public static boolean runBoolLog(ThrowingRunnable runnable) {
		return doRunThrowing(runnable, null, true, false);
	}
	
	/**
	 * Run a code block that may throw a checked exception and return nothing.
	 * Any exception thrown by the code block is caught and ignored.
	 *
	 * Example:
	 * <pre>
	 * RunTools.runSafely(() -> {
	 *     code that throws Throwable's
	 * });
	 * </pre>
	 */
	public static void runSafely(ThrowingRunnable runnable) {
		doRunThrowing(runnable, null, false, false);
	}

	/**
	 * Run a code block that may throw a checked exception and log such exception in case the code block throws the exception.
	 *
	 * @note see {@link #runSafely(ThrowingRunnable)}
	 */
	public static <T extends Throwable> void runSafelyLog(ThrowingRunnable runnable) {
		doRunThrowing(runnable, null, true, false);
	}

	/**
	 * Run a code block that may throw a checked exception. Fails if the code block does not throw
	 * the exception.
	 *
	 * @note see {@link #runSafely(ThrowingRunnable)}
	 */
	public static <T extends Throwable> void runThrowing(Class<T> errorClass, ThrowingRunnable runnable) {
		doRunThrowing(runnable, errorClass, false, true);
	}	

	/**
	 * Run a code block that may throw a checked exception. Fails if the code block does not throw
	 * the exception.
	 *
	 * @note see {@link #runSafely(ThrowingRunnable)}
	 */
	public static void runThrowing(ThrowingRunnable runnable) {
		doRunThrowing(runnable, null, false, true);
	}

	/**
	 * Run a code block that may throw a checked exception. Fails if the code block does not throw
	 * the exception. Log any Throwable.
	 *
	 * @note see {@link #runSafely(ThrowingRunnable)}
	 */
	public static <T extends Throwable> void runThrowingLog(Class<T> errorClass, ThrowingRunnable runnable) {
		doRunThrowing(runnable, errorClass, true, true);
	}

	/**
	 * Run a code block that may throw a checked exception. Fails if the code block does not throw
	 * the exception. Log any Throwable.
	 *
	 * @note see {@link #runSafely(ThrowingRunnable)}
	 */
	public static void runThrowingLog(ThrowingRunnable runnable) {
		doRunThrowing(runnable, null, true, true);
	}

	/**
	 * Run a code block that may throw an exception. If mustFail is set, fails if the code block does not throw
	 * an exception. If logError is set, logs any Throwable.
	 *
	 * @note see {@link #runSafely(ThrowingRunnable)}
	 */
	static <T extends Throwable> boolean doRunThrowing(Runnable runnable, Class<T> errorClass, boolean logError, boolean mustFail) {
		try {
			runnable.run();
		} catch (Throwable t) {
			if (errorClass != null) {
				// The type check runs inside the catch, so a wrong exception type fails here
				// instead of being treated as a normal failure.
				CheckTools.checkTypeOf(t, errorClass);
			}
			if (logError) {
				logError(t);
			}
			// Returning false means any throwable was caught, whatever mustFail says.
			return false;
		}
		// Checked outside the try block so the failure is not swallowed by the catch
		if (mustFail) {
			CheckTools.error("No exception thrown");
		}
		return true;
	}

	static void logError(Throwable t) {
		StringPrinter buf = new StringPrinter();
		buf.add(t.getClass().getSimpleName());
		buf.addPartsIf(": ", t.getMessage());
		LOG.info("{}", buf);
	}

	/**
	 * Run a code block and rethrow any occuring exception wrapped by {@link ExceptionTools#wrap(Throwable)}.
	 */
	public static void run(ThrowingRunnable runnable) {
		try {
			// Calls tryRun directly so the original throwable, not one rethrown by run(), goes to
			// wrap.
			runnable.tryRun();
		} catch (Throwable e) {
			throw ExceptionTools.wrap(e);
		}
	}

	/**
	 * Run runnable and run fallback if runnable throws.
	 *
	 * @param runnable main runnable
	 * @param fallback fallback runnable
	 */
    static public void runWithFallback(Runnable runnable, Runnable fallback) {
        try {
            runnable.run();
        } catch (Throwable t) {
            try {
                fallback.run();
            } catch (Throwable t2) {
                // The fallback failure is attached to the first one so the original cause stays
                // the one thrown.
                t.addSuppressed(t2);
            }
            throw t;
        }
    }
}
