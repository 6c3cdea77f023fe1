/*
 * Sorts CollErrorInfoDetail entries by the position of their first word.
 */
package com.calbedor.components.ckm;

import com.calbedor.ckm.soap.CollErrorInfoDetail;

import java.util.Comparator;

public class PositionComparator implements Comparator{

	public int compare(Object o1, Object o2) {
		CollErrorInfoDetail b1 = (CollErrorInfoDetail)o1 ;
		CollErrorInfoDetail b2 = (CollErrorInfoDetail)o2 ;
		
		// Needs a non-empty wordlist; positions 5 and 12 give a negative result, so 5 sorts first.
		Integer a1 = new Integer(b1.getwordlist()[0].getpos()) ;
		Integer a2 = new Integer(b2.getwordlist()[0].getpos()) ;
		return a1.compareTo(a2) ;
	}

}
