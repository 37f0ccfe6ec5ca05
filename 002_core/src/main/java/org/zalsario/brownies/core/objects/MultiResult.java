package org.zalsario.brownies.core.objects;

import java.util.List;

import org.zalsario.brownies.collections.GapList;

/**
 * Results of several attempts of an operation, e.g. with retries. The last attempt decides;
 * without any attempt the result is an error without error object.
 *
 * @param <R> value type
 */
public class MultiResult<R> implements IResult<R> {

	List<Result<R>> results = GapList.create();

	MultiResult() {
	}

	/**
	 * Returns the results of all attempts in order. The list can be modified.
	 */
	public List<Result<R>> getResults() {
		return results;
	}

	/**
	 * Returns the result of the last attempt, or null if there is none.
	 */
	Result<R> getLast() {
		return results.isEmpty() ? null : results.get(results.size() - 1);
	}

	@Override
	public boolean isError() {
		Result<R> last = getLast();
		return last == null || last.isError();
	}

	@Override
	public Throwable getError() {
		Result<R> last = getLast();
		return (last != null) ? last.getError() : null;
	}

	@Override
	public R getValue() {
		Result<R> last = getLast();
		return (last != null) ? last.getValue() : null;
	}

	@Override
	public String toString() {
		return String.valueOf(getLast());
	}

}
