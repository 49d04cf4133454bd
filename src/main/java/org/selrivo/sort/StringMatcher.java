package org.selrivo.sort;

/** Letter matching of the A-Z index: true when value holds keyword, case aside. */
public class StringMatcher {

	public static boolean match(String value, String keyword) {
		// Null on either side never matches; an empty keyword matches every non-null value.
		if (value == null || keyword == null) return false;
		return value.toUpperCase().contains(keyword.toUpperCase());
	}
}
