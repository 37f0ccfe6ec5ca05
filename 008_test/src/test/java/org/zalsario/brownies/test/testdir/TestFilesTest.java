package org.zalsario.brownies.test.testdir;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;
import org.zalsario.brownies.test.testdir.TestFiles.CreateTestFile;

public class TestFilesTest {

	Path dir;

	@BeforeMethod
	public void before() throws IOException {
		dir = Files.createTempDirectory("files");
	}

	static List<String> list(Path dir) throws IOException {
		try (Stream<Path> s = Files.walk(dir)) {
			return s.map(p -> dir.relativize(p).toString().replace('\\', '/') + (Files.isDirectory(p) ? "/" : "")).sorted().collect(Collectors.toList());
		}
	}

	static List<String> entries(Path zip) throws IOException {
		try (ZipFile zf = new ZipFile(zip.toFile())) {
			return zf.stream().map(e -> e.getName()).sorted().collect(Collectors.toList());
		}
	}

	/** T9: the archive fixtures: real files and folders, a zip, and look-alikes that are no archives. */
	@Test
	public void testCreateArchiveDir() throws IOException {
		new TestFiles().createArchiveFiles(dir.toString());
		Path ad = dir.resolve("archive");
		assertEquals(list(ad), List.of("/", "archive.unknown", "archive.zip", "dir-no-archive.zip/", "dir/", "file-no-archive.zip", "file.txt"));
		assertEquals(Files.readAllLines(ad.resolve("file.txt")), List.of("line"));
		assertEquals(entries(ad.resolve("archive.zip")), List.of());
		assertEquals(Files.readAllBytes(ad.resolve("archive.unknown")), Files.readAllBytes(ad.resolve("archive.zip")));
		assertEquals(Files.readAllLines(ad.resolve("file-no-archive.zip")), List.of("line"));
	}

	/** A tree of depth 2 with 2 folders a level holds its files in every folder. */
	@Test
	public void testCreateTestDir() throws IOException {
		new TestFiles().createTestDir(dir.resolve("tree").toString(), 2, 2, 1, CreateTestFile.binary(300L));
		List<String> files = list(dir.resolve("tree"));
		assertEquals(files.size(), 14);
		assertTrue(files.contains("dir-01-02/dir-02-01/file-000001.dat"), files.toString());
		byte[] data = Files.readAllBytes(dir.resolve("tree/dir-01-02/file-000001.dat"));
		assertEquals(data.length, 300);
		assertEquals(data[299], (byte) 299);
	}

	/** Text files consist of numbered lines of the given length; a size alone gives lines of 100 bytes. */
	@Test
	public void testTextFiles() throws IOException {
		TestFiles.createTestFileText(dir.resolve("a.txt").toString(), 3, 20);
		assertEquals(Files.readString(dir.resolve("a.txt")), "00000000: ........:\n00000001: ........:\n00000002: ........:\n");

		TestFiles tf = new TestFiles();
		tf.createTestFile(dir.resolve("b.txt").toString(), CreateTestFile.text(1000L));
		List<String> lines = Files.readAllLines(dir.resolve("b.txt"));
		assertEquals(lines.size(), 10);
		assertEquals(lines.get(9).length(), 99);

		CreateTestFile ctf = CreateTestFile.text(1000L);
		ctf.numLines = 3;
		tf.createTestFile(dir.resolve("c.txt").toString(), ctf);
		assertEquals(Files.size(dir.resolve("c.txt")), 999);
		ctf.lineLen = 300;
		expectThrows(IllegalArgumentException.class, () -> tf.createTestFile(dir.resolve("d.txt").toString(), ctf));
	}

	/** Binary files are written in chunks of 1 MB, each counting its bytes from 0. */
	@Test
	public void testBinaryFile() throws IOException {
		new TestFiles().createTestFileBinary(dir.resolve("a.bin").toString(), 1048576L + 10);
		byte[] data = Files.readAllBytes(dir.resolve("a.bin"));
		assertEquals(data.length, 1048576 + 10);
		assertEquals(data[1048575], (byte) 255);
		assertEquals(data[1048576 + 9], 9);
	}

	/** A zipped tree, a zip with a nested zip, and the same zip under a name that is no zip. */
	@Test
	public void testZipFiles() throws IOException {
		new TestFiles().createTestZip(dir.toString());
		Path zd = dir.resolve("zip");
		assertTrue(entries(zd.resolve("dir.zip")).contains("dir-01-02/dir-02-01/file-000001.dat"), entries(zd.resolve("dir.zip")).toString());
		assertEquals(entries(zd.resolve("nested.zip")), List.of("dir.zip", "dir2/", "dir2/file.txt", "file.txt"));
		assertEquals(Files.readAllBytes(zd.resolve("nested.zip2")), Files.readAllBytes(zd.resolve("nested.zip")));
	}

	/** The sample text goes into a file per charset; one that cannot encode it is skipped. */
	@Test
	public void testEncodings() throws IOException {
		new TestFiles().createEncoding(dir.toString());
		Path ed = dir.resolve("encoding");
		String text = new String(Files.readAllBytes(ed.resolve("text-UTF-16BE.txt")), StandardCharsets.UTF_16BE);
		assertTrue(text.startsWith("Text ABC ") && text.endsWith(" XYZ"), text);
		assertEquals(Files.readAllBytes(ed.resolve("text-UTF-8.txt")), text.getBytes(StandardCharsets.UTF_8));
		assertFalse(Files.exists(ed.resolve("text-US-ASCII.txt")));
		assertTrue(Files.exists(ed.resolve("text-UTF-16LE.txt")));
	}
}
