package org.zalsario.brownies.core.json;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.zalsario.brownies.core.CheckTools;

/**
 * Parses JSON text. Integral numbers become Integer, Long or BigInteger, all others Double.
 * For duplicate names in an object, the last value wins.
 */
public class JsonParser {

	/** Shared instance, it has no state. */
	public static final JsonParser PARSER = new JsonParser();

	/**
	 * @return parsed value, an error is raised for invalid JSON
	 */
	@SuppressWarnings("unchecked")
	public <T extends JsonValue> T parse(String str) {
		Parse p = new Parse(str);
		JsonValue val = p.parseValue();
		p.skipWhitespace();
		p.check(p.pos == str.length(), "end of text expected");
		return (T) val;
	}

	/** State of one parse. */
	static class Parse {
		final String str;
		int pos;

		Parse(String str) {
			this.str = str;
		}

		JsonValue parseValue() {
			skipWhitespace();
			check(pos < str.length(), "value expected");
			char c = str.charAt(pos);
			switch (c) {
				case '{':
					return parseObject();
				case '[':
					return parseArray();
				case '"':
					return new JsonPrimitive(parseString());
				case 't':
					return parseLiteral(JsonValue.JSON_STRING_TRUE, Boolean.TRUE);
				case 'f':
					return parseLiteral(JsonValue.JSON_STRING_FALSE, Boolean.FALSE);
				case 'n':
					return parseLiteral(JsonValue.JSON_STRING_NULL, null);
				default:
					check(c == '-' || (c >= '0' && c <= '9'), "value expected");
					return new JsonPrimitive(parseNumber());
			}
		}

		JsonObject parseObject() {
			JsonObject obj = new JsonObject();
			pos++;
			skipWhitespace();
			if (skipIf('}')) {
				return obj;
			}
			do {
				skipWhitespace();
				check(pos < str.length() && str.charAt(pos) == '"', "name expected");
				String name = parseString();
				skipWhitespace();
				expect(':');
				obj.set(name, parseValue());
				skipWhitespace();
			} while (skipIf(','));
			expect('}');
			return obj;
		}

		JsonArray parseArray() {
			JsonArray arr = new JsonArray();
			pos++;
			skipWhitespace();
			if (skipIf(']')) {
				return arr;
			}
			do {
				arr.values.add(parseValue());
				skipWhitespace();
			} while (skipIf(','));
			expect(']');
			return arr;
		}

		String parseString() {
			StringBuilder buf = new StringBuilder();
			pos++;
			while (true) {
				check(pos < str.length(), "unterminated string");
				char c = str.charAt(pos++);
				if (c == '"') {
					return buf.toString();
				} else if (c == '\\') {
					check(pos < str.length(), "unterminated string");
					char e = str.charAt(pos++);
					switch (e) {
						case '"': case '\\': case '/': buf.append(e); break;
						case 'b': buf.append('\b'); break;
						case 'f': buf.append('\f'); break;
						case 'n': buf.append('\n'); break;
						case 'r': buf.append('\r'); break;
						case 't': buf.append('\t'); break;
						case 'u':
							check(pos + 4 <= str.length() && str.charAt(pos) != '+' && str.charAt(pos) != '-', "invalid unicode escape");
							try {
								buf.append((char) Integer.parseInt(str.substring(pos, pos + 4), 16));
							} catch (NumberFormatException ex) {
								check(false, "invalid unicode escape");
							}
							pos += 4;
							break;
						default:
							check(false, "invalid escape");
					}
				} else {
					check(c >= 0x20, "control character in string");
					buf.append(c);
				}
			}
		}

		JsonPrimitive parseLiteral(String literal, Object value) {
			check(str.startsWith(literal, pos), "value expected");
			pos += literal.length();
			return new JsonPrimitive(value);
		}

		Number parseNumber() {
			int start = pos;
			skipIf('-');
			int digits = skipDigits();
			check(digits > 0 && !(digits > 1 && str.charAt(pos - digits) == '0'), "invalid number");
			boolean integral = true;
			if (skipIf('.')) {
				integral = false;
				check(skipDigits() > 0, "invalid number");
			}
			if (pos < str.length() && (str.charAt(pos) == 'e' || str.charAt(pos) == 'E')) {
				integral = false;
				pos++;
				if (!skipIf('+')) {
					skipIf('-');
				}
				check(skipDigits() > 0, "invalid number");
			}
			String num = str.substring(start, pos);
			if (!integral) {
				return new BigDecimal(num).doubleValue();
			}
			BigInteger bi = new BigInteger(num);
			if (bi.bitLength() < 32) {
				return bi.intValue();
			} else if (bi.bitLength() < 64) {
				return bi.longValue();
			}
			return bi;
		}

		int skipDigits() {
			int start = pos;
			while (pos < str.length() && str.charAt(pos) >= '0' && str.charAt(pos) <= '9') {
				pos++;
			}
			return pos - start;
		}

		boolean skipIf(char c) {
			if (pos < str.length() && str.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		void expect(char c) {
			check(skipIf(c), "'" + c + "' expected");
		}

		void skipWhitespace() {
			while (pos < str.length() && " \t\r\n".indexOf(str.charAt(pos)) != -1) {
				pos++;
			}
		}

		void check(boolean cond, String msg) {
			CheckTools.check(cond, "Invalid JSON at position {}: {}", pos, msg);
		}
	}
}
