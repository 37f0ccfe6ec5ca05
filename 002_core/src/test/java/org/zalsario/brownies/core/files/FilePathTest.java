package org.zalsario.brownies.core.files;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.InputStream;
import java.util.Arrays;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.SystemTools;
import org.zalsario.brownies.core.exceptions.FileException;

public class FilePathTest {

	@Test
	public void partsOfPath() {
		FilePath p = FilePath.of("/a//b\\.", "c/../d.tar.gz/");
		assertEquals(p.getPath(), "/a/b/d.tar.gz");
		assertEquals(p, FilePath.of("/a/b/d.tar.gz"));
		assertEquals(p.getName(), "d.tar.gz");
		assertEquals(p.getNameBase(), "d.tar");
		assertEquals(p.getNameSuffix(), "gz");
		assertEquals(FilePath.of(".bashrc").getNameSuffix(), "");
		assertEquals(p.getParent().getParent().getParent().getPath(), "/");
		assertNull(FilePath.of("/").getParent());
		assertNull(FilePath.of("a").getParent());
		assertEquals(p.getSibling("e").getPath(), "/a/b/e");
		assertEquals(FilePath.of("").get("bin/main").getPath(), "bin/main");
		assertEquals(FilePath.of("/x/y").get("../z").getPath(), "/x/z");
		assertEquals(FilePath.of("../a/../../b").getPath(), "../../b");
		assertEquals(p.getType(), FilePath.Type.ABSOLUTE);
		assertEquals(FilePath.of("C:\\a").getType(), FilePath.Type.ABSOLUTE);
		assertEquals(FilePath.of("a/b").getType(), FilePath.Type.RELATIVE);
		assertEquals(FilePath.of("C:/a/b").getPlatformPath(SystemTools.Os.Windows), "C:\\a\\b");
	}

	@Test
	public void subPaths() {
		FilePath p = FilePath.of("/ws/app/target/classes/a/B.class");
		assertEquals(p.getNumSubPaths(), 6);
		assertEquals(p.getRightPaths(2), "a/B.class");
		assertTrue(p.endsWith(FilePath.of("a/B.class")));
		assertFalse(p.endsWith(FilePath.of("xa/B.class")));
		assertEquals(p.remove(FilePath.of("a/B.class")).getPath(), "/ws/app/target/classes");
		expectThrows(IllegalArgumentException.class, () -> p.remove(FilePath.of("b/B.class")));
		assertEquals(FilePath.of("/ws/app").relativize(p).getPath(), "target/classes/a/B.class");
		assertEquals(FilePath.of("/ws/lib").relativize(p).getPath(), "../app/target/classes/a/B.class");
	}

	@Test
	public void pathTools() {
		assertEquals(PathTools.getPath("/a/", "b", "", "c"), "/a/b/c");
		assertEquals(PathTools.getDir("/a"), "/");
		assertNull(PathTools.getDir("/"));
		assertEquals(PathTools.getDir("/a/b/"), "/a");
		assertEquals(PathTools.getName("/a/b/"), "b");
		assertEquals(PathTools.getName("/"), "");
		assertEquals(PathTools.getNormalizedPath("/a/./b/../c//"), "/a/c");
		assertEquals(PathTools.getCanonicalPath("x/../y"), PathTools.getCanonicalPath(System.getProperty("user.dir")) + "/y");
		assertTrue(PathTools.isLocalPath("C:/a"));
		assertFalse(PathTools.isLocalPath("jrt:/java.base"));
	}

	@Test
	public void jrtPaths() throws Exception {
		String path = "jrt:/java.base/java/lang/Object.class";
		assertTrue(JrtFileSystem.isJrtPath(path));
		try (InputStream is = JrtFileSystem.getResourceInputStream(path)) {
			assertEquals(Arrays.copyOf(is.readAllBytes(), 4), new byte[] { (byte) 0xca, (byte) 0xfe, (byte) 0xba, (byte) 0xbe });
		}
		expectThrows(FileException.class, () -> JrtFileSystem.getResourceInputStream("jrt:/java.base/None.class"));
	}
}
