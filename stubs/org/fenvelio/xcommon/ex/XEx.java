// Stand-in for the maker's xcommon class of this name, written from this project's calls alone.
package org.fenvelio.xcommon.ex;

public class XEx {

	public static RuntimeException createClassInvalid(Class<?> cls) {
		return new IllegalArgumentException("class invalid: " + cls.getName());
	}
}
