package org.zalsario.brownies.core.strings;

import java.util.Arrays;
import java.util.function.BiFunction;

/**
 * A string where each character can carry a token (null if none).
 * subSequence returns a TokenString which keeps the tokens of its characters.
 */
public class TokenString<T> implements CharSequence {

	final String str;
	final Object[] tokens;

	public TokenString(String str) {
		this(str, new Object[str.length()]);
	}

	TokenString(String str, Object[] tokens) {
		this.str = str;
		this.tokens = tokens;
	}

	/**
	 * Sets the token of the characters from start (inclusive) to end (exclusive).
	 */
	public void setToken(int start, int end, T token) {
		Arrays.fill(tokens, start, end, token);
	}

	/**
	 * Updates the tokens of len characters from start: each becomes update(oldToken, value).
	 */
	public <U> void updateToken(int start, int len, U value, BiFunction<T, U, T> update) {
		for (int i = start; i < start + len; i++) {
			tokens[i] = update.apply(getToken(i), value);
		}
	}

	/**
	 * Returns the token of the character at index (null if none).
	 */
	@SuppressWarnings("unchecked")
	public T getToken(int index) {
		return (T) tokens[index];
	}

	@Override
	public int length() {
		return str.length();
	}

	@Override
	public char charAt(int index) {
		return str.charAt(index);
	}

	@Override
	public TokenString<T> subSequence(int start, int end) {
		return new TokenString<>(str.substring(start, end), Arrays.copyOfRange(tokens, start, end));
	}

	@Override
	public String toString() {
		return str;
	}
}
