package org.zalsario.brownies.core.files;

/**
 * Content of a file: its bytes and, if decoded, its text (UTF-8).
 */
public class TextData {

	/** How the content is read. */
	public enum Type {
		/** Bytes only */
		BYTES,
		/** Bytes and the text decoded from them */
		TEXT,
	}

	byte[] bytes;
	String text;

	public TextData(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

	/** Return decoded text or null if only bytes were read. */
	public String getText() {
		return text;
	}
}
