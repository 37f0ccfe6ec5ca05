/*
 * Checks MethodCallAnalyzer, which walks parsed source and records each method call and field
 * access. Each record holds the calling method, the member name, the candidate types and the
 * source line. The candidate types list every type the member may belong to, with the more
 * specific one first. analyzeCallsAndProperties also checks JavaParserAnalyzer, which detects
 * getters and setters by the shape of a method body. typeParametersAndNestedScopes checks how type
 * variables and nested classes change the candidate types.
 */
package org.zalsario.brownies.javassist.sources;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;

import java.util.List;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.IList;

/** Job J13: MethodCallAnalyzer and JavaParserAnalyzer list the calls and the properties of method bodies. */
public class MethodCallAnalyzerTest {

	static final String SRC = String.join("\n",
			"package p;",
			"",
			"import java.util.List;",
			"import static java.util.Objects.requireNonNull;",
			"",
			"public abstract class Shop extends Store {",
			"	List<String> items;",
			"	int count;",
			"	String name;",
			"",
			"	void fill(Basket basket) {",
			"		items.add(\"x\");",
			"		basket.put(items.size());",
			"		this.count = requireNonNull(basket).size();",
			"		super.clear();",
			"		Runnable r = new Runnable() {",
			"			public void run() {",
			"				clear();",
			"			}",
			"		};",
			"		new Basket(count);",
			"	}",
			"	Shop(String name) { this.name = name; }",
			"	public String getName() { assert name != null; return name; }",
			"	public void setCount(int count) { this.count = count; }",
			"	public Shop withCount(int count) { this.count = count; return this; }",
			"	public void reset() { count = 0; }",
			"	public int getTwice() { return count * 2; }",
			"	public abstract String getLabel();",
			"}",
			"");

	@Test
	public void analyzeCallsAndProperties() {
		CompilationUnit cu = new JavaParserReader().parseCompilationUnit(SRC);
		MethodCallAnalyzer mca = new MethodCallAnalyzer();
		mca.analyze(cu);
		// items.size() is reported before put because a call's arguments are visited first. The
		// statically imported requireNonNull gets Shop, then Objects as candidates. The size after
		// it has no known type, so the call text stands in as its type. The call in the anonymous
		// Runnable is attributed to Shop$1.run().
		assertEquals(mca.getMethodCalls().map(Object::toString), List.of(
				"p.Shop.fill(Basket) calls add of [java.util.List] (line 12)",
				"p.Shop.fill(Basket) calls size of [java.util.List] (line 13)",
				"p.Shop.fill(Basket) calls put of [p.Basket] (line 13)",
				"p.Shop.fill(Basket) calls requireNonNull of [p.Shop, java.util.Objects] (line 14)",
				"p.Shop.fill(Basket) calls size of [requireNonNull()] (line 14)",
				"p.Shop.fill(Basket) calls clear of [p.Store] (line 15)",
				"p.Shop$1.run() calls clear of [p.Shop$Runnable, p.Shop] (line 18)",
				"p.Shop.fill(Basket) calls constructor of [p.Basket] (line 21)"));
		// Index 7 is new Basket(count); its arguments keep their source text.
		assertEquals(mca.getMethodCalls().get(7).getCallArguments().toString(), "[count]");
		// A method alone is analyzed within its enclosing types
		MethodCallAnalyzer fill = new MethodCallAnalyzer();
		// Analyzing fill alone yields the same calls, including those of the anonymous class
		// inside it, because every call of the unit is made within fill.
		fill.analyze(JavaParserTools.getMethods(cu.getType(0), "fill").getSingle());
		assertEquals(fill.getMethodCalls().map(Object::toString), mca.getMethodCalls().map(Object::toString));
		// The parameter basket gets its declared type as written, [Basket], while fields of the
		// class get [p.Shop]. The assert and the return in getName each count as a read.
		assertEquals(mca.getFieldCalls().map(Object::toString), List.of(
				"p.Shop.fill(Basket) reads items of [p.Shop] (line 12)",
				"p.Shop.fill(Basket) reads items of [p.Shop] (line 13)",
				"p.Shop.fill(Basket) reads basket of [Basket] (line 13)",
				"p.Shop.fill(Basket) writes count of [p.Shop] (line 14)",
				"p.Shop.fill(Basket) reads basket of [Basket] (line 14)",
				"p.Shop.fill(Basket) reads count of [p.Shop] (line 21)",
				"p.Shop.Shop(String) writes name of [p.Shop] (line 23)",
				"p.Shop.Shop(String) reads name of [String] (line 23)",
				"p.Shop.getName() reads name of [p.Shop] (line 24)",
				"p.Shop.getName() reads name of [p.Shop] (line 24)",
				"p.Shop.setCount(int) writes count of [p.Shop] (line 25)",
				"p.Shop.setCount(int) reads count of [int] (line 25)",
				"p.Shop.withCount(int) writes count of [p.Shop] (line 26)",
				"p.Shop.withCount(int) reads count of [int] (line 26)",
				"p.Shop.reset() writes count of [p.Shop] (line 27)",
				"p.Shop.getTwice() reads count of [p.Shop] (line 28)"));
		// Only the target of an assignment is written
		mca = new MethodCallAnalyzer();
		// A compound assignment like count += n records count only as written, not also as read.
		mca.analyze(new JavaParserReader().parseCompilationUnit("class C { int count; void add(int n) { count += n; } }"));
		assertEquals(mca.getFieldCalls().map(Object::toString), List.of("C.add(int) writes count of [C] (line 1)", "C.add(int) reads n of [int] (line 1)"));
		// A field reached through this is taken at once, in its own method
		mca = new MethodCallAnalyzer();
		// get() returns a constant, so it adds no entry.
		mca.analyze(new JavaParserReader().parseCompilationUnit("class C { int n; C() { this.n = 1; } int get() { return 2; } }"));
		assertEquals(mca.getFieldCalls().map(Object::toString), List.of("C.C() writes n of [C] (line 1)"));

		// Getter and setter properties, by the form of the body only
		JavaParserAnalyzer jpa = new JavaParserAnalyzer();
		TypeDeclaration<?> shop = cu.getType(0);
		IList<CallableDeclaration<?>> mds = JavaParserTools.getCallableMethods(shop);
		// The list holds the eight callables in source order: fill, the constructor, getName,
		// setCount, withCount, reset, getTwice, getLabel. Only getName returns a bare field.
		// getTwice computes a value, so it is not a getter.
		assertEquals(mds.map(jpa::getGetterMethod).toString(), "[null, null, name, null, null, null, null, null]");
		// The flag picks the setter form. With false only the void setCount matches, with true
		// only withCount, which returns this. reset assigns a constant, not a parameter, so it
		// matches neither.
		assertEquals(mds.map(md -> jpa.getSetterMethod(md, false)).toString(), "[null, null, null, count, null, null, null, null]");
		assertEquals(mds.map(md -> jpa.getSetterMethod(md, true)).toString(), "[null, null, null, null, count, null, null, null]");
		// An abstract method has no body to match, so it is not a getter.
		assertNull(jpa.getGetterMethod(JavaParserTools.getMethods(shop, "getLabel").getSingle()));
	}

	@Test
	public void typeParametersAndNestedScopes() {
		String src = String.join("\n",
				"package p;",
				"class Box<T extends Item> {",
				"	T item;",
				"	void use() { item.use(); }",
				"	static <E extends Comparable<E>> int cmp(E a, E b) { return a.compareTo(b); }",
				"	<T> void shadow(T t) { t.hashCode(); }",
				"	class Lid { void open() { item.open(); } }",
				"}");
		MethodCallAnalyzer mca = new MethodCallAnalyzer();
		// In use(), T stands for its bound p.Item; in cmp, E stands for java.lang.Comparable.
		// shadow's own unbounded T hides the class's T and becomes java.lang.Object. In Lid, item
		// is reached through Box's T, so its type is again p.Item.
		mca.analyze(new JavaParserReader().parseCompilationUnit(src));
		// Type variables stand for their bound, a method's own type parameter hides the class's
		assertEquals(mca.getMethodCalls().map(Object::toString), List.of(
				"p.Box.use() calls use of [p.Item] (line 4)",
				"p.Box.cmp(E, E) calls compareTo of [java.lang.Comparable] (line 5)",
				"p.Box.shadow(T) calls hashCode of [java.lang.Object] (line 6)",
				"p.Box$Lid.open() calls open of [p.Item] (line 7)"));
		// Unqualified names may belong to any enclosing type, innermost first
		assertEquals(mca.getFieldCalls().getLast().getCallTypes(), List.of("p.Box$Lid", "p.Box"));
	}
}
