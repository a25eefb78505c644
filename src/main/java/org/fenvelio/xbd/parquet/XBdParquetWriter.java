/*
 * Writes objects as rows of a Snappy-compressed Parquet file at a local path, using the Avro
 * schema built by an XBdParquetSchema. The constructor ends the schema record, notes its field
 * names, creates the parent directory and opens the file, overwriting it. Each write call turns
 * one XObj or plain object into one record. It renames keys with the schema's convert function and
 * drops keys that the schema lacks. close must be called to finish the file.
 */
package org.fenvelio.xbd.parquet;

import java.io.FileOutputStream;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.parquet.avro.AvroParquetWriter;
import org.apache.parquet.hadoop.ParquetFileWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.fenvelio.xcommon.base.XBaseObject;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.reflect.XReflect;

public class XBdParquetWriter extends XBaseObject implements AutoCloseable {

    private static final long serialVersionUID = 1L;

    String path;
    XBdParquetSchema schema;
    /**
     * The transient fields hold the open writer and the values derived from the schema; only init
     * sets them.
     */
    transient Schema schemaInner;
    transient Set<String> setKey;
    transient ParquetWriter<GenericData.Record> writer;
    transient Function<String, String> convert;

    public XBdParquetWriter(@NonNull String path, @NonNull XBdParquetSchema schema) {
        this.init(path, schema);
    }

    void init(@NonNull String path, @NonNull XBdParquetSchema schema) {
        try {
            this.path = path;
            this.schema = schema;
            var pathDirParent = XFile.dirname(path);
            // Ends the record on the schema's shared assembler, so fields added to that schema
            // afterwards are not part of this file.
            this.schemaInner = schema.getAssembler().endRecord();
            // Field names after convert, used to drop source keys that have no field.
            this.setKey = this.schemaInner.getFields().stream().map(field -> field.name()).collect(Collectors.toSet());
            this.convert = schema.getConvert();
            XFile.mkdir(pathDirParent);
            // Opens the local file directly through FileOutputStream, which creates or truncates
            // it.
            var streamFile = new StreamOutputFile(new FSDataOutputStream(new FileOutputStream(path), null));
            this.writer = AvroParquetWriter
                    .<GenericData.Record>builder(streamFile)
                    .withSchema(this.schemaInner)
                    .withConf(new Configuration())
                    .withCompressionCodec(CompressionCodecName.SNAPPY)
                    .withWriteMode(ParquetFileWriter.Mode.OVERWRITE)
                    .build();
        }
        catch (Throwable ex) {
            // Any failure, including checked I/O errors, is rethrown unchecked, so callers declare
            // nothing.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Applies the same convert as the schema, so renamed keys match: with upper-casing, key "id"
     * maps to field "ID".
     */
    void write(@NonNull GenericData.Record record, @NonNull String key, Object value) {
        if (this.convert != null) {
            key = this.convert.apply(key);
        }
        // Keys the schema lacks are skipped, so put is only called for known fields.
        if (this.setKey.contains(key)) {
            record.put(key, value);
        }
    }

    public XBdParquetWriter write(@NonNull Object obj) {
        try {
            // A new record starts with every field null, which the optional fields accept, so keys
            // that are absent are written as null.
            var record = new GenericData.Record(this.schemaInner);
            if (obj instanceof XObj) {
                ((XObj) obj).entrySet().forEach(entry -> {
                    var key = entry.getKey().toString();
                    var value = entry.getValue();
                    this.write(record, key, value);
                });
            }
            else {
                XReflect.getLsField(obj.getClass()).forEach(field -> {
                    var key = field.getName();
                    var value = XReflect.get(obj, field);
                    this.write(record, key, value);
                });
            }
            this.writer.write(record);
            return this;
        }
        catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void close() {
        try {
            // Closing writes the Parquet footer; until then the file is incomplete.
            this.writer.close();
        }
        catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    public String getPath() {
        return this.path;
    }

    public XBdParquetSchema getSchema() {
        return this.schema;
    }
}
