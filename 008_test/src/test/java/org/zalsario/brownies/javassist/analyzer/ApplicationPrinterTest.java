/*
 * Checks the text output of ApplicationPrinter and ApplicationDefPrinter for an analyzer limited
 * to three sample class files. A single class is printed in full; the whole application is then
 * printed with counts only and down to a chosen depth by PrintMode and definition type, followed
 * by the per-package summary of class counts. A final part checks the definition listing, whose
 * dashes mark nesting and whose lines show each access with its kind.
 */
package org.zalsario.brownies.javassist.analyzer;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import org.testng.annotations.Test;
import org.zalsario.brownies.javassist.analyzer.ApplicationPrinter.PrintMode;
import org.zalsario.brownies.test.java.MyChildClass;
import org.zalsario.brownies.test.java.MyClass;
import org.zalsario.brownies.test.java.MyClassReferences;

/** Job J9: print a class and the application. */
public class ApplicationPrinterTest extends AnalyzerTestBase {

	@Test
	public void testPrint() throws Exception {
		// Only these three class files are on the class path, so the classes they refer to exist
		// only by reference.
		JavaAnalyzer ja = analyzer(classDir(MyChildClass.class, MyClass.class, MyClassReferences.class));
		ClassDef cd = ja.applicationLoader.analyzeClass(PKG + "MyChildClass");
		ClassDef rd = ja.applicationLoader.analyzeClass(PKG + "MyClassReferences");

		ApplicationPrinter ap = new ApplicationPrinter();
		// The record has one line per method, both constructors included; the trailing empty
		// string gives the final newline.
		assertEquals(ap.printClass(cd), String.join("\n",
				"class name=org.zalsario.brownies.test.java.MyChildClass",
				"    Parent=org.zalsario.brownies.test.java",
				"    Declaring=org.zalsario.brownies.test.java",
				"    declaringModule=",
				"    declaringPackage=org.zalsario.brownies.test.java",
				"    method name=<clinit>",
				"    method name=<init>",
				"    method name=<init>",
				"    method name=f", ""));
		// Fields are records of their own, each closed before the next
		assertTrue(ap.printClass(rd).contains("\n    field name=list\n    field name=obj\n"));

		// Whole application, by count and down to a given depth
		ap.setPrintMode(PrintMode.COUNT);
		// In COUNT mode members are counted rather than printed.
		String s = ap.printApplication(ja.app);
		assertTrue(s.startsWith("application name=\n    modules=1\n    packages="), s);
		assertTrue(s.contains("\n    classes=" + ja.app.getClassDefs().size() + "\n"), s);
		// Printing stops at packages, so names of packages appear and no class counts.
		ap.setPrintDepth(PrintMode.NAMES, PackageDef.class);
		s = ap.printApplication(ja.app);
		assertTrue(s.contains("org.zalsario.brownies.test.java]"), s);
		assertFalse(s.contains("classes"), s);
		// Printing goes down to classes but not to their methods.
		ap.setPrintDepth(PrintMode.FULL, ClassDef.class);
		s = ap.printApplication(ja.app);
		assertTrue(s.contains("\n    class name=org.zalsario.brownies.test.java.MyChildClass\n"), s);
		assertFalse(s.contains("method name="), s);

		// Number of classes by package, without primitive types
		s = ap.printApplicationSummary(ja.app);
		assertTrue(s.contains(" org.zalsario.brownies.test.java]: 4\n"), s);
		assertTrue(s.contains(" [java.lang]: 11\n"), s);
		// A sub package adds its classes only
		ja.getApplication().getOrCreateClassDef("java.lang.annotation.Retention");
		s = ap.printApplicationSummary(ja.getApplication());
		// Registering one class in java.lang.annotation raises the java.lang count from 11 to 12.
		assertTrue(s.contains(" [java.lang]: 12\n"), s);

		// Definitions with their accesses
		ApplicationDefPrinter dp = new ApplicationDefPrinter();
		// One dash marks an entry of the class, two dashes an access made inside a method.
		s = dp.printClass(cd);
		assertTrue(s.startsWith("Class: org.zalsario.brownies.test.java.MyChildClass\n"), s);
		assertTrue(s.contains("- AccessClass: " + PKG + "MyChildClass -> " + PKG + "MyClass\n"), s);
		assertTrue(s.contains("- MethodDef: " + PKG + "MyChildClass.f()\n"
				+ "-- AccessField: " + PKG + "MyChildClass.f() -> java.lang.System.out (READ)\n"
				+ "-- AccessMethod: " + PKG + "MyChildClass.f() -> java.io.PrintStream.println()\n"), s);
		// A constructor calling its super constructor is marked (super).
		assertTrue(s.contains("-- AccessMethod: " + PKG + "MyChildClass.<init>() -> " + PKG + "MyClass.<init>() (super)\n"), s);
		s = dp.printApplication(ja.app);
		assertTrue(s.contains("- ClassDef: Class: " + PKG + "MyClass\n"), s);
		// MyChildClass is listed before MyClass.
		assertTrue(s.indexOf("ClassDef: Class: " + PKG + "MyChildClass") < s.indexOf("ClassDef: Class: " + PKG + "MyClass\n"));
	}
}
