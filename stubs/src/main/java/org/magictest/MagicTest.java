// Stand-in for the maker's test runner MagicTest, handing on to TestNG.
package org.magictest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.testng.TestNG;
import org.testng.xml.XmlPackage;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

/**
 * Runs tests with TestNG. Arguments: "-class NAME" (repeatable) names a test class.
 */
public class MagicTest {

	/** Runs all test classes of the package. */
	public static void runPackage(String pkg) {
		XmlSuite suite = new XmlSuite();
		suite.setName(pkg);
		XmlTest test = new XmlTest(suite);
		test.setName(pkg);
		test.setXmlPackages(Collections.singletonList(new XmlPackage(pkg)));
		TestNG testng = new TestNG();
		testng.setXmlSuites(Collections.singletonList(suite));
		new MagicTest().run(testng);
	}

	public static void main(String[] args) {
		System.exit(new MagicTest().run(args));
	}

	/** Runs the test classes named by the arguments and returns TestNG's exit status. */
	public int run(String[] args) {
		return run(createTestNG(args, "-class"));
	}

	/** Runs TestNG inside a method named run, which is how the tests see that they run under MagicTest. */
	private int run(TestNG testng) {
		testng.run();
		return testng.getStatus();
	}

	/** Returns a TestNG running the classes which follow the option in the arguments. */
	private static TestNG createTestNG(String[] args, String classOption) {
		List<Class<?>> classes = new ArrayList<>();
		for (int i = 0; i < args.length - 1; i++) {
			if (args[i].equals(classOption)) {
				try {
					classes.add(Class.forName(args[++i], true, Thread.currentThread().getContextClassLoader()));
				} catch (ClassNotFoundException e) {
					throw new IllegalArgumentException("Test class not found: " + args[i], e);
				}
			}
		}
		TestNG testng = new TestNG();
		testng.setTestClasses(classes.toArray(new Class<?>[0]));
		return testng;
	}
}
