package org.zalsario.brownies.core.reflect;

import java.lang.reflect.Modifier;

/**
 * Access level of a class or member, as given by its modifiers.
 */
public enum Access {
	PUBLIC,
	PROTECTED,
	/** Package private: no access modifier */
	PACKAGE,
	PRIVATE;

	/**
	 * Returns the access level given by the modifier bits.
	 */
	static Access of(int modifiers) {
		if (Modifier.isPublic(modifiers)) {
			return PUBLIC;
		} else if (Modifier.isProtected(modifiers)) {
			return PROTECTED;
		} else if (Modifier.isPrivate(modifiers)) {
			return PRIVATE;
		}
		return PACKAGE;
	}
}
