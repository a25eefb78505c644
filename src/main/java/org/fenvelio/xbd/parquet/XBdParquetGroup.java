/*
 * Wraps one Parquet example Group record and reads its fields by name as boxed values, primitive
 * arrays, lists, sets or a JSON-parsed XObj. Each typed getter catches any Throwable and returns a
 * caller-supplied default, which is null in the one-argument forms. getObject picks a getter from
 * the Parquet schema's type name, while getObjectByField picks one from a Java field's declared
 * type. toObject ties them together: it maps schema field names, optionally renamed, and fills
 * either an XObj or a new instance of a class. Scalar getters read only value index 0 of a field,
 * and repeated values are read from the first child of the nested group at that index.
 */
package org.fenvelio.xbd.parquet;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import lombok.NonNull;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.Type;
import org.fenvelio.xcommon.cls.XCls;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.reflect.XReflect;
import org.fenvelio.xcommon.yaml.XJson;

public class XBdParquetGroup {

  /**
   * The wrapped record, set once in the constructor and handed out unchanged by getGroup.
   */
  final Group group;

  public XBdParquetGroup(@NonNull final Group data) {
    group = data;
  }

  /**
   * Uses the logical annotation's text when there is one, otherwise the primitive type name such
   * as INT32. A group without a logical annotation makes asPrimitiveType throw, and getObject's
   * catch turns that into null.
   */
  String getNameType(@NonNull final Type type) {
    final LogicalTypeAnnotation annotType = type.getLogicalTypeAnnotation();
    if (annotType == null) {
      return type.asPrimitiveType().getPrimitiveTypeName().name();
    }
    return annotType.toString();
  }

  /**
   * Type names not matched below, such as a list of booleans, and any exception all fall through
   * to null.
   */
  public Object getObject(@NonNull final String key) {
    try {
      final Type type = group.getType().getType(key);
      final String nameType = getNameType(type);
      if (nameType.equals("STRING")) {
        return getStr(key);
      } else if (nameType.equals("INT32")) {
        return getInt(key);
      } else if (nameType.equals("INT64")) {
        return getLong(key);
      } else if (nameType.equals("FLOAT")) {
        return getFloat(key);
      } else if (nameType.equals("DOUBLE")) {
        return getDouble(key);
      } else if (nameType.equals("BOOLEAN")) {
        return getBool(key);
      } else if (nameType.equals("BINARY")) {
        return getArrByte(key);
      } else if (nameType.equals("LIST")) {
        // The element type is taken from the list group's first child, which must be a primitive
        // for getNameType to succeed; getArr later reads that same child's repeated values.
        final String nameTypeEle = getNameType(type.asGroupType().getType(0));
        if (nameTypeEle.equals("STRING")) {
          return getLsStr(key);
        } else if (nameTypeEle.equals("INT32")) {
          return getLsInt(key);
        } else if (nameTypeEle.equals("INT64")) {
          return getLsLong(key);
        } else if (nameTypeEle.equals("FLOAT")) {
          return getLsFloat(key);
        } else if (nameTypeEle.equals("DOUBLE")) {
          return getLsDouble(key);
        }
      }
    } catch (final Throwable e) {
    }
    return null;
  }

  public String getStr(@NonNull final String key) {
    return getStr(key, null);
  }

  /**
   * Reads value index 0; a missing field, an absent value or a column of another type throws, so
   * def is returned.
   */
  public String getStr(@NonNull final String key, final String def) {
    try {
      return group.getString(key, 0);
    } catch (final Throwable e) {
    }
    return def;
  }

  public Integer getInt(@NonNull final String key) {
    return getInt(key, null);
  }

  public Integer getInt(@NonNull final String key, final Integer def) {
    try {
      return group.getInteger(key, 0);
    } catch (final Throwable e) {
    }
    return def;
  }

  public Long getLong(@NonNull final String key) {
    return getLong(key, null);
  }

  public Long getLong(@NonNull final String key, final Long def) {
    try {
      return group.getLong(key, 0);
    } catch (final Throwable e) {
    }
    return def;
  }

  public Float getFloat(@NonNull final String key) {
    return getFloat(key, null);
  }

  public Float getFloat(@NonNull final String key, final Float def) {
    try {
      return group.getFloat(key, 0);
    } catch (final Throwable e) {
    }
    return def;
  }

  public Double getDouble(@NonNull final String key) {
    return getDouble(key, null);
  }

  public Double getDouble(@NonNull final String key, final Double def) {
    try {
      return group.getDouble(key, 0);
    } catch (final Throwable e) {
    }
    return def;
  }

  public Boolean getBool(@NonNull final String key) {
    return getBool(key, null);
  }

  public Boolean getBool(@NonNull final String key, final Boolean def) {
    try {
      return group.getBoolean(key, 0);
    } catch (final Throwable e) {
    }
    return def;
  }

  public byte[] getArrByte(@NonNull final String key) {
    return getArrByte(key, null);
  }

  public byte[] getArrByte(@NonNull final String key, final byte[] def) {
    try {
      // A failing lookup or conversion lands in the catch; a null byte array also falls through to
      // def.
      final byte[] value = group.getBinary(key, 0).getBytes();
      if (value != null) {
        return value;
      }
    } catch (final Throwable e) {
    }
    return def;
  }

  public int[] getArrInt(@NonNull final String key) {
    return getArrInt(key, null);
  }

  public int[] getArrInt(@NonNull final String key, final int[] def) {
    try {
      // Sized from getCount and then filled by index, so a field with zero repeated values gives
      // an empty array rather than def.
      final int[] arr = new int[getCount(key)];
      getArr(key, (idx, g) -> arr[idx] = g.getInteger(0, idx));
      return arr;
    } catch (final Throwable e) {
    }
    return def;
  }

  public long[] getArrLong(@NonNull final String key) {
    return getArrLong(key, null);
  }

  public long[] getArrLong(@NonNull final String key, final long[] def) {
    try {
      final long[] arr = new long[getCount(key)];
      getArr(key, (idx, g) -> arr[idx] = g.getLong(0, idx));
      return arr;
    } catch (final Throwable e) {
    }
    return def;
  }

  public float[] getArrFloat(@NonNull final String key) {
    return getArrFloat(key, null);
  }

  public float[] getArrFloat(@NonNull final String key, final float[] def) {
    try {
      final float[] arr = new float[getCount(key)];
      getArr(key, (idx, g) -> arr[idx] = g.getFloat(0, idx));
      return arr;
    } catch (final Throwable e) {
    }
    return def;
  }

  public double[] getArrDouble(@NonNull final String key) {
    return getArrDouble(key, null);
  }

  public double[] getArrDouble(@NonNull final String key, final double[] def) {
    try {
      final double[] arr = new double[getCount(key)];
      getArr(key, (idx, g) -> arr[idx] = g.getDouble(0, idx));
      return arr;
    } catch (final Throwable e) {
    }
    return def;
  }

  public XObj getXObj(@NonNull final String key) {
    return getXObj(key, null);
  }

  /**
   * An absent string returns def before parsing, and text that XJson cannot parse also ends in def
   * through the catch.
   */
  public XObj getXObj(@NonNull final String key, final XObj def) {
    try {
      final String value = getStr(key);
      if (value == null) {
        return def;
      }
      return XJson.fromStr(value, XObj.class);
    } catch (final Throwable e) {
    }
    return def;
  }

  /**
   * Counts the values of the first child of the nested group at index 0. It throws if key is not a
   * group field, which every caller catches.
   */
  Integer getCount(final String key) {
    final Group g = group.getGroup(key, 0);
    return g.getFieldRepetitionCount(0);
  }

  /**
   * Passes the same nested group to func for each index from 0 up to the count, and the callback
   * reads child 0 at that index. The count is recomputed on each loop test.
   */
  void getArr(@NonNull final String key, final BiConsumer<Integer, Group> func) {
    final Group g = group.getGroup(key, 0);
    for (int idx = 0; idx < getCount(key); ++idx) {
      func.accept(idx, g);
    }
  }

  public List<String> getLsStr(@NonNull final String key) {
    return getLsStr(key, null);
  }

  /**
   * Keeps the stored order and returns an empty list when the nested field holds no values.
   */
  public List<String> getLsStr(@NonNull final String key, final List<String> def) {
    try {
      final List<String> value = new ArrayList<>();
      getArr(key, (idx, g) -> value.add(g.getString(0, idx)));
      return value;
    } catch (final Throwable e) {
    }
    return def;
  }

  public List<Integer> getLsInt(@NonNull final String key) {
    return getLsInt(key, null);
  }

  public List<Integer> getLsInt(@NonNull final String key, final List<Integer> def) {
    try {
      final List<Integer> value = new ArrayList<>();
      getArr(key, (idx, g) -> value.add(g.getInteger(0, idx)));
      return value;
    } catch (final Throwable e) {
    }
    return def;
  }

  public List<Long> getLsLong(@NonNull final String key) {
    return getLsLong(key, null);
  }

  public List<Long> getLsLong(@NonNull final String key, final List<Long> def) {
    try {
      final List<Long> value = new ArrayList<>();
      getArr(key, (idx, g) -> value.add(g.getLong(0, idx)));
      return value;
    } catch (final Throwable e) {
    }
    return def;
  }

  public List<Float> getLsFloat(@NonNull final String key) {
    return getLsFloat(key, null);
  }

  public List<Float> getLsFloat(@NonNull final String key, final List<Float> def) {
    try {
      final List<Float> value = new ArrayList<>();
      getArr(key, (idx, g) -> value.add(g.getFloat(0, idx)));
      return value;
    } catch (final Throwable e) {
    }
    return def;
  }

  public List<Double> getLsDouble(@NonNull final String key) {
    return getLsDouble(key, null);
  }

  public List<Double> getLsDouble(@NonNull final String key, final List<Double> def) {
    try {
      final List<Double> value = new ArrayList<>();
      getArr(key, (idx, g) -> value.add(g.getDouble(0, idx)));
      return value;
    } catch (final Throwable e) {
    }
    return def;
  }

  public Set<String> getSetStr(@NonNull final String key) {
    return getSetStr(key, null);
  }

  /**
   * getLsStr returns null on failure, so new HashSet(null) throws NullPointerException here and
   * def is returned. Duplicate values collapse into one entry.
   */
  public Set<String> getSetStr(@NonNull final String key, final Set<String> def) {
    try {
      return new HashSet<String>(getLsStr(key));
    } catch (final Throwable e) {
    }
    return def;
  }

  public Set<Integer> getSetInt(@NonNull final String key) {
    return getSetInt(key, null);
  }

  public Set<Integer> getSetInt(@NonNull final String key, final Set<Integer> def) {
    try {
      return new HashSet<Integer>(getLsInt(key));
    } catch (final Throwable e) {
    }
    return def;
  }

  public Set<Long> getSetLong(@NonNull final String key) {
    return getSetLong(key, null);
  }

  public Set<Long> getSetLong(@NonNull final String key, final Set<Long> def) {
    try {
      return new HashSet<Long>(getLsLong(key));
    } catch (final Throwable e) {
    }
    return def;
  }

  public Set<Float> getSetFloat(@NonNull final String key) {
    return getSetFloat(key, null);
  }

  public Set<Float> getSetFloat(@NonNull final String key, final Set<Float> def) {
    try {
      return new HashSet<Float>(getLsFloat(key));
    } catch (final Throwable e) {
    }
    return def;
  }

  public Set<Double> getSetDouble(@NonNull final String key) {
    return getSetDouble(key, null);
  }

  public Set<Double> getSetDouble(@NonNull final String key, final Set<Double> def) {
    try {
      return new HashSet<Double>(getLsDouble(key));
    } catch (final Throwable e) {
    }
    return def;
  }

  /**
   * The checks run in order, and the first match decides the getter. Any type with no match,
   * including collections of other element types, returns null, and toObject then skips that
   * field.
   */
  public Object getObjectByField(@NonNull final Field field, final String key) {
    final Class<?> cls = field.getType();
    if (XCls.is(cls, String.class)) {
      return getStr(key);
    } else if (XCls.isInt(cls)) {
      return getInt(key);
    } else if (XCls.isLong(cls)) {
      return getLong(key);
    } else if (XCls.isFloat(cls)) {
      return getFloat(key);
    } else if (XCls.isDouble(cls)) {
      return getDouble(key);
    } else if (XCls.isBool(cls)) {
      return getBool(key);
    } else if (XCls.is(cls, byte[].class)) {
      return getArrByte(key);
    } else if (XCls.is(cls, int[].class)) {
      return getArrInt(key);
    } else if (XCls.is(cls, long[].class)) {
      return getArrLong(key);
    } else if (XCls.is(cls, float[].class)) {
      return getArrFloat(key);
    } else if (XCls.is(cls, double[].class)) {
      return getArrDouble(key);
    } else if (XCls.is(cls, XObj.class)) {
      return getXObj(key);
    } else if (XCls.is(cls, Collection.class)) {
      // The element class comes from the field's declaration through XCls.getClassEle. Only List
      // and Set get a getter, so other Collection types fall through to null.
      final Class<?> clsEle = XCls.getClassEle(field);
      if (XCls.is(cls, List.class)) {
        if (XCls.is(clsEle, String.class)) {
          return getLsStr(key);
        } else if (XCls.isInt(clsEle)) {
          return getLsInt(key);
        } else if (XCls.isLong(clsEle)) {
          return getLsLong(key);
        } else if (XCls.isFloat(clsEle)) {
          return getLsFloat(key);
        } else if (XCls.isDouble(clsEle)) {
          return getLsDouble(key);
        }
      }
      if (XCls.is(cls, Set.class)) {
        if (XCls.is(clsEle, String.class)) {
          return getSetStr(key);
        } else if (XCls.isInt(clsEle)) {
          return getSetInt(key);
        } else if (XCls.isLong(clsEle)) {
          return getSetLong(key);
        } else if (XCls.isFloat(clsEle)) {
          return getSetFloat(key);
        } else if (XCls.isDouble(clsEle)) {
          return getSetDouble(key);
        }
      }
    }
    return null;
  }

  public <V> V toObject(@NonNull final Class<V> cls) {
    return toObject(cls, null);
  }

  /**
   * convert maps each schema column name to the key that Java field names are matched against. For
   * example, a convert that turns user_id into userId lets a field named userId take column
   * user_id. A null convert matches names unchanged.
   */
  public <V> V toObject(@NonNull final Class<V> cls, final Function<String, String> convert) {
    try {
      // Maps each converted key back to its schema name. LinkedHashMap keeps schema order, and if
      // two names convert to the same key, the later column wins.
      final Map<String, String> mapName = new LinkedHashMap<>();
      final GroupType typeGroup = group.getType();
      typeGroup.getFields().forEach(field -> {
        final String name = field.getName();
        final String key = convert == null ? name : convert.apply(name);
        mapName.put(key, name);
      });
      // For XObj the converted keys become entry names, and values come from getObject. Columns
      // whose type getObject does not handle, or whose value is absent, are left out.
      if (XCls.is(cls, XObj.class)) {
        final XObj obj = new XObj();
        mapName.entrySet().forEach(entry -> {
          final String key = entry.getKey();
          final Object value = getObject(entry.getValue());
          if (value == null) {
            return;
          }
          obj.put(key, value);
        });
        return (V) obj;
      }
      final List<Field> lsField = XReflect.getLsField(cls);
      // Needs a declared no-argument constructor; setAccessible lets a non-public one be used.
      final Constructor<V> constructor = cls.getDeclaredConstructor();
      constructor.setAccessible(true);
      final V data = constructor.newInstance();
      lsField.forEach(field -> {
        String key = field.getName();
        // Fields whose name matches no converted key are skipped.
        key = mapName.get(key);
        if (key == null) {
          return;
        }
        final Object valueField = getObjectByField(field, key);
        // A null value leaves the field as the constructor set it.
        if (valueField == null) {
          return;
        }
        XReflect.set(data, field, valueField);
      });
      return data;
    } catch (final Throwable ex) {
      // Any failure, such as a missing constructor or a failed set, is rethrown unchecked.
      throw new RuntimeException(ex);
    }
  }

  public Group getGroup() {
    return group;
  }
}
