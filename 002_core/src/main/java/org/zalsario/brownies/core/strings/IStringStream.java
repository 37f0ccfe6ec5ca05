package org.zalsario.brownies.core.strings;

import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.ObjectTools;

public interface IStringStream {
	
	public final static int EOF = -1;
	
	/**
	 * Returns the next character without consuming it.
	 * @return next character or EOF if end of string
	 */
	int peekChar();
	
	default boolean isEof() {
		return peekChar() == EOF;
	}
	
	/**
	 * Read character and throw exception if it is not the expected one.
	 * @param c character to read
	 */
	default void readChar(int c) {
		int s = readChar();
		if (s != c) {
			// EOF (-1) has no character form, so it is printed by name; casting it to char would
			// give U+FFFF.
			String expected = (c == EOF) ? "EOF" : String.valueOf((char)c);
			String retrieved = (s == EOF) ? "EOF" : String.valueOf((char)s);
			error("Invalid character read (expected: {}, retrieved: {})", expected, retrieved);
		}
	}

	/**
	 * Check for character.
	 * @param s character
	 * @return check status
	 */
	default boolean peekChar(int s) {
		return peekChar() == s;
	}
	
	/**
	 * Read character if it matches the expected one
	 * @param s character
	 * @return status of read
	 */
	default boolean readCharIf(int s) {
		// Peeks first so nothing is consumed when the next character differs.
		if (peekChar(s)) {
			readChar();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Throws error with composed message.
	 * @param msg message
	 * @param args message arguments
	 */
	void error(String msg, Object ... args);

	/**
	 * @param len string length
	 * @return the next characters as specified by <b>len</b> without consuming it.
	 * If less characters are available return all of them and do not throw an exception.
	 */
	String peekString(int len);
	
	/**
	 * @param len length
	 * @return the next characters as specified by <b>len</b> and consume them.
	 * If less characters are available return all of them and consume them nevertheless.
	 */
	String readString(int len);
	
	/**
	 * Return true if the next characters match the expected string.
	 * Example: if string is "Hello world" then
	 * peekString("Hell") will return true
	 * peekString("Hello world") will return true
	 * peekString("Hell no") will return false
	 * @param str check string
	 * @return check status
	 */
	default boolean peekString(String str) {
		CheckTools.checkNonNull(str);
		// Near the end of input the peek returns fewer characters, which never equal str, so the
		// result is false instead of an exception.
		String peek = peekString(str.length());
		return ObjectTools.equals(peek, str);
	}
	
	/**
	 * If the next characters match the expected string, consume them.
	 * Example: if string is "Hello world" then
	 * readStringIf("Hell") will return true and consume it
	 * readStringIf("Hell no") will return false
	 * @param str check string
	 * @return check status
	 */
	default boolean readStringIf(String str) {
		// Consumes only after a full match, so a failed check leaves the position unchanged.
		if (peekString(str)) {
			readString(str.length());
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Read next character and advance position.
	 * @return readed character
	 */
	int readChar();
	
	/**
	 * Unread the last character.
	 */
	void unreadChar();
	
	void unread(int charCount);

	/**
	 * Read text from the stream.
	 * @return read text
	 */
	String readText();

	/**
	 * Handles the string with the corresponding consumer.
	 */
	int readConsume(StringStreamConsumer consumer);

}
