/*
 * Keeps a list of objects encoded back to back in one growable byte array, with a parallel list of
 * end offsets that locates each object. A subclass registers its fields, calls build to size the
 * scratch and data buffers, and supplies read and write, which encode or decode one element at a
 * buffer position. Each add or set first encodes the element into the scratch buffer to learn its
 * byte length. It then grows the array as needed, shifts the following bytes, adjusts the later
 * end offsets and copies the new bytes in.
 */
package org.zalsario.brownies.core.collections;

import java.util.Arrays;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.primitive.IIntList;
import org.zalsario.brownies.collections.primitive.IntGapList;
import org.zalsario.brownies.core.BufferStore;
import org.zalsario.brownies.core.CheckTools;

public abstract class VarBufferObjectList<T> extends BufferObjectList<T> {
	public static final int DEFAULT_CAPACITY = 10;
	
	public enum Type {
		INT(5), LONG(10);
		int maxSize;
		Type(int maxSize) {
			this.maxSize = maxSize;
		}
		int maxSize() {
			return maxSize;
		}
	}
	
	public static class FieldAccessor {
		String name;
		Type type;
		
		public FieldAccessor(String name, Type type) {
			this.name = name;
			this.type = type;
		}
	}

	IList<FieldAccessor> fields = GapList.create();
	int maxSize;
	/**
	 * Exclusive end offset of each object in data: object i runs from the previous end, or 0 for
	 * the first, up to objEnds.get(i), so the last entry equals the number of bytes in use.
	 */
	IIntList objEnds = IntGapList.create();
	int numObjs;

	byte[] data;
	byte[] temp;

	protected void register(String name, Type type) {
		FieldAccessor fa = new FieldAccessor(name, type);
		fields.add(fa);
	}

	/**
	 * Must run after every register call, since it sums only the fields registered so far; with
	 * one INT and one LONG field maxSize is 15, temp gets 15 bytes and data 150.
	 */
	protected void build() {
		maxSize = 0;
		for (FieldAccessor fa : fields) {
			maxSize += fa.type.maxSize();
		}
		temp = new byte[maxSize];

		build(DEFAULT_CAPACITY);
	}

	protected void build(int capacity) {
		data = new byte[capacity * maxSize];
	}

	/**
	 * The argument is a byte count, the least number of bytes data must hold, not an element
	 * index.
	 */
	void ensureCapacity(int index) {
		int newCapacity = calculateNewCapacity(index);
		int oldCapacity = capacity();
		if (newCapacity <= oldCapacity) {
			return;
		}
		data = Arrays.copyOf(data, newCapacity);
	}

	int calculateNewCapacity(int minCapacity) {
		int oldCapacity = capacity();
		if (minCapacity <= oldCapacity)
			return oldCapacity;

		// Increase capacity by at least 50%:
		// newCapacity = oldCapacity * 3 / 2 + 1
		minCapacity = Math.max(DEFAULT_CAPACITY, minCapacity);
		// From 50 bytes, a need for 52 gives 50 * 3 / 2 + 1 = 76, while a need for 100 exceeds 76
		// and is used as is.
		int newCapacity = oldCapacity * 3 / 2 + 1;
		if (newCapacity < minCapacity) {
			newCapacity = minCapacity;
		}
		return newCapacity;
	}

	@Override
	public int size() {
		return numObjs;
	}

	@Override
	public void add(int index, T elem) {
		checkIndexAdd(index);
		BufferStore.BufPos tempPos = new BufferStore.BufPos();
		write(elem, temp, tempPos);
		int objSize = tempPos.get();
		int bufSize = getBufSize();
		ensureCapacity(bufSize + objSize);

		// Make room
		int offset = getStartOffset(index);
		if (index < numObjs) {
			// Shift the tail right by objSize and move the end offsets of the shifted objects by
			// the same amount before the new end is inserted at index.
			System.arraycopy(data, offset, data, offset + objSize, bufSize - offset);
			for (int i = index; i < numObjs; i++) {
				objEnds.set(i, objEnds.get(i) + objSize);
			}
		}

		// Insert object
		System.arraycopy(temp, 0, data, offset, objSize);
		objEnds.add(index, offset + objSize);
		numObjs++;
	}

	@Override
	public void set(int index, T elem) {
		checkIndex(index);
		int oldObjSize = getObjSize(index);
		BufferStore.BufPos tempPos = new BufferStore.BufPos();
		write(elem, temp, tempPos);
		int newObjSize = tempPos.get();
		int bufSize = getBufSize();

		// Make room
		int offset = getStartOffset(index);
		if (newObjSize != oldObjSize) {
			int delta = newObjSize - oldObjSize;
			// A shrinking element gives a negative delta, for which ensureCapacity returns early
			// and the copy moves the tail left.
			ensureCapacity(bufSize + delta);
			System.arraycopy(data, offset + oldObjSize, data, offset + newObjSize, bufSize - (offset + oldObjSize));
			for (int i = index; i < numObjs; i++) {
				objEnds.set(i, objEnds.get(i) + delta);
			}
		}

		// Insert object
		System.arraycopy(temp, 0, data, offset, newObjSize);
	}

	@Override
	public T get(int index) {
		checkIndex(index);
		int offset = getStartOffset(index);
		BufferStore.BufPos pos = new BufferStore.BufPos(offset);
		return read(data, pos);
	}

	public void remove(int index) {
		checkIndex(index);
		int start = getStartOffset(index);
		int end = getEndOffset(index);
		int bufSize = getBufSize();
		// Decrementing first makes the loop below cover exactly the objects that followed the
		// removed one, which now sit at index and above.
		numObjs--;
		System.arraycopy(data, end, data, start, bufSize - end);
		objEnds.remove(index);
		for (int i = index; i < numObjs; i++) {
			objEnds.set(i, objEnds.get(i) - (end - start));
		}
	}

	@Override
	public void clear() {
		// Only the bookkeeping is reset; data keeps its capacity, and later adds overwrite the old
		// bytes.
		numObjs = 0;
		objEnds.clear();
	}

	abstract T read(byte[] buf, BufferStore.BufPos pos);

	abstract void write(T elem, byte[] buf, BufferStore.BufPos pos);

	int getStartOffset(int index) {
		return index == 0 ? 0 : objEnds.get(index - 1);
	}

	int getEndOffset(int index) {
		return objEnds.get(index);
	}

	int getObjSize(int index) {
		return getEndOffset(index) - getStartOffset(index);
	}

	int capacity() {
		return data.length;
	}

	int getBufSize() {
		return (numObjs == 0) ? 0 : objEnds.getLast();
	}

	void checkIndex(int index) {
		CheckTools.check(index >= 0 && index < numObjs);
	}

	void checkIndexAdd(int index) {
		CheckTools.check(index >= 0 && index <= numObjs);
	}
}
