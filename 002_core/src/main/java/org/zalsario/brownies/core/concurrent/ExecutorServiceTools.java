package org.zalsario.brownies.core.concurrent;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.ExceptionTools;
import org.zalsario.brownies.core.FuncTools;
import org.zalsario.brownies.core.RunTools;
import org.zalsario.brownies.core.collections.Iterate;
import org.zalsario.brownies.core.context.Context;
import org.zalsario.brownies.core.context.ProgressMonitor;
import org.zalsario.brownies.core.exceptions.WrapperException;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.objects.FunctionResult;
import org.zalsario.brownies.core.objects.IResult;
import org.zalsario.brownies.core.objects.MultiFunctionResult;
import org.zalsario.brownies.core.objects.MultiResult;
import org.zalsario.brownies.core.objects.Result;
import org.zalsario.brownies.core.strings.StringPrinter;
import org.slf4j.Logger;

//@formatter:off
/** 
 * Utility methods used when working with {@link ExecutorService}.
 * <h3>Design</h3>
 * <ul>
 * <li>Methods including parallel processing are named with <i>Parallel</i>. 
 *     The sequential versions are explicitly named by <i>Sequential</i>.
 * <li>In those cases where multiple functions should be executed, {@link Iterate} is used as parameter.
 * </ul>
 */
//@formatter:on
public class ExecutorServiceTools {

	// -------------------------------------------------------------------------
	// ExecutorResult
	// -------------------------------------------------------------------------

	public static class ExecutorResult<R extends IResult<?>> {

		/**
		 * All show flags start false, so print gives only the summary line until they are set.
		 */
		IList<R> results;
		boolean showError;
		boolean showSuccess;
		boolean showErrorStackTrace;

		public ExecutorResult(IList<R> results) {
			this.results = results;
		}

		public ExecutorResult<R> setShowError(boolean showError) {
			this.showError = showError;
			return this;
		}

		public ExecutorResult<R> setShowErrorStackTrace(boolean showErrorStackTrace) {
			this.showErrorStackTrace = showErrorStackTrace;
			return this;
		}

		public ExecutorResult<R> setShowSuccess(boolean showSuccess) {
			this.showSuccess = showSuccess;
			return this;
		}

		/**
		 * One failed entry makes the whole set an error, and an empty list is a success.
		 */
		public boolean isError() {
			// If there is no error, then all result have success
			return results.containsIf(r -> r.isError());
		}

		public boolean isSuccess() {
			return !isError();
		}

		public String print() {
			IList<R> frsOk = results.filter(fr -> fr.isSuccess());
			IList<R> frsErr = results.filter(fr -> fr.isError());

			StringPrinter buf = new StringPrinter();
			buf.setElemMarker("\n");

			buf.add("{} Results: {} ok, {} failed", results.size(), frsOk.size(), frsErr.size());
			if (showError) {
				// NoResultException marks elements that never produced a result. They count in the
				// failed total but get no error line: 10 results with 8 failed, 5 of them
				// NoResultException, print 3 error lines.
				frsErr = frsErr.filter(r -> !(r.getError() instanceof NoResultException));
				buf.addAll(frsErr.stream().map(r -> printError(r.getError())));
			}
			if (showSuccess) {
				buf.add(StringPrinter.formatArray(frsOk));
			}
			return buf.toString();
		}

		public String printError(Throwable t) {
			if (this.showErrorStackTrace) {
				return ExceptionTools.getStackTrace(t);
			} else {
				return t.toString();
			}
		}

	}

	// -------------------------------------------------------------------------
	// ExecutorException
	// -------------------------------------------------------------------------

	public static class ExecutorException extends RuntimeException {

		/**
		 * The failing result, kept so handlers can inspect it.
		 */
		IResult<?> result;

		public ExecutorException(IResult<?> result) {
			this.result = result;
		}

		public IResult<?> getResult() {
			return result;
		}

	}

	// -------------------------------------------------------------------------
	// NoResultException
	// -------------------------------------------------------------------------

	/**
	 * Indicate a result is missing.
	 * <h3>Design</h3>
	 * <ul>
	 * <li>This exception is only used to report a missing result.
	 * </ul>	 
	 */
	public static class NoResultException extends RuntimeException {
	}

	// -------------------------------------------------------------------------
	// IterateExecutor
	// -------------------------------------------------------------------------

	public static class IterateExecutor {

		int numThreads;
		boolean failFast;
		int maxRetryElem;
		int maxRetryTotal;
		int awaitTerminationMs;
		boolean awaitForce;

		AtomicInteger numRetryTotal;
		volatile boolean stopOnFailFast;

		public IterateExecutor setNumThreads(int numThreads) {
			this.numThreads = numThreads;
			return this;
		}

		public IterateExecutor setParallelThreads(boolean parallel) {
			// 0 selects the processor count in getExecutor, and 1 selects a single worker thread.
			this.numThreads = parallel ? 0 : 1;
			return this;
		}

		public IterateExecutor setFailFast(boolean failFast) {
			this.failFast = failFast;
			return this;
		}

		public IterateExecutor setAwaitTerminationMs(int awaitTerminationMs) {
			this.awaitTerminationMs = awaitTerminationMs;
			return this;
		}

		public IterateExecutor setMaxRetryElem(int maxRetryElem) {
			this.maxRetryElem = maxRetryElem;
			return this;
		}

		public IterateExecutor setMaxRetryTotal(int maxRetryTotal) {
			this.maxRetryTotal = maxRetryTotal;
			return this;
		}

		public <T> boolean execute(IList<CompletableFuture<T>> futures) {
			ExecutorService executor = getExecutor();
			boolean status = doExecute(executor, futures);
			return status;
		}

		public <T> void executeConsumer(Iterate<T> iter, Consumer<T> consumer) {
			// A failure surfaces as the exception thrown for the first failing element.
			executeFunctionGetValue(iter, FuncTools.toFunction(consumer));
		}

		public <T> IList<Result<Void>> executeConsumerForResult(Iterate<T> iter, Consumer<T> consumer) {
			return executeFunctionForResult(iter, FuncTools.toFunction(consumer));
		}

		public <T> IList<FunctionResult<T, Void>> executeConsumerForFunctionResult(Iterate<T> iter, Consumer<T> consumer) {
			return executeFunctionForFunctionResult(iter, FuncTools.toFunction(consumer));
		}

		public <T> IList<MultiResult<Void>> executeConsumerForMultiResult(Iterate<T> iter, Consumer<T> consumer) {
			return executeFunctionForMultiResult(iter, FuncTools.toFunction(consumer));
		}

		public <T> IList<MultiFunctionResult<T, Void>> executeConsumerForMultiFunctionResult(Iterate<T> iter,
				Consumer<T> consumer) {
			return executeFunctionForMultiFunctionResult(iter, FuncTools.toFunction(consumer));
		}

		public <T, R> IList<R> executeFunctionGetValue(Iterate<T> iter, Function<T, R> function) {
			IList<MultiFunctionResult<T, R>> rs = doExecute(iter, function);

			return rs.map(mfr -> {
				// The first failing element in input order throws, and the values of all other
				// elements are discarded.
				mfr.throwOnError();
				return mfr.getValue();
			});
		}

		public <T, R> IList<Result<R>> executeFunctionForResult(Iterate<T> iter, Function<T, R> function) {
			IList<MultiFunctionResult<T, R>> rs = doExecute(iter, function);
			return rs.map(mfr -> mfr.toResult());
		}

		public <T, R> IList<FunctionResult<T, R>> executeFunctionForFunctionResult(Iterate<T> iter, Function<T, R> function) {
			IList<MultiFunctionResult<T, R>> rs = doExecute(iter, function);
			return rs.map(mfr -> mfr.toFunctionResult());
		}

		public <T, R> IList<MultiResult<R>> executeFunctionForMultiResult(Iterate<T> iter, Function<T, R> function) {
			IList<MultiFunctionResult<T, R>> rs = doExecute(iter, function);
			return rs.map(mfr -> mfr.toMultiResult());
		}

		public <T, R> IList<MultiFunctionResult<T, R>> executeFunctionForMultiFunctionResult(Iterate<T> iter,
				Function<T, R> function) {
			IList<MultiFunctionResult<T, R>> rs = doExecute(iter, function);
			return rs;
		}

		public <W, T> void executeConsumerGetValue(WorkerCreator<W> workerCreator, Iterate<T> iter, BiConsumer<W, T> consumer) {
			executeFunctionForValue(workerCreator, iter, FuncTools.toBiFunction(consumer));
		}

		public <W, T> IList<Result<Void>> executeConsumerForResult(WorkerCreator<W> workerCreator, Iterate<T> iter,
				BiConsumer<W, T> consumer) {
			return executeFunctionForResult(workerCreator, iter, FuncTools.toBiFunction(consumer));
		}

		public <W, T> IList<FunctionResult<T, Void>> executeConsumerForFunctionResult(WorkerCreator<W> workerCreator, Iterate<T> iter,
				BiConsumer<W, T> consumer) {
			return executeFunctionForFunctionResult(workerCreator, iter, FuncTools.toBiFunction(consumer));
		}

		public <W, T> IList<MultiResult<Void>> executeConsumerGetMultiResult(WorkerCreator<W> workerCreator, Iterate<T> iter,
				BiConsumer<W, T> consumer) {
			return executeFunctionForMultiResult(workerCreator, iter, FuncTools.toBiFunction(consumer));
		}

		public <W, T> IList<MultiFunctionResult<T, Void>> executeConsumerForMultiFunctionResult(WorkerCreator<W> workerCreator,
				Iterate<T> iter,
				BiConsumer<W, T> consumer) {
			return executeFunctionForMultiFunctionResult(workerCreator, iter, FuncTools.toBiFunction(consumer));
		}

		public <W, T, R> IList<R> executeFunctionForValue(WorkerCreator<W> workerCreator, Iterate<T> iter,
				BiFunction<W, T, R> function) {
			IList<MultiFunctionResult<T, R>> rs = doExecute(workerCreator, iter, function);
			return rs.map(mfr -> {
				// As in executeFunctionGetValue, the first failing element in input order throws
				mfr.throwOnError();
				return mfr.getValue();
			});
		}

		public <W, T, R> IList<Result<R>> executeFunctionForResult(WorkerCreator<W> workerCreator, Iterate<T> iter,
				BiFunction<W, T, R> function) {
			IList<MultiFunctionResult<T, R>> rs = doExecute(workerCreator, iter, function);
			return rs.map(mfr -> mfr.toResult());
		}

		public <W, T, R> IList<FunctionResult<T, R>> executeFunctionForFunctionResult(WorkerCreator<W> workerCreator, Iterate<T> iter,
				BiFunction<W, T, R> function) {
			IList<MultiFunctionResult<T, R>> rs = doExecute(workerCreator, iter, function);
			return rs.map(mfr -> mfr.toFunctionResult());
		}

		public <W, T, R> IList<MultiResult<R>> executeFunctionForMultiResult(WorkerCreator<W> workerCreator, Iterate<T> iter,
				BiFunction<W, T, R> function) {
			IList<MultiFunctionResult<T, R>> rs = doExecute(workerCreator, iter, function);
			return rs.map(mfr -> mfr.toMultiResult());
		}

		public <W, T, R> IList<MultiFunctionResult<T, R>> executeFunctionForMultiFunctionResult(WorkerCreator<W> workerCreator,
				Iterate<T> iter,
				BiFunction<W, T, R> function) {
			IList<MultiFunctionResult<T, R>> rs = doExecute(workerCreator, iter, function);
			return rs;
		}

		<T, R> IList<MultiFunctionResult<T, R>> doExecute(Iterate<T> iter, Function<T, R> function) {
			ProgressMonitor monitor = getMonitor();
			// The monitor advances only when the function returns, so failed attempts are not
			// counted. An element that fails twice and then succeeds counts once.
			BiFunction<Void, T, R> bf = (w, t) -> {
				R r = function.apply(t);
				monitor.increment();
				return r;
			};
			return doExecute(null, iter, bf, monitor);
		}

		<W, T, R> IList<MultiFunctionResult<T, R>> doExecute(WorkerCreator<W> workerCreator, Iterate<T> iter,
				BiFunction<W, T, R> function) {
			ProgressMonitor monitor = getMonitor();
			BiFunction<W, T, R> bf = (w, t) -> {
				R r = function.apply(w, t);
				monitor.increment();
				return r;
			};
			return doExecute(workerCreator, iter, bf, monitor);
		}

		ProgressMonitor getMonitor() {
			ProgressMonitor monitor = CTX.getProgressMonitor(m -> m.setUnit("elements"));
			return monitor;
		}

		<W, T, R> IList<MultiFunctionResult<T, R>> doExecute(WorkerCreator<W> workerCreator, Iterate<T> iter,
				BiFunction<W, T, R> function, ProgressMonitor monitor) {
			int size = iter.size();
			monitor.setStepsTotal(size);

			// Without a creator there is no worker, and functions receive null in its place.
			WorkerExecutor<W> we = (workerCreator != null) ? new WorkerExecutor<>(workerCreator) : null;
			ExecutorService executor = getExecutor();
			numRetryTotal = new AtomicInteger();
			// The retry counter and fail-fast flag are reset per run and shared by all tasks of
			// that run, so two runs overlapping on one instance would share them.
			stopOnFailFast = false;

			IList<T> elems = GapList.create();
			IList<CompletableFuture<MultiFunctionResult<T, R>>> futures = GapList.create();

			int count = 0;
			try {
				for (T elem : iter) {
					elems.add(elem);
					CompletableFuture<MultiFunctionResult<T, R>> future = CompletableFuture.supplyAsync(
							() -> executeBiFunction(we, elem, function),
							executor);
					futures.add(future);
					count++;
					// The total starts at iter.size() and is then set to the number submitted so far.
					// After the loop it equals the number of elements actually iterated.
					monitor.setStepsTotal(count);
				}

				// Wait for end of processing
				doExecute(futures);

				IList<MultiFunctionResult<T, R>> results = GapList.create();
				for (int i = 0; i < elems.size(); i++) {
					CompletableFuture<MultiFunctionResult<T, R>> future = futures.get(i);
					MultiFunctionResult<T, R> mr = null;
					// A future that is not done, such as a task not yet run when a fail-fast wait
					// returned early, leaves mr null. So does a failure that is not an
					// ExecutionException after unwrapping. Both get a NoResultException, so the
					// list always has one entry per element in input order.
					if (future.isDone()) {
						try {
							mr = ConcurrentTools.get(future);
						} catch (Throwable e) {
							Throwable t = e;
							// A WrapperException is unwrapped first, so an ExecutionException
							// inside it is handled like a direct one.
							if (t instanceof WrapperException) {
								t = t.getCause();
							}

							if (t instanceof ExecutionException) {
								mr = new MultiFunctionResult<>(elems.get(i));
								mr.getResults().add(Result.error(t.getCause()));
							}
						}
					}
					if (mr == null) {
						mr = new MultiFunctionResult<>(elems.get(i));
						mr.getResults().add(Result.error(new NoResultException()));
					}
					results.add(mr);
				}
				return results;
			} finally {
				try {
					// Shutdown follows result collection, so with failFast set, shutdownNow interrupts
					// tasks still running after an early return of the wait.
					shutdown(executor);
				} finally {
					// Workers are destroyed even when waiting or collecting throws, once no task uses them.
					if (we != null) {
						try {
							executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
						we.destroyWorkers();
					}
				}
			}
		}

		<T> boolean doExecute(ExecutorService executor, IList<CompletableFuture<T>> futures) {
			try {
				return doExecute(futures);
			} finally {
				shutdown(executor);
			}
		}

		/**
		 * shutdownNow interrupts running tasks and drops queued ones, while shutdown lets them
		 * finish. An awaitTerminationMs of 0 skips waiting. awaitForce is false unless set, and
		 * false makes a timeout an error.
		 */
		void shutdown(ExecutorService executor) {
			// Request executor to shutdown
			if (failFast) {
				executor.shutdownNow();
			} else {
				executor.shutdown();
			}

			// Wait for termination
			if (awaitTerminationMs != 0) {
				awaitTermination(executor, awaitTerminationMs, awaitForce);
			}
		}

		<T> boolean doExecute(IList<CompletableFuture<T>> futures) {
			CompletableFuture<?> future;
			if (failFast) {
				future = ConcurrentTools.allCompleteFailFast(futures.toArray(CompletableFuture.class));

			} else {
				future = ConcurrentTools.allCompleteWait(futures.toArray(CompletableFuture.class));
			}
			try {
				// join reports a task failure as CompletionException, which becomes false. A
				// CancellationException is not caught here and propagates.
				future.join();
				return true;
			} catch (CompletionException e) {
				return false;
			}
		}

		<T, R> MultiFunctionResult<T, R> executeFunction(T elem, Function<T, R> function) {
			// No worker is involved, so null is passed in its place.
			BiFunction<Void, T, R> bf = (w, t) -> function.apply(t);
			return executeBiFunction(null, elem, bf);
		}

		<W, T, R> MultiFunctionResult<T, R> executeBiFunction(WorkerExecutor<W> we, T elem, BiFunction<W, T, R> function) {
			W w = (we != null) ? we.getWorker() : null;
			MultiFunctionResult<T, R> r = retryFunction(w, elem, function);
			// Rethrowing makes the future complete exceptionally, which is how the fail-fast wait
			// sees the failure. The entry rebuilt from the ExecutionException then holds only that
			// one exception, not each attempt.
			r.throwOnError();
			return r;
		}

		<W, T, R> MultiFunctionResult<T, R> retryFunction(W worker, T elem, BiFunction<W, T, R> function) {
			MultiFunctionResult<T, R> mr = new MultiFunctionResult<>(elem);

			// Support fast bail out if failFast is active
			if (stopOnFailFast) {
				mr.getResults().add(Result.error(new NoResultException()));
				return mr;
			}

			// Each element gets one first attempt plus up to maxRetryElem retries, and a negative
			// limit means no limit. With maxRetryElem 2 a failing element runs three times, and
			// numRetryElem reaching 3 ends the loop. maxRetryTotal caps failures across all
			// elements of the run and counts every failed attempt, including an element's last
			// one. So with maxRetryTotal 0 every element still gets its first attempt, but the
			// first failure anywhere stops all retrying.
			int numRetryElem = 0;
			int retryTotal;
			//@formatter:off
			do {
				Result<R> result = RunTools.callResult(() -> function.apply(worker, elem));
				mr.getResults().add(result);
				
				if (result.isSuccess()) {
					return mr;
				}
				
				numRetryElem++;
				retryTotal = numRetryTotal.incrementAndGet();
			//@formatter:on
			} while ((maxRetryElem < 0 || numRetryElem <= maxRetryElem) &&
					(maxRetryTotal < 0 || retryTotal <= maxRetryTotal));

			// This is set only after an element has used up its retries, and becomes true only
			// when failFast is on. Being volatile, the flag is seen by tasks on other threads,
			// which then skip their work in the check above. Tasks already past that check keep
			// running.
			stopOnFailFast = failFast;
			return mr;
		}

		ExecutorService getExecutor() {
			// 0 means one thread per available processor. setParallelThreads(false) gives 1, which
			// runs elements one at a time in submission order.
			int threads = (numThreads != 0) ? numThreads : getDefaultNumExecutorThreads();
			ExecutorService executor = createExecutor(threads);
			return executor;
		}

	}

	public static class WorkerExecutor<W> {

		WorkerCreator<W> wc;
		ThreadLocal<W> threadLocal = new ThreadLocal<>();
		Set<W> threadLocalSet = ConcurrentHashMap.newKeySet();

		WorkerExecutor(WorkerCreator<W> wc) {
			this.wc = wc;
		}

		/**
		 * Destroys every worker this instance handed out; the thread-local entries themselves are
		 * not cleared.
		 */
		public void destroyWorkers() {
			for (W w : this.threadLocalSet) {
				wc.destroyWorker(w);
			}
		}

		/**
		 * Creates one worker per thread on first use in that thread and records it so
		 * destroyWorkers can reach it. A fixed pool of 4 threads creates at most 4 workers,
		 * however many elements there are. createWorker must not return null, since a
		 * ConcurrentHashMap key set rejects null.
		 */
		public W getWorker() {
			W t = threadLocal.get();
			if (t != null) {
				return t;
			} else {
				t = wc.createWorker();
				threadLocalSet.add(t);
				threadLocal.set(t);
				return t;
			}
		}

	}

	public interface WorkerCreator<W> {
		W createWorker();

		void destroyWorker(W w);
	}

	public static abstract class WorkerForkJoinPool<T> implements Supplier<T> {
		int parallelism;
		ThreadLocal<T> threadLocal = new ThreadLocal<>();
		Set<T> threadLocalSet = ConcurrentHashMap.newKeySet();

		public WorkerForkJoinPool(int parallelism) {
			// 0 means one thread per available processor. ForkJoinPool rejects a parallelism of
			// zero or less.
			this.parallelism = (parallelism != 0) ? parallelism : getDefaultNumExecutorThreads();
		}

		/**
		 * Workers created through get are destroyed after the task returns or fails.
		 */
		public void run(Consumer<Supplier<T>> runnable) {
			Runnable runner = () -> runnable.accept(this);
			try {
				runForkJoin(this.parallelism, runner);
			} finally {
				destroyWorkers();
				threadLocalSet.clear();
			}
		}

		protected abstract T createWorker();

		protected abstract void destroyWorker(T worker);

		@Override
		public T get() {
			T t = threadLocal.get();
			if (t != null) {
				return t;
			} else {
				t = createWorker();
				threadLocalSet.add(t);
				threadLocal.set(t);
				return t;
			}
		}

		protected void destroyWorkers() {
			for (T ctx : this.threadLocalSet) {
				destroyWorker(ctx);
			}
		}
	}

	/**
	 * Run a runnable using the fork-join pool of the given worker pool, which provides a worker per thread.
	 * 
	 * @param pool worker pool
	 * @param runnable runnable receiving the worker supplier
	 */
	public static <W> void runWorkerForkJoin(WorkerForkJoinPool<W> pool, Consumer<Supplier<W>> runnable) {
		pool.run(runnable);
	}

	/**
	 * Run a runnable using a fork join pool.
	 * 
	 * @param parallelism parallelism level
	 */
	public static void runForkJoin(int parallelism, Runnable runnable) {
		ForkJoinPool pool = new ForkJoinPool(parallelism);
		runForkJoin(pool, runnable);
	}

	public static void runForkJoin(ForkJoinPool pool, Runnable runnable) {
		// get reports a task failure as ExecutionException. That and an interruption reach the
		// caller wrapped in WrapperException. shutdown does not wait, so pool threads may still be
		// exiting when this returns.
		ForkJoinTask<?> task = pool.submit(runnable);
		try {
			task.get();
		} catch (Exception e) {
			throw new WrapperException(e);
		} finally {
			pool.shutdown();
		}
	}

	public static <T> T runForkJoin(int parallelism, Callable<T> callable) {
		ForkJoinPool pool = new ForkJoinPool(parallelism);
		return runForkJoin(pool, callable);
	}

	public static <T> T runForkJoin(ForkJoinPool pool, Callable<T> callable) {
		// Same handling as the Runnable variant, with the callable's value returned.
		ForkJoinTask<T> task = pool.submit(callable);
		try {
			return task.get();
		} catch (Exception e) {
			throw new WrapperException(e);
		} finally {
			pool.shutdown();
		}
	}

	static final Context CTX = Context.get();

	static final Logger LOG = LogbackTools.getLogger();

	/**
	 * For each element of the collection apply a consumer (element will be processed sequentially).
	 * This can be useful if each consumer depends on an other one and that has to be processed sequentially 
	 * (for instance in a transaction).
	 * 
	 * @param iter iterate
	 * @param consumer consumer
	 */
	public static <T> void runSequentialConsumer(Iterate<T> iter, Consumer<T> consumer) {
		for (T elem : iter) {
			consumer.accept(elem);
		}
	}

	/**
	 * For each element of the collection apply a consumer (element will be processed in parallel).
	 * This can be useful if the consumer is relative slow, but each consumer operates independently
	 * from other consumers.
	 * 
	 * @param iter iterate
	 * @param consumer consumer
	 */
	public static <T> void runParallelConsumer(Iterate<T> iter, Consumer<T> consumer) {
		ExecutorService executor = createDefaultExecutor();
		IList<CompletableFuture<Void>> futures = GapList.create();
		try {
			for (T elem : iter) {
				CompletableFuture<Void> future = CompletableFuture.runAsync(() -> consumer.accept(elem), executor);
				futures.add(future);
			}
		} catch (RuntimeException e) {
			// The pool's threads are not daemons: shut them down when iterating fails
			executor.shutdownNow();
			throw e;
		}
		// Waits fail-fast, so the first failure ends the wait, remaining tasks are interrupted,
		// and the failure is rethrown.
		waitForExecutor(executor, futures, true);
	}

	/**
	 * For each element of the collection apply a consumer (element will be processed sequentially) and return the result (status of the operation)
	 * for each element. The function will never fail to execute.
	 * 
	 * @param iter iterate for elements to process
	 * @param consumer consumer
	 * @return list of status for each element (in same order as elements)
	 */
	public static <T> IList<Result<Void>> runSequentialConsumerGetResult(Iterate<T> iter, Consumer<T> consumer) {
		IList<Result<Void>> results = GapList.create();
		for (T elem : iter) {
			Result<Void> result = RunTools.runResult(() -> consumer.accept(elem));
			results.add(result);
		}
		return results;
	}

	/**
	 * For each element of the collection apply a consumer (element will be processed sequentially) and return the result (status of the operation)
	 * for each element. The function will never fail to execute.
	 * 
	 * @param iter iterate
	 * @param consumer consumer
	 * @return list of FunctionResult for each element (in same order as elements)
	 */
	public static <T> IList<FunctionResult<T, Void>> runSequentialConsumerGetFunctionResult(Iterate<T> iter, Consumer<T> consumer) {
		IList<FunctionResult<T, Void>> results = GapList.create();
		for (T elem : iter) {
			Result<Void> result = RunTools.runResult(() -> consumer.accept(elem));
			results.add(FunctionResult.result(elem, result));
		}
		return results;
	}

	/**
	 * For each element of the collection apply a function (element will be processed sequentially) and return the result (status of the operation)
	 * for each element. The function will never fail to execute.
	 * 
	 * @param iter iterate
	 * @param function function
	 * @return list of Result for each element (in same order as elements)
	 */
	public static <T, R> IList<Result<R>> runSequentialResultFunctionGetResult(Iterate<T> iter, Function<T, R> function) {
		IList<Result<R>> results = GapList.create();
		for (T elem : iter) {
			Result<R> result = RunTools.callResult(() -> function.apply(elem));
			results.add(result);
		}
		return results;
	}

	/**
	 * For each element of a collection apply a function (element will be processed sequentially). The function must not fail, if it does it is
	 * catched and the error is handled using a {@link Result} object.
	 * 
	 * @param iter iterate
	 * @param function function
	 * @return list of FunctionResult for each element (in same order as elements)
	 */
	public static <T, R> IList<FunctionResult<T, R>> runSequentialFunctionGetFunctionResult(Iterate<T> iter, Function<T, R> function) {
		IList<FunctionResult<T, R>> results = GapList.create();
		for (T elem : iter) {
			Result<R> result = RunTools.callResult(() -> function.apply(elem));
			results.add(FunctionResult.result(elem, result));
		}
		return results;
	}

	/**
	 * For each element of a collection apply a function (element will be processed in parallel) and wait for termination of all processing.
	 * 
	 * @param iter iterate
	 * @param function function
	 * @return list of Result for each element (in same order than elements)
	 */
	public static <T, R> IList<Result<R>> runParallelFunctionGetFunction(Iterate<T> iter, Function<T, R> function) {
		ExecutorService executor = createDefaultExecutor();
		IList<CompletableFuture<R>> futures = GapList.create();
		try {
			for (T elem : iter) {
				CompletableFuture<R> future = CompletableFuture.supplyAsync(() -> function.apply(elem), executor);
				futures.add(future);
			}
		} catch (RuntimeException e) {
			executor.shutdownNow();
			throw e;
		}
		// Results are then read in submission order, one Result per element.
		waitForExecutor(executor, futures, false);

		// Return result
		return futures.map(f -> ConcurrentTools.getResult(f));
	}

	/**
	 * For each element of a collection apply a function (element will be processed in parallel) and wait for termination of all processing at the
	 * end. The function must not fail, if it does it is catched and the error is handled using a {@link Result} object.
	 * 
	 * @param iter iterate
	 * @param function function
	 * @return list of FunctionResult for each element (in same order than elements)
	 */
	public static <T, R> IList<FunctionResult<T, R>> runParallelFunctionGetFunctionResult(Iterate<T> iter, Function<T, R> function) {
		ExecutorService executor = createDefaultExecutor();
		IList<T> elems = GapList.create();
		IList<CompletableFuture<R>> futures = GapList.create();
		try {
			for (T elem : iter) {
				elems.add(elem);
				CompletableFuture<R> future = CompletableFuture.supplyAsync(() -> function.apply(elem), executor);
				futures.add(future);
			}
		} catch (RuntimeException e) {
			executor.shutdownNow();
			throw e;
		}
		waitForExecutor(executor, futures, false);

		// Return result
		IList<FunctionResult<T, R>> results = GapList.create();
		for (int i = 0; i < elems.size(); i++) {
			T elem = elems.get(i);
			Result<R> result = ConcurrentTools.getResult((Future<R>) futures.get(i));
			results.add(FunctionResult.result(elem, result));
		}
		return results;
	}

	/**
	 * Create default executor.
	 */
	public static ExecutorService createDefaultExecutor() {
		int numThreads = getDefaultNumExecutorThreads();
		return createExecutor(numThreads);
	}

	/**
	 * Create a standard executor.
	 * 
	 * @param numThreads number of threads to use
	 */
	public static ExecutorService createExecutor(int numThreads) {
		// newFixedThreadPool rejects a count of zero or less with IllegalArgumentException, so 0
		// must be resolved to a real count before calling this.
		return Executors.newFixedThreadPool(numThreads);
	}

	/**
	 * Returns the number of threads to use with an {@link ExecutorService}.
	 */
	public static int getDefaultNumExecutorThreads() {
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * Returns default executor for general use. Use this as default parameter when a method expects an {@link ExecutorService}.
	 */
	public static ExecutorService getDefaultExecutor() {
		// shutdown and shutdownNow have no effect on the common pool, so methods here that shut
		// down their executor leave it running.
		return ForkJoinPool.commonPool();
	}

	/**
	 * Executes all tasks and returns a list of futures.
	 * 
	 * @param executor executor to use
	 * @param tasks list of tasks
	 * @return list of futures
	 */
	public static <T> List<Future<T>> invokeAll(ExecutorService executor, Collection<? extends Callable<T>> tasks) {
		try {
			return executor.invokeAll(tasks);
		} catch (InterruptedException e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Wait for end of processing for an {@link ExecutorService}.
	 * In case of an error, the exception raised while waiting is rethrown after the executor has been shut down.
	 * 
	 * @param executor executor service
	 * @param futures indicator futures 
	 * @param failFast fail fast
	 */
	public static <T> void waitForExecutor(ExecutorService executor, IList<CompletableFuture<T>> futures, boolean failFast) {
		// With force true, a slow shutdown never raises an error here. After a normal end the wait
		// is short (10 ms). After a failure tasks are interrupted and given up to 1000 ms, then
		// the exception is rethrown.
		boolean force = true;
		try {
			if (failFast) {
				ConcurrentTools.allCompleteFailFast(futures.toArray(CompletableFuture.class)).join();
			} else {
				ConcurrentTools.allCompleteWait(futures.toArray(CompletableFuture.class)).join();
			}
			awaitTerminationAfterShutdown(executor, true, 10, force);
		} catch (Exception e) {
			awaitTerminationAfterShutdown(executor, true, 1000, force);
			throw e;
		}
	}

	/**
	 * Wait for end of thread pool processing.
	 * 
	 * @param executor executor to wait for
	 * @param cancel if true cancel active tasks (in case of error there should already be no more active task)
	 * @param millis time to wait in milli seconds
	 * @param force if false an error is raised if termination failed
	 * @return true if termination was successful
	 */
	public static boolean awaitTerminationAfterShutdown(ExecutorService executor, boolean cancel, int millis, boolean force) {
		if (cancel) {
			// shutdownNow interrupts running tasks and leaves queued ones unstarted.
			executor.shutdownNow();
		} else {
			executor.shutdown();
		}

		return awaitTermination(executor, millis, force);
	}

	/**
	 * Wait for end of thread pool processing.
	 * 
	 * @param executor executor to wait for
	 * @param millis time to wait in milli seconds
	 * @param force if false an error is raised if termination failed
	 * @return true if termination was successful
	 */
	public static boolean awaitTermination(ExecutorService executor, int millis, boolean force) {
		try {
			// A millis of 0 returns at once with the current termination state.
			if (executor.awaitTermination(millis, TimeUnit.MILLISECONDS)) {
				return true;
			}
		} catch (InterruptedException e) {
			// Interruption is treated like a timeout
		}
		if (!force) {
			CheckTools.error("Executor did not shutdown in expected time of {} millis", millis);
		}
		return false;
	}

}
