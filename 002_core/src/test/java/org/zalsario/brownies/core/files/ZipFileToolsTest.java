/*
 * Builds a small zip with the JDK's ZipOutputStream, holding one directory entry and one file
 * entry. It then checks that ZipFileTools lists entries in archive order with their sizes, reads
 * an entry as a stream, returns null for an absent entry and throws WrapperException for a missing
 * archive.
 */
package org.zalsario.brownies.core.files;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.expectThrows;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.exceptions.WrapperException;

public class ZipFileToolsTest {

	@Test
	public void listAndReadEntry() throws Exception {
		Path zip = Files.createTempDirectory("zip").resolve("a.zip");
		// Closing the stream at the end of the try block completes the archive before it is read.
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("dir/"));
			out.putNextEntry(new ZipEntry("dir/a.txt"));
			out.write("abc".getBytes(StandardCharsets.UTF_8));
		}
		String file = zip.toString();
		assertEquals(ZipFileTools.list(file), List.of("dir/", "dir/a.txt"));
		assertEquals(ZipFileTools.listEntries(file).get(1).getSize(), 3);
		try (InputStream is = ZipFileTools.readFile(file, "dir/a.txt")) {
			assertEquals(new String(is.readAllBytes(), StandardCharsets.UTF_8), "abc");
		}
		// An absent entry yields null, not an exception.
		assertNull(ZipFileTools.readFile(file, "b.txt"));
		expectThrows(WrapperException.class, () -> ZipFileTools.list(zip.getParent().resolve("none.zip").toString()));
	}
}
