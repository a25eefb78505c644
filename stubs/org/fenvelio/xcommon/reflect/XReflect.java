// Stand-in for the maker's xcommon class of this name, written from this project's calls alone.
package org.fenvelio.xcommon.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.NonNull;

public class XReflect {

	// The instance fields of cls, inherited ones first, made accessible
	public static List<Field> getLsField(@NonNull Class<?> cls) {
		var lsField = new ArrayList<Field>();
		for (var clsCur = cls; clsCur != null && clsCur != Object.class; clsCur = clsCur.getSuperclass()) {
			var lsFieldCur = new ArrayList<Field>();
			for (var field : clsCur.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
					continue;
				}
				field.setAccessible(true);
				lsFieldCur.add(field);
			}
			lsField.addAll(0, lsFieldCur);
		}
		return lsField;
	}

	public static List<String> getLsKey(@NonNull Class<?> cls) {
		return getLsField(cls).stream().map(field -> field.getName()).collect(Collectors.toList());
	}

	public static Object get(@NonNull Object obj, @NonNull Field field) {
		try {
			return field.get(obj);
		}
		catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		}
	}

	public static void set(@NonNull Object obj, @NonNull Field field, Object value) {
		try {
			field.set(obj, value);
		}
		catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		}
	}
}
