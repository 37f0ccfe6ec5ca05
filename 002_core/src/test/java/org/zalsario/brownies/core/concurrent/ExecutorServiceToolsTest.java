/*
 * Tests ExecutorServiceTools, which applies a function or consumer to each element of an Iterate,
 * either sequentially or in parallel, and returns per-element results in input order. It also
 * covers IterateExecutor with its thread count, fail-fast and retry limits, per-thread workers,
 * the ExecutorResult summary and runForkJoin. Because SQUARE fails only for 2, every result
 * variant is expected to give the same pattern of three successes and one error. The values helper
 * flattens any result list, so all variants compare against one list.
 */
package org.zalsario.brownies.core.concurrent;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.collections.Iterate;
import org.zalsario.brownies.core.concurrent.ExecutorServiceTools.ExecutorResult;
import org.zalsario.brownies.core.concurrent.ExecutorServiceTools.IterateExecutor;
import org.zalsario.brownies.core.concurrent.ExecutorServiceTools.NoResultException;
import org.zalsario.brownies.core.concurrent.ExecutorServiceTools.WorkerCreator;
import org.zalsario.brownies.core.objects.FunctionResult;
import org.zalsario.brownies.core.objects.MultiFunctionResult;
import org.zalsario.brownies.core.objects.Result;

public class ExecutorServiceToolsTest {

	/**
	 * Four elements. Result lists are checked against this order.
	 */
	static final Iterate<Integer> ELEMS = Iterate.of(List.of(1, 2, 3, 4));

	/** Squares the element, fails for 2 */
	static final Function<Integer, Integer> SQUARE = i -> {
		if (i == 2) {
			throw new IllegalStateException("bad " + i);
		}
		return i * i;
	};

	/**
	 * Maps each result to its value on success or to its error message otherwise, so SQUARE over
	 * 1..4 becomes 1, "bad 2", 9, 16.
	 */
	static List<Object> values(List<? extends org.zalsario.brownies.core.objects.IResult<?>> results) {
		List<Object> list = new ArrayList<>();
		for (org.zalsario.brownies.core.objects.IResult<?> r : results) {
			list.add(r.isSuccess() ? r.getValue() : r.getError().getMessage());
		}
		return list;
	}

	@Test
	public void sequentialAndParallelResults() {
		List<Object> expected = List.of(1, "bad 2", 9, 16);
		// Even the parallel variants return results in input order, and the failing element gives
		// an error entry instead of aborting the run.
		assertEquals(values(ExecutorServiceTools.runSequentialResultFunctionGetResult(ELEMS, SQUARE)), expected);
		assertEquals(values(ExecutorServiceTools.runParallelFunctionGetFunction(ELEMS, SQUARE)), expected);
		IList<FunctionResult<Integer, Integer>> frs = ExecutorServiceTools.runParallelFunctionGetFunctionResult(ELEMS, SQUARE);
		assertEquals(values(frs), expected);
		// A FunctionResult also carries the element it was computed from.
		assertEquals(frs.map(FunctionResult::getElem), List.of(1, 2, 3, 4));
		frs = ExecutorServiceTools.runSequentialFunctionGetFunctionResult(ELEMS, SQUARE);
		assertEquals(values(frs), expected);
		assertEquals(frs.get(1).getElem(), Integer.valueOf(2));

		Set<Integer> seen = ConcurrentHashMap.newKeySet();
		// Parallel consumers run in no fixed order, so a concurrent set is compared here, while
		// the sequential consumer below is compared as an ordered list.
		ExecutorServiceTools.runParallelConsumer(ELEMS, seen::add);
		assertEquals(seen, Set.of(1, 2, 3, 4));
		List<Integer> order = new ArrayList<>();
		ExecutorServiceTools.runSequentialConsumer(ELEMS, order::add);
		assertEquals(order, List.of(1, 2, 3, 4));
		// Consumer variants report a Result<Void> per element, and only element 2 fails.
		IList<Result<Void>> rs = ExecutorServiceTools.runSequentialConsumerGetResult(ELEMS, SQUARE::apply);
		assertEquals(rs.map(Result::isSuccess), List.of(true, false, true, true));
		assertEquals(ExecutorServiceTools.runSequentialConsumerGetFunctionResult(ELEMS, SQUARE::apply).get(1).getElem(), Integer.valueOf(2));
	}

	@Test
	public void parallelConsumerFailsFast() {
		// Unlike the result-returning variants, the parallel consumer throws a CompletionException
		// whose cause is SQUARE's IllegalStateException.
		CompletionException e = expectThrows(CompletionException.class, () -> ExecutorServiceTools.runParallelConsumer(ELEMS, SQUARE::apply));
		assertEquals(e.getCause().getMessage(), "bad 2");
	}

	@Test
	public void iterateExecutorResults() {
		IterateExecutor ie = new IterateExecutor().setNumThreads(2);
		assertEquals(values(ie.executeFunctionForResult(ELEMS, SQUARE)), List.of(1, "bad 2", 9, 16));
		assertEquals(values(ie.executeFunctionForFunctionResult(ELEMS, SQUARE)), List.of(1, "bad 2", 9, 16));
		assertEquals(values(ie.executeFunctionForMultiResult(ELEMS, SQUARE)), List.of(1, "bad 2", 9, 16));
		// Returns plain values when every element succeeds.
		assertEquals(ie.executeFunctionGetValue(ELEMS, i -> i + 1), List.of(2, 3, 4, 5));
		// The value variant throws the error of the failing element
		IllegalStateException e = expectThrows(IllegalStateException.class, () -> ie.executeFunctionGetValue(ELEMS, SQUARE));
		assertEquals(e.getMessage(), "bad 2");
		assertEquals(ie.executeConsumerForResult(ELEMS, SQUARE::apply).map(Result::isSuccess), List.of(true, false, true, true));

		ExecutorResult<Result<Integer>> er = new ExecutorResult<>(ie.executeFunctionForResult(ELEMS, SQUARE));
		assertTrue(er.isError());
		// print gives the counts. With showError on, each error's class and message follows on its
		// own line.
		assertEquals(er.print(), "4 Results: 3 ok, 1 failed");
		assertEquals(er.setShowError(true).print(), "4 Results: 3 ok, 1 failed\njava.lang.IllegalStateException: bad 2");
		// An identity function never fails, so the summary reports success.
		assertTrue(new ExecutorResult<>(ie.executeFunctionForResult(ELEMS, i -> i)).isSuccess());
	}

	@Test
	public void failFastSkipsRemainingElements() {
		// With one thread and fail-fast, the failure of element 2 stops the run. Elements 3 and 4
		// still get entries, holding NoResultException, so there is one entry per input.
		IterateExecutor ie = new IterateExecutor().setNumThreads(1).setFailFast(true);
		IList<MultiFunctionResult<Integer, Integer>> rs = ie.executeFunctionForMultiFunctionResult(ELEMS, SQUARE);
		assertEquals(rs.size(), 4);
		assertEquals(rs.get(0).getValue(), Integer.valueOf(1));
		assertEquals(rs.get(1).getError().getMessage(), "bad 2");
		assertTrue(rs.get(2).getError() instanceof NoResultException);
		assertTrue(rs.get(3).getError() instanceof NoResultException);
		ExecutorResult<MultiFunctionResult<Integer, Integer>> er = new ExecutorResult<>(rs).setShowError(true);
		// Missing results count as failed, but get no error line
		assertEquals(er.print(), "4 Results: 1 ok, 3 failed\njava.lang.IllegalStateException: bad 2");
	}

	@Test
	public void retriesPerElementAndTotal() {
		Map<Integer, AtomicInteger> calls = new ConcurrentHashMap<>();
		// Fails the first two calls of each element
		Function<Integer, Integer> flaky = i -> {
			// Counts calls per element in a concurrent map. Calls 1 and 2 of an element throw, and
			// call 3 returns the element.
			if (calls.computeIfAbsent(i, k -> new AtomicInteger()).incrementAndGet() <= 2) {
				throw new IllegalStateException("try " + i);
			}
			return i;
		};
		// Two retries per element allow three attempts. With the total limit at -1, all four
		// failed attempts of the run are retried.
		IterateExecutor ie = new IterateExecutor().setNumThreads(1).setMaxRetryElem(2).setMaxRetryTotal(-1);
		IList<MultiFunctionResult<Integer, Integer>> rs = ie.executeFunctionForMultiFunctionResult(Iterate.of(List.of(1, 2)), flaky);
		for (MultiFunctionResult<Integer, Integer> r : rs) {
			assertTrue(r.isSuccess());
			// A successful element keeps every attempt: two errors followed by the value.
			assertEquals(r.getResults().size(), 3);
			assertEquals(r.toMultiResult().getResults().size(), 3);
		}

		// One retry is not enough; a failed entry keeps only the last error
		calls.clear();
		ie.setMaxRetryElem(1);
		rs = ie.executeFunctionForMultiFunctionResult(Iterate.of(List.of(1)), flaky);
		// One retry means two calls, and both fail.
		assertEquals(calls.get(1).get(), 2);
		assertEquals(values(rs.get(0).getResults()), List.of("try 1"));
		assertFalse(rs.get(0).toResult().isSuccess());

		// The total limit counts all failed attempts of the run: with 2, element 1 uses both and
		// element 2 gets no retry after its first failure
		calls.clear();
		ie.setMaxRetryElem(-1).setMaxRetryTotal(2);
		rs = ie.executeFunctionForMultiFunctionResult(Iterate.of(List.of(1, 2)), flaky);
		// Element 1 shows its two failures plus the final success.
		assertEquals(rs.get(0).getResults().size(), 3);
		assertTrue(rs.get(0).isSuccess());
		assertEquals(calls.get(2).get(), 1);
		assertTrue(rs.get(1).isError());
	}

	@Test
	public void workersPerThread() {
		List<StringBuilder> created = Collections.synchronizedList(new ArrayList<>());
		List<StringBuilder> destroyed = Collections.synchronizedList(new ArrayList<>());
		// Records each created and destroyed worker so the executor's worker lifecycle can be
		// checked.
		WorkerCreator<StringBuilder> wc = new WorkerCreator<>() {
			@Override
			public StringBuilder createWorker() {
				StringBuilder sb = new StringBuilder();
				created.add(sb);
				return sb;
			}

			@Override
			public void destroyWorker(StringBuilder w) {
				destroyed.add(w);
			}
		};
		IterateExecutor ie = new IterateExecutor().setNumThreads(1);
		// One thread shares one worker across all elements, so appending 1..4 gives lengths 1, 2,
		// 3, 4 and the content "1234". The worker is destroyed after the run.
		IList<Integer> lens = ie.executeFunctionForValue(wc, ELEMS, (w, i) -> w.append(i).length());
		assertEquals(lens, List.of(1, 2, 3, 4));
		assertEquals(created.size(), 1);
		assertEquals(destroyed, created);
		assertEquals(created.get(0).toString(), "1234");
		// The worker value variant throws the error of the failing element too
		expectThrows(IllegalStateException.class, () -> ie.executeFunctionForValue(wc, ELEMS, (w, i) -> SQUARE.apply(i)));

		// A worker pool run twice destroys each worker once
		created.clear();
		destroyed.clear();
		// Delegates to the same creator. Each run creates its own worker and destroys it again,
		// giving two created and the same two destroyed.
		ExecutorServiceTools.WorkerForkJoinPool<StringBuilder> pool = new ExecutorServiceTools.WorkerForkJoinPool<>(1) {
			@Override
			protected StringBuilder createWorker() {
				return wc.createWorker();
			}

			@Override
			protected void destroyWorker(StringBuilder w) {
				wc.destroyWorker(w);
			}
		};
		pool.run(s -> s.get().append("a"));
		pool.run(s -> s.get().append("b"));
		assertEquals(created.size(), 2);
		assertEquals(destroyed, created);
	}

	@Test
	public void forkJoin() {
		// Returns the supplier's value.
		assertEquals(ExecutorServiceTools.runForkJoin(2, () -> "done"), "done");
		RuntimeException e = expectThrows(RuntimeException.class, () -> ExecutorServiceTools.runForkJoin(2, () -> {
			throw new IllegalStateException("fj");
		}));
		// The class is compared by identity, so the thrown exception must be WrapperException
		// itself and not a subclass.
		assertSame(e.getClass(), org.zalsario.brownies.core.exceptions.WrapperException.class);
	}

}
