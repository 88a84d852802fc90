package it.bridelin.offline.common.util;

import java.util.Comparator;
import java.util.TreeMap;

final class IdComparator implements Comparator {
	@Override
	public int compare(Object a, Object b) {
		TreeMap<String, String> ma=(TreeMap<String, String>)a;
		TreeMap<String, String> mb=(TreeMap<String, String>)b;
		
		Integer ia=new Integer(ma.get("_id"));
		Integer ib=new Integer(mb.get("_id"));
		
		return ia.compareTo(ib);
	}
}
