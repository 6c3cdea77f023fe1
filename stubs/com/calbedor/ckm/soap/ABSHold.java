// Stand-in for com.calbedor.ckm.soap.ABSHold, the abstract/keyword request parameters of the CKM SOAP client; own code.
package com.calbedor.ckm.soap;

/**
 * Parameters of an abstract and keyword extraction: how many keywords, and how long the abstract
 * is as a percentage of the text.
 */
public class ABSHold
{
	private int m_nKeywordNum;

	private int m_nAbsLenPercent;

	public ABSHold(int _nKeywordNum, int _nAbsLenPercent)
	{
		m_nKeywordNum = _nKeywordNum;
		m_nAbsLenPercent = _nAbsLenPercent;
	}

	public int getkeywordnum()
	{
		return m_nKeywordNum;
	}

	public int getabslenpercent()
	{
		return m_nAbsLenPercent;
	}
}
