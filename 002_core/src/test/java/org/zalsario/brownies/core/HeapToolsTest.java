/*
 * Checks that HeapTools.dumpHeap writes a non-empty heap dump file. A second dump to the same path
 * must fail with a WrapperException around an IOException. The temporary file and directory are
 * removed in either case.
 */
package org.zalsario.brownies.core;

import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.exceptions.WrapperException;

public class HeapToolsTest {

	@Test
	public void dumpHeapWritesFile() throws IOException {
		File dir = Files.createTempDirectory("heap").toFile();
		File file = new File(dir, "heap.hprof");
		try {
			HeapTools.dumpHeap(file.getPath(), true);
			assertTrue(file.length() > 0);
			// HotSpot refuses to overwrite a dump
			WrapperException e = expectThrows(WrapperException.class, () -> HeapTools.dumpHeap(file.getPath(), false));
			// The cause's toString is the assertion message, so a wrong cause shows what it was.
			assertTrue(e.getCause() instanceof IOException, e.getCause().toString());
		} finally {
			file.delete();
			dir.delete();
		}
	}

}
