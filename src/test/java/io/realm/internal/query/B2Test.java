package io.realm.internal.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import io.realm.RealmFieldType;
import io.realm.internal.Table;

import java.util.EnumSet;

import org.junit.Test;

/**
 * b_2 walks a field path from its table: through link columns to the last element, whose column
 * index and type it hands on. An empty element or an unknown field stops the walk.
 */
public class B2Test {

	private final Table person = new Table("Person");
	private final Table dog = new Table("Dog");

	public B2Test() {
		dog.addColumn(RealmFieldType.STRING, "name", null);
		person.addColumn(RealmFieldType.STRING, "name", null);
		person.addColumn(RealmFieldType.OBJECT, "dog", dog);
	}

	private b_2 walk(String fieldPath) {
		return new b_2(person, fieldPath, EnumSet.of(RealmFieldType.STRING), EnumSet.of(RealmFieldType.OBJECT, RealmFieldType.LIST));
	}

	@Test
	public void pathResolvesThroughLinkColumn() {
		b_2 own = walk("name");
		assertArrayEquals(new long[]{0}, own.getColumnIndices());

		b_2 linked = walk("dog.name");
		assertArrayEquals(new long[]{1, 0}, linked.getColumnIndices());
		assertEquals(RealmFieldType.STRING, linked.getFinalColumnType());
	}

	@Test
	public void emptyElementOrUnknownFieldStopsTheWalk() {
		// empty elements: the whole path, a leading period, adjacent periods, a trailing period;
		// unknown fields: in the first table, behind the link; and a walk through a non-link column
		for (String path : new String[]{"", ".name", "dog..name", "dog.", "age", "dog.age", "name.dog"}) {
			try {
				walk(path).getColumnIndices();
				fail("no IllegalArgumentException for '" + path + "'");
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
