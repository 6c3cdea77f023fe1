/*
 * Orders SimpleDoc entries by _reltime ascending, for re-sorting related documents by release
 * time.
 */
package com.calbedor.components.wcm.publish.tagparser;

import java.util.Comparator;

/**
 * 只用于根据相关时间重排序的轻量级对象比较器，从小到大
 * 
 */
class SimpleDocComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		SimpleDoc doc0 = (SimpleDoc)o1;
		SimpleDoc doc1 = (SimpleDoc)o2;
		// Zero _reltime sorts before every nonzero value, even negative ones.
		if(doc0._reltime==0 && doc1._reltime==0) return 0;
		if(doc1._reltime==0) return 1;
		if(doc0._reltime==0) return -1;
		long l = doc0._reltime - doc1._reltime;
		if( l>0 ) return 1;
		if( l==0 ) return 0;
		return -1;
	}

}
