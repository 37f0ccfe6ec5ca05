/*
 * Tests two stream tools. Analyzer feeds each input element to the first handler whose predicate
 * matches, and handlers keep a state and an accumulated value that they turn into output. Pipe
 * passes a list through its handlers in order, each reading what the previous one wrote. The
 * blockAnalyzer helper serves both analyzer tests. The Pipe tests cover filtering, read-ahead,
 * unreading, and the BEGIN and END markers around each handler's stream.
 */
package org.zalsario.brownies.core.collections.stream;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.expectThrows;

import java.util.ArrayList;
import java.util.List;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.collections.Iterate;

/** Job C13: rule-driven stream processing with Analyzer and Pipe. */
public class StreamTest {

	/** Collects the words between "{" and "}" into one output value per block. */
	static Analyzer<String, String, String> blockAnalyzer(List<String> input, List<String> output) {
		// The brace handlers come before the word handler, so "{" and "}" are never collected as
		// words.
		Analyzer<String, String, String> a = new Analyzer<>();
		a.addHandler("begin", "{"::equals, s -> {
			// Expects state null (not inside a block) and moves to "in". The true flag makes a
			// mismatch throw rather than fall back.
			a.advanceState(null, "in", null, true);
			a.setValue("");
		});
		a.addHandler("end", "}"::equals, s -> {
			a.advanceState("in", null, null, true);
			// Emits the collected string before the state is cleared, so "{", "a", "b", "}"
			// produces "" + "a" + "b" = "ab".
			a.produceValue();
			a.setState(null);
		});
		// The predicate reads the analyzer's current state, so words outside braces such as "x"
		// and "y" match no handler and produce nothing.
		a.addHandler("word", s -> "in".equals(a.getState()), s -> a.setValue(a.getValue() + s));
		return a.setInput(Iterate.of(input)).setOutput(output);
	}

	@Test
	public void analyzerAndPipe() {
		List<String> out = new ArrayList<>();
		blockAnalyzer(List.of("x", "{", "a", "b", "}", "y", "{", "c", "}"), out).analyze();
		assertEquals(out, List.of("ab", "c"));

		Pipe<Integer> pipe = new Pipe<Integer>()
			.addHandler(d -> {
				Integer v;
				while ((v = d.readValue()) != null) {
					d.writeValue(v * 10);
				}
			})
			.addHandler(d -> {
				PipeEntry<Integer> e;
				while ((e = d.read()) != null) {
					if (!e.hasValue() || e.getValue() != 20) {
						d.write(e);
					}
				}
			});
		// Trace: the first handler turns 1, 2, 3 into 10, 20, 30, and the second copies every
		// entry except the value 20.
		assertEquals(pipe.handle(GapList.create(1, 2, 3)), List.of(10, 30));
		assertEquals(pipe.handle(GapList.create()), List.of());
	}

	@Test
	public void analyzerStateErrors() {
		// The first matching handler wins: "}" outside a block fails its expected state
		List<String> out = new ArrayList<>();
		Analyzer<String, String, String> a = blockAnalyzer(List.of("a", "}"), out);
		// "a" matches nothing, then "}" arrives in state null while "in" is expected, so analyze
		// throws before produceValue runs.
		expectThrows(IllegalArgumentException.class, a::analyze);
		assertEquals(out, List.of());

		// Without error the state falls back and false is returned
		a.setState("x");
		assertFalse(a.advanceState("in", "next", "reset", false));
		assertEquals(a.getState(), "reset");

		Analyzer<String, String, String> b = new Analyzer<>();
		// start needs input and output set first, and addHandler rejects a null predicate.
		expectThrows(IllegalArgumentException.class, b::start);
		expectThrows(IllegalArgumentException.class, () -> b.addHandler("h", null, s -> {}));

		// Pulling input by hand
		b.setInput(Iterate.of(List.of("p"))).setOutput(out).start();
		// After start, next pulls one input element per call and returns null once the input is
		// used up.
		assertEquals(b.next(), "p");
		assertNull(b.next());
	}

	@Test
	public void pipeMarkersAndReadAhead() {
		Pipe<String> noHandlers = new Pipe<>();
		IList<String> in = GapList.create("a");
		// With no handlers the input list instance itself is returned.
		assertSame(noHandlers.handle(in), in);

		// A handler may read ahead and unread; the second handler sees the markers added between handlers
		List<String> seen = new ArrayList<>();
		Pipe<String> pipe = new Pipe<String>()
			.addHandler(d -> {
				String s;
				while ((s = d.readValue()) != null) {
					String next = d.readValue();
					// Joins neighbours: "a" and "b" become "ab". "c" has no successor, so it is
					// written alone and the next readValue ends the loop.
					d.writeValue(next != null ? s + next : s);
				}
			})
			.addHandler(d -> {
				PipeEntry<String> e;
				while ((e = d.read()) != null) {
					seen.add(e.toString());
					if (e.hasValue()) {
						d.writeValue(e.getValue());
					}
				}
			});
		assertEquals(pipe.handle(GapList.create("a", "b", "c")), List.of("ab", "c"));
		// read also returns the marker entries, which have no value, so only "ab" and "c" are
		// written on.
		assertEquals(seen, List.of("BEGIN", "ab", "c", "END"));

		Pipe<String> unread = new Pipe<String>().addHandler(d -> {
			String s = d.readValue();
			// The pushed-back "a!" is read again by copy, which then passes "b" through unchanged.
			d.unreadValue(s + "!");
			d.copy();
		});
		assertEquals(unread.handle(GapList.create("a", "b")), List.of("a!", "b"));
	}

	@Test
	public void pipeRejectsMisplacedMarkers() {
		// A VALUE entry needs a value, and an END marker has none to return.
		expectThrows(IllegalArgumentException.class, () -> PipeEntry.of(PipeEntry.Type.VALUE));
		expectThrows(IllegalArgumentException.class, () -> PipeEntry.<String>of(PipeEntry.Type.END).getValue());

		Pipe<String> lateBegin = new Pipe<String>().addHandler(d -> {
			d.writeValue("x");
			d.write(PipeEntry.of(PipeEntry.Type.BEGIN));
		});
		// BEGIN after a value has been written is rejected, and so is a value after END.
		expectThrows(IllegalArgumentException.class, () -> lateBegin.handle(GapList.create("a")));

		Pipe<String> afterEnd = new Pipe<String>().addHandler(d -> {
			d.write(PipeEntry.of(PipeEntry.Type.END));
			d.writeValue("x");
		});
		expectThrows(IllegalArgumentException.class, () -> afterEnd.handle(GapList.create("a")));

		Pipe<String> skipAll = new Pipe<String>().addHandler(PipeData::skip);
		// skip consumes the input without writing anything, so the result is empty.
		assertEquals(skipAll.handle(GapList.create("a")), List.of());
	}
}
