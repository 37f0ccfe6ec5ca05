package org.zalsario.brownies.javassist.analyzer;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;

import java.util.List;

import org.testng.annotations.Test;
import org.zalsario.brownies.test.java.MyChildClass;
import org.zalsario.brownies.test.java.MyClass;

/** Job J10: merge analysed applications. */
public class ApplicationMergerTest extends AnalyzerTestBase {

	/** Analyzes one class with an analyzer which finds only this class, so its references stay undefined. */
	static ApplicationDef analyzeAlone(Class<?> clazz) throws Exception {
		JavaAnalyzer ja = analyzer(classDir(clazz));
		ja.config.loadingMode = JavaAnalyzer.LoadingMode.LAZY;
		ja.applicationLoader.analyzeClass(clazz.getName());
		return ja.app;
	}

	@Test
	public void testMerge() throws Exception {
		ApplicationDef ad1 = analyzeAlone(MyChildClass.class);
		ApplicationDef ad2 = analyzeAlone(MyClass.class);
		assertFalse(ad1.getClassDef(PKG + "MyClass").isBytecodeDefined());

		ApplicationDef ad = new ApplicationMerger().merge(List.of(ad1, ad2));
		assertTrue(new ApplicationMerger().check(ad));
		ClassDef child = ad.getClassDef(PKG + "MyChildClass");
		ClassDef parent = ad.getClassDef(PKG + "MyClass");
		assertSame(child, ad1.getClassDef(PKG + "MyChildClass"));
		// The class read from bytecode replaces the one known by reference
		assertSame(parent, ad2.getClassDef(PKG + "MyClass"));
		assertSame(child.getApplication(), ad);
		assertSame(child.getSuperclass(), parent);
		assertEquals(ad.getModuleDefs().size(), 1);

		// Accesses lead to the merged members, in both directions
		MethodDef init = parent.getMethodByTypedName("<init>()");
		assertTrue(init.isBytecodeDefined());
		AccessMethod am = child.getMethodByTypedName("<init>()").getAccessMethods().getByKey2(init);
		assertTrue(am.isAccessSuper());
		assertEquals(names(init.getClientMethods(), MethodDef::getTypedName), "<init>(), <init>(boolean)");
		assertTrue(child.getAccessedClasses().contains(parent));
		assertTrue(ad.getClassHierarchy().getEdge(child, parent) != null);
		// The loader finds the classes of the second application in the merged one
		assertSame(ad.getApplicationLoader().analyzeClass(PKG + "MyClass"), parent);

		// Nothing to merge
		assertNull(new ApplicationMerger().merge(List.of()));
	}
}
