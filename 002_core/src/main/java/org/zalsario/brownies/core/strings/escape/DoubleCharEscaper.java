package org.zalsario.brownies.core.strings.escape;

/**
 * Quotes a string with a quote character and escapes a quote inside by doubling it, e.g. with
 * ' the string it's becomes 'it''s' (as in SQL).
 */
public class DoubleCharEscaper {

	final char quote;
	final String single;
	final String doubled;

	public DoubleCharEscaper(char quote) {
		this.quote = quote;
		this.single = String.valueOf(quote);
		this.doubled = single + single;
	}

	/**
	 * Adds the quotes and doubles each quote inside (null gives null).
	 */
	public String encode(String str) {
		if (str == null) {
			return null;
		}
		return single + str.replace(single, doubled) + single;
	}

	/**
	 * Removes the quotes and undoubles the quotes inside (null gives null).
	 * 
	 * @throws IllegalArgumentException if the string is not quoted or holds a single quote inside
	 */
	public String decode(String str) {
		if (str == null) {
			return null;
		}
		if (str.length() < 2 || str.charAt(0) != quote || str.charAt(str.length() - 1) != quote) {
			throw new IllegalArgumentException("String not quoted with " + quote + ": " + str);
		}
		String inner = str.substring(1, str.length() - 1);
		if (inner.replace(doubled, "").indexOf(quote) != -1) {
			throw new IllegalArgumentException("Unescaped " + quote + " in: " + str);
		}
		return inner.replace(doubled, single);
	}
}
