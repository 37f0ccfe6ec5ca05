/*
 * Tests FileTools: builders for reading, writing, copying, listing and cleaning files, plus
 * moving, deleting, hashes, timestamps and sizes. A zip archive is treated both as a file and as a
 * directory. Every test works in its own fresh temp directory.
 */
package org.zalsario.brownies.core.files;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;
import org.zalsario.brownies.core.exceptions.FileException;
import org.zalsario.brownies.core.exceptions.FilesException;
import org.zalsario.brownies.core.files.truezip.ZipTools;

public class FileToolsTest {

	/**
	 * Set anew before each test method.
	 */
	String dir;

	@BeforeMethod
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("filetools").toString();
	}

	@Test
	public void readWriteCopyMoveListDeleteAndZipAsFolder() {
		String a = dir + "/a.txt";
		FileTools.writeFile().setFile(a).setText("abc").write();
		assertEquals(FileTools.readFile().setFile(a).readText(), "abc");
		FileTools.copyFile().copyFileToFile(a, dir + "/b.txt");
		assertEquals(FileTools.cmpFiles(a, dir + "/b.txt"), 0);
		FileTools.createDir(dir + "/sub");
		FileTools.moveFile(dir + "/b.txt", dir + "/sub");
		assertFalse(FileTools.exists(dir + "/b.txt"));
		// The recursive listing returns plain names of files only, so b.txt inside sub appears
		// next to a.txt and sub itself does not.
		assertEquals(FileTools.listFiles().setDir(FilePath.of(dir)).setRecursive(true).listNames(), List.of("a.txt", "b.txt"));

		// Expected hex digests of a.txt's three-byte content.
		assertEquals(FileTools.getFileHashMd5(a), "900150983cd24fb0d6963f7d28e17f72");
		assertEquals(FileTools.getFileHashSha1(a), "a9993e364706816aba3e25717850c26c9cd0d89d");
		ZonedDateTime time = ZonedDateTime.of(2020, 1, 2, 3, 4, 5, 0, ZoneId.systemDefault());
		FileTools.setModifiedTime(a, time);
		// The time read back equals the one set.
		assertEquals(FileTools.getModifiedTime(a), time);
		assertEquals(FileTools.getFileSize(a), 3);

		// A zip archive is read like a folder
		String zip = dir + "/z.zip";
		ZipTools.createZip(zip, dir + "/sub");
		// An archive reports itself as archive, directory and file at once.
		assertTrue(FileTools.isArchive(zip) && FileTools.isDir(zip) && FileTools.isFile(zip));
		assertEquals(FileTools.readFile().setFile(zip + "/b.txt").readText(), "abc");
		// Listing a zip yields paths built from the zip path and the entry name.
		assertEquals(FileTools.listFiles().setDir(FilePath.of(zip)).listFilePaths(), List.of(FilePath.of(zip, "b.txt")));

		FileTools.deleteFile(a);
		assertFalse(FileTools.exists(a));
		// Removes the directory together with its content.
		FileTools.deleteDirs(dir);
		assertFalse(FileTools.exists(dir));
	}

	@Test
	public void textDecodingAndFileInfo() {
		String f = dir + "/bad.txt";
		FileTools.writeFile().setFile(f).setData(new byte[] { 'a', (byte) 0xff }).write();
		// The byte 0xff cannot be decoded, so reading text fails with READ_FORMAT_ERROR by
		// default. With REPLACE it becomes U+FFFD.
		FileException e = expectThrows(FileException.class, () -> FileTools.readFile().setFile(f).readText());
		assertEquals(e.getError(), FileException.Error.READ_FORMAT_ERROR);
		assertEquals(FileTools.readFile().setFile(f).setCharsetErrorAction(CodingErrorAction.REPLACE).readText(), "a\ufffd");

		// Append mode adds "x" after the existing two bytes.
		FileTools.writeFile().setFile(f).setText("x").setAppend(true).write();
		FileInfo info = new FileInfo(FilePath.of(f));
		// Fills data and attributes into the given FileInfo.
		FileTools.readFile(info);
		assertEquals(info.getData().getBytes(), new byte[] { 'a', (byte) 0xff, 'x' });
		assertEquals(info.getAttr().getSize(), 3);
		assertEquals(FileTools.readFile().setFile(FilePath.of(dir, "bad.txt")).setCharsetErrorAction(CodingErrorAction.REPLACE)
				.readFileInfo(TextData.Type.TEXT).getData().getText(), "a\ufffdx");
	}

	@Test
	public void copyAndCleanRules() {
		String a = dir + "/a.txt";
		FileTools.writeFile().setFile(a).setText("a").write();
		FileTools.createDir(dir + "/d");
		FileTools.copyFile().copyFileIntoDir(FilePath.of(a), FilePath.of(dir, "d"));
		// a.txt now already exists in d, so copying it again fails.
		expectThrows(FilesException.class, () -> FileTools.copyFile().copyFileIntoDir(a, dir + "/d"));
		// A missing source gives FileException rather than FilesException.
		expectThrows(FileException.class, () -> FileTools.copyFile().copyFileToFile(dir + "/none", dir + "/x"));

		// Empties the directory but keeps it.
		FileTools.cleanDir().setDir(dir).clean();
		assertTrue(FileTools.isDir(dir));
		assertEquals(new FileLister().setDir(FilePath.of(dir)).listNames(), List.of());
		// Missing parent directories make create fail unless setCreateDirs is on.
		expectThrows(FilesException.class, () -> FileTools.cleanDir().setDir(dir + "/x/y").create());
		FileTools.cleanDir().setDir(dir + "/x/y").setCreateDirs(true).create();
		assertTrue(FileTools.isDir(dir + "/x/y"));

		// The zip holds a.txt already: the rename fails, so the move copies, then drops the source
		FileTools.writeFile().setFile(a).setText("a").write();
		FileTools.copyFile().copyFileIntoDir(a, dir + "/z.zip");
		FileTools.moveFile(a, dir + "/z.zip");
		assertFalse(FileTools.exists(a));
	}
}
