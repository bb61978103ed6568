package io.realm.internal.fields;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import io.realm.RealmFieldType;
import io.realm.internal.Table;

import java.util.EnumSet;

import org.junit.Test;

/**
 * DynamicFieldDescriptor walks a field path from its table: through link columns to the last element, whose column
 * index and type it hands on. An empty element or an unknown field stops the walk.
 */
public class DynamicFieldDescriptorTest {

	private final Table person = new Table("Person");
	private final Table dog = new Table("Dog");

	public DynamicFieldDescriptorTest() {
		dog.addColumn(RealmFieldType.STRING, "name", null);
		person.addColumn(RealmFieldType.STRING, "name", null);
		person.addColumn(RealmFieldType.OBJECT, "dog", dog);
	}

	private DynamicFieldDescriptor walk(String fieldPath) {
		return new DynamicFieldDescriptor(person, fieldPath, EnumSet.of(RealmFieldType.STRING), EnumSet.of(RealmFieldType.OBJECT, RealmFieldType.LIST));
	}

	@Test
	public void pathResolvesThroughLinkColumn() {
		DynamicFieldDescriptor own = walk("name");
		assertArrayEquals(new long[]{0}, own.getColumnKeys());

		DynamicFieldDescriptor linked = walk("dog.name");
		assertArrayEquals(new long[]{1, 0}, linked.getColumnKeys());
		assertEquals(RealmFieldType.STRING, linked.getFinalColumnType());
	}

	@Test
	public void emptyElementOrUnknownFieldStopsTheWalk() {
		// empty elements: the whole path, a leading period, adjacent periods, a trailing period;
		// unknown fields: in the first table, behind the link; and a walk through a non-link column
		for (String path : new String[]{"", ".name", "dog..name", "dog.", "age", "dog.age", "name.dog"}) {
			try {
				walk(path).getColumnKeys();
				fail("no IllegalArgumentException for '" + path + "'");
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
