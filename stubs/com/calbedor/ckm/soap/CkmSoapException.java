// Stand-in for com.calbedor.ckm.soap.CkmSoapException, the error of the SOAP client of the maker's text-knowledge (CKM) server; own code.
package com.calbedor.ckm.soap;

/**
 * Error raised by {@link TrsCkmSoapClient} when a call cannot be served.
 */
public class CkmSoapException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CkmSoapException(String _sMessage)
	{
		super(_sMessage);
	}

	public CkmSoapException(String _sMessage, Throwable _cause)
	{
		super(_sMessage, _cause);
	}
}
