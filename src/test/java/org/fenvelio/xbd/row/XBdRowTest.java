/*
 * JUnit tests that write XItem records from XBdParquetTest with XBdParquetWriter, load the file
 * with Spark and check the XBdRow getters on each row. A single local Spark session is shared by
 * all tests in the class: it is started before the first test and stopped after the last one.
 */
package org.fenvelio.xbd.row;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.apache.spark.sql.SparkSession;
import org.fenvelio.xbd.parquet.XBdParquetSchema;
import org.fenvelio.xbd.parquet.XBdParquetTest.XItem;
import org.fenvelio.xbd.parquet.XBdParquetWriter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class XBdRowTest {
	/**
	 * Shared by all tests; start must run before any test and stop after them all.
	 */
	static SparkSession spark;

	@TempDir
	Path dir;

	@BeforeAll
	static void start() {
		spark = SparkSession.builder().master("local[1]").appName("xbd-test")
				.config("spark.ui.enabled", "false").getOrCreate();
	}

	@AfterAll
	static void stop() {
		spark.stop();
	}

	// Writes the items with XBdParquetWriter and collects them as Spark rows, in write order
	List<XBdRow> rows(XItem... items) {
		// Each test gets a fresh temporary folder, so every call writes into that test's own
		// folder.
		var path = this.dir.resolve("items.parquet").toString();
		try (var writer = new XBdParquetWriter(path, new XBdParquetSchema().addSchema(XItem.class))) {
			for (var item : items) {
				writer.write(item);
			}
		}
		// Wraps each collected Spark row in an XBdRow, keeping the collected order.
		return spark.read().parquet(path).collectAsList().stream().map(XBdRow::new).toList();
	}

	@Test
	void readsSparkRowsOfAParquetFile() throws Exception {
		var row = this.rows(XItem.create("first", 1), XItem.create("second", 2)).get(1);
		assertEquals("second", row.getStr("name"));
		assertEquals(2, row.getInt("count"));
		assertEquals(20L, row.getLong("total"));
		assertEquals(0.5f, row.getFloat("ratio"));
		assertEquals(1.25, row.getDouble("score"));
		assertEquals(true, row.getBool("active"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, row.getArrByte("data"));
		assertArrayEquals(new int[] { 1, 2 }, row.getArrInt("arrInt"));
		assertArrayEquals(new long[] { 3L }, row.getArrLong("arrLong"));
		assertArrayEquals(new float[] { 1.5f }, row.getArrFloat("arrFloat"));
		assertArrayEquals(new double[] { 2.5, 3.5 }, row.getArrDouble("arrDouble"));
		assertEquals(List.of("a", "b"), row.getLsStr("lsTag"));
		assertEquals(List.of(7L), row.getLsLong("lsLong"));
		assertEquals(Set.of(4, 5), row.getSetInt("setNum"));
		assertEquals(Set.of(0.25), row.getSetDouble("setDouble"));
		// The "n" value in the parsed JSON of meta comes back as an Integer.
		assertEquals(1, row.getXObj("meta").get("n"));
		assertEquals(2, row.getObject("count"));
		assertEquals("second", row.getObject("name"));
		assertEquals(List.of("a", "b"), row.getObject("lsTag"));
		// getObject gives a byte array for the binary column, but a List for a numeric array
		// column.
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) row.getObject("data"));
		assertEquals(List.of(2.5, 3.5), row.getObject("arrDouble"));
		// getObjectByField uses the field's declared type, so lsTag comes back as a List and
		// setNum as a Set.
		assertEquals(List.of("a", "b"), row.getObjectByField(XItem.class.getDeclaredField("lsTag"), "lsTag"));
		assertEquals(Set.of(4, 5), row.getObjectByField(XItem.class.getDeclaredField("setNum"), "setNum"));
	}

	@Test
	void returnsDefaultsForMissingKeysAndNullValues() {
		var row = this.rows(new XItem()).get(0);
		// count was written as the primitive 0, so it exists, but name was null, so exist is false
		// for it.
		assertTrue(row.exist("count"));
		assertFalse(row.exist("name"));
		for (var key : List.of("name", "missing")) {
			assertEquals("d", row.getStr(key, "d"));
			assertEquals(-1L, row.getLong(key, -1L));
			// getObject with a default returns that default both for a null value and for a
			// missing column.
			assertEquals("d", row.getObject(key, "d"));
			assertNull(row.getXObj(key));
		}
		assertArrayEquals(new int[] { 9 }, row.getArrInt("arrInt", new int[] { 9 }));
		assertEquals(List.of("d"), row.getLsStr("lsTag", List.of("d")));
		assertEquals(Set.of(9), row.getSetInt("setNum", Set.of(9)));
	}
}
