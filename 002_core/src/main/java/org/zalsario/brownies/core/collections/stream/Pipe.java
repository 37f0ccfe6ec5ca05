/*
 * Runs a list through a chain of handlers, each reading entries from a source buffer and writing
 * entries to a target buffer, with the two buffers swapped between handlers. The input values are
 * framed by BEGIN and END markers, and before the next handler runs, any marker a handler did not
 * write is added for it. After the last handler, its markers are dropped and the values are
 * returned as a new list.
 */
package org.zalsario.brownies.core.collections.stream;

import java.util.List;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;

public class Pipe<T> implements PipeData<T> {
	IList<PipeHandler<T>> handlers = GapList.create();

	PipeEntry<T> value = new PipeEntry<>(null, null);

	List<T> srcList;
	IList<T> tgtList;

	IList<PipeEntry<T>> buf0;
	IList<PipeEntry<T>> buf1;

	IList<PipeEntry<T>> srcBuf;
	IList<PipeEntry<T>> tgtBuf = GapList.create();

	boolean hasTgtBegin;
	boolean hasTgtEnd;

	public Pipe<T> addHandler(PipeHandler<T> handler) {
		handlers.add(handler);
		return this;
	}

	/**
	 * Turns the last target into the next source and reuses the other buffer, cleared, as the new
	 * target.
	 */
	void switchBuf() {
		IList<PipeEntry<T>> newTgtBuf = (tgtBuf == buf0) ? buf1 : buf0;
		srcBuf = tgtBuf;
		tgtBuf = newTgtBuf;
		tgtBuf.clear();
		hasTgtBegin = false;
		hasTgtEnd = false;
	}

	public IList<T> handle(IList<T> srcList) {
		int numHandlers = handlers.size();
		if (numHandlers == 0) {
			// With no handlers the given list itself is returned, not a copy.
			return srcList;
		}

		this.buf0 = GapList.create();
		this.buf1 = GapList.create();
		this.srcBuf = buf0;
		this.tgtBuf = buf1;

		tgtBuf.add(PipeEntry.of(PipeEntry.Type.BEGIN));
		srcList.forEach(e -> tgtBuf.add(PipeEntry.of(e)));
		tgtBuf.add(PipeEntry.of(PipeEntry.Type.END));
		switchBuf();

		for (int i = 0; i < numHandlers; i++) {
			PipeHandler<T> handler = handlers.get(i);
			handler.handle(this);
			if (i < numHandlers - 1) {
				if (!hasTgtBegin)
					tgtBuf.addFirst(PipeEntry.of(PipeEntry.Type.BEGIN));
				if (!hasTgtEnd)
					tgtBuf.addLast(PipeEntry.of(PipeEntry.Type.END));
				switchBuf();
			}
		}

		this.tgtList = GapList.create();
		// For [a, b] and one handler calling copy, the target is [BEGIN, a, b, END] with both
		// flags set, so the result is [a, b].
		int begin = (hasTgtBegin) ? 1 : 0;
		int end = (hasTgtEnd) ? tgtBuf.size() - 1 : tgtBuf.size();
		for (int i = begin; i < end; i++) {
			tgtList.add(tgtBuf.get(i).value);
		}

		return tgtList;
	}

	@Override
	public void write(PipeEntry<T> val) {
		// BEGIN is accepted only as the first target entry, END only once, and no value may follow
		// END.
		if (val.getType() == PipeEntry.Type.BEGIN) {
			CheckTools.check(tgtBuf.isEmpty());
			hasTgtBegin = true;
		}
		else if (val.getType() == PipeEntry.Type.END) {
			CheckTools.check(!hasTgtEnd);
			hasTgtEnd = true;
		}
		else {
			CheckTools.check(!hasTgtEnd);
		}
		tgtBuf.add(val);
	}

	@Override
	public void writeValue(T val) {
		CheckTools.check( !hasTgtEnd);
		tgtBuf.add(PipeEntry.of(val));
	}

	@Override
	public PipeEntry<T> read() {
		return srcBuf.pollFirst();
	}

	@Override
	public T readValue() {
		PipeEntry<T> val = srcBuf.pollFirst();
		// Skips any markers, so from [BEGIN, a, END] the first call returns a and the
		// second returns null.
		while (val!=null && (val.getType()==PipeEntry.Type.BEGIN || val.getType()==PipeEntry.Type.END)) {
			val = srcBuf.pollFirst();
		}
		if (val != null) {
			return val.getValue();
		} else {
			return null;
		}
	}

	@Override
	public void unreadValue(T val) {
		// Pushes the value back to the front of the source, so the next read returns it.
		srcBuf.addFirst(PipeEntry.of(val));
	}

	@Override
	public void unread( PipeEntry<T> value) {
		srcBuf.addFirst(value);
	}

	@Override
	public void copy() {
		PipeEntry<T> val;
		while (true) {
			val = read();
			if (val == null) {
				return;
			}
			write(val);
		}
	}

	@Override
	public void skip() {
		PipeEntry<T> val;
		do {
			val = read();
		}
		while (val != null);
	}
}
