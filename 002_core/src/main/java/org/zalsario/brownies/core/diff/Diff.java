/*
 * Holds the settings shared by difference computations, namely a trace mode and a fail-fast flag,
 * and writes lists of compared pairs as line output. An equal element gets a leading space, the
 * first item of a differing pair gets '+' and the second gets '-'. PrintHandler writes this format
 * into a buffer, and traceDiff writes it to the trace log. traceDiff must be called only when the
 * trace mode is not NONE.
 */
package org.zalsario.brownies.core.diff;

import java.util.List;

import org.zalsario.brownies.core.ObjectTools;
import org.zalsario.brownies.core.objects.Pair;
import org.zalsario.brownies.core.print.PrintTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Diff<T> {

	private static final Logger LOG = LoggerFactory.getLogger(Diff.class);

	public interface Handler {

		void handleDiff(Object obj1, Object obj2, boolean equal);
	}

	//-------------------------------------------------------------------------

	public static class PrintHandler implements Handler {

		/**
		 * Both constructors overwrite this initializer, and the no-argument one sets it to false,
		 * so by default only differences are recorded.
		 */
		boolean printAll = true;
		/**
		 * Nothing clears this buffer, so getDiffOutput returns the text of every handleDiff call
		 * so far.
		 */
		StringBuilder buf = new StringBuilder();

		public PrintHandler() {
			this(false);
		}

		public PrintHandler(boolean printAll) {
			this.printAll = printAll;
		}

		public String getDiffOutput() {
			return buf.toString();
		}

		@Override
		public void handleDiff(Object obj1, Object obj2, boolean equal) {
			if (equal) {
				if (printAll) {
					this.buf.append(" " + PrintTools.print(obj1) + "\n");
				}
			} else {
				// Each non-null side of a differing pair gets its own line; for example, (a, null)
				// yields only "+a", while (a, b) yields "+a" then "-b".
				if (obj1 != null) {
					this.buf.append("+" + PrintTools.print(obj1) +"\n");
				}
				if (obj2 != null) {
					this.buf.append("-" + PrintTools.print(obj2) + "\n");
				}
			}
		}
	}

	//-------------------------------------------------------------------------

	public enum Trace {
		NONE,
		DIFF,
		ALL
	}

	/**
	 * With ALL, equal pairs are logged as well as differing ones; with DIFF, only pairs that
	 * differ are logged.
	 */
	private Trace trace = Trace.ALL;

	private boolean failFast = false;

	//-------------------------------------------------------------------------

	/**
	 * Return trace mode.
	 *
	 * @return trace mode
	 */
	public Trace getTrace() {
		return this.trace;
	}

	/**
	 * Set trace mode.
	 *
	 * @param trace trace mode
	 */
	public void setTrace(Trace trace) {
		this.trace = trace;
	}

	/**
	 * Return fail fast mode.
	 *
	 * @return fail fast mode
	 */
	public boolean isFailFast() {
		return this.failFast;
	}

	/**
	 * Set fail fast mode.
	 *
	 * @param failFast fail fast mode
	 */
	public void setFailFast(boolean failFast) {
		this.failFast = failFast;
	}

	//-------------------------------------------------------------------------

	/**
	 * Trace difference after comparison of the two lists.
	 *
	 * @param diffElems one list with pairs of elements to compare
	 */
	void traceDiff(List<Pair<Object>> diffElems) {
		// This precondition is checked only when assertions are enabled; with NONE and assertions
		// off, DIFF-style output would still be logged.
		assert this.trace != Trace.NONE;
		for (int i=0; i<diffElems.size(); i++) {
			Pair<Object> pair = diffElems.get(i);
			// Equality is decided by ObjectTools.equals on the two items, not by any DiffState.
			if (ObjectTools.equals(pair.getItem0(), pair.getItem1())) {
				if ((this.trace == Trace.ALL) && LOG.isTraceEnabled()) {
					LOG.trace(" " + PrintTools.print(pair.getItem0()));
				}
			} else {
				if ((pair.getItem0() != null) && LOG.isTraceEnabled()) {
					LOG.trace("+" + PrintTools.print(pair.getItem0()));
				}
				if ((pair.getItem1() != null) && LOG.isTraceEnabled()) {
					LOG.trace("-" + PrintTools.print(pair.getItem1()));
				}
			}
		}
	}
}
