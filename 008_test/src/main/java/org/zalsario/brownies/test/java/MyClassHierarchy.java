/*
 * Nested interfaces and abstract classes form a hierarchy in which methods switch between abstract
 * and concrete as it descends. C2 makes C1's concrete m1e abstract again, and C3 does the same to
 * m1f after C2 had given it a body. C4 is the only concrete nested class and supplies each
 * remaining body, while i1b is covered by I2's default.
 */
package org.zalsario.brownies.test.java;

/**
 * Example to test class hierarchy, including abstract/static methods and interfaces.
 */
@SuppressWarnings("unused")
public class MyClassHierarchy {

	public interface I1 {
		void i1a();
		void i1b();
	}

	public interface I2 extends I1 {
		@Override
		void i1a();
		/**
		 * This default body satisfies I1's abstract i1b, which is why C4 compiles without
		 * declaring i1b.
		 */
		@Override
		default void i1b() {
		}
		void i1c();
	}

	/**
	 * Its i1a has the same signature as I1's, so C2's one i1a body satisfies both interfaces.
	 */
	public interface I2a {
		void i1a();
	}

	public static abstract class C1 implements I1 {

		public abstract void m1a();

		public abstract void m1b();

		public abstract void m1c();

		public void m1d() {
		}

		/** Not abstract */
		public void m1e() {
		}

		public void m1f() {
		}

		private void m1g() {
		}
	}

	public static abstract class C2 extends C1 implements I2, I2a {

		@Override
		public void m1b() {
		}

		@Override
		public abstract void m1e();

		@Override
		public void m1f() {
		}

		@Override
		public abstract void m1c();

		@Override
		public void i1a() {
		}

		/**
		 * C1's m1g is private and not inherited, so this is a new public method rather than an
		 * override.
		 */
		public void m1g() {
		}

		public void m2d() {
		}

		public abstract void m2e();
	}

	public static abstract class C2b extends C1 {
	}

	public static abstract class C3 extends C2 implements I1 {

		@Override
		public void m1b() {
		}

		/**
		 * Redeclaring m1f abstract discards C2's body, so C4 must implement it again.
		 */
		@Override
		public abstract void m1f();

		public static void s1a() {
		}
	}

	public static abstract class C3c extends C2 {
	}

	public static class C4 extends C3 {

		@Override
		public void m1a() {
		}

		@Override
		public void m1c() {
		}

		@Override
		public void m1e() {
		}

		@Override
		public void m1f() {
		}

		@Override
		public void m2e() {

		}

		@Override
		public void i1a() {
		}

		@Override
		public void i1c() {
		}

		/**
		 * Static, so this hides C3.s1a instead of overriding it, and which one runs depends on the
		 * class named in the call.
		 */
		public static void s1a() {
		}
	}

	public static abstract class C4d extends C3 {
	}

	public static abstract class C5 extends C4 {
	}
}
