// Stand-in for com.calbedor.ckm.soap.RevHold, the similarity-search parameters of the CKM SOAP client; own code.
package com.calbedor.ckm.soap;

/**
 * Parameters of a similarity search: the most hits to return (0 or less: no limit) and the lowest
 * similarity (0..1) a hit must reach.
 */
public class RevHold
{
	private int m_nMaxNum;

	private float m_fThreshold;

	public RevHold(int _nMaxNum, float _fThreshold)
	{
		m_nMaxNum = _nMaxNum;
		m_fThreshold = _fThreshold;
	}

	public int getmaxnum()
	{
		return m_nMaxNum;
	}

	public float getthreshold()
	{
		return m_fThreshold;
	}
}
