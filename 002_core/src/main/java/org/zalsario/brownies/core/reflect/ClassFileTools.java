package org.zalsario.brownies.core.reflect;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.zalsario.brownies.core.exceptions.WrapperException;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.files.ReadFile;

/**
 * Helpers for class files.
 */
public class ClassFileTools {

	static final int MAGIC = 0xCAFEBABE;

	/**
	 * Returns the Java version a class file was compiled for, read from its major version: "1.1" to "1.8", then
	 * "9", "10" and so on. The file may be an entry of an archive.
	 */
	public static String getJavaVersion(FilePath classFile) {
		try (InputStream is = new ReadFile().setFile(classFile).readInputStream()) {
			DataInputStream dis = new DataInputStream(is);
			if (dis.readInt() != MAGIC) {
				throw new IllegalArgumentException("Not a class file: " + classFile);
			}
			dis.readUnsignedShort();
			int major = dis.readUnsignedShort();
			int version = major - 44;
			return version <= 8 ? "1." + version : String.valueOf(version);
		} catch (IOException e) {
			throw new WrapperException(e);
		}
	}
}
