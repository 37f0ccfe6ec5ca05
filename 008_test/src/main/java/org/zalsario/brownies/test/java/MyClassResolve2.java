/*
 * Exercises resolution of calls across nesting levels. It covers unqualified calls to methods of
 * enclosing classes, calls qualified by nested class names, qualified this inside local and
 * anonymous classes, and a method reference passed as a Runnable. f calls through a null Integer
 * and a null MyClass, so it throws NullPointerException when run.
 */
package org.zalsario.brownies.test.java;

import java.util.Objects;

@SuppressWarnings("unused")
public class MyClassResolve2 {
	static class C0 {
		static void c0() {			
		}
	}

	static class C1 extends C0 {
		static class C2 {
			static void f2() {
				// C2 is nested in C1, so the C1 qualifier names its enclosing class.
				C1.f1();
				f2b();
				C0.c0();
			}
			static void f2b() {			
			}
		}

		static class C3 {
			static void f3() {			
			}
		}

		static class C4 {
			static void f4() {			
			}
		}

		static void f1() {
			// f0 belongs to the outermost class and is reached unqualified from within C1.
			f0();
			f1b();
		}
		static void f1b() {			
		}
	}

	static void f0() {
	}

	static void f(int val) {
		f0();
		C1.f1();
		C1.C2.f2();
		C1.C3.f3();
		C1.C4.f4();
		
		Objects.hashCode(null);
		Objects.requireNonNull("");
		
		{
			Integer i = null;
			i.intValue();
		}

		{
			MyClass mc = null;
			mc.objectMethod();
			mc.toString();
		}
	}

	void instanceMethod() {
	}

	static void staticMethod() {
	}

	void testLocalClass() {
		class MyLocalClass {
			void f() {
				MyClassResolve2.this.instanceMethod();
				instanceMethod();
			}
			class MyLocalClass2 {
				void f() {
					MyClassResolve2.this.instanceMethod();
					instanceMethod();
					// The qualified this calls the enclosing local class's f, while the
					// unqualified f() below resolves to MyLocalClass2's own f and calls itself.
					MyLocalClass.this.f();
					f();
					staticMethod();
				}
			}
		}
	}

	static class AnonymousClass {
	}

	void testAnonymousClass() {
		// The anonymous instance is created and then discarded, so f and f2 are never called from
		// here.
		new AnonymousClass() {
			void f() {
				MyClassResolve2.this.instanceMethod();
			}
			AnonymousClass myAnonymousClass2 = new AnonymousClass() {
				void f2() {
					MyClassResolve2.this.instanceMethod();
					MyClassResolve2.this.toString();
					// The inner anonymous class has no f of its own, so this resolves to the f of
					// the enclosing anonymous class.
					f();
					staticMethod();
				}
			};
		};
	}

	static class GenericCall<T> {		
		void f(T v) {
			v.getClass();
		}
		void g(T v) {
			// A bound method reference evaluates v at once, so a null v throws
			// NullPointerException here even though g1 never runs r.
			g1(v::toString);
		}
		void g1(Runnable r) {			
		}
	}
}
