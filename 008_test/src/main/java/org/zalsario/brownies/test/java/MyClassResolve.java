/*
 * Exercises how names and calls resolve. It covers static fields reached through a class name and
 * through a same-named field, instance calls on locals and parameters, static calls through type
 * names and through a variable, constructor calls, receivers typed by type variables, and calls
 * from nested and inner classes to the enclosing class. Many methods call instance methods on null
 * locals and throw NullPointerException if run.
 */
package org.zalsario.brownies.test.java;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

@SuppressWarnings({"unused", "serial"})
public class MyClassResolve extends MyClassResolveBase {
	
	static class Fields {
		static Object val;
		static Object importedVal;
		Fields fields;
		Object obj;
		
		static Fields get() {
			return null;
		}
	}
		
	void accessFields() {
		Fields.get();
		Object u1 = Fields.get().obj;
		Object u2 = Fields.get().fields.obj;
		
		Object v1 = Fields.val;
		Object v2 = Fields.val;
		Object v3 = Fields.importedVal;
		
		v1 = Fields.val;
		v2 = Fields.val;
		v3 = Fields.importedVal;
		
		System.out.println(Fields.val);
		System.out.println(Fields.val);
		System.out.println(Fields.importedVal);

		Fields.val = null;
		// Qualifying with the outer class reaches the same static field as the line above.
		MyClassResolve.Fields.val = null;
		Fields.importedVal = null;
	}
	
	static class NestedFields {
		Object val;
		Object importedVal;
		/**
		 * Inside NestedFields this field obscures the class name Fields, because Java prefers a
		 * variable to a type when a simple name could be either.
		 */
		NestedFields Fields = null;
		
		void acccessFields2() {
			// Fields therefore resolves to the null field above, so this reads NestedFields.val
			// through null and throws NullPointerException rather than reading the static
			// Fields.val.
			Object v4 = Fields.val;
			Object v5 = importedVal;
		}
	}
	
	String s1 = null;
	// Runs during every construction while s1 is still null, so new MyClassResolve() throws
	// NullPointerException.
	int l1 = s1.length();
	int l = "abc".length();
	
	void call() {
		s1.length();
	}
	
	String get(Object o) {
		return "";
	}
	
	// get always returns the empty string, so the chained length is 0.
	void call2() {
		get(null).length();
	}
	
	void staticCall0() {
		Pattern.compile("");
	}

	void staticCall1() {
		// comparingByKey is a static method of the nested interface Map.Entry.
		Map.Entry.comparingByKey();
	}

	void staticCall2() {
		Objects.hashCode(null);
	}

	void staticCall3() {
		Objects.isNull(null);
	}

	void staticCall4a() {
		baseStatic();
	}
	
	// from base class
	void staticCall4b() {
		baseStatic();
	}

	// from base class
	void staticCall4c() {
		// Names the declaring base class explicitly; the two methods above reach the same
		// inherited static method unqualified.
		MyClassResolveBase.baseStatic();
	}
	
	// from other class
	void staticCall5() {
		MyClass.staticMethod();
	}

	// from other class
	void staticCall6() {
		MyClass.MyNestedClass.myNestedClass();
	}
	
	void staticCall7() {
		System.currentTimeMillis();
	}

	void staticCall8() {
		Pattern p = null;
		// compile is static, so this call is resolved from the declared type Pattern and does not
		// throw even though p is null.
		p.compile("");
	}
	
	void instanceCall0() {
		Pattern p = null;
		p.toString();
	}
	
	void instanceCall0b(Pattern p) {
		p.toString();
	}
	
	void instanceCall1() {
		Pattern p = null;
		p.toString();
	}
	
	void instanceCall1b(Pattern p) {
		p.toString();
	}
	
	void instanceCall2() {
		MyClass p = null;
		p.toString();
	}
	
	void instanceCall2b(MyClass p) {		
		p.toString();
	}
	
	void instanceCall3() {
		MyClass.MyNestedClass<?> p = null;
		p.toString();
	}
	
	void instanceCall3b(MyClass.MyNestedClass<?> p) {		
		p.toString();
	}
	
	void newCall0() {
		// The diamond lets the compiler infer the element type; the object is discarded.
		new ArrayList<>();
	}
	
	void newCall1() {
		new LinkedList<>();
	}
	
	void newCall2() {
		new MyClass();
	}
	
	void newCall3() {
		new MyClass.MyNestedClass<>();
	}
	
	void newCall4() {
		// Always allocates a distinct String, never returning the literal instance.
		new String("");
	}

	<T> void f1() {
		// With T unbounded, toString resolves to Object's method.
		T t = null;
		t.toString();
	}
	
	<T extends Serializable> void f2() {
		// Serializable declares no toString, so this still resolves to Object's.
		T t = null;
		t.toString();
	}
	
	<T2 extends T1, T1 extends Serializable> void f3() {
		T2 t = null;
		t.toString();
	}
	
	<T extends Serializable> void f4(T p) {
		p.toString();
	}
	
	class Generic1<S extends Serializable> {
		void f() {
			S s = null;
			s.toString();
		}
		/**
		 * This inner class still sees its enclosing class's type parameter S next to its own N.
		 */
		class Generic2<N extends Number> {
			void f() {
				S s = null;
				s.toString();
				N n = null;
				n.toString();
			}
		}
	}

	// Shares its simple name with Generic1.Generic2 but is a separate static type.
	static class Generic2<E extends Serializable> {
		static void f() {			
		}
	}

	class Generic3<TT extends Number> {
		<T extends CharSequence> void f(T obj) {
			// The bound CharSequence is what makes length resolvable on obj.
			obj.length();
		}
	}
	
	static void mainStatic() {			
	}
		
	void mainInstance() {			
	}
	
	static class NestedClass {
		static void nestedCall1() {
			mainStatic();
		}

		static void nestedCall2() {
			MyClassResolve.mainStatic();
		}
	}
	
	class InnerClass {
		void innerCall1() {
			// The qualified this reaches the enclosing MyClassResolve instance that every
			// InnerClass holds.
			MyClassResolve.this.mainInstance();
		}

		void innerCall2() {
			MyClassResolve.this.mainInstance();
		}
	}
}
