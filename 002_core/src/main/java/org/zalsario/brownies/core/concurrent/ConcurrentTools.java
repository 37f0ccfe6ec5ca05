package org.zalsario.brownies.core.concurrent;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.zalsario.brownies.core.exceptions.WrapperException;
import org.zalsario.brownies.core.objects.Result;

/**
 * Tools for futures.
 */
public class ConcurrentTools {

	/**
	 * Waits for the future and returns its value. A failure or an interruption is thrown as
	 * {@link WrapperException} around the {@link ExecutionException} or
	 * {@link InterruptedException}.
	 */
	public static <T> T get(Future<T> future) {
		try {
			return future.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new WrapperException(e);
		} catch (ExecutionException e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Waits for the future and returns its value or the error which made it fail.
	 */
	public static <R> Result<R> getResult(Future<R> future) {
		try {
			return Result.value(future.get());
		} catch (ExecutionException e) {
			return Result.error(e.getCause());
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			return Result.error(e);
		}
	}

	/**
	 * Returns a future which completes when all futures have completed normally, or as soon as
	 * the first one fails, with its error.
	 */
	public static CompletableFuture<?> allCompleteFailFast(CompletableFuture<?>... futures) {
		CompletableFuture<Object> failure = new CompletableFuture<>();
		for (CompletableFuture<?> future : futures) {
			future.whenComplete((r, e) -> {
				if (e != null) {
					failure.completeExceptionally(e);
				}
			});
		}
		return CompletableFuture.anyOf(CompletableFuture.allOf(futures), failure);
	}

	/**
	 * Returns a future which completes normally when all futures have completed, whether they
	 * failed or not; their results and errors stay in the futures.
	 */
	public static CompletableFuture<?> allCompleteWait(CompletableFuture<?>... futures) {
		CompletableFuture<?>[] done = new CompletableFuture<?>[futures.length];
		for (int i = 0; i < futures.length; i++) {
			done[i] = futures[i].handle((r, e) -> null);
		}
		return CompletableFuture.allOf(done);
	}

}
