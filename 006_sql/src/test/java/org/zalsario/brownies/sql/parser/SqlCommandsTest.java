/*
 * Checks that SQL scripts split into commands at semicolons that lie outside quotes and comments.
 * Each command text is parsed into the first command class that matches, which exposes its
 * clauses, and setters rebuild the statement text. It also checks the argument and alias helpers
 * of SqlCommands, and how CommandParser finds the statement around a cursor position, where a
 * blank line also ends a statement. All parsing goes through one shared SqlCommands, and the sql
 * helper evens out whitespace so expected strings ignore layout.
 */
package org.zalsario.brownies.sql.parser;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.util.Arrays;
import java.util.List;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.objects.Pair;
import org.zalsario.brownies.sql.dialect.GenericSqlConnection;
import org.zalsario.brownies.sql.queryset.CommandParser;

/**
 * Parse SQL text into commands and statements (job S16).
 */
public class SqlCommandsTest {

	/**
	 * Shared by both tests: parse takes either a text alone or a text and the one command class to
	 * try.
	 */
	static final SqlCommands COMMANDS = new SqlCommands(new GenericSqlConnection());

	/** SQL of the command's statement, with single blanks */
	static String sql(SqlCommand cmd) {
		// Trimming and then collapsing each run of whitespace to one blank lets expected strings
		// ignore line breaks or double blanks in the rebuilt statement; for example "select  *\n
		// from t " becomes "select * from t".
		return cmd.getStatement().getSql().trim().replaceAll("\\s+", " ");
	}

	// S16
	@Test
	public void parse() {
		// The semicolons inside 'x;y' and inside the line comment must not split the script. That
		// leaves five commands: the select, two inserts sharing one line, the update, and a final
		// delete that needs no closing semicolon.
		String script = "select a, b from t x where a = 'x;y' order by b; -- one; two\n"
			+ "insert into t (a, b) values (1, 'v');insert into u select * from t;\n"
			+ "update t set a = 2 where b = 1;\n delete from t where a = 2";
		List<String> sqls = SqlCommands.splitCommands(script);
		assertEquals(sqls.size(), 5);

		SelectCommand select = (SelectCommand) COMMANDS.parse(sqls.get(0));
		assertEquals(select.getExprString(), "a, b");
		assertEquals(select.getTableName(), "t");
		assertEquals(select.getWhereString(), "a = 'x;y'");
		assertEquals(select.getOrderByString(), "b");
		// The rebuilt where clause carries an upper-case WHERE keyword while the other parts keep
		// their text, and the alias x stays after the table name.
		assertEquals(sql(select), "select a, b from t x WHERE a = 'x;y' order by b");
		assertEquals(((SelectCommand) COMMANDS.parse("select * from nowhere_x")).getTableName(), "nowhere_x");

		assertEquals(sql((InsertValuesCommand) COMMANDS.parse(sqls.get(1))), "insert into t (a, b) values (1, 'v')");
		assertEquals(sql((InsertSelectCommand) COMMANDS.parse(sqls.get(2))), "insert into u select * from t");
		UpdateCommand update = (UpdateCommand) COMMANDS.parse(sqls.get(3));
		assertEquals(update.getSetString(), "a = 2");
		assertEquals(update.getWhereString(), "b = 1");
		assertEquals(sql((DeleteCommand) COMMANDS.parse(sqls.get(4))), "delete from t where a = 2");

		// The cursor at "from" lies in the second statement, which spans two lines and ends at the
		// blank line. The third statement has no semicolon and is still found from a cursor at the
		// very end of the text.
		String text = "select 1;\nselect ';'\n  from dual\n\nselect 3";
		assertEquals(CommandParser.getStatement(text, text.indexOf("from")), "select ';'\n  from dual");
		assertEquals(CommandParser.getStatement(text, text.length()), "select 3");
		assertTrue(CommandParser.getStatements(text, 0, text.length()).contains("select 1"));
	}

	@Test
	public void parseRules() {
		// Comments go before parsing, the command keeps them in its SQL
		String sql = "select /* all; */ * from t -- end";
		// A semicolon inside a block comment does not disturb parsing. getSql(true) returns the
		// text as given, while getSql(false) drops the comments and leaves two blanks where the
		// block comment was.
		SelectCommand select = (SelectCommand) COMMANDS.parse(sql);
		assertEquals(select.getExprString(), "*");
		assertEquals(select.getSql(true), sql);
		assertEquals(select.getSql(false).trim(), "select  * from t");
		assertEquals(SqlParser.stripComments("a /* b */ '/*c*/' -- d").replaceAll("\\s+", " "), "a '/*c*/' ");
		// Setters rebuild the statement
		assertEquals(sql(select), "select * from t");
		// Each setter returns the same command with its SQL rebuilt, and the clauses stay in
		// select, from, where, order by order whatever order the setters are called in.
		assertEquals(sql(select.setOrderByString("a desc")), "select * from t order by a desc");
		assertEquals(sql(select.setExprString("a")), "select a from t order by a desc");
		assertEquals(sql(select.setWhereString("a > 1")), "select a from t WHERE a > 1 order by a desc");
		// The class-restricted parse returns the command already typed. Upper-case keywords are
		// accepted, the rebuilt update is lower case, and an absent where clause gives null rather
		// than an empty string.
		UpdateCommand update = COMMANDS.parse("UPDATE t SET a = 1", UpdateCommand.class);
		assertNull(update.getWhereString());
		assertEquals(sql(update.setSetString("a = a + 1")), "update t set a = a + 1");
		assertEquals(update.getTableName(), "t");

		// No match: null; the first class that matches wins
		assertNull(COMMANDS.parse("create table t (a int)"));
		// Text that no command class matches gives null, and the class-restricted parse also gives
		// null on a mismatch instead of trying other classes.
		assertNull(COMMANDS.parse("select * from t", UpdateCommand.class));
		// The quoted 'values (1)' does not make this an insert-values command; the select after
		// the column list makes it insert-select.
		assertEquals(sql((InsertSelectCommand) COMMANDS.parse("insert into t (a) select 'values (1)' from u")), "insert into t (a) select 'values (1)' from u");
		assertEquals(sql(COMMANDS.parse("insert into t values (1, 2), (3, 4)", InsertValuesCommand.class)), "insert into t values (1, 2), (3, 4)");
		assertEquals(sql(COMMANDS.parse("delete from t x", DeleteCommand.class)), "delete from t x");

		// Separators inside quotes and comments do not split
		assertEquals(SqlCommands.splitCommands("select ';' from t; ;-- a;b\nselect \"x;\" from u;"),
			List.of("select ';' from t", "-- a;b\nselect \"x;\" from u"));
		// The leading blank is dropped and the two words give table and alias, while three words
		// are not a table with an alias and give null.
		Pair<String> alias = SqlCommands.parseTableAlias(" emp e");
		assertEquals(List.of(alias.get(0), alias.get(1)), List.of("emp", "e"));
		assertNull(SqlCommands.parseTableAlias("a b c"));
		// The first element is the name before the parenthesis, an empty argument between commas
		// becomes null, and the comma inside quotes does not split.
		assertEquals(SqlCommands.splitArguments("f(a, ,'x,y')"), Arrays.asList("f", "a", null, "'x,y'"));
		assertEquals(SqlCommands.parseArgsByCommaWithoutFirst("(a,b)"), List.of("a", "b"));
		assertEquals(SqlCommands.formatCallWithArgsByComma("f", List.of("a", "b")), "f(a, b)");
		// parseCallWithArgsByComma rejects a text without a name, and parseArgsByCommaWithoutFirst
		// rejects one with a name. An extra closing parenthesis or text after the closing one also
		// throws.
		expectThrows(IllegalArgumentException.class, () -> SqlCommands.parseCallWithArgsByComma("(a)"));
		expectThrows(IllegalArgumentException.class, () -> SqlCommands.parseArgsByCommaWithoutFirst("f(a)"));
		expectThrows(IllegalArgumentException.class, () -> SqlCommands.splitArguments("f(a))"));
		expectThrows(IllegalArgumentException.class, () -> SqlCommands.splitArguments("f(a) b"));
		// matches returns the array index of the first operator found at the position. At 1 "<" is
		// listed first and fits, so the result is 0 although "<=" fits too; at 3 the text is "b",
		// so the result is -1.
		assertEquals(SqlCommands.matches("a<=b", 1, new String[] { "<", "<=" }), 0);
		assertEquals(SqlCommands.matches("a<=b", 3, new String[] { "<=" }), -1);

		// A blank line ends a statement, one of blanks does too; a line end alone does not
		String text = "select 1\nfrom t\n  \nselect 2";
		// Position 2 lies in "select 1", and the statement runs from 0 over the single line break
		// into "from t" until the line holding only blanks.
		assertEquals(CommandParser.getStatementPos(text, 2)[0], 0);
		assertEquals(CommandParser.getStatement(text, 3), "select 1\nfrom t");
		assertEquals(CommandParser.getStatements(text, 0, text.length()), List.of("select 1\nfrom t", "select 2"));
	}
}
