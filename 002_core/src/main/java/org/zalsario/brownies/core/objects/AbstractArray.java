package org.zalsario.brownies.core.objects;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.zalsario.brownies.core.ObjectTools;

/**
 * Base of arrays: iteration, equality and hash code by class and elements, order by elements.
 *
 * @param <T> element type
 */
public abstract class AbstractArray<T> implements IArray<T>, Comparable<AbstractArray<T>> {

	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			int index;

			@Override
			public boolean hasNext() {
				return index < size();
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return get(index++);
			}
		};
	}

	/**
	 * Compares the elements in turn; a shorter array comes first if all its elements are equal.
	 * Null comes first, elements which are not comparable are compared by their string form.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public int compareTo(AbstractArray<T> that) {
		int size = Math.min(size(), that.size());
		for (int i = 0; i < size; i++) {
			Object v1 = get(i);
			Object v2 = that.get(i);
			int cmp;
			if (v1 == v2) {
				cmp = 0;
			} else if (v1 == null) {
				cmp = -1;
			} else if (v2 == null) {
				cmp = 1;
			} else if (v1 instanceof Comparable && v1.getClass().isInstance(v2)) {
				cmp = ((Comparable) v1).compareTo(v2);
			} else {
				cmp = ObjectTools.toString(v1).compareTo(ObjectTools.toString(v2));
			}
			if (cmp != 0) {
				return cmp;
			}
		}
		return Integer.compare(size(), that.size());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		AbstractArray<?> that = (AbstractArray<?>) obj;
		if (size() != that.size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!ObjectTools.equals(get(i), that.get(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 1;
		for (int i = 0; i < size(); i++) {
			hash = 31 * hash + ObjectTools.hashCode(get(i));
		}
		return hash;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder("[");
		for (int i = 0; i < size(); i++) {
			if (i > 0) {
				buf.append(", ");
			}
			buf.append(ObjectTools.toString(get(i)));
		}
		return buf.append("]").toString();
	}

}
