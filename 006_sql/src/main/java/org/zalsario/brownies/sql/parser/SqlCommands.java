package org.zalsario.brownies.sql.parser;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.objects.Pair;
import org.zalsario.brownies.core.reflect.ReflectTools;
import org.zalsario.brownies.core.regex.RegexTools;
import org.zalsario.brownies.core.strings.StringPrinter;
import org.zalsario.brownies.core.strings.parser.StringParser;
import org.zalsario.brownies.sql.SqlConnection;

/**
 * SQL command parser.
 */
public class SqlCommands {

	/**
	 * Classes are tried in this order, and the first one that parses wins.
	 */
	static Class<SqlCommand>[] classes = (Class<SqlCommand>[]) new Class<?>[] {
		SelectCommand.class,
		InsertValuesCommand.class,
		InsertSelectCommand.class,
		UpdateCommand.class,
		DeleteCommand.class
	};

	SqlConnection conn;

	public SqlCommands(SqlConnection conn) {
		this.conn = conn;
	}

	public SqlCommand parse(String sql) {
		return parse(sql, classes);
	}

	public <T extends SqlCommand> T parse(String sql, Class<T> clazz) {
		return (T) parse(sql, new Class[] { clazz });
	}

	public SqlCommand parse(String sql, Class<? extends SqlCommand>... classes) {
		for (Class<? extends SqlCommand> commandClass : classes) {
			// Failures from construction or setSql are swallowed so the next class can be tried;
			// null means no class accepted the SQL.
			try {
				SqlCommand command = ReflectTools.create(commandClass, this.conn);
				command.setSql(sql);
				return command;
			} catch (RuntimeException ignored) {
			}
		}
		return null;
	}

	// @formatter:off 
	/**
	 * Splits SQL input into multiple SQL commands. Multiple commands are separated by a
	 * semicolon <code>;</code>. If input is not syntactically correct SQL, result may be
	 * undefined.
	 * 
	 * <p>The algorithm strips all whitespace characters before and after an SQL command.
	 * Empty commands are ignored.
	 * 
	 * @param sql SQL string to split
	 * @return list of individual commands
	 */
	// @formatter:on
	public static List<String> splitCommands(String sql) {
		String separator = ";";
		boolean ignoreEmptyCommands = true;

		StringParser stringParser = new SqlParser();
		List<StringParser.Part> parts = stringParser.parseParts(sql);

		List<String> commands = GapList.create();
		StringBuilder buf = new StringBuilder();
		for (StringParser.Part part: parts) {
			String str = part.getString();
			// Typed parts are comments or quoted strings; they are copied whole so a ";" inside
			// them never splits.
			if (part.getType() != null) {
				buf.append(str);
			} else {
				//@formatter:off
				while (true) {
					int pos = str.indexOf(separator);
					if (pos == -1) {
						buf.append(str);
						break;
					} else {
						buf.append(str.substring(0, pos));
						// "a; ;b;" yields ["a", "b"]: blank commands are dropped.
						String command = buf.toString().trim();
						if (!command.isEmpty()) {
							commands.add(command);
						}
						buf.setLength(0);
						str = str.substring(pos+1);
					}
				}
				//@formatter:on
			}
		}
		
		// The last command needs no trailing semicolon.
		String command = buf.toString().trim();
		if (!command.isEmpty()) {
			commands.add(command);
		}
		
		return commands;
	}

	/**
	 * Formats a call by using initial part of call and arguments separated by commas and
	 * enclosed in parenthesis.
	 *
	 * @param call string representing the call leading to argument set (can be null)
	 * @param args list of arguments to make up call
	 * @return string representing a call with given arguments
	 */
	public static String formatCallWithArgsByComma(String call, List<String> args) {
		String str = formatArgsByComma(args);
		if (call != null) {
			return call + str;
		} else {
			return str;
		}
	}

	/**
	 * Formats a list of arguments by separating them with ", " and enclosing them in
	 * parenthesis.
	 *
	 * @param cols list of column to format
	 * @return string representing cols
	 */
	public static String formatArgsByComma(List<String> cols) {
		StringPrinter buf = new StringPrinter().setMarkers("(", ", ", ")");
		buf.addAll(cols);
		return buf.toString();
	}
	
	/**
	 * One or two whitespace-free tokens with optional leading whitespace. Three tokens, or
	 * trailing whitespace, do not match.
	 */
	final static Pattern TABLE_PATTERN = Pattern.compile("^\\s*(\\S+)(\\s+(\\S+))?$",  Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/**
	 * Parses a table name + optional alias from a given SQL string (<code>table [alias]</code>).
	 * Returns null if input is not correctly formatted.
	 * 
	 * @param sql string representing table + alias
	 * @return pair with table name as first and alias as second element (the alias can be null)
	 */
	public static Pair<String> parseTableAlias(String sql) {
		List<String> parts = RegexTools.getAll(TABLE_PATTERN, sql);
		if (parts == null) {
			return null; // TODO: throw exception
		}
		// "emp e" gives ("emp", "e"); for "emp" the alias is the unmatched group 3.
		return new Pair<String>(parts.get(1), parts.get(3));
	}

	/**
	 * Parses a call using arguments separated by comma and enclosed in parenthesis and creates
	 * a list of arguments. Throws an exception if str is not correctly formatted or has
	 * no leading call string (just argument list).
	 *
	 * @param str call with arguments
	 * @return list of arguments
	 */
	public static IList<String> parseCallWithArgsByComma(String str) {
		IList<String> args = splitArguments(str);
		// Element 0 is the call name and must be present, so "(a)" is rejected.
		CheckTools.check(args.size() > 0 && args.get(0) != null, "Invalid input: {}", str);
		return args;
	}

	/**
	 * Parses arguments separated by comma and enclosed in parenthesis and creates a list
	 * of arguments. Throws an exception if str is not correctly formatted or has a leading
	 * string (just argument list).
	 *
	 * @param str call with arguments
	 * @return list of arguments (args.get(0) is null as it is not passed to the function)
	 */
	public static IList<String> parseArgsByCommaWithoutFirst(String str) {
		IList<String> args = splitArguments(str);
		// Element 0 must be null, meaning the input starts directly with "(".
		CheckTools.check(args.size() == 0 || args.get(0) == null, "Invalid input: {}", str);
		if (!args.isEmpty()) {
			args.remove(0); // Remove initial null element
		}
		return args;
	}

	/**
	 * Splits a call with arguments enclosed in parenthesis and separated by commas.
	 * The first element is the string before the opening parenthesis, followed by the
	 * arguments. Elements which are empty or blank are returned as null.
	 * 
	 * @param sql string to split
	 * @return list of call and arguments
	 */
	public static IList<String> splitArguments(String sql) {
		String openSeparator = "(";
		String closeSeparator = ")";
		String separator = ",";
		String[] separators = {openSeparator, closeSeparator, separator};

		StringParser stringParser = new SqlParser();
		List<StringParser.Part> parts = stringParser.parseParts(sql);

		// "(" is allowed only in state 0 and ")" only in state 1. A comma outside the parentheses
		// throws.
		int state = 0; // 0:before arguments, 1:in arguments, 2: after arguments

		String arg = null;
		IList<String> args = GapList.create();
		StringBuilder buf = new StringBuilder();
		for (StringParser.Part part: parts) {
			String str = part.getString();
			if (part.getType() != null) {
				buf.append(str);
			} else {
				while (true) {
					int pos = StringUtils.indexOfAny(str, separators);
					if (pos == -1) {
						buf.append(str);
						break;
					} else {
						int sep = matches(str, pos, separators);
						if (sep == 0) {
							CheckTools.check(state == 0, "Arguments already opened");
							state++;
						} else if (sep == 1) {
							CheckTools.check(state == 1, "Arguments already closed");
							state++;
						} else if (sep == 2) {
							CheckTools.check(state == 1, "Arguments not opened / already closed");
						} else {
							assert false;
						}

						// Every separator flushes the text before it as an element: "f(a, ,b)"
						// gives [f, a, null, b], and "f()" gives [f, null].
						buf.append(str.substring(0, pos));
						String command = buf.toString().trim();
						if (command.isEmpty()) {
							command = null;
						}
						args.add(command);
						buf.setLength(0);
						str = str.substring(pos+1);
					}
				}
			}
		}
		arg = buf.toString().trim();
		if (!arg.isEmpty()) {
			// Input without any separator becomes the only element: "f" gives ["f"]. Non-blank
			// text left over once a "(" has been seen throws.
			if (state == 0) {
				args.add(arg); 
			} else {
				CheckTools.check(arg.isEmpty(), "Argument not supported");
			}
		}
		return args;
	}

	/**
	 * Returns the index of the first search string matching at index, or -1; earlier entries win
	 * when entries share a prefix.
	 */
	public static int matches(String str, int index, String[] searches) {
		for (int i = 0; i < searches.length; i++) {
			if (matches(str, index, searches[i])) {
				return i;
			}
		}
		return -1;
	}

	public static boolean matches(String str, int index, String search) {
		int len = StringUtils.length(search);
		// Never reads past the end. A null search has length 0 and matches at any index up to the
		// string length.
		if (index + len > StringUtils.length(str)) {
			return false;
		}
		if (search == null) {
			return true;
		}
		return StringUtils.substring(str, index, index+search.length()).equals(search);
	}
}
