// Stand-in for com.calbedor.ckm.soap.RuleCATField, a named field given to rule classification by the CKM SOAP client; own code.
package com.calbedor.ckm.soap;

/**
 * A named text field classified together with the main text.
 */
public class RuleCATField
{
	private String m_sName;

	private String m_sValue;

	public RuleCATField(String _sName, String _sValue)
	{
		m_sName = _sName;
		m_sValue = _sValue;
	}

	public String getname()
	{
		return m_sName;
	}

	public String getvalue()
	{
		return m_sValue;
	}
}
