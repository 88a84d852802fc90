/*
 * Orders record maps by their "_id" parsed as an integer, so "10" sorts after "9"; an id that is
 * missing or not a number throws.
 */
package it.bridelin.offline.common.util;

import java.util.Comparator;
import java.util.TreeMap;

final class IdComparator implements Comparator {
	@Override
	public int compare(Object a, Object b) {
		TreeMap<String, String> first=(TreeMap<String, String>)a;
		TreeMap<String, String> second=(TreeMap<String, String>)b;
		
		Integer firstId=new Integer(first.get("_id"));
		Integer secondId=new Integer(second.get("_id"));
		
		return firstId.compareTo(secondId);
	}
}
