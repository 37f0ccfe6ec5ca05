/*
 * One processing step, applied to a pipe's source and target entries.
 */
package org.zalsario.brownies.core.collections.stream;

public interface PipeHandler<T> {

	void handle(PipeData<T> data);
}
