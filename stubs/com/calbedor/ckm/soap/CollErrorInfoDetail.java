// Stand-in for com.calbedor.ckm.soap.CollErrorInfoDetail, one finding of the text check of the CKM SOAP client; own code.
package com.calbedor.ckm.soap;

/**
 * One finding of a text check: where it is (character offset), the text found, what is suggested
 * instead, and a short description of the kind of error.
 */
public class CollErrorInfoDetail
{
	private int m_nPos;

	private String m_sError;

	private String m_sSuggest;

	private String m_sDesc;

	public CollErrorInfoDetail(int _nPos, String _sError, String _sSuggest, String _sDesc)
	{
		m_nPos = _nPos;
		m_sError = _sError;
		m_sSuggest = _sSuggest;
		m_sDesc = _sDesc;
	}

	public int getpos()
	{
		return m_nPos;
	}

	public String geterror()
	{
		return m_sError;
	}

	public String getsuggest()
	{
		return m_sSuggest;
	}

	public String getdesc()
	{
		return m_sDesc;
	}

	/**
	 * The words of the finding; the stand-in finds one stretch of text per finding, so the list
	 * holds that one word at the finding's position.
	 */
	public CollWordInfo[] getwordlist()
	{
		return new CollWordInfo[] { new CollWordInfo(m_nPos, m_sError) };
	}
}
