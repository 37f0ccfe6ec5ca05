/*
 * Builds tables A, B and C with integer columns and links them with foreign keys: B to A, C to B,
 * and C to itself. It then checks the table-level rules on keys and columns. After that the tables
 * go into a DbSchema together with a view, and the test checks the schema-wide constraint count,
 * name matching, dependency order and what removing a table takes with it.
 */
package org.zalsario.brownies.sql.model;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.util.List;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.types.Type;
import org.zalsario.brownies.sql.SqlConnection.DbType;

/**
 * Rules of the schema model: owners, constraint registry, FK links and dependency order.
 */
public class DbSchemaTest {

	/**
	 * Every column is given the integer type. Columns are later looked up by name through
	 * getByKey1.
	 */
	static DbTable table(String name, String... cols) {
		DbTable tab = new DbTable(name);
		for (String col : cols) {
			tab.getColumns().add(new Column(col, new DbType(Type.INTEGER_TYPE)));
		}
		return tab;
	}

	/**
	 * Links one column of tab to the column ID of ref and registers the key on tab, so ref must
	 * already have an ID column.
	 */
	static ForeignKey fk(String name, DbTable tab, String col, DbTable ref) {
		ForeignKey fk = new ForeignKey(name);
		fk.setColumns(List.of(tab.getColumns().getByKey1(col)), List.of(ref.getColumns().getByKey1("ID")));
		tab.getConstraints().add(fk);
		return fk;
	}

	@Test
	public void model() {
		DbTable a = table("A", "ID");
		DbTable b = table("B", "ID", "A_ID");
		DbTable c = table("C", "ID", "B_ID", "PARENT");
		PrimaryKey pk = new PrimaryKey("C_PK");
		pk.setColumns(List.of(c.getColumns().get(0)));
		// The self-reference C.PARENT to C.ID is added before the primary key, yet the key is
		// still expected at index 0.
		fk("C_PARENT", c, "PARENT", c);
		c.getConstraints().add(pk);
		// The primary key always comes first
		assertSame(c.getConstraints().get(0), pk);
		assertSame(c.getColumns().get(1).getRowSet(), c);
		// A second primary key is refused, setPrimaryKey replaces it
		PrimaryKey pk2 = new PrimaryKey("C_PK2");
		pk2.setColumns(List.of(c.getColumns().get(1)));
		expectThrows(IllegalArgumentException.class, () -> c.getConstraints().add(pk2));
		c.setPrimaryKey(pk2);
		assertEquals(c.getPrimaryKey().getNames(), List.of("B_ID"));
		c.setPrimaryKey(pk);
		ForeignKey bToA = fk("B_A", b, "A_ID", a);
		fk("C_B", c, "B_ID", b);
		// Only B_A points at A, so A lists just that one referencing key.
		assertEquals(a.getRefForeignKeys(), List.of(bToA));
		assertSame(bToA.getRefTable(), a);

		// Columns in keys stay, others may go
		expectThrows(IllegalArgumentException.class, () -> c.getColumns().remove(0));
		expectThrows(IllegalArgumentException.class, () -> a.getColumns().removeByKey1("ID"));
		Column extra = new Column("EXTRA");
		c.getColumns().add(extra);
		c.getColumns().remove(extra);
		assertNull(extra.getRowSet());
		// A key on columns of another table is refused
		UniqueKey uk = new UniqueKey("UK");
		uk.setColumns(List.of(a.getColumns().get(0)));
		// The key's column belongs to A, so B refuses it and the key stays without a table.
		expectThrows(IllegalArgumentException.class, () -> b.getConstraints().add(uk));
		assertNull(uk.getTable());

		DbSchema schema = new DbSchema("s");
		schema.getTableViews().add(a);
		schema.getTableViews().add(new DbView("V"));
		schema.getTableViews().add(c);
		schema.getTableViews().add(b);
		assertSame(b.getSchema(), schema);
		// The four constraints are C_PK, C_PARENT, C_B and B_A.
		assertEquals(schema.getConstraints().size(), 4);
		assertEquals(schema.getExactTableViewName("v"), "V");
		assertNull(schema.getExactTableViewName("x"));
		// A single unmatched name, here "x", makes the whole list fail.
		expectThrows(IllegalArgumentException.class, () -> schema.matchTableViewNames(List.of("a", "x")));

		// Referencing tables first; views are no part of the graph
		assertEquals(schema.getTableNamesByDependency(false), List.of("C", "B", "A"));
		assertEquals(schema.getTableNamesByDependency(List.of("a", "V", "c").stream().map(schema::matchTableViewName).toList(), true), List.of("A", "C", "V"));
		// The path runs A, B, C even though the keys point from C to B to A.
		assertEquals(schema.getTableNamesAsGraph().getShortestPath("A", "C"), List.of("A", "B", "C"));

		// A removed table takes its FKs and the FKs referencing it along
		schema.getTableViews().removeByKey1("B");
		assertTrue(a.getRefForeignKeys().isEmpty());
		assertEquals(c.getForeignKeys().size(), 1);
		// B_A and C_B go with B, which leaves C_PK and C_PARENT.
		assertEquals(schema.getConstraints().size(), 2);
		assertNull(b.getSchema());
		assertTrue(b.getConstraints().isEmpty());
	}
}
