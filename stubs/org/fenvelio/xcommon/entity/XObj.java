// Stand-in for the maker's xcommon class of this name, written from this project's calls alone.
package org.fenvelio.xcommon.entity;

import java.util.LinkedHashMap;

// A map from String keys to values that keeps insertion order
public class XObj extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
