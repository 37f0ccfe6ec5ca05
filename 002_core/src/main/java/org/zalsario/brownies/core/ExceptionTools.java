package org.zalsario.brownies.core;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.ICollectionTools;
import org.zalsario.brownies.core.exceptions.WrapperException;
import org.zalsario.brownies.core.strings.StringAdder;
import org.zalsario.brownies.core.strings.StringPrinter;
import org.zalsario.brownies.core.strings.text.TextTools;

//@formatter:off
/**
 * Provide methods related to exceptions.
 * <pre>
 * throwable  ::= throwable | cause | baseCause
 * throwables ::= list of throwable, cause chain
 * </pre>
 * Functionality:
 * <ul>
 * <li>{@link #getStackTrace(Throwable)}: retrieving stack trace of {@link Throwable}
 * <li>{@link #wrap(Throwable)}: returns {@link Throwable} (if is is already a {@link RuntimeException} or wraps it to a {@link WrapperException}
 * <li>{@link #throwException(Throwable)}: throws given {@link Throwable} (RuntimeException or Error)
 * <li>{@link #getMessages(Throwable)}, {@link #getThrowables(Throwable)}, {@link #isCause(Throwable, Throwable)}:
 *     iterate over exceptions causes
 * <li>{@link #getBaseCause(Throwable)}, {@link #getMessage(Throwable) }: retrieve base cause and combined message (without {@link WrapperException})
 * </ul>
 */
//@formatter:on

public class ExceptionTools {

	private static final String WRAPPER_EXCEPTION = "org.zalsario.brownies.core.exceptions.WrapperException";

	/**
	 * Get the stack trace for the given {@link Throwable}.
	 * The output is limited by using <tt>startWith</tt>:
	 * for the throwable and each cause, the stack frames following
	 * the first frame starting with <tt>startWith</tt> are omitted.
	 *
	 * @param throwable throwable
	 * @param startWith method name to start output, may be null
	 * @return stack trace
	 */
	public static String getStackTrace(Throwable throwable, String startWith) {
		// The frame matching startWith is itself printed. Only the lines after it are suppressed.
		String stop = "\tat " + startWith;
		String start = "Caused by:";
		String stackTrace = getStackTrace(throwable);
		List<String> lines = TextTools.splitLines(stackTrace);
		StringPrinter buf = new StringPrinter().setElemMarker("\n");
		boolean print = true;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			// A "Caused by:" line resumes output, so each cause shows its own frames up to the
			// first match. This check runs before adding so that the "Caused by:" line is kept.
			if (line.startsWith(start)) {
				print = true;
			}
			if (print) {
				buf.add(line);
			}
			// This check runs after adding, so the matching frame is included in the output.
			if (line.startsWith(stop)) {
				print = false;
			}
		}
		return buf.toString();
	}

	/**
	 * Get the stack trace for the given {@link Throwable}.
	 *
	 * @param throwable throwable
	 * @return stack trace
	 */
	public static String getStackTrace(Throwable throwable) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Returns given {@link Throwable} as a {@link RuntimeException}.
	 * If it is not already a {@link RuntimeException}, then it is wrapped with a new {@link WrapperException}.
	 *
	 * @param throwable  throwable to be wrapped
	 * @return throwable as RuntimeException
	 */
	public static RuntimeException wrap(Throwable throwable) {
		// A RuntimeException is returned as the same instance. Errors and checked exceptions are
		// wrapped.
		if (throwable instanceof RuntimeException) {
			return (RuntimeException) throwable;
		} else {
			return new WrapperException(throwable);
		}
	}

	/**
	 * Throw exception {@link Throwable} (checked exception or {@link Error}).
	 * TODO: how to declare return type
	 * TODO: do we want to declare throwed throwalble? 
	 *  
	 * @param throwable throwable
	 */
	public static void throwException(Throwable throwable) {
		CheckTools.checkNonNull(throwable, "throwable");
		doThrowException(throwable);
	}

	/**
	 * The cast to the type variable is erased, so there is no runtime check. The caller infers an
	 * unchecked E, which lets a checked exception escape without being declared.
	 */
	@SuppressWarnings("unchecked")
	static <E extends Throwable> void doThrowException(Throwable throwable) throws E {
		throw (E) throwable;
	}

	/**
	 * Returns bottom-most cause of given {@link Throwable}.
	 * If it does not have a cause, then throwable itself is returned.
	 *
	 * @param throwable throwable
	 * @return bottom-most cause
	 */
	public static Throwable getBaseCause(Throwable throwable) {
		// If no root cause is found, the throwable itself is returned.
		return FuncTools.nvl(ExceptionUtils.getRootCause(throwable), throwable);
	}

	/**
	 * Returns one message per throwable in the cause chain. Entries are null where a throwable has
	 * no message.
	 */
	public static List<String> getMessages(Throwable throwable) {
		List<Throwable> throwables = getThrowables(throwable);
		return ICollectionTools.map(throwables, Throwable::getMessage, GapList::new);
	}

	/**
	 * Returns the given throwable followed by its chain of causes.
	 *
	 * @param throwable throwable
	 * @return list of throwables
	 */
	public static List<Throwable> getThrowables(Throwable throwable) {
		return ExceptionUtils.getThrowableList(throwable);
	}

	/**
	 * contains uses Throwable equality, which is identity. The list also includes throwable
	 * itself, so isCause(t, t) is true.
	 */
	public static boolean isCause(Throwable throwable, Throwable cause) {
		return ExceptionUtils.getThrowableList(throwable).contains(cause);
	}

	/**
	 * Class to release a set of resources and combining errors.
	 * 
	 * Example:
	 * <code>
	 * Releaser releaser = new ExceptionTools.Releaser();
	 * try {
	 *   file1 = releaser.call(() -> new FileReader(file1));
	 *   try {
	 *      ...
	 *   }
	 *   finally {
	 *     releaser.call(() -> file1.close());
	 *   }
	 * }
	 * ...
	 * releaser.throwIf(null);
	 * </code>
	 */
	public static class Releaser {

		private List<Throwable> errors = new ArrayList<Throwable>();

		/**
		 * Every Throwable, including Errors, is recorded and turned into a null result, so a null
		 * return cannot tell a failure from a callable that returned null.
		 */
		public <T> T call(Callable<T> callable) {
			try {
				return callable.call();
			}
			catch (Throwable t) {
				errors.add(t);
				return null;
			}
		}

		public void throwIf(Consumer<Throwable> handler) {
			RuntimeException error = null;

			// One error becomes the cause, while several are attached as suppressed exceptions.
			// The list is never cleared, so a later throwIf throws the same errors again.
			int size = errors.size();
			if (size == 1) {
				error = new IllegalArgumentException("See causing exception", errors.get(0));
			} else if (size > 1) {
				error = new IllegalArgumentException("See suppressed exceptions");
				for (Throwable t : errors) {
					error.addSuppressed(t);
				}
			}

			if (error != null) {
				if (handler != null) {
					// The handler sees the combined error before it is thrown.
					handler.accept(error);
				}

				throw error;
			}
		}

	}

	/**
	 * Returns the messages of the throwable and its causes joined by ": ", skipping wrapper exceptions.
	 *
	 * @param throwable throwable
	 * @return combined message
	 */
	public static String getMessage(Throwable throwable) {
		StringAdder adder = new StringAdder(": ");
		while (throwable != null) {
			if (!throwable.getClass().getName().endsWith(WRAPPER_EXCEPTION)) {
				String str;
				String msg = throwable.getMessage();
				if (msg == null) {
					str = throwable.getClass().getName();
				} else {
					// For example, a message "disk full" from an IOException gives "disk full
					// (IOException)". A missing message gives the fully qualified class name
					// instead.
					str = msg + " (" + throwable.getClass().getSimpleName() + ")";
				}
				adder.add(str);
			}
			throwable = throwable.getCause();
		}
		return adder.toString();
	}

}
