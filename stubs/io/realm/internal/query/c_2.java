// Stand-in for the base of io.realm.internal.query.b_2 (Realm internals; own code, see libraries.md):
// it splits a field path at its periods and, on first use, has the subclass walk it (a(List)), then
// keeps what the walk found. Every element but the last must be a link; the last must be of one of
// the given types.
package io.realm.internal.query;

import io.realm.RealmFieldType;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

abstract class c_2 {

	private final List<String> path;
	private final Set<RealmFieldType> primitiveFieldTypes;
	private final Set<RealmFieldType> relationshipTypes;

	private RealmFieldType finalColumnType;
	private long[] columnIndices;

	c_2(String fieldPath, Set<RealmFieldType> primitiveFieldTypes, Set<RealmFieldType> relationshipTypes) {
		// The limit -1 keeps empty elements, so "a..b" and ".a" reach the walk.
		this.path = Arrays.asList(fieldPath.split("\\.", -1));
		this.primitiveFieldTypes = primitiveFieldTypes;
		this.relationshipTypes = relationshipTypes;
	}

	/**
	 * Walks the path element by element, calling a(table, field, type) for each element before the
	 * last and a(table, field, type, indices, tables) once at the end.
	 */
	protected abstract void a(List<String> path);

	/**
	 * Checks an element that the walk goes through: it must be a link column.
	 */
	protected void a(String table, String field, RealmFieldType type) {
		if (type != RealmFieldType.OBJECT && type != RealmFieldType.LIST) {
			throw new IllegalArgumentException(String.format(Locale.US, "Invalid query: field '%s' in table '%s' is of type '%s'. It must be a link.", field, table, type));
		}
	}

	/**
	 * Keeps the walk's results. tables has one entry per element; b_2 passes zeros and none is kept.
	 */
	protected void a(String table, String field, RealmFieldType type, long[] columnIndices, long[] tables) {
		if (!primitiveFieldTypes.contains(type) && !relationshipTypes.contains(type)) {
			throw new IllegalArgumentException(String.format(Locale.US, "Invalid query: field '%s' in table '%s' is of invalid type '%s'.", field, table, type));
		}
		this.finalColumnType = type;
		this.columnIndices = columnIndices;
	}

	public long[] getColumnIndices() {
		compile();
		return columnIndices;
	}

	public RealmFieldType getFinalColumnType() {
		compile();
		return finalColumnType;
	}

	// Not in the constructor: a subclass sets its own fields only after this constructor returns.
	private void compile() {
		if (columnIndices == null) {
			a(path);
		}
	}
}
