package org.zalsario.brownies.sql.model;

import java.util.List;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.graph.Graph;

/**
 * Database schema: its tables and views and all their constraints.
 */
public class DbSchema {
	private String name;
	/** Tables and views. A table added here brings its constraints along. */
	private NamedObjList<DbTable> tableViews = new NamedObjList<>(this::onAddTable, this::onRemoveTable);
	/** Constraints of all tables, kept current by the tables. */
	private IList<Constraint> constraints = GapList.create();

	public DbSchema() {
	}

	public DbSchema(String name) {
		this.name = name;
	}

	void onAddTable(DbTable table) {
		table.schema = this;
		this.constraints.addAll(table.getConstraints());
	}

	/**
	 * A removed table takes its foreign keys along, and the foreign keys of other tables that
	 * reference it are removed, so no table refers to a table that is gone.
	 */
	void onRemoveTable(DbTable table) {
		for (ForeignKey fk : table.getForeignKeys()) {
			table.getConstraints().remove(fk);
		}
		for (ForeignKey fk : table.getRefForeignKeys()) {
			fk.getTable().getConstraints().remove(fk);
		}
		this.constraints.removeAll(table.getConstraints());
		table.schema = null;
	}

	void doAddConstraint(Constraint constraint) {
		this.constraints.add(constraint);
	}

	void doRemoveConstraint(Constraint constraint) {
		this.constraints.remove(constraint);
	}

	public NamedObjList<DbTable> getTableViews() {
		return this.tableViews;
	}

	/** Returns the table or view with the exact name, or null. */
	public DbTable getTable(String name) {
		return this.tableViews.getByKey1(name);
	}

	public List<Constraint> getConstraints() {
		return this.constraints;
	}

	/**
	 * Returns the name of the table or view as stored in the schema: the exact name if present,
	 * otherwise the name matching regardless of case, or null.
	 */
	public String getExactTableViewName(String name) {
		if (this.tableViews.containsKey1(name)) {
			return name;
		}
		for (DbTable table : this.tableViews) {
			if (table.getName().equalsIgnoreCase(name)) {
				return table.getName();
			}
		}
		return null;
	}

	/** Like {@link #getExactTableViewName(String)}, but fails if there is no such table or view. */
	public String matchTableViewName(String name) {
		String exactName = getExactTableViewName(name);
		CheckTools.check(exactName != null, "Unknown table or view {}", name);
		return exactName;
	}

	public List<String> matchTableViewNames(List<String> names) {
		List<String> exactNames = GapList.create();
		for (String name : names) {
			exactNames.add(matchTableViewName(name));
		}
		return exactNames;
	}

	/**
	 * Returns the FK dependencies of the tables (views are left out): an edge leads from the
	 * referenced table to the referencing one.
	 */
	public Graph<String> getTableNamesAsGraph() {
		Graph<String> graph = new Graph<>();
		for (DbTable table : this.tableViews) {
			if (!(table instanceof DbView)) {
				graph.addNode(table.getName());
			}
		}
		for (Constraint constraint : this.constraints) {
			if (constraint instanceof ForeignKey) {
				ForeignKey fk = (ForeignKey) constraint;
				graph.addEdge(fk.getRefTable().getName(), fk.getTable().getName());
			}
		}
		return graph;
	}

	/**
	 * Returns the table names (without views) ordered by FK dependency.
	 *
	 * @param reverse	false: referencing tables first (order to drop or delete), true: referenced tables first (order to create)
	 */
	public List<String> getTableNamesByDependency(boolean reverse) {
		return getTableNamesAsGraph().getSortedNodes(!reverse);
	}

	/**
	 * Returns the given names ordered by FK dependency (see {@link #getTableNamesByDependency(boolean)}).
	 * Names which are not tables (views) come first if reverse is false, otherwise last.
	 */
	public List<String> getTableNamesByDependency(List<String> names, boolean reverse) {
		List<String> sorted = getTableNamesByDependency(reverse);
		sorted.retainAll(names);
		List<String> others = GapList.create(names);
		others.removeAll(sorted);
		sorted.addAll(reverse ? sorted.size() : 0, others);
		return sorted;
	}

	@Override
	public String toString() {
		return "Schema " + this.name + " " + this.tableViews.getDistinctKeys1();
	}
}
