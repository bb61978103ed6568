// Stand-in for Realm's RealmFieldType (own code: the real library's Table needs native code, see
// libraries.md): the column types that io.realm.internal.fields.DynamicFieldDescriptor's field paths walk.
package io.realm;

public enum RealmFieldType {
	STRING,
	INTEGER,
	/** A link to one object of another table. */
	OBJECT,
	/** A link to a list of objects of another table. */
	LIST
}
