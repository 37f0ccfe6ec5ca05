package org.zalsario.brownies.core;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.exceptions.WrapperException;

public class StreamToolsTest {

	@Test
	public void readFilesAndArchiveEntries() throws Exception {
		File jar = File.createTempFile("lib", ".jar");
		try {
			try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(jar))) {
				zos.putNextEntry(new ZipEntry("META-INF/pom.properties"));
				zos.write("version=1.0".getBytes(StandardCharsets.UTF_8));
			}
			// A path can lead into an archive
			InputStream is = StreamTools.getFileInputStream(jar.getPath() + "/META-INF/pom.properties");
			assertEquals(StreamTools.getString(is), "version=1.0");
			StreamTools.close(is);
			StreamTools.close(null);
			expectThrows(WrapperException.class, () -> StreamTools.getFileInputStream(jar.getPath() + "/missing"));
		} finally {
			jar.delete();
		}
	}

	@Test
	public void checksums() {
		byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
		assertEquals(HexFormat.of().formatHex(ChksumTools.getMd5(StreamTools.getInputStream(abc))), "900150983cd24fb0d6963f7d28e17f72");
		assertEquals(HexFormat.of().formatHex(ChksumTools.getSha1(StreamTools.getInputStream(abc))), "a9993e364706816aba3e25717850c26c9cd0d89d");
	}

}
