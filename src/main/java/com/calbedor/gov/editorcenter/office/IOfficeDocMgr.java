/*
 * Contract for turning a stored office file, given by its name, into an HTML result string.
 */
package com.calbedor.gov.editorcenter.office;

public interface IOfficeDocMgr
{
	public String createHTMLFromOffice(String sOfficeFile) throws Exception;
}
