/*
 * Builds an Avro record schema named "record", with every field optional, for the Parquet writer.
 * Fields come either from addSchema, which reads the keys and values of an XObj or the fields of a
 * class, or from the typed add methods. Every route ends in one call on the shared FieldAssembler.
 * The optional convert function renames each name before it becomes a field, and the writer
 * applies the same function to incoming keys so the names line up. The writer ends the record with
 * endRecord when it is built, so all fields must be added before then.
 */
package org.fenvelio.xbd.parquet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.NonNull;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.fenvelio.xcommon.cls.XCls;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.ex.XEx;
import org.fenvelio.xcommon.reflect.XReflect;

public class XBdParquetSchema {
	/**
	 * Collects fields in the order they are added; the writer later finishes it into the record
	 * schema.
	 */
	SchemaBuilder.FieldAssembler<Schema> assembler;
	/**
	 * Maps a source name to its schema field name; null leaves names unchanged.
	 */
	Function<String, String> convert;

	public XBdParquetSchema() {
		this.init(null);
	}

	public XBdParquetSchema(Function<String, String> convert) {
		this.init(convert);
	}

	void init(Function<String, String> convert) {
		this.convert = convert;
		// Each instance starts its own empty record, so fields never carry over between schemas.
		this.assembler = SchemaBuilder.builder().record("record").fields();
	}

	public XBdParquetSchema addSchema(@NonNull Object schema) {
		return this.addSchema(schema, null);
	}

	/**
	 * setKey limits which source names become fields. It is matched against names before convert
	 * is applied: with a lowercasing convert, "Id" must appear in setKey, and the field is then
	 * named "id".
	 */
	public XBdParquetSchema addSchema(@NonNull Object schema, Set<String> setKey) {
		if (schema instanceof XObj) {
			var obj = (XObj) schema;
			var setKeyFinal = new HashSet<String>();
			// With no setKey, every key of the object is taken.
			if (setKey == null) {
				obj.keySet().forEach(k -> setKeyFinal.add(k.toString()));
			}
			else {
				setKeyFinal.addAll(setKey);
			}
			obj.entrySet().forEach(entry -> {
				var key = entry.getKey().toString();
				var value = entry.getValue();
				// A null value gives no class to derive a type from, so that key adds no field
				// even if it is in setKey.
				if (value == null) {
					return;
				}
				var clsValue = value.getClass();
				Class<?> clsEle = null;
				if (value instanceof Collection) {
					// add needs the element class of a collection to choose the array item type.
					clsEle = XCls.getClassEle(value);
				}
				var nameField = key;
				if (setKeyFinal.contains(nameField)) {
					if (this.convert != null) {
						nameField = this.convert.apply(nameField);
					}
					this.add(nameField, clsValue, clsEle);
				}
			});
		}
		else {
			var cls = XCls.getClassIfNot(schema);
			// With no setKey, the names come from XReflect.getLsKey rather than from every
			// reflected field.
			Set<String> setKeyFinal = setKey == null ? new HashSet<>(XReflect.getLsKey(cls)) : setKey;
			XReflect.getLsField(cls).forEach(field -> {
				var nameField = field.getName();
				if (setKeyFinal.contains(nameField)) {
					if (this.convert != null) {
						nameField = this.convert.apply(nameField);
					}
					var clsField = field.getType();
					Class<?> clsEle = null;
					if (XCls.is(clsField, Collection.class)) {
						// Element class is read from the field's declaration, not from a value.
						clsEle = XCls.getClassEle(field);
					}
					this.add(nameField, clsField, clsEle);
				}
			});
		}
		return this;
	}

	public XBdParquetSchema add(@NonNull String name, @NonNull Class<?> cls) {
		return this.add(name, cls, null);
	}

	/**
	 * The checks run in order: String first, then the scalar kinds, then primitive arrays, then
	 * collections by element class. byte[] becomes a single bytes field rather than an array. A
	 * Collection whose element class is not String, int, long, float or double, or any other
	 * class, reaches the exception before any field is added.
	 */
	public XBdParquetSchema add(@NonNull String name, @NonNull Class<?> cls, Class<?> clsEle) {
		if (XCls.is(cls, String.class)) {
			return this.addStr(name);
		}
		else if (XCls.isInt(cls)) {
			return this.addInt(name);
		}
		else if (XCls.isLong(cls)) {
			return this.addLong(name);
		}
		else if (XCls.isFloat(cls)) {
			return this.addFloat(name);
		}
		else if (XCls.isDouble(cls)) {
			return this.addDouble(name);
		}
		else if (XCls.isBool(cls)) {
			return this.addBool(name);
		}
		else if (XCls.is(cls, byte[].class)) {
			return this.addArrByte(name);
		}
		else if (XCls.is(cls, int[].class)) {
			return this.addArrInt(name);
		}
		else if (XCls.is(cls, long[].class)) {
			return this.addArrLong(name);
		}
		else if (XCls.is(cls, float[].class)) {
			return this.addArrFloat(name);
		}
		else if (XCls.is(cls, double[].class)) {
			return this.addArrDouble(name);
		}
		else if (XCls.is(cls, Collection.class)) {
			if (XCls.is(clsEle, String.class)) {
				return this.addArrStr(name);
			}
			else if (XCls.isInt(clsEle)) {
				return this.addArrInt(name);
			}
			else if (XCls.isLong(clsEle)) {
				return this.addArrLong(name);
			}
			else if (XCls.isFloat(clsEle)) {
				return this.addArrFloat(name);
			}
			else if (XCls.isDouble(clsEle)) {
				return this.addArrDouble(name);
			}
		}
		throw XEx.createClassInvalid(cls);
	}

	public XBdParquetSchema addStr(@NonNull String name) {
		// Optional means a union with null, so records may leave this field unset.
		this.assembler.optionalString(name);
		return this;
	}

	public XBdParquetSchema addInt(@NonNull String name) {
		this.assembler.optionalInt(name);
		return this;
	}

	public XBdParquetSchema addLong(@NonNull String name) {
		this.assembler.optionalLong(name);
		return this;
	}

	public XBdParquetSchema addFloat(@NonNull String name) {
		this.assembler.optionalFloat(name);
		return this;
	}

	public XBdParquetSchema addDouble(@NonNull String name) {
		this.assembler.optionalDouble(name);
		return this;
	}

	public XBdParquetSchema addBool(@NonNull String name) {
		this.assembler.optionalBoolean(name);
		return this;
	}

	public XBdParquetSchema addArrByte(@NonNull String name) {
		this.assembler.optionalBytes(name);
		return this;
	}

	// Adds an optional array field; func picks the item type, which completes the field
	XBdParquetSchema addArr(@NonNull String name,
			Consumer<SchemaBuilder.BaseTypeBuilder<SchemaBuilder.FieldAssembler<Schema>>> func) {
		// optional() wraps the array in a union with null; the item type set by func completes the
		// field and returns to the assembler.
		func.accept(this.assembler.name(name).type().optional().array().items());
		return this;
	}

	public XBdParquetSchema addArrStr(@NonNull String name) {
		this.addArr(name, type -> {
			type.stringType();
		});
		return this;
	}

	public XBdParquetSchema addArrInt(@NonNull String name) {
		this.addArr(name, type -> {
			type.intType();
		});
		return this;
	}

	public XBdParquetSchema addArrLong(@NonNull String name) {
		this.addArr(name, type -> {
			type.longType();
		});
		return this;
	}

	public XBdParquetSchema addArrFloat(@NonNull String name) {
		this.addArr(name, type -> {
			type.floatType();
		});
		return this;
	}

	public XBdParquetSchema addArrDouble(@NonNull String name) {
		this.addArr(name, type -> {
			type.doubleType();
		});
		return this;
	}

	/**
	 * add has no branch that reaches this method, so boolean arrays need a direct call.
	 */
	public XBdParquetSchema addArrBool(@NonNull String name) {
		this.addArr(name, type -> {
			type.booleanType();
		});
		return this;
	}

	/**
	 * Package-private; the writer in this package uses it to end the record.
	 */
	SchemaBuilder.FieldAssembler<Schema> getAssembler() {
		return this.assembler;
	}

	public Function<String, String> getConvert() {
		return this.convert;
	}
}
