/*
 * Tests FsSessionInfo, which caches entries under roots taken from an FsSession. Directories,
 * files and entries are looked up by path, directories once read are reused and kept complete, and
 * named properties are computed on demand by registered factories. setUp builds a fresh tree for
 * each test: a.txt, sub/b.txt and an empty sub/deep.
 */
package org.zalsario.brownies.core.files.fileinfo;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.expectThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;
import org.zalsario.brownies.core.exceptions.FileException;
import org.zalsario.brownies.core.files.filemodel.IEntry;
import org.zalsario.brownies.core.files.fileproperties.EntryPropertiesFactory;
import org.zalsario.brownies.core.files.fileproperties.EntryPropertyFactory;
import org.zalsario.brownies.core.files.filesystem.FsSession;

public class FsSessionInfoTest {

	String root;
	/**
	 * Recreated for each test with the temp directory added as its root.
	 */
	FsSessionInfo info;

	@BeforeMethod
	public void setUp() throws Exception {
		Path dir = Files.createTempDirectory("fsinfo");
		Files.writeString(dir.resolve("a.txt"), "hello\nworld\n");
		Files.createDirectories(dir.resolve("sub/deep"));
		Files.writeString(dir.resolve("sub/b.txt"), "b");
		root = dir.toString();
		info = new FsSessionInfo();
		info.addRoot(new FsSession().getDirectory(root));
	}

	/**
	 * Reduces entries to their names for list comparison.
	 */
	static List<String> names(List<IEntry> entries) {
		return entries.stream().map(IEntry::getName).collect(Collectors.toList());
	}

	@Test
	public void listDirectoryReadFileAndProperty() {
		info.addPropertyFactory(new EntryPropertyFactory("lines") {
			@Override
			public Object eval(FsEntryInfo entry) {
				// "hello\nworld\n" gives 2 because String.split drops the trailing empty string.
				return ((FsFileInfo) entry).getText("UTF-8").split("\n").length;
			}
		});
		FsDirectoryInfo dir = info.getDirectory(root);
		assertEquals(names(dir.list()), List.of("a.txt", "sub"));
		// numFiles and numDirs count a.txt and sub.
		assertEquals(dir.getValue("numFiles"), 1);
		assertEquals(dir.getValue("numDirs"), 1);

		FsFileInfo file = info.getFile(root + "/a.txt");
		assertEquals(file.getText("UTF-8"), "hello\nworld\n");
		assertEquals(file.getSize(), 12);
		// getSize gives the 12 bytes, and the built-in fileSize property returns them as a Long.
		assertEquals(file.getValue("fileSize"), 12L);
		assertEquals(file.getValue("lines"), 2);
		// The file is the cached entry of its listed directory, which stays complete
		assertSame(file.getParent(), dir);
		assertSame(info.getDirectory(root), dir);
		assertEquals(names(info.getDirectory(root).list()), List.of("a.txt", "sub"));
		// A subdirectory known from the listing is read when one of its files is asked for
		assertEquals(info.getFile(root + "/sub/b.txt").getText("UTF-8"), "b");
		assertEquals(names(info.getDirectory(root + "/sub").list()), List.of("b.txt", "deep"));
		// A folder first reached through one of its files still lists all its entries
		FsSessionInfo other = new FsSessionInfo();
		other.addRoot(new FsSession().getDirectory(root));
		assertEquals(names(other.getFile(root + "/sub/b.txt").getParent().list()), List.of("b.txt", "deep"));
	}

	@Test
	public void propertyRules() {
		// One factory sets two properties in a single eval.
		info.addPropertyFactory(new EntryPropertiesFactory("upper", "lower") {
			@Override
			public void eval(FsEntryInfo entry) {
				entry.setValue("upper", entry.getName().toUpperCase());
				entry.setValue("lower", entry.getName().toLowerCase());
			}
		});
		// A factory reading its own property gets null instead of recursing
		info.addPropertyFactory(new EntryPropertyFactory("self") {
			@Override
			public Object eval(FsEntryInfo entry) {
				return "x" + entry.getValue("self");
			}
		});
		FsEntryInfo file = info.getEntry(root + "/a.txt");
		assertEquals(file.getType(), IEntry.Type.FILE);
		assertEquals(file.getValue("lower"), "a.txt");
		assertEquals(file.getValue("upper"), "A.TXT");
		assertEquals(file.getValue("self"), "xnull");
		// The built-in dateModified property matches getLastModifiedDate.
		assertEquals(file.getValue("dateModified"), file.getLastModifiedDate());
		// "lower" is already provided by a registered factory, so registering it again throws.
		expectThrows(IllegalArgumentException.class, () -> info.addPropertyFactory(new EntryPropertyFactory("lower") {
			@Override
			public Object eval(FsEntryInfo entry) {
				return null;
			}
		}));
		// Factories apply to entries in subdirectories too.
		assertEquals(info.getEntry(root + "/sub/b.txt").getValue("lower"), "b.txt");

		// Data read between start() and end() is dropped at end()
		info.start();
		((FsFileInfo) file).getData();
		info.end();
		// The data read inside the start/end bracket is gone afterwards.
		assertNull(file.getValue("data"));
		// end without a matching start throws.
		expectThrows(IllegalArgumentException.class, () -> info.end());
	}

	@Test
	public void errors() throws Exception {
		// Listing first makes the root a cached, complete directory.
		info.getDirectory(root).list();
		// A file made after the listing joins the cached directory
		FsDirectoryInfo dir = info.getDirectory(root);
		Files.writeString(Path.of(root, "c.txt"), "c");
		// A file created after the listing is still found and attached to the cached directory
		// object, which now counts a.txt, sub and c.txt.
		assertSame(info.getFile(root + "/c.txt").getParent(), dir);
		assertEquals(dir.getValue("numEntries"), 3);
		dir.list();
		Files.writeString(Path.of(root, "d.txt"), "d");
		// The same holds after an explicit re-list.
		assertSame(info.getEntry(root + "/d.txt").getParent(), dir);
		FileException e = expectThrows(FileException.class, () -> info.getFile(root + "/none.txt"));
		assertEquals(e.getError(), FileException.Error.FILE_DOES_NOT_EXIST);
		e = expectThrows(FileException.class, () -> info.getFile(root + "/sub"));
		assertEquals(e.getError(), FileException.Error.FILE_IS_DIRECTORY);
		e = expectThrows(FileException.class, () -> info.getDirectory(root + "/a.txt"));
		assertEquals(e.getError(), FileException.Error.DIRECTORY_IS_FILE);
		// getType reports a missing path as null instead of throwing.
		assertNull(info.getType(root + "/none.txt"));
	}
}
