package org.zalsario.brownies.sql.parser;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import java.util.List;

import org.testng.annotations.Test;
import org.zalsario.brownies.sql.dialect.GenericSqlConnection;
import org.zalsario.brownies.sql.queryset.CommandParser;

/**
 * Parse SQL text into commands and statements (job S16).
 */
public class SqlCommandsTest {

	static final SqlCommands COMMANDS = new SqlCommands(new GenericSqlConnection());

	// S16
	@Test
	public void parse() {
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
		assertEquals(select.getStatement().getSql(), "select a, b from T X WHERE a = 'x;y' order by b");

		InsertValuesCommand values = (InsertValuesCommand) COMMANDS.parse(sqls.get(1));
		assertEquals(values.getTableName(), "t");
		assertEquals(values.getColumnsString(), "a, b");
		assertEquals(values.getValuesString(), "1, 'v'");
		InsertSelectCommand insertSelect = (InsertSelectCommand) COMMANDS.parse(sqls.get(2));
		assertEquals(insertSelect.getSelectString(), "select * from t");
		assertNull(insertSelect.getColumnsString());

		UpdateCommand update = (UpdateCommand) COMMANDS.parse(sqls.get(3));
		assertEquals(update.getSetString(), "a = 2");
		DeleteCommand delete = (DeleteCommand) COMMANDS.parse(sqls.get(4));
		assertEquals(delete.getWhereString(), "a = 2");
		assertEquals(delete.setTableName("v").getStatement().getSql(), "delete from V where  a = 2");

		String text = "select 1;\nselect ';'\n  from dual\n\nselect 3";
		assertEquals(CommandParser.getStatement(text, text.indexOf("from")), "select ';'\n  from dual");
		assertEquals(CommandParser.getStatement(text, text.length()), "select 3");
		assertTrue(CommandParser.getStatements(text, 0, text.length()).contains("select 1"));
	}
}
