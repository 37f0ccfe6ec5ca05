/*
 * Runs each element of an input iteration through named handlers, each a predicate paired with a
 * consumer. Handlers are tried in the order they were added, and by default only the first one
 * whose predicate accepts an input is applied. Handlers share the value and state fields through
 * the setters and advanceState, add the current value to the output collection with produceValue,
 * and can pull further inputs with next. Log messages are prefixed with the active input and
 * handler, each printed once.
 */
package org.zalsario.brownies.core.collections.stream;

import ch.qos.logback.classic.Level;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.collections.Iterate;
import org.zalsario.brownies.core.conditional.ConditionalConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Analyzer<C, P, S> {
	static final Logger LOG = LoggerFactory.getLogger(Analyzer.class);

	public static class NamedHandler<C> extends ConditionalConsumer.ConditionalConsumerClause<C, C> {
		String name;

		public NamedHandler(String name, Predicate<C> predicate, final Consumer<C> handler) {
			super(predicate, handler);

			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	Iterate<C> inputIterator;
	Collection<P> outputCollection;

	IList<NamedHandler<C>> handlers = GapList.create();
	/**
	 * When false, handle stops after the first handler that applies; when true, every matching
	 * handler runs on the input.
	 */
	boolean applySeveralHandlers;
	boolean showIgnored = false;

	Iterator<C> iter;
	C activeInput;
	/**
	 * Set once the active input has appeared in a log message, so later messages for that input
	 * omit it; cleared when the input is done.
	 */
	boolean loggedInput;

	NamedHandler<C> activeHandler;
	boolean loggedHandler;

	P value; // current output value
	S state;

	public IList<NamedHandler<C>> getHandlers() {
		return handlers;
	}

	public Collection<P> getOutput() {
		return outputCollection;
	}

	public Analyzer<C, P, S> addHandler(String name, Predicate<C> predicate, final Consumer<C> handler) {
		CheckTools.checkNonNull(name, "name");
		CheckTools.checkNonNull(predicate, "predicate");
		CheckTools.checkNonNull(handler, "handler");
		handlers.add(new NamedHandler<>(name, predicate, handler));
		return this;
	}

	public Analyzer<C, P, S> setInput(Iterate<C> inputIterator) {
		this.inputIterator = inputIterator;
		return this;
	}

	public Analyzer<C, P, S> setOutput(Collection<P> outputCollection) {
		this.outputCollection = outputCollection;
		return this;
	}

	public void analyze() {
		start();
		while (iter.hasNext()) {
			C input = iter.next();
			handle(input);
		}
	}

	public void start() {
		CheckTools.check(inputIterator != null, "inputIterator must be set");
		CheckTools.check(outputCollection != null, "outputCollection must be set");
		iter = inputIterator.iterator();
	}

	/**
	 * Lets a handler consume the following input itself, which then bypasses the handler loop;
	 * returns null once the iteration is exhausted.
	 */
	public C next() {
		CheckTools.checkNonNull(iter, "call analyze/start first");
		if (iter.hasNext()) {
			return iter.next();
		} else {
			return null;
		}
	}

	public boolean hasNext() {
		CheckTools.checkNonNull(iter, "call analyze/start first");
		return iter.hasNext();
	}

	void handle(C input) {
		activeInput = input;
		try {
			int numApplied = 0;
			for (NamedHandler<C> handler : handlers) {
				boolean applied = handle(input, handler);
				if (applied) {
					numApplied++;
					if (!applySeveralHandlers) {
						break;
					}
				}
			}
			if (showIgnored && numApplied == 0) {
				debug("ignored");
			}
		} finally {
			activeInput = null;
			loggedInput = false;
		}
	}

	boolean handle(C input, NamedHandler<C> handler) {
		activeHandler = handler;
		try {
			if (!handler.canApply(input)) {
				return false;
			}
			// The input is passed as both arguments of the clause.
			handler.doApply(input, input);
		} finally {
			activeHandler = null;
			loggedHandler = false;
		}
		return true;
	}

	public P getValue() {
		return this.value;
	}

	public S getState() {
		return this.state;
	}

	public void setState(S state) {
		info("Set state to " + state);
		this.state = state;
	}

	public void setValue(P value) {
		info("Set value to " + value);
		this.value = value;
	}

	public void produceValue() {
		info("Produce value to " + value);
		outputCollection.add(value);
	}

	/**
	 * States are compared by reference. On a match the state moves to advance, if non-null, and
	 * true is returned; otherwise fallback, if given, replaces the state without an info message,
	 * and the mismatch is logged as an error or warning. For example, expected A, found B,
	 * fallback A logs "Unexpected state: expected A, found B, resetting to A".
	 */
	public boolean advanceState(S expected, S advance, S fallback, boolean error) {
		state = getState();
		if (getState() == expected) {
			if (advance != null) {
				setState(advance);
			}
			return true;
		} else {
			String msg = "Unexpected state: expected " + expected + ", found " + state;
			if (fallback != null) {
				state = fallback;
				msg += ", resetting to " + fallback;
			}
			log(msg, error);
			return false;
		}
	}

	void log(String msg, boolean error) {
		if (error) {
			error(msg);
		} else {
			warn(msg);
		}
	}

	public void error(String msg) {
		LOG.error("{}", getLogMessage(Level.ERROR, msg));
		// After logging, the message is also handed to CheckTools.error.
		CheckTools.error(msg);
	}

	public void warn(String msg) {
		LOG.warn("{}", getLogMessage(Level.WARN, msg));
	}

	public void info(String msg) {
		LOG.info("{}", getLogMessage(Level.INFO, msg));
	}

	public void debug(String msg) {
		LOG.debug("{}", getLogMessage(Level.DEBUG, msg));
	}

	/**
	 * Inside a handler the first message yields three lines, "Input: x", "- Handler: name" and "--
	 * WARN: msg"; later messages for the same handler yield only the last line.
	 */
	String getLogMessage(Level level, String msg) {
		String buf = "";
		if (activeInput != null && !loggedInput) {
			buf += "Input: " + activeInput + "\n";
			loggedInput = true;
		}
		if (activeHandler != null && !loggedHandler) {
			buf += "- Handler: " + activeHandler + "\n";
			loggedHandler = true;
		}
		buf += "-- " + level + ": " + msg;
		return buf;
	}
}
