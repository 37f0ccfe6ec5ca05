/*
 * Checks how TestEnvironment finds directories and projects: the TestConst directories against the
 * BROWNIES_HOME and BROWNIES_TEST_DATA environment variables, the class directories chosen by the
 * gradleMagicTest system property, the current project found from the working directory, and jar
 * names derived from a base jar. The tests need those variables set and a home holding the listed
 * project folders.
 */
package org.zalsario.brownies.test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.files.FileTools;
import org.zalsario.brownies.core.files.PathTools;

public class TestEnvironmentTest {

	/** T6: home and test data come from the environment, the projects are the home's folders. */
	@Test
	public void testDirectories() {
		assertEquals(TestConst.BROWNIES_DIR, PathTools.getCanonicalPath(System.getenv("BROWNIES_HOME")));
		assertEquals(TestConst.TEST_DIR, PathTools.getCanonicalPath(System.getenv("BROWNIES_TEST_DATA")));
		assertEquals(TestConst.BROWNIES_TEST_DIR, FilePath.of(TestConst.BROWNIES_DIR, "008_test").getPath());
		// The releases directory is the folder "Releases" next to the test data folder, below the
		// same parent.
		assertEquals(TestConst.RELEASES_DIR, FilePath.of(TestConst.TEST_DIR).getParent().get("Releases").getPath());

		IList<String> projects = TestEnvironment.getBrowniesProjects();
		assertTrue(projects.containsAll(List.of("stubs", "001_castor", "002_core", "008_test")), projects.toString());
		// Folders starting with a dot and plain files such as pom.xml are not counted as projects.
		assertFalse(projects.contains(".ci") || projects.contains(".git") || projects.contains("pom.xml"), projects.toString());
		assertTrue(Files.isRegularFile(Path.of(TestEnvironment.getBrowniesDir("008_test").get("pom.xml").getPath())));
		assertEquals(TestEnvironment.getSourceDir(TestEnvironment.getBrowniesDir("008_test")), FilePath.of(TestConst.BROWNIES_TEST_DIR, "src/main/java"));
	}

	/** The system property gradleMagicTest switches from the Eclipse to the Gradle class directories. */
	@Test
	public void testGradleMagicTest() {
		FilePath prj = FilePath.of("/p");
		// Without the property the Eclipse layout applies: classes in bin/main and bin/test.
		assertFalse(TestEnvironment.isGradleMagicTest());
		assertFalse(TestEnvironment.isMagicTest());
		assertEquals(TestEnvironment.getClassDir(prj), FilePath.of("/p/bin/main"));
		// The class name becomes a path below the project's bin/test, so java.lang.String maps to
		// x/bin/test/java/lang/String.class below the home.
		assertEquals(TestEnvironment.getTestClassFile("x", String.class), FilePath.of(TestConst.BROWNIES_DIR, "x/bin/test/java/lang/String.class"));
		// Created before the property is set, so the later check shows the flag is read at
		// construction.
		TestEnvironment.JavaGradleEclipseProject eclipse = new TestEnvironment.JavaGradleEclipseProject();
		try {
			System.setProperty("gradleMagicTest", "true");
			assertTrue(TestEnvironment.isGradleMagicTest());
			assertEquals(TestEnvironment.getTestClassDir(prj), FilePath.of("/p/build/classes/java/test"));
			assertEquals(new TestEnvironment.JavaGradleEclipseProject().getClassDir(), FileTools.getCurrDir().get("build/classes/java/main"));
			// The flag is read when the project is created
			assertEquals(eclipse.getClassTestDir(), FileTools.getCurrDir().get("bin/test"));
		} finally {
			// Cleared in finally so that the following tests see the Eclipse layout even when an
			// assertion here fails.
			System.clearProperty("gradleMagicTest");
		}
	}

	/** The current project is a "Brownies-*" folder in a folder "Brownies"; other folders fail. */
	@Test
	public void testCurrentProject() throws IOException {
		// A temporary Brownies/Brownies-X tree makes the naming rule testable wherever the test
		// runs.
		Path dir = Files.createDirectories(Files.createTempDirectory("env").resolve("Brownies/Brownies-X"));
		// Run inside TestBase so that the changed current directory is restored afterwards.
		new TestBase().run(() -> {
			FileTools.changeDir(FilePath.of(dir.toString()));
			assertEquals(TestEnvironment.getCurrentBrowniesProject(), "Brownies-X");
			// The parent folder is named "Brownies" but not "Brownies-*", so it is no project and
			// the lookup fails.
			FileTools.changeDir(FilePath.of(dir.getParent().toString()));
			IllegalArgumentException e = expectThrows(IllegalArgumentException.class, TestEnvironment::getCurrentBrowniesProjectDir);
			assertTrue(e.getMessage().startsWith("Unknown directory"), e.getMessage());
		});
	}

	@Test
	public void testJarNames() {
		// The suffix goes before ".jar": "-all", "-test" or "-test-all".
		assertEquals(TestEnvironment.getPathAllJar("libs/Brownies-Core.jar"), "libs/Brownies-Core-all.jar");
		assertEquals(TestEnvironment.getPathTestJar("libs/Brownies-Core.jar"), "libs/Brownies-Core-test.jar");
		assertEquals(TestEnvironment.getPathTestAllJar("libs/Brownies-Core.jar"), "libs/Brownies-Core-test-all.jar");
	}
}
