/*
 * Resolves a dotted field path against the live table schema at runtime. Each path element is
 * looked up as a column of the current table. Each element except the last must pass the base
 * class's internal-column check, and its link target table becomes the scope for the next element.
 * The column keys found along the way become the compiled result.
 */
package io.realm.internal.fields;

import io.realm.RealmFieldType;
import io.realm.internal.Table;

import java.util.List;
import java.util.Locale;
import java.util.Set;

class DynamicFieldDescriptor extends FieldDescriptor {

    private final Table table;

    DynamicFieldDescriptor(Table table, String fieldPath, Set<RealmFieldType> primitiveFieldTypes, Set<RealmFieldType> relationshipTypes) {
        super(fieldPath, primitiveFieldTypes, relationshipTypes);
        this.table = table;
    }

    @Override
    protected void compileFieldDescription(List<String> path) {
        int pathLen = path.size();

        String field = null;
        String leafTable = null;

        RealmFieldType type = null;

        long[] pathIndices = new long[pathLen];

        Table currentTable = table;
        for (int i = 0; i < pathLen; i++) {
            field = path.get(i);
            // An empty element is rejected before any lookup, so a path such as "a..b" fails here
            // rather than as a missing column.
            if (field == null || field.length() <= 0) {
                throw new IllegalArgumentException("Invalid query: Field descriptor contains an empty field.  A field description may not begin with or contain adjacent periods ('.').");
            }
            leafTable = currentTable.getClassName();

            // A negative key means the table has no column by that name, and the error reports the
            // table where the lookup failed.
            long index = currentTable.getColumnKey(field);
            if (index < 0) {
                throw new IllegalArgumentException(String.format(Locale.US, "Invalid query: field '%s' not found in table '%s'.", field, leafTable));
            }

            type = currentTable.getColumnType(index);
            // Only intermediate elements are checked and followed; the last element may be of any
            // type the base class accepts, and its table and type become the leaf result.
            if (i < pathLen - 1) {
                // No need to check the leaf type
                verifyInternalColumnType(leafTable, field, type);
                // But we need the table handle for a link column.
                currentTable = currentTable.getLinkTarget(index);
            }

            pathIndices[i] = index;
        }

        // The second array is passed zero-filled, with one slot per path element, since this
        // resolver fills only the column keys.
        setCompilationResults(leafTable, field, type, pathIndices, new long[pathLen]);
    }
}
