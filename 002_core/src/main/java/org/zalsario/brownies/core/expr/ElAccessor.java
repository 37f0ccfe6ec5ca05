package org.zalsario.brownies.core.expr;

import java.io.Serializable;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;

/**
 * Reads, writes and removes values in a tree of objects along a path of keys.
 * Subclasses define how a key selects the child of an object.
 */
public abstract class ElAccessor {

	/**
	 * One step of a path.
	 */
	@SuppressWarnings("serial")
	public static class Accessor implements Serializable {
		final Serializable key;

		public Accessor(Serializable key) {
			this.key = key;
		}

		@Override
		public String toString() {
			return String.valueOf(key);
		}
	}

	public IList<Accessor> createAccessors(Serializable... keys) {
		IList<Accessor> acs = new GapList<>(keys.length);
		for (Serializable key : keys) {
			acs.add(new Accessor(key));
		}
		return acs;
	}

	/**
	 * @return value at the end of the path, root for an empty path, null if the path does not exist
	 */
	public Object getByExpr(Object root, IList<Accessor> accessors) {
		return walk(root, accessors, accessors.size(), false);
	}

	/**
	 * Sets the value at the end of the path. Missing objects on the way are created.
	 */
	public void setByExpr(Object root, IList<Accessor> accessors, Object value) {
		int last = checkPath(accessors);
		Object parent = walk(root, accessors, last, true);
		setElem(parent, accessors.get(last).key, value);
	}

	/**
	 * Removes the value at the end of the path. Nothing happens if the path does not exist.
	 */
	public void removeByExpr(Object root, IList<Accessor> accessors) {
		int last = checkPath(accessors);
		Object parent = walk(root, accessors, last, false);
		if (parent != null) {
			removeElem(parent, accessors.get(last).key);
		}
	}

	int checkPath(IList<Accessor> accessors) {
		CheckTools.check(!accessors.isEmpty(), "Path must not be empty");
		return accessors.size() - 1;
	}

	Object walk(Object obj, IList<Accessor> accessors, int len, boolean create) {
		for (int i = 0; i < len && obj != null; i++) {
			Serializable key = accessors.get(i).key;
			Object child = getElem(obj, key);
			if (child == null && create) {
				child = createElem(accessors.get(i + 1).key);
				setElem(obj, key, child);
			}
			obj = child;
		}
		return obj;
	}

	/**
	 * @return child of obj selected by key, null if there is none
	 */
	protected abstract Object getElem(Object obj, Serializable key);

	protected abstract void setElem(Object obj, Serializable key, Object value);

	protected abstract void removeElem(Object obj, Serializable key);

	/**
	 * @return new empty object which can hold a child selected by key
	 */
	protected abstract Object createElem(Serializable key);
}
