// Stand-in for Realm's io.realm.internal.fields.FieldDescriptor, the base of DynamicFieldDescriptor
// (own code, see libraries.md): it splits a field path at its periods and, on first use, has the
// subclass walk it (compileFieldDescription), then keeps what the walk found. Every element but the
// last must be a link; the last must be of one of the given types.
package io.realm.internal.fields;

import io.realm.RealmFieldType;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

abstract class FieldDescriptor {

	private final List<String> path;
	private final Set<RealmFieldType> primitiveFieldTypes;
	private final Set<RealmFieldType> relationshipTypes;

	private RealmFieldType finalColumnType;
	private long[] columnKeys;

	FieldDescriptor(String fieldPath, Set<RealmFieldType> primitiveFieldTypes, Set<RealmFieldType> relationshipTypes) {
		// The limit -1 keeps empty elements, so "a..b" and ".a" reach the walk.
		this.path = Arrays.asList(fieldPath.split("\\.", -1));
		this.primitiveFieldTypes = primitiveFieldTypes;
		this.relationshipTypes = relationshipTypes;
	}

	/**
	 * Walks the path element by element, calling verifyInternalColumnType for each element before
	 * the last and setCompilationResults once at the end.
	 */
	protected abstract void compileFieldDescription(List<String> path);

	/**
	 * Checks an element that the walk goes through: it must be a link column.
	 */
	protected void verifyInternalColumnType(String table, String field, RealmFieldType type) {
		if (type != RealmFieldType.OBJECT && type != RealmFieldType.LIST) {
			throw new IllegalArgumentException(String.format(Locale.US, "Invalid query: field '%s' in table '%s' is of type '%s'. It must be a link.", field, table, type));
		}
	}

	/**
	 * Keeps the walk's results. nativeTablePointers has one entry per element; DynamicFieldDescriptor
	 * passes zeros and none is kept.
	 */
	protected void setCompilationResults(String table, String field, RealmFieldType type, long[] columnKeys, long[] nativeTablePointers) {
		if (!primitiveFieldTypes.contains(type) && !relationshipTypes.contains(type)) {
			throw new IllegalArgumentException(String.format(Locale.US, "Invalid query: field '%s' in table '%s' is of invalid type '%s'.", field, table, type));
		}
		this.finalColumnType = type;
		this.columnKeys = columnKeys;
	}

	public long[] getColumnKeys() {
		compileIfNecessary();
		return columnKeys;
	}

	public RealmFieldType getFinalColumnType() {
		compileIfNecessary();
		return finalColumnType;
	}

	// Not in the constructor: a subclass sets its own fields only after this constructor returns.
	private void compileIfNecessary() {
		if (columnKeys == null) {
			compileFieldDescription(path);
		}
	}
}
