// Stand-in for the maker's xcommon class of this name, written from this project's calls alone.
package org.fenvelio.xcommon.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import lombok.NonNull;

public class XFile {

	public static boolean isdir(@NonNull String path) {
		return Files.isDirectory(Paths.get(path));
	}

	// The parent folder of path; for a bare file name, the current folder
	public static String dirname(@NonNull String path) {
		var parent = Paths.get(path).getParent();
		return parent == null ? "." : parent.toString();
	}

	// Makes path and any missing parents; no error when it exists
	public static void mkdir(@NonNull String path) {
		try {
			Files.createDirectories(Paths.get(path));
		}
		catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}
}
