/*
 * Checks how FileException turns a path, an access kind and a cause into an Error code and a
 * message of the form "Error on reading/writing <path>: <reason>". It covers errors raised by
 * FileTools as well as exceptions built directly.
 */
package org.zalsario.brownies.core.exceptions;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.exceptions.FileException.Access;
import org.zalsario.brownies.core.exceptions.FileException.Error;
import org.zalsario.brownies.core.files.FileTools;

public class FileExceptionTest {

	@Test
	public void messagesForMissingAndUnreadableFile() throws Exception {
		String dir = Files.createTempDirectory("fileexc").toString();
		String missing = dir + "/sub/missing.txt";
		FileException e = expectThrows(FileException.class, () -> FileTools.readFile().setFile(missing).readText());
		assertEquals(e.getError(), Error.FILE_DOES_NOT_EXIST);
		// For a missing file the message also names the nearest existing ancestor, here the temp
		// directory because "sub" does not exist.
		assertEquals(e.getMessage(), "Error on reading " + missing + ": File does not exist\n(existing: " + dir + ")");

		e = expectThrows(FileException.class, () -> FileTools.readFile().setFile(dir).readText());
		assertEquals(e.getMessage(), "Error on reading " + dir + ": File is directory");

		// An existing file that cannot be opened (as reading without permission reports it)
		String file = dir + "/a.txt";
		FileTools.writeFile().setFile(file).setText("a").write();
		// A FileNotFoundException that reports a permission denial is described as not accessible,
		// and so is an AccessDeniedException.
		e = new FileException(file, Access.READ, new FileNotFoundException(file + " (Permission denied)"));
		assertEquals(e.getMessage(), "Error on reading " + file + ": File not accessible");
		assertEquals(new FileException(file, Access.READ, new AccessDeniedException(file)).getError(), Error.NOT_ACCESSIBLE);
		// Any other IOException gets the generic reason.
		e = new FileException(file, Access.WRITE, new IOException("disk full"));
		assertEquals(e.getMessage(), "Error on writing " + file + ": Error during operation");
		// Writing below the missing "sub" directory fails with WRITE access.
		e = expectThrows(FileException.class, () -> FileTools.writeFile().setFile(missing).setText("x").write());
		assertEquals(e.getAccess(), Access.WRITE);
	}
}
