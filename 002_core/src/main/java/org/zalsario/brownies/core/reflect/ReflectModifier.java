package org.zalsario.brownies.core.reflect;

/**
 * Tests on the modifier bits which {@link java.lang.reflect.Modifier} does not offer.
 */
public class ReflectModifier {

	static final int SYNTHETIC = 0x1000;
	static final int ENUM = 0x4000;

	public static boolean isSynthetic(int mod) {
		return (mod & SYNTHETIC) != 0;
	}

	public static boolean isEnum(int mod) {
		return (mod & ENUM) != 0;
	}
}
