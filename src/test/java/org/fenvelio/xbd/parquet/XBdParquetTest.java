/*
 * JUnit tests that write records with XBdParquetWriter and read them back through
 * XBdParquetReader, checking the XBdParquetGroup getters and toObject. Schemas are built from a
 * class, from an XObj sample, field by field, or from a chosen key set, with and without a rename
 * function. Each test writes into its own JUnit temporary folder, and the read helper collects
 * every group before any assertion runs.
 */
package org.fenvelio.xbd.parquet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.fenvelio.xcommon.entity.XObj;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class XBdParquetTest {

	// A record with a field of each kind that the schema maps
	public static class XItem {
		String name;
		int count;
		Long total;
		float ratio;
		double score;
		boolean active;
		byte[] data;
		int[] arrInt;
		long[] arrLong;
		float[] arrFloat;
		double[] arrDouble;
		List<String> lsTag;
		List<Long> lsLong;
		Set<Integer> setNum;
		Set<Double> setDouble;
		String meta;

		/**
		 * Fills every field from name and count; total is 10 times count, so count 2 gives the 20
		 * checked later, and meta is JSON text that getXObj parses.
		 */
		public static XItem create(String name, int count) {
			var item = new XItem();
			item.name = name;
			item.count = count;
			item.total = 10L * count;
			item.ratio = 0.5f;
			item.score = 1.25;
			item.active = true;
			item.data = new byte[] { 1, 2, 3 };
			item.arrInt = new int[] { 1, 2 };
			item.arrLong = new long[] { 3L };
			item.arrFloat = new float[] { 1.5f };
			item.arrDouble = new double[] { 2.5, 3.5 };
			item.lsTag = List.of("a", "b");
			item.lsLong = List.of(7L);
			item.setNum = Set.of(4, 5);
			item.setDouble = Set.of(0.25);
			item.meta = "{\"k\":\"v\",\"n\":1}";
			return item;
		}
	}

	@TempDir
	Path dir;

	/**
	 * Collects the groups in the order the reader passes them to the callback.
	 */
	static List<XBdParquetGroup> read(String path) {
		var lsGroup = new ArrayList<XBdParquetGroup>();
		XBdParquetReader.read(path, lsGroup::add);
		return lsGroup;
	}

	@Test
	void writesObjectsAndReadsThemBack() {
		// The sub folder does not exist yet, so this write also checks that missing parent folders
		// are made.
		var path = this.dir.resolve("sub/items.parquet").toString();
		try (var writer = new XBdParquetWriter(path, new XBdParquetSchema().addSchema(XItem.class))) {
			// write returns the writer, so calls can be chained.
			writer.write(XItem.create("first", 1)).write(XItem.create("second", 2));
		}
		var lsGroup = read(path);
		assertEquals(2, lsGroup.size());
		var group = lsGroup.get(1);
		assertEquals("second", group.getStr("name"));
		assertEquals(2, group.getInt("count"));
		assertEquals(20L, group.getLong("total"));
		assertEquals(0.5f, group.getFloat("ratio"));
		assertEquals(1.25, group.getDouble("score"));
		assertEquals(true, group.getBool("active"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, group.getArrByte("data"));
		assertArrayEquals(new int[] { 1, 2 }, group.getArrInt("arrInt"));
		assertArrayEquals(new long[] { 3L }, group.getArrLong("arrLong"));
		assertArrayEquals(new float[] { 1.5f }, group.getArrFloat("arrFloat"));
		assertArrayEquals(new double[] { 2.5, 3.5 }, group.getArrDouble("arrDouble"));
		assertEquals(List.of("a", "b"), group.getLsStr("lsTag"));
		// The same list column can also be read as a set.
		assertEquals(Set.of("a", "b"), group.getSetStr("lsTag"));
		assertEquals(List.of(7L), group.getLsLong("lsLong"));
		assertEquals(Set.of(4, 5), group.getSetInt("setNum"));
		assertEquals(Set.of(0.25), group.getSetDouble("setDouble"));
		assertEquals("v", group.getXObj("meta").get("k"));
		// getObject gives a boxed Long for a scalar column and a List of Double, not a double
		// array, for an array column.
		assertEquals(20L, group.getObject("total"));
		assertEquals(List.of(2.5, 3.5), group.getObject("arrDouble"));

		var item = group.toObject(XItem.class);
		assertEquals("second", item.name);
		assertEquals(2, item.count);
		assertArrayEquals(new byte[] { 1, 2, 3 }, item.data);
		assertArrayEquals(new float[] { 1.5f }, item.arrFloat);
		assertEquals(List.of("a", "b"), item.lsTag);
		assertEquals(Set.of(4, 5), item.setNum);
		// A String field gets the JSON text back unchanged, not a parsed map.
		assertEquals(XItem.create("x", 0).meta, item.meta);
	}

	@Test
	void writesXObjFromSampleAndReadsIntoXObj() {
		var obj = new XObj();
		obj.put("id", 7L);
		obj.put("title", "seven");
		obj.put("lsScore", List.of(1.5f, 2.5f));
		// A key whose value is null; the key list asserted below shows it is absent after reading,
		// while the order of the other keys is kept.
		obj.put("note", null);
		var path = this.dir.resolve("obj.parquet").toString();
		try (var writer = new XBdParquetWriter(path, new XBdParquetSchema().addSchema(obj))) {
			writer.write(obj);
		}
		var objRead = read(path).get(0).toObject(XObj.class);
		assertEquals(List.of("id", "title", "lsScore"), new ArrayList<>(objRead.keySet()));
		assertEquals(7L, objRead.get("id"));
		assertEquals("seven", objRead.get("title"));
		assertEquals(List.of(1.5f, 2.5f), objRead.get("lsScore"));
	}

	@Test
	void buildsSchemaFieldByField() {
		// List columns need the element class as a third argument, as the last case of
		// refusesTypesItCannotMap shows for a List given without one.
		var schema = new XBdParquetSchema().add("name", String.class).add("lsNum", List.class, Integer.class)
				.addBool("flag").addArrStr("lsTag").addArrBool("lsFlag");
		var path = this.dir.resolve("field.parquet").toString();
		var obj = new XObj();
		obj.put("name", "n");
		obj.put("lsNum", List.of(3, 4));
		obj.put("flag", false);
		obj.put("lsTag", List.of("t"));
		obj.put("lsFlag", List.of(true));
		try (var writer = new XBdParquetWriter(path, schema)) {
			writer.write(obj);
		}
		var group = read(path).get(0);
		assertEquals("n", group.getStr("name"));
		assertEquals(List.of(3, 4), group.getLsInt("lsNum"));
		assertEquals(false, group.getBool("flag"));
		assertEquals(List.of("t"), group.getLsStr("lsTag"));
		// Checks the boolean list through the raw group: List.of(true) gives one repetition of the
		// field's values.
		assertEquals(1, group.getGroup().getGroup("lsFlag", 0).getFieldRepetitionCount(0));
	}

	@Test
	void keepsOnlyTheChosenKeys() {
		var path = this.dir.resolve("some.parquet").toString();
		// The key set limits the schema to those two fields, so other fields of the written item,
		// such as count, get no column.
		try (var writer = new XBdParquetWriter(path, new XBdParquetSchema().addSchema(new XItem(), Set.of("name", "lsTag")))) {
			writer.write(XItem.create("only", 3));
		}
		var group = read(path).get(0);
		assertEquals(2, group.getGroup().getType().getFieldCount());
		assertEquals("only", group.getStr("name"));
		assertEquals(List.of("a", "b"), group.getLsStr("lsTag"));
		// A column missing from the schema reads as null.
		assertNull(group.getInt("count"));
	}

	@Test
	void convertRenamesOnWriteAndBackOnToObject() {
		var path = this.dir.resolve("convert.parquet").toString();
		// The rename function prefixes every column with "x_", and the toObject calls below strip
		// the prefix again with substring(2).
		try (var writer = new XBdParquetWriter(path, new XBdParquetSchema(k -> "x_" + k).addSchema(XItem.class))) {
			writer.write(XItem.create("renamed", 4));
		}
		var group = read(path).get(0);
		assertEquals("renamed", group.getStr("x_name"));
		assertNull(group.getStr("name"));
		var item = group.toObject(XItem.class, k -> k.substring(2));
		assertEquals("renamed", item.name);
		assertEquals(List.of("a", "b"), item.lsTag);
		var obj = group.toObject(XObj.class, k -> k.substring(2));
		assertEquals(4, obj.get("count"));
	}

	@Test
	void returnsDefaultsForMissingKeysAndNullValues() {
		var path = this.dir.resolve("null.parquet").toString();
		try (var writer = new XBdParquetWriter(path, new XBdParquetSchema().addSchema(XItem.class))) {
			// A fresh XItem has null in every object field, but its primitives hold 0, 0.0 and
			// false.
			writer.write(new XItem());
		}
		var group = read(path).get(0);
		// A key whose value is null and a key with no column both return the given default.
		for (var key : List.of("name", "missing")) {
			assertEquals("d", group.getStr(key, "d"));
			assertEquals(-1L, group.getLong(key, -1L));
			assertNull(group.getObject(key));
			assertNull(group.getXObj(key));
		}
		for (var key : List.of("data", "missing")) {
			assertArrayEquals(new byte[] { 9 }, group.getArrByte(key, new byte[] { 9 }));
		}
		for (var key : List.of("arrInt", "missing")) {
			assertArrayEquals(new int[] { 9 }, group.getArrInt(key, new int[] { 9 }));
		}
		for (var key : List.of("lsTag", "missing")) {
			assertEquals(List.of("d"), group.getLsStr(key, List.of("d")));
			assertEquals(Set.of("d"), group.getSetStr(key, Set.of("d")));
		}
		var obj = group.toObject(XObj.class);
		// Only the four primitive fields (count, ratio, score and active) come back as keys; every
		// null column is left out of the map.
		assertEquals(List.of("count", "ratio", "score", "active"), new ArrayList<>(obj.keySet()));
		var item = group.toObject(XItem.class);
		assertNull(item.name);
		assertNull(item.lsTag);
	}

	@Test
	void readsEveryParquetFileOfAFolderInPathOrder() throws Exception {
		// Writes b.parquet, a/c.parquet inside the sub folder a, and a.parquet.
		for (var name : List.of("b", "a/c", "a")) {
			var obj = new XObj();
			obj.put("name", name);
			var path = this.dir.resolve(name + ".parquet").toString();
			try (var writer = new XBdParquetWriter(path, new XBdParquetSchema().addStr("name"))) {
				writer.write(obj);
			}
		}
		// A non-Parquet file in the folder, which the expected names below show is not read.
		Files.writeString(this.dir.resolve("notes.txt"), "not parquet");
		var lsName = new ArrayList<String>();
		read(this.dir.toString()).forEach(group -> lsName.add(group.getStr("name")));
		// Files come back in path order, and subfolders are read too: "a.parquet" sorts before
		// "a/c.parquet" because '.' comes before '/'.
		assertEquals(List.of("a", "a/c", "b"), lsName);
	}

	@Test
	void refusesTypesItCannotMap() {
		var schema = new XBdParquetSchema();
		// The message is the one built by XEx.createClassInvalid.
		var ex = assertThrows(IllegalArgumentException.class, () -> schema.add("obj", Object.class));
		assertEquals("class invalid: java.lang.Object", ex.getMessage());
		// Lists are refused both with an element class that cannot be mapped and with no element
		// class at all.
		assertThrows(IllegalArgumentException.class, () -> schema.add("lsObj", List.class, Object.class));
		assertThrows(IllegalArgumentException.class, () -> schema.add("lsUnknown", List.class));
	}
}
