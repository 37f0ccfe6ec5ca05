/*
 * Models a database table whose constraints sit in one KeyList that keeps a primary key at index
 * 0. The list's insert trigger calls onAddConstraint, which claims the constraint for this table,
 * checks it by kind, registers a foreign key in the referenced table's refConstraints and informs
 * the schema, restoring the previous table if any step throws. The delete trigger calls
 * onRemoveConstraint, which reverses those links. The typed getters and setters all read or edit
 * that single list, and beforeRemoveColumn consults both it and refConstraints.
 */
package org.zalsario.brownies.sql.model;

import java.util.List;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.KeyList;
import org.zalsario.brownies.core.CheckTools;

// TODO: could Table implement interface from sql.model? Then a Table could be used directly
//  to store the result of a query (instead of using conversion)

// TODO: order columns: primary key + foreign keys + ...

/**
 * SQL table.
 */
public class DbTable extends TableView {

	/**
	 * User-maintained list of constraints.
	 * A primary key is always stored as first element.
	 */
	class ConstraintList extends KeyList<Constraint> {

		// @formatter:off
		ConstraintList() {
			// Registering the triggers on the list itself means adds and removes made through
			// getConstraints() also run the checks and bookkeeping.
			getBuilder()
				.withBeforeInsertTrigger(con -> onAddConstraint(con))
				.withBeforeDeleteTrigger(con -> onRemoveConstraint(con))
				.build();
		}
		// @formatter:on

		@Override
		protected boolean doAdd(int index, Constraint elem) {
			// Whatever index the caller asks for, a primary key goes to index 0; getPrimaryKey
			// depends on this because it looks only at the first element.
			if (elem instanceof PrimaryKey) {
				index = 0;
			}
			return super.doAdd(index, elem);
		}
	}

	private KeyList<Constraint> constraints = new ConstraintList();

	/** Set of foreign keys which reference this table */
	private IList<ForeignKey> refConstraints = GapList.create();

	public DbTable(String name) {
		super(name);
	}

	// -------------------------------------------------------------------------
	// Constraints
	// -------------------------------------------------------------------------

	void onAddConstraint(Constraint con) {
		// The previous owner is kept so the catch block can restore it; re-adding a constraint to
		// its own table is allowed, moving it from another table is not.
		DbTable oldTable = con.getTable();
		CheckTools.check(oldTable == null || oldTable == this, "Constraint already belongs to another table");
		try {
			// The table is set before the checks because checkForeignKey reads the key's columns
			// through fk.getTable(), which would still be null for a new key.
			con.setTable(this);
			if (con instanceof PrimaryKey) {
				checkPrimaryKey((PrimaryKey) con);
			} else if (con instanceof UniqueKey) {
				checkUniqueKey((UniqueKey) con);
			} else if (con instanceof ForeignKey) {
				ForeignKey fk = (ForeignKey) con;
				checkForeignKey(fk);

				// Add constraint to target table
				fk.getRefTable().refConstraints.add(fk);
			} else {
				throw new AssertionError("Invalid constraint: " + con);
			}

			if (getSchema() != null) {
				getSchema().doAddConstraint(con);
			}

		} catch (RuntimeException e) {
			// Points the rejected constraint back at its former table before rethrowing.
			con.setTable(oldTable);
			throw e;
		}
	}

	void checkPrimaryKey(PrimaryKey pk) {
		CheckTools.check(pk != null, "Primary key must not be null");
		CheckTools.check(!pk.getColumns().isEmpty(), "Primary key must contain at least one column");
		CheckTools.check(pk.getTable() == null || pk.getTable() == this, "Primary key already belongs to another table");
		// onAddConstraint has already set the table to this, so this compares against the current
		// head of this table's list; setPrimaryKey removes the old key first so a replacement
		// passes.
		CheckTools.check(pk.getTable() == null || pk.getTable().getPrimaryKey() == null, "Table already has a primary key");

		// Example: on a table with columns ID and NAME, a key on ID passes, while a key on a
		// column of another table fails here.
		CheckTools.check(getColumns().containsAll(pk.getColumns()),
			"All primary key columns must belong to the primary key table");
	}

	void checkUniqueKey(UniqueKey uk) {
		CheckTools.check(uk != null, "Unique key must not be null");
		CheckTools.check(!uk.getColumns().isEmpty(), "Unique key must contain at least one column");
		CheckTools.check(uk.getTable() == null || uk.getTable() == this, "Unique key already belongs to another table");
		CheckTools.check(getColumns().containsAll(uk.getColumns()),
			"All unique key columns must belong to the same table");
	}

	void checkForeignKey(ForeignKey fk) {
		CheckTools.check(fk != null, "Foreign key must not be null");
		CheckTools.check(fk.getTable() == null || fk.getTable() == this, "Foreign key already belongs to another table");
		CheckTools.check(!fk.getColumns().isEmpty(), "Foreign key must contain at least one column");
		CheckTools.check(fk.getTable().getColumns().containsAll(fk.getColumns()),
			"All foreign key columns must belong to the foreign key table");
		CheckTools.check(fk.getRefTable().getColumns().containsAll(fk.getRefColumns()),
			"All referenced foreign key columns must belong to the same referenced table");
	}

	void onRemoveConstraint(Constraint con) {
		// For a foreign key the referenced table also drops it, so its getRefForeignKeys and
		// column-removal checks stop seeing this key.
		con.setTable(null);
		if (con instanceof ForeignKey) {
			ForeignKey fk = (ForeignKey) con;
			fk.getRefTable().refConstraints.remove(fk);
		}
		if (getSchema() != null) {
			getSchema().doRemoveConstraint(con);
		}
	}

	// TODO: rename to getPK?
	public PrimaryKey getPrimaryKey() {
		// If the first element is not a PrimaryKey, or there is none, the result is null.
		Constraint constraint = constraints.peekFirst();
		if (constraint instanceof PrimaryKey) {
			return (PrimaryKey) constraint;
		}
		return null;
	}

	public void setPrimaryKey(PrimaryKey pk) {
		PrimaryKey oldPk = getPrimaryKey();
		// Setting the same key again, or null when there is no key, changes nothing.
		if (pk == oldPk) {
			return;
		}

		// The old key goes first so the new one does not fail the one-primary-key check; passing
		// null only removes it.
		if (oldPk != null) {
			constraints.remove(oldPk);
		}
		if (pk != null) {
			try {
				constraints.addFirst(pk);
			} catch (RuntimeException e) {
				// If the new key is rejected, the old key is put back at the front, so the
				// previous primary key stays in place.
				if (oldPk != null) {
					constraints.addFirst(oldPk);
				}
				throw e;
			}
		}

	}

	/**
	 * Builds a new list in constraint order, so callers can change it without touching the table.
	 */
	public IList<ForeignKey> getForeignKeys() {
		GapList<ForeignKey> fks = GapList.create();
		for (Constraint c : constraints) {
			if (c instanceof ForeignKey) {
				fks.add((ForeignKey) c);
			}
		}
		return fks;
	}

	/**
	 * A copy of the foreign keys, from any table, that reference this one.
	 */
	public IList<ForeignKey> getRefForeignKeys() {
		return refConstraints.copy();
	}

	public void setForeignKeys(List<ForeignKey> fks) {
		// The loop walks this separate list, so removing from constraints does not disturb it;
		// each removal runs onRemoveConstraint, and each later add runs the full checks.
		List<ForeignKey> oldFks = getForeignKeys();
		for (ForeignKey oldFk : oldFks) {
			getConstraints().remove(oldFk);
		}
		for (ForeignKey fk : fks) {
			getConstraints().add(fk);
		}
	}

	public IList<UniqueKey> getUniqueKeys() {
		GapList<UniqueKey> uks = GapList.create();
		for (Constraint c : constraints) {
			if (c instanceof UniqueKey) {
				uks.add((UniqueKey) c);
			}
		}
		return uks;
	}

	/**
	 * Same replace-all steps as setForeignKeys, applied to unique keys.
	 */
	public void setUniqueKeys(List<UniqueKey> fks) {
		List<UniqueKey> oldUks = getUniqueKeys();
		for (UniqueKey oldUk : oldUks) {
			getConstraints().remove(oldUk);
		}
		for (UniqueKey uk : fks) {
			getConstraints().add(uk);
		}
	}

	/**
	 * Returns the live list, so edits through it run the same triggers as the typed setters.
	 */
	public IList<Constraint> getConstraints() {
		return constraints;
	}

	// -------------------------------------------------------------------------
	//
	// -------------------------------------------------------------------------

	@Override
	protected void beforeRemoveColumn(Column column) {
		// A column used by the primary key or by one of this table's own foreign keys cannot be
		// dropped.
		for (Constraint constraint : constraints) {
			// TODO: why check for primary key is null?
			if (constraint instanceof PrimaryKey) {
				PrimaryKey pk = (PrimaryKey) constraint;
				if (pk != null && pk.getColumns().contains(column)) {
					throw new IllegalArgumentException("Column contained in primary key cannot be removed: " + column);
				}
			} else if (constraint instanceof ForeignKey) {
				ForeignKey fk = (ForeignKey) constraint;
				if (fk.getColumns().contains(column)) {
					throw new IllegalArgumentException("Column contained in foreign key cannot be removed: " + column);
				}
			}
		}

		// TODO: check again how it can be handled that a primary key column can be removed but not changed...
		for (ForeignKey refFk : refConstraints) {
			// A column that another table's foreign key references also blocks removal, so no
			// incoming reference is left pointing at a missing column.
			if (refFk.getRefColumns().contains(column)) {
				throw new IllegalArgumentException("Column contained in foreign key cannot be removed: " + column);
			}
		}
	}

	@Override
	public String toString() {
		// Example for table ORDERS with key PK_O on ID: a line "Table ORDERS {", a "PK PK_O:" line
		// with the key columns, FK and RefFK lines written as table(cols) -> table(cols), then the
		// column list and a closing brace.
		StringBuilder buf = new StringBuilder();
		buf.append("Table " + getName() + " {\n");
		if (getPrimaryKey() != null) {
			buf.append("\tPK " + getPrimaryKey().getName() + ": ");
			buf.append(NamedObj.toString(getPrimaryKey().getColumns()) + "\n");
		}
		for (ForeignKey fk : getForeignKeys()) {
			buf.append("\tFK " + fk.getName() + ": ");
			buf.append(fk.getTable().getName());
			buf.append("(" + NamedObj.toString(fk.getColumns()) + ") -> ");
			buf.append(fk.getRefTable().getName());
			buf.append("(" + NamedObj.toString(fk.getRefColumns()) + ")\n");
		}
		for (ForeignKey fk : getRefForeignKeys()) {
			buf.append("\tRefFK " + fk.getName() + ": ");
			buf.append(fk.getTable().getName());
			buf.append("(" + NamedObj.toString(fk.getColumns()) + ") -> ");
			buf.append(fk.getRefTable().getName());
			buf.append("(" + NamedObj.toString(fk.getRefColumns()) + ")\n");
		}
		buf.append("\tColumns: " + getColumns());
		buf.append("\n}");
		return buf.toString();
	}

}
