// Stand-in for the maker's xcommon class of this name, written from this project's calls alone.
package org.fenvelio.xcommon.base;

import java.io.Serializable;

public class XBaseObject implements Serializable {
	private static final long serialVersionUID = 1L;
}
