package org.zalsario.brownies.core;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import org.zalsario.brownies.core.exceptions.WrapperException;

/**
 * Charsets and strict encoding.
 */
public class CharsetTools {

	/** UTF-8 */
	public static final Charset UTF8 = StandardCharsets.UTF_8;
	/** ISO-8859-1 */
	public static final Charset ISO88591 = StandardCharsets.ISO_8859_1;
	/** US-ASCII */
	public static final Charset ASCII = StandardCharsets.US_ASCII;

	/**
	 * Encodes the string. Unlike {@link String#getBytes(Charset)}, a character the charset
	 * cannot represent throws a {@link WrapperException}.
	 */
	public static byte[] encode(String str, Charset charset) {
		try {
			ByteBuffer bb = charset.newEncoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.encode(CharBuffer.wrap(str));
			byte[] data = new byte[bb.remaining()];
			bb.get(data);
			return data;
		} catch (CharacterCodingException e) {
			throw new WrapperException(e);
		}
	}

}
