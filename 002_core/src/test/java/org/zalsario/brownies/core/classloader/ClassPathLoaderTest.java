/*
 * Tests ClassPathLoader, which asks its resource loaders, in order, for the class file of a class
 * name. setUp copies this test's own class file into a directory and into a jar under a temporary
 * directory, and tearDown deletes the tree. The tests look up classes on that class path and
 * through the class loader. For each result they check the class path entry, the relative path and
 * the full path.
 */
package org.zalsario.brownies.core.classloader;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.files.JrtFileSystem;
import org.zalsario.brownies.core.reflect.ClassFileTools;

/** Finding class files on a class path of directories and archives. */
public class ClassPathLoaderTest {

	Path tmp;
	FilePath dir;
	FilePath jar;
	byte[] classFile;

	@BeforeClass
	public void setUp() throws IOException {
		// The test's own compiled class serves as content, so every copy is a valid class file of
		// the running Java version, as checked later.
		try (InputStream is = getClass().getResourceAsStream("ClassPathLoaderTest.class")) {
			classFile = is.readAllBytes();
		}
		tmp = Files.createTempDirectory("classpath");
		// a.b.C lies in both the directory and the jar, a.b.D only in the jar.
		Path d = Files.createDirectories(tmp.resolve("classes/a/b"));
		Files.write(d.resolve("C.class"), classFile);
		Path j = tmp.resolve("lib.jar");
		try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(j))) {
			for (String e : new String[] { "a/b/C.class", "a/b/D.class" }) {
				zos.putNextEntry(new ZipEntry(e));
				zos.write(classFile);
			}
		}
		dir = FilePath.of(tmp.resolve("classes").toString());
		jar = FilePath.of(j.toString());
	}

	@AfterClass
	public void tearDown() throws IOException {
		try (Stream<Path> ps = Files.walk(tmp)) {
			// Reverse path order puts children before their parents, so files are deleted before
			// their directories.
			ps.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	@Test
	public void testClassPathLoader() {
		ClassPathLoader cpl = new ClassPathLoader();
		// The directory is listed before the jar in the class path string.
		String cp = new ClassPathBuilder().getClassPathFromFilePaths(new FilePath[] { dir, jar });
		cpl.getResourceLoaders().add(new ResourceLoaderClassPath().setClassPath(new ClassPath(cp)));

		// a.b.C is in both entries: the directory comes first
		ClassPathResource c = cpl.getClassFile("a.b.C");
		assertEquals(c.getClassPathDir(), dir);
		assertEquals(c.getRelativePath().getPath(), "a/b/C.class");
		assertEquals(c.getFullPath(), dir.get("a/b/C.class"));

		// An archive is a directory in the full path, which can be read as such
		ClassPathResource d = cpl.getClassFile("a.b.D");
		assertEquals(d.getClassPathDir(), jar);
		assertEquals(d.getFullPath(), jar.get("a/b/D.class"));
		// Reading the version through the full path shows that an entry inside the jar opens like
		// a file.
		assertEquals(ClassFileTools.getJavaVersion(d.getFullPath()), System.getProperty("java.specification.version"));

		// A class in neither entry gives null.
		assertNull(cpl.getClassFile("a.b.E"));
	}

	/** Loaders are asked in order; the class loader finds classes of the JDK and of jars. */
	@Test
	public void testResourceLoaders() {
		ClassPathLoader cpl = new ClassPathLoader();
		cpl.getResourceLoaders().add(new ResourceLoaderClassPath().setClassPath(new ClassPath(dir.getFilePath())));
		cpl.getResourceLoaders().add(new ResourceLoaderClassLoader());
		// The class path loader was added first, so a.b.C is still found in the directory.
		assertEquals(cpl.getClassFile("a.b.C").getClassPathDir(), dir);

		ClassPathResource s = cpl.getClassFile("java.lang.String");
		// JDK classes come from the runtime image, with the java.base module as their entry.
		assertEquals(s.getClassPathDir().getPath(), "jrt:/java.base");
		assertTrue(JrtFileSystem.isJrtPath(s.getFullPath().getPath()));

		// The TestNG annotation is found in its jar; the full path is the jar plus the class's
		// relative path.
		ClassPathResource t = cpl.getClassFile(Test.class.getName());
		assertTrue(t.getClassPathDir().getName().endsWith(".jar"));
		assertEquals(t.getFullPath(), t.getClassPathDir().get("org/testng/annotations/Test.class"));

		ClassPathResource l = cpl.getClassFile(ClassPathLoaderTest.class.getName());
		// This test class may lie in a directory or a jar; either way, the entry plus the relative
		// path gives the full path.
		assertEquals(l.getClassPathDir().get(l.getRelativePath().getPath()), l.getFullPath());
	}
}
