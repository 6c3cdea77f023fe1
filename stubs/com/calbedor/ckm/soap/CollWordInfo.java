// Stand-in for com.calbedor.ckm.soap.CollWordInfo, one word of a text-check finding of the CKM SOAP client; own code.
package com.calbedor.ckm.soap;

/**
 * One word of a text-check finding: the word and its position (character offset) in the checked text.
 */
public class CollWordInfo
{
	private int m_nPos;

	private String m_sWord;

	public CollWordInfo(int _nPos, String _sWord)
	{
		m_nPos = _nPos;
		m_sWord = _sWord;
	}

	public int getpos()
	{
		return m_nPos;
	}

	public String getword()
	{
		return m_sWord;
	}
}
