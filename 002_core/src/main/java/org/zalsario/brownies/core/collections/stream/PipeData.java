/*
 * Read, write, push-back, bulk copy and skip operations a handler uses on a pipe's source and
 * target entries.
 */
package org.zalsario.brownies.core.collections.stream;

public interface PipeData<T> {

	public PipeEntry<T> read();

	public void write(PipeEntry<T> val);

	public T readValue();

	public void writeValue(T val);

	public void unreadValue(T val);

	public void unread(PipeEntry<T> value);

	public void copy();

	public void skip();
}
