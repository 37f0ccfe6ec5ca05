package org.zalsario.brownies.core.files;

import static org.testng.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;
import org.zalsario.brownies.core.files.truezip.ZipTools;

public class FileListerTest {

	FilePath dir;

	@BeforeClass
	public void setUp() throws Exception {
		Path d = Files.createTempDirectory("lister");
		Files.createDirectories(d.resolve("classes/a"));
		Files.writeString(d.resolve("classes/a/A.class"), "A");
		Files.writeString(d.resolve("classes/a/x.txt"), "x");
		Files.createDirectories(d.resolve("jar/b"));
		Files.writeString(d.resolve("jar/b/B.class"), "B");
		Files.createDirectories(d.resolve("lib"));
		ZipTools.createZip(d.resolve("lib/x.jar").toString(), d.resolve("jar").toString());
		dir = FilePath.of(d.toString());
	}

	@Test
	public void fileSets() {
		assertEquals(new FileLister().setDir(dir).setFileSet("**/*.class").listFilePaths(),
				List.of(dir.get("classes/a/A.class"), dir.get("jar/b/B.class")));
		// Archives are entered only with archiveAsDir
		assertEquals(new FileLister().setFileSet(dir.get("lib/*.jar/**/*.class").getPath()).setArchiveAsDir(true).listFilePaths(),
				List.of(dir.get("lib/x.jar/b/B.class")));
		assertEquals(new FileLister().setFileSet(dir.get("lib/*.jar/**/*.class").getPath()).listFilePaths(), List.of());
		assertEquals(new FileLister().setDir(dir).setFileSet("*/*.jar").listNames(), List.of("x.jar"));
		assertEquals(new FileLister().setDir(dir).setFileSet("classes/?/x.txt").listNames(), List.of("x.txt"));
	}

	@Test
	public void modes() {
		assertEquals(new FileLister().setDir(dir).setDirsOnly().listNames(), List.of("classes", "jar", "lib"));
		assertEquals(new FileLister().setDir(dir).listNames(), List.of());
		assertEquals(new FileLister().setDir(dir.get("lib/x.jar")).setRecursive(true).listNames(), List.of("B.class"));
		assertEquals(new FileLister().setDir(dir).setRecursive(true).setMaxAddFiles(1)
				.setAddFilter(fi -> fi.getName().endsWith(".txt")).listFilePaths(), List.of(dir.get("classes/a/x.txt")));
	}
}
