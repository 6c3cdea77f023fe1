/*
 * Stand-in for com.eprobiti.trs.TRSHitPoint of the client library of a full-text search server,
 * which no registry serves: one hit of a search term in a field's text, as byte offsets.
 */
package com.eprobiti.trs;

public class TRSHitPoint {
	/** byte offset of the hit in the text */
	public int iStart;

	/** byte length of the hit */
	public int iLength;

	/** blank bytes that follow the hit and belong to it */
	public int iBlank;

	public TRSHitPoint() {
	}

	public TRSHitPoint(int _iStart, int _iLength, int _iBlank) {
		iStart = _iStart;
		iLength = _iLength;
		iBlank = _iBlank;
	}
}
