// Small replacement of the maker's collections library, written from this project's callers.
package org.zalsario.brownies.collections.primitive;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * Array based list of primitive int values.
 */
public class IntGapList implements IIntList {

	private int[] values = new int[8];
	private int size;

	public static IntGapList create() {
		return new IntGapList();
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public int get(int index) {
		return values[checkIndex(index, size)];
	}

	@Override
	public int set(int index, int value) {
		int old = get(index);
		values[index] = value;
		return old;
	}

	@Override
	public boolean add(int value) {
		add(size, value);
		return true;
	}

	@Override
	public void add(int index, int value) {
		checkIndex(index, size + 1);
		if (size == values.length) {
			values = Arrays.copyOf(values, size * 2);
		}
		// Each insertion shifts every later value up by one, like an ArrayList. The library's
		// IntGapList instead keeps a movable gap inside its array.
		System.arraycopy(values, index, values, index + 1, size - index);
		values[index] = value;
		size++;
	}

	@Override
	public int remove(int index) {
		int old = get(index);
		System.arraycopy(values, index + 1, values, index, size - index - 1);
		size--;
		return old;
	}

	@Override
	public void clear() {
		size = 0;
	}

	@Override
	public int getLast() {
		if (size == 0) {
			throw new NoSuchElementException();
		}
		return values[size - 1];
	}

	static int checkIndex(int index, int size) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Index " + index + ", size " + size);
		}
		return index;
	}
}
