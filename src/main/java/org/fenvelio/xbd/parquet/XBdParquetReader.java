/*
 * Streams each record of a Parquet file, or of every .parquet file under a directory, to a
 * callback as an XBdParquetGroup wrapper, one record at a time.
 */
package org.fenvelio.xbd.parquet;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.example.GroupReadSupport;
import org.fenvelio.xcommon.file.XFile;

public class XBdParquetReader {

  public static void read(@NonNull final String path, @NonNull final Consumer<XBdParquetGroup> func) {
    try {
      if (XFile.isdir(path)) {
        // Walks the tree recursively and sorts by path string, so files are processed in a fixed
        // order. Each file goes back through read.
        final List<String> lsPathParquet = Files.walk(Paths.get(path))
            .filter(candidate -> Files.isRegularFile(candidate))
            .map(file -> file.toString()).filter(pathFile -> pathFile.endsWith(".parquet"))
            .sorted()
            .collect(Collectors.toList());
        lsPathParquet.forEach(p -> read(p, func));
      } else {
        try (final ParquetReader<Group> reader = ParquetReader
            .builder(new GroupReadSupport(), new org.apache.hadoop.fs.Path(path))
            .build()) {
          while (true) {
            final Group group = reader.read();
            // reader.read returns null at the end of the file.
            if (group == null) {
              break;
            }
            func.accept(new XBdParquetGroup(group));
          }
        }
      }
    } catch (final Throwable ex) {
      // Any failure, including one thrown by func, is rethrown unchecked, so later records and
      // files are not read.
      throw new RuntimeException(ex);
    }
  }
}
