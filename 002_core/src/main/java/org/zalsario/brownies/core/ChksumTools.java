package org.zalsario.brownies.core;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.zalsario.brownies.core.exceptions.WrapperException;

/**
 * Checksums of stream contents.
 */
public class ChksumTools {

	/**
	 * Returns the MD5 digest of the remaining bytes of the stream.
	 */
	public static byte[] getMd5(InputStream stream) {
		return getDigest(stream, "MD5");
	}

	/**
	 * Returns the SHA-1 digest of the remaining bytes of the stream.
	 */
	public static byte[] getSha1(InputStream stream) {
		return getDigest(stream, "SHA-1");
	}

	static byte[] getDigest(InputStream stream, String algorithm) {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			byte[] buf = new byte[8192];
			int len;
			while ((len = stream.read(buf)) != -1) {
				md.update(buf, 0, len);
			}
			return md.digest();
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new WrapperException(e);
		}
	}

}
