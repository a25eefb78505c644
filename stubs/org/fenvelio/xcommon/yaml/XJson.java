// Stand-in for the maker's xcommon class of this name, written from this project's calls alone.
package org.fenvelio.xcommon.yaml;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.NonNull;

public class XJson {
	static final ObjectMapper mapper = new ObjectMapper();

	public static <T> T fromStr(@NonNull String str, @NonNull Class<T> cls) {
		try {
			return mapper.readValue(str, cls);
		}
		catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
