package org.zalsario.brownies.sql;

import static org.testng.Assert.assertEquals;

import org.testng.annotations.Test;
import org.zalsario.brownies.sql.task.ClearSchemaTask;
import org.zalsario.brownies.sql.task.CopySchemaTask;
import org.zalsario.brownies.sql.parser.*;

public class ScratchTaskTest {
	@Test
	public void copy() {
		SqlConnection src = TestDbs.h2();
		for (String ddl : SchemaTest.DDL) src.execute(ddl);
		src.insertRow("dept", 1, "A", 1, "n");
		src.insertRow("emp", 1, 1, null, null);
		src.insertRow("emp", 2, 1, 1, 2.5);
		for (SqlConnection dst : new SqlConnection[] { TestDbs.hsql(), TestDbs.pgSchema() }) {
			((CopySchemaTask) SqlConnection.copySchema().setConnection(src)).setTargetConnection(dst).run();
			assertEquals(SqlConnectionTools.getTableCount(dst, "emp"), 2);
			System.out.println(dst.querySchema(true).getTable(dst.getArgName("emp")));
			dst.clearSchema().run();
			assertEquals(dst.getTables(SqlConnection.TableType.TABLE).size(), 0);
			if (dst instanceof org.zalsario.brownies.sql.dialect.PostgresSqlConnection) TestDbs.dropPg(dst); else dst.close();
		}
		SqlCommands cmds = new SqlCommands(src);
		System.out.println(cmds.parse("insert into emp (id, dept_id) values (3, (select 1))").getStatement());
		System.out.println(cmds.parse("insert into emp select * from emp where 1=0").getStatement());
		System.out.println(cmds.parse("delete from emp e where id = 3").getStatement());
		System.out.println(cmds.parse("delete from emp").getStatement());
		System.out.println(cmds.parse("update emp set id = 3 where id = 2").getStatement());
	}
}
