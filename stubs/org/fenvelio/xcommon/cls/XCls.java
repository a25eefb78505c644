// Stand-in for the maker's xcommon class of this name, written from this project's calls alone.
package org.fenvelio.xcommon.cls;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Collection;

import lombok.NonNull;

public class XCls {

	// True when cls is base or a subtype of it
	public static boolean is(Class<?> cls, @NonNull Class<?> base) {
		return cls != null && base.isAssignableFrom(cls);
	}

	public static boolean isInt(Class<?> cls) {
		return cls == int.class || cls == Integer.class;
	}

	public static boolean isLong(Class<?> cls) {
		return cls == long.class || cls == Long.class;
	}

	public static boolean isFloat(Class<?> cls) {
		return cls == float.class || cls == Float.class;
	}

	public static boolean isDouble(Class<?> cls) {
		return cls == double.class || cls == Double.class;
	}

	public static boolean isBool(Class<?> cls) {
		return cls == boolean.class || cls == Boolean.class;
	}

	// The type argument of a List<T> or Set<T> field
	public static Class<?> getClassEle(@NonNull Field field) {
		var type = field.getGenericType();
		if (type instanceof ParameterizedType) {
			var typeEle = ((ParameterizedType) type).getActualTypeArguments()[0];
			if (typeEle instanceof Class) {
				return (Class<?>) typeEle;
			}
		}
		return null;
	}

	// The class of a collection value's first non-null item
	public static Class<?> getClassEle(@NonNull Object value) {
		for (var item : (Collection<?>) value) {
			if (item != null) {
				return item.getClass();
			}
		}
		return null;
	}

	public static Class<?> getClassIfNot(@NonNull Object obj) {
		return obj instanceof Class ? (Class<?>) obj : obj.getClass();
	}
}
