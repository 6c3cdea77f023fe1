// Stand-in for com.calbedor.ckm.soap.RevDetail, one hit of a similarity search of the CKM SOAP client; own code.
package com.calbedor.ckm.soap;

/**
 * One hit of a similarity search: the id the text was indexed under and its similarity (0..1).
 */
public class RevDetail
{
	private String m_sId;

	private float m_fSimilarity;

	public RevDetail(String _sId, float _fSimilarity)
	{
		m_sId = _sId;
		m_fSimilarity = _fSimilarity;
	}

	public String getid()
	{
		return m_sId;
	}

	public float getsimv()
	{
		return m_fSimilarity;
	}
}
