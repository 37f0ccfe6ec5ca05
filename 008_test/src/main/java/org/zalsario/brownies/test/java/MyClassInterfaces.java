package org.zalsario.brownies.test.java;

/**
 * Types with direct and indirect inheritance by classes and interfaces.
 */
public class MyClassInterfaces {

	public interface A1 {
	}

	public interface B1 {
	}

	public interface I1 {
	}

	public interface I2 extends I1 {
	}

	public interface J1 {
	}

	public interface J3 extends J1, I2 {
	}

	public interface K1 {
	}

	public interface K2a extends K1 {
	}

	public interface K2b extends K1 {
	}

	// Use direct and indirect interface
	public interface K3 extends K2a, K2b {
	}

	public static abstract class C1 implements A1, I1 {
	}

	public static abstract class C2 extends C1 implements K2a, I2 {
	}

	/**
	 * I3 and J3 both extend I2, already on C2, and K3 extends K2a again, so several interfaces
	 * arrive by more than one path.
	 */
	public static abstract class C3 extends C2 implements I3, J3, K3, B1 {
	}

	public interface I3 extends I2 {
	}
}
