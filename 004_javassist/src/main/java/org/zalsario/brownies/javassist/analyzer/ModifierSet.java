package org.zalsario.brownies.javassist.analyzer;

import java.lang.reflect.Modifier;

import org.zalsario.brownies.core.reflect.ReflectModifier;

/**
 * Modifiers of a class or member as a value with boolean accessors.
 */
public class ModifierSet {

	final int modifiers;

	public ModifierSet(int modifiers) {
		this.modifiers = modifiers;
	}

	public boolean isStatic() {
		return Modifier.isStatic(modifiers);
	}

	public boolean isFinal() {
		return Modifier.isFinal(modifiers);
	}

	public boolean isSynthetic() {
		return ReflectModifier.isSynthetic(modifiers);
	}
}
