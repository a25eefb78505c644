/*
 * Adapts one already open Hadoop output stream to Parquet's OutputFile, so a Parquet writer can
 * write into it. Each stream that create returns forwards position, writes, flush and close to
 * that same stream.
 */
package org.fenvelio.xbd.parquet;

import java.io.IOException;

import lombok.NonNull;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.parquet.io.OutputFile;
import org.apache.parquet.io.PositionOutputStream;

// A Parquet OutputFile over an already open Hadoop output stream
public class StreamOutputFile implements OutputFile {
	FSDataOutputStream stream;

	public StreamOutputFile(@NonNull FSDataOutputStream stream) {
		this.stream = stream;
	}

	@Override
	public PositionOutputStream create(long blockSizeHint) {
		return new PositionOutputStream() {
			@Override
			public long getPos() {
				return StreamOutputFile.this.stream.getPos();
			}

			@Override
			public void write(int b) throws IOException {
				StreamOutputFile.this.stream.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				StreamOutputFile.this.stream.write(b, off, len);
			}

			@Override
			public void flush() throws IOException {
				StreamOutputFile.this.stream.flush();
			}

			@Override
			public void close() throws IOException {
				// Closing the wrapper closes the shared stream, so any wrapper created after that
				// writes to a closed stream.
				StreamOutputFile.this.stream.close();
			}
		};
	}

	@Override
	public PositionOutputStream createOrOverwrite(long blockSizeHint) {
		// Opens nothing of its own, so nothing is truncated here; it returns the same kind of
		// wrapper as create.
		return this.create(blockSizeHint);
	}

	@Override
	public boolean supportsBlockSize() {
		// blockSizeHint is ignored in both create methods, and 0 is reported as the default block
		// size.
		return false;
	}

	@Override
	public long defaultBlockSize() {
		return 0;
	}
}
