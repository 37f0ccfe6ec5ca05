package org.zalsario.brownies.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.zalsario.brownies.core.exceptions.WrapperException;

import de.schlichtherle.truezip.file.TFileInputStream;

/**
 * Tools for streams and readers. IO errors are thrown as {@link WrapperException}.
 */
public class StreamTools {

	/**
	 * Closes the resource if it is not null. Errors on closing are ignored.
	 */
	public static void close(AutoCloseable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				// Ignore
			}
		}
	}

	/**
	 * Reads all remaining bytes of the stream. The stream is not closed.
	 */
	public static byte[] getBytes(InputStream stream) {
		try {
			return stream.readAllBytes();
		} catch (IOException e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Reads all remaining bytes of the stream as UTF-8 text. The stream is not closed.
	 */
	public static String getString(InputStream stream) {
		return new String(getBytes(stream), StandardCharsets.UTF_8);
	}

	/**
	 * Opens the file for reading. Through TrueZIP, the path may lead into an archive, e.g.
	 * "lib/a.jar/META-INF/MANIFEST.MF".
	 */
	public static InputStream getFileInputStream(String file) {
		try {
			return new TFileInputStream(file);
		} catch (IOException e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Returns a stream reading the bytes.
	 */
	public static InputStream getInputStream(byte[] bytes) {
		return new ByteArrayInputStream(bytes);
	}

	/**
	 * Returns a reader reading the string.
	 */
	public static Reader getReader(String str) {
		return new StringReader(str);
	}

}
