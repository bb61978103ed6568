// Stand-in for Realm's io.realm.internal.Table (own code: the real one loads native code in its
// static init, see libraries.md), with the members that io.realm.internal.fields.DynamicFieldDescriptor
// calls: getClassName() the table name, getColumnKey(String) a column's index or -1,
// getColumnType(long) its type, getLinkTarget(long) the table a link column points to.
package io.realm.internal;

import io.realm.RealmFieldType;

import java.util.ArrayList;
import java.util.List;

public class Table {

	private final String name;
	private final List<String> columnNames = new ArrayList<>();
	private final List<RealmFieldType> columnTypes = new ArrayList<>();
	private final List<Table> linkTargets = new ArrayList<>();

	public Table(String name) {
		this.name = name;
	}

	/**
	 * Adds a column and returns its index. target is the linked table of an OBJECT or LIST column,
	 * null for the others.
	 */
	public long addColumn(RealmFieldType type, String columnName, Table target) {
		columnNames.add(columnName);
		columnTypes.add(type);
		linkTargets.add(target);
		return columnNames.size() - 1;
	}

	public String getClassName() {
		return name;
	}

	public long getColumnKey(String columnName) {
		return columnNames.indexOf(columnName);
	}

	public RealmFieldType getColumnType(long columnIndex) {
		return columnTypes.get((int) columnIndex);
	}

	public Table getLinkTarget(long columnIndex) {
		return linkTargets.get((int) columnIndex);
	}
}
