package net.pelvetor.lucene.tools;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders terms by their count in the given map, highest first;
 * equal counts are ordered by the term itself.
 */
class ValueComparator implements Comparator<String> {

	final Map<String, Integer> base;

	ValueComparator(Map<String, Integer> base) {
		this.base = base;
	}

	@Override
	public int compare(String a, String b) {
		// A term missing from base gives a null count, and the comparison then throws
		// NullPointerException.
		int byCount = base.get(b).compareTo(base.get(a));
		return byCount != 0 ? byCount : a.compareTo(b);
	}
}
