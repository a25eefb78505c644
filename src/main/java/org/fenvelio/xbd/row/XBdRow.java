/*
 * Wraps a Spark SQL Row and reads its columns by name into Java values, returning a
 * caller-supplied default (null when omitted) if the column is missing, holds null or cannot be
 * read as the requested type. Scalar getters go through get(key, def), which checks for a value
 * and then casts. Array and list getters walk a Scala WrappedArray through getCount and getArr,
 * and set getters copy the matching list into a HashSet. getObjectByField picks a getter from a
 * reflected field's declared type, getObject picks one from the column's schema type name, and
 * getXObj parses a string column as JSON.
 */
package org.fenvelio.xbd.row;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import lombok.NonNull;
import lombok.val;

import org.apache.spark.sql.Row;
import org.fenvelio.xcommon.base.XBaseObject;
import org.fenvelio.xcommon.cls.XCls;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.yaml.XJson;

import scala.collection.mutable.WrappedArray;

public class XBdRow extends XBaseObject {
	Row row;

	public XBdRow(@NonNull Row row) {
		this.row = row;
	}

	/**
	 * The checks run in order and the first match wins. Only List and Set fields whose element
	 * type is String, int, long, float or double are mapped. Any other type, such as a Map or a
	 * List of Boolean, reaches the final null rather than a default. Unlike the getters, this
	 * method has no try block of its own and relies on each getter catching its own failures.
	 */
	public Object getObjectByField(@NonNull Field field, String key) {
		val cls = field.getType();
		if (XCls.is(cls, String.class))
			return getStr(key);
		if (XCls.isInt(cls))
			return getInt(key);
		if (XCls.isLong(cls))
			return getLong(key); 
		if (XCls.isFloat(cls))
			return getFloat(key); 
		if (XCls.isDouble(cls))
			return getDouble(key);
		if (XCls.isBool(cls))
			return getBool(key);
		if (XCls.is(cls, byte[].class))
			return getArrByte(key);
		if (XCls.is(cls, int[].class))
			return getArrInt(key);
		if (XCls.is(cls, long[].class))
			return getArrLong(key);
		if (XCls.is(cls, float[].class))
			return getArrFloat(key);
		if (XCls.is(cls, double[].class))
			return getArrDouble(key);
		if (XCls.is(cls, XObj.class))
			return getXObj(key);
		if (XCls.is(cls, Collection.class)) {
			// The element type comes from the field's generic signature through XCls, so a raw
			// List or Set field may match none of the element checks.
			val clsEle = XCls.getClassEle(field);
			if (XCls.is(cls, List.class)) { // list
				if (XCls.is(clsEle, String.class))
					return getLsStr(key);
				if (XCls.isInt(clsEle))
					return getLsInt(key);
				if (XCls.isLong(clsEle))
					return getLsLong(key); 
				if (XCls.isFloat(clsEle))
					return getLsFloat(key); 
				if (XCls.isDouble(clsEle))
					return getLsDouble(key);
			}
			if (XCls.is(cls, Set.class)) { // set
				if (XCls.is(clsEle, String.class))
					return getSetStr(key);
				if (XCls.isInt(clsEle))
					return getSetInt(key);
				if (XCls.isLong(clsEle))
					return getSetLong(key); 
				if (XCls.isFloat(clsEle))
					return getSetFloat(key); 
				if (XCls.isDouble(clsEle)) 
					return getSetDouble(key);
			}
		}
		return null;
	}

	/**
	 * This is true only when the column exists and holds a non-null value. For an unknown name,
	 * Row.getAs throws instead of returning false, and get catches that.
	 */
	public boolean exist(@NonNull String key) {
		return row.getAs(key) != null;
	}

	public <V> V get(@NonNull String key) {
		return get(key, null);
	}

	@SuppressWarnings("unchecked")
	public <V> V get(@NonNull String key,  V def) {
		try {
			if (!exist(key))
				return def; 
			return (V) row.getAs(key);
		} catch (Throwable e) {
			return def;
		}
	}

	public Object getObject(@NonNull String key) {
		return getObject(key, null);
	}

	/**
	 * The type is chosen from the text of the column's Spark DataType rather than from the value.
	 * Array columns come back as Lists, never as primitive arrays.
	 */
	public Object getObject(@NonNull String key, Object def) {
		try {
			// A missing or null column returns def before the schema is consulted.
			if (get(key) == null)
				return def;
			val type = row.schema().apply(key).dataType().toString();
			if (type.equals("IntegerType")) 
				return getInt(key);
			if (type.equals("LongType")) 
				return getLong(key);
			if (type.equals("FloatType")) 
				return getFloat(key);
			if (type.equals("DoubleType")) 
				return getDouble(key);
			if (type.equals("BooleanType")) 
				return getBool(key);
			if (type.equals("StringType"))
				return getStr(key);
			if (type.equals("BinaryType")) 
				return getArrByte(key);
			val prefixTypeArray = "ArrayType(";
			if (!type.startsWith(prefixTypeArray))
				return def;
			// For example, "ArrayType(LongType,true)" gives the substring from index 10 up to the
			// first comma, which is "LongType", so getLsLong is called. A nested array yields
			// "ArrayType(IntegerType", which matches nothing, so def is returned.
			val idxStart = prefixTypeArray.length(); 
			val idxEnd = type.indexOf(",");
			val typeEle = type.substring(idxStart, idxEnd);
			if (typeEle.equals("StringType"))
				return getLsStr(key);
			if (typeEle.equals("IntegerType"))
				return getLsInt(key);
			if (typeEle.equals("LongType"))
				return getLsLong(key);
			if (typeEle.equals("FloatType"))
				return getLsFloat(key);
			if (typeEle.equals("DoubleType"))
				return getLsDouble(key);
			return def;
		} catch (Throwable e) {
			return def;
		}
	}

	public String getStr(@NonNull String key) {
		return getStr(key, null);
	}

	public String getStr(@NonNull String key, String def) {
		try {
			return get(key, def);
		} catch (Throwable e) {
			return def;
		}
	}

	public Integer getInt(@NonNull String key) {
		return getInt(key, null);
	}

	public Integer getInt(@NonNull String key, Integer def) {
		try {
			return get(key, def);
		} catch (Throwable e) {
			return def;
		}
	}

	public Long getLong(@NonNull String key) {
		return getLong(key, null);
	}

	public Long getLong(@NonNull String key, Long def) {
		try {
			return get(key, def);
		} catch (Throwable e) {
			return def;
		}
	}

	public Float getFloat(@NonNull String key) {
		return getFloat(key, null);
	}

	public Float getFloat(@NonNull String key, Float def) {
		try {
			return get(key, def);
		} catch (Throwable e) {
			return def;
		}
	}

	public Double getDouble(@NonNull String key) {
		return getDouble(key, null);
	}

	public Double getDouble(@NonNull String key, Double def) {
		try {
			return get(key, def);
		} catch (Throwable e) {
			return def;
		}
	}

	public Boolean getBool(@NonNull String key) {
		return getBool(key, null);
	}

	public Boolean getBool(@NonNull String key, Boolean def) {
		try {
			return get(key, def);
		} catch (Throwable e) {
			return def;
		}
	}

	public byte[] getArrByte(@NonNull String key) {
		return getArrByte(key, null);
	}

	/**
	 * Binary columns already hold a byte[], so no WrappedArray walk is needed, unlike the other
	 * array getters.
	 */
	public byte[] getArrByte(@NonNull String key, byte[] def) {
		try {
			return get(key, def);
		} catch (Throwable e) {
			return def;
		}
	}
	
	public int[] getArrInt(@NonNull String key) {
		return getArrInt(key, null);
	}

	public int[] getArrInt(@NonNull String key, int[] def) {
		try {
			// The array is sized from getCount and each element is unboxed. A null element throws
			// NullPointerException, and a missing or null column makes getCount throw, so either
			// case returns def instead of a partial array.
			int[] arr = new int[getCount(key)];
			getArr(key, (idx, a) -> arr[idx] = (Integer) a.apply(idx));
			return arr;
		} catch (Throwable e) {
			return def;
		}
	}

	public long[] getArrLong(@NonNull String key) {
		return getArrLong(key, null);
	}

	public long[] getArrLong(@NonNull String key, long[] def) {
		try {
			long[] arr = new long[getCount(key)];
			getArr(key, (idx, a) -> arr[idx] = (Long) a.apply(idx));
			return arr;
		} catch (Throwable e) {
			return def;
		}
	}

	public float[] getArrFloat(@NonNull String key) {
		return getArrFloat(key, null);
	}

	public float[] getArrFloat(@NonNull String key, float[] def) {
		try {
			float[] arr = new float[getCount(key)];
			getArr(key, (idx, a) -> arr[idx] = (Float) a.apply(idx));
			return arr;
		} catch (Throwable e) {
			return def;
		}
	}

	public double[] getArrDouble(@NonNull String key) {
		return getArrDouble(key, null);
	}

	public double[] getArrDouble(@NonNull String key, double[] def) {
		try {
			double[] arr = new double[getCount(key)];
			getArr(key, (idx, a) -> arr[idx] = (Double) a.apply(idx));
			return arr;
		} catch (Throwable e) {
			return def;
		}
	}

	public XObj getXObj(@NonNull String key) {
		return getXObj(key, null);
	}
	
	/**
	 * The column is read as a string, so a non-string column or any exception thrown by the JSON
	 * parse yields def.
	 */
	public XObj getXObj(@NonNull String key, XObj def) {
		try {
			val value = getStr(key);
			if (value == null)
				return def;
			return XJson.fromStr(value, XObj.class);
		} catch (Throwable e) {
			return def;
		}
	}
	
	/**
	 * A missing or null column makes length() throw NullPointerException, and a non-array column
	 * throws ClassCastException. Callers rely on catching these.
	 */
	Integer getCount(String key) {
		return ((WrappedArray<?>) get(key)).length();
	}
	
	/**
	 * The column and its count are read again on every iteration. The callback gets the index and
	 * the whole array, and picks out element idx itself.
	 */
	void getArr(@NonNull String key, BiConsumer<Integer, WrappedArray<?>> func) {
		for (int idx = 0; idx < getCount(key); idx++)
			func.accept(idx, get(key));
	}

	public List<String> getLsStr(@NonNull String key) {
		return getLsStr(key, null);
	}

	/**
	 * An empty array gives an empty list, while a missing or null column gives def, because
	 * getCount throws first.
	 */
	public List<String> getLsStr(@NonNull String key, List<String> def) {
		try {
			List<String> value = new ArrayList<>();
			getArr(key, (idx, a) -> value.add((String) a.apply(idx)));
			return value;
		} catch (Throwable e) {
			return def;
		}
	}

	public List<Integer> getLsInt(@NonNull String key) {
		return getLsInt(key, null);
	}

	public List<Integer> getLsInt(@NonNull String key, List<Integer> def) {
		try {
			List<Integer> value = new ArrayList<>();
			getArr(key, (idx, a) -> value.add((Integer) a.apply(idx)));
			return value;
		} catch (Throwable e) {
			return def;
		}
	}

	public List<Long> getLsLong(@NonNull String key) {
		return getLsLong(key, null);
	}

	public List<Long> getLsLong(@NonNull String key, List<Long> def) {
		try {
			List<Long> value = new ArrayList<>();
			getArr(key, (idx, a) -> value.add((Long) a.apply(idx)));
			return value;
		} catch (Throwable e) {
			return def;
		}
	}

	public List<Float> getLsFloat(@NonNull String key) {
		return getLsFloat(key, null);
	}

	public List<Float> getLsFloat(@NonNull String key, List<Float> def) {
		try {
			List<Float> value = new ArrayList<>();
			getArr(key, (idx, a) -> value.add((Float) a.apply(idx)));
			return value;
		} catch (Throwable e) {
			return def;
		}
	}

	public List<Double> getLsDouble(@NonNull String key) {
		return getLsDouble(key, null);
	}

	public List<Double> getLsDouble(@NonNull String key, List<Double> def) {
		try {
			List<Double> value = new ArrayList<>();
			getArr(key, (idx, a) -> value.add((Double) a.apply(idx)));
			return value;
		} catch (Throwable e) {
			return def;
		}
	}

	public Set<String> getSetStr(@NonNull String key) {
		return getSetStr(key, null);
	}

	/**
	 * Duplicates collapse, so a column holding ["a","a","b"] gives a set of two. If getLsStr falls
	 * back to its null default, the HashSet constructor throws NullPointerException, and that
	 * lands here as def.
	 */
	public Set<String> getSetStr(@NonNull String key, Set<String> def) {
		try {
			return new HashSet<>(getLsStr(key));
		} catch (Throwable e) {
			return def;
		}
	}

	public Set<Integer> getSetInt(@NonNull String key) {
		return getSetInt(key, null);
	}

	public Set<Integer> getSetInt(@NonNull String key, Set<Integer> def) {
		try {
			return new HashSet<>(getLsInt(key));
		} catch (Throwable e) {
			return def;
		}
	}

	public Set<Long> getSetLong(@NonNull String key) {
		return getSetLong(key, null);
	}

	public Set<Long> getSetLong(@NonNull String key, Set<Long> def) {
		try {
			return new HashSet<>(getLsLong(key));
		} catch (Throwable e) {
			return def;
		}
	}

	public Set<Float> getSetFloat(@NonNull String key) {
		return getSetFloat(key, null);
	}

	public Set<Float> getSetFloat(@NonNull String key, Set<Float> def) {
		try {
			return new HashSet<>(getLsFloat(key));
		} catch (Throwable e) {
			return def;
		}
	}

	public Set<Double> getSetDouble(@NonNull String key) {
		return getSetDouble(key, null);
	}

	public Set<Double> getSetDouble(@NonNull String key, Set<Double> def) {
		try {
			return new HashSet<>(getLsDouble(key));
		} catch (Throwable e) {
			return def;
		}
	}
	
	/**
	 * This returns the wrapped row itself, so the caller shares the instance the getters read
	 * from.
	 */
	public Row getRow() {
		return row;
	}
}
