// Stand-in for com.calbedor.ckm.soap.ABSResult, the abstract/keyword answer of the CKM SOAP client; own code.
package com.calbedor.ckm.soap;

/**
 * Result of an abstract and keyword extraction: the abstract, and the keywords separated by ';'.
 */
public class ABSResult
{
	private String m_sAbs;

	private String m_sWordList;

	public ABSResult(String _sAbs, String _sWordList)
	{
		m_sAbs = _sAbs;
		m_sWordList = _sWordList;
	}

	public String getabs()
	{
		return m_sAbs;
	}

	public String getwordlist()
	{
		return m_sWordList;
	}
}
