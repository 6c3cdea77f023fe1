// Stand-in for com.calbedor.bbs.plad.upload.RFC1867ServletRequest, a request wrapper that parses a multipart (RFC 1867) upload; own code on commons-fileupload.
package com.calbedor.bbs.plad.upload;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Wraps a multipart (RFC 1867) request: parses the body once (large parts go to the given
 * temporary folder), answers getParameter from the form fields (then from the query string) and
 * gives the file parts by field name.
 */
public class RFC1867ServletRequest extends HttpServletRequestWrapper
{
	private Map<String, List<String>> m_mFields = new LinkedHashMap<String, List<String>>();

	private Map<String, RFC1867FormPart> m_mParts = new HashMap<String, RFC1867FormPart>();

	public RFC1867ServletRequest(HttpServletRequest _request, String _sTempPath) throws IOException
	{
		super(_request);
		if (!ServletFileUpload.isMultipartContent(_request))
			return;
		String sEncoding = RFC1867InputStream.POST_ENCODING;
		DiskFileItemFactory oFactory = new DiskFileItemFactory();
		if (_sTempPath != null && _sTempPath.length() > 0)
		{
			File oTemp = new File(_sTempPath);
			if (!oTemp.exists())
				oTemp.mkdirs();
			oFactory.setRepository(oTemp);
		}
		ServletFileUpload oUpload = new ServletFileUpload(oFactory);
		if (sEncoding != null)
			oUpload.setHeaderEncoding(sEncoding);
		List<FileItem> listItems;
		try
		{
			listItems = oUpload.parseRequest(_request);
		}
		catch (FileUploadException ex)
		{
			throw new IOException("cannot parse the multipart request: " + ex.getMessage(), ex);
		}
		for (FileItem oItem : listItems)
		{
			if (oItem.isFormField())
			{
				String sValue;
				try
				{
					sValue = sEncoding == null ? oItem.getString() : oItem.getString(sEncoding);
				}
				catch (UnsupportedEncodingException ex)
				{
					sValue = oItem.getString();
				}
				List<String> listValues = m_mFields.get(oItem.getFieldName());
				if (listValues == null)
				{
					listValues = new ArrayList<String>();
					m_mFields.put(oItem.getFieldName(), listValues);
				}
				listValues.add(sValue);
			}
			else if (!m_mParts.containsKey(oItem.getFieldName()))
			{
				m_mParts.put(oItem.getFieldName(), new RFC1867FormPart(oItem));
			}
		}
	}

	/**
	 * @return the file part of the field, null when the request holds none
	 */
	public RFC1867FormPart getFormPart(String _sName)
	{
		return m_mParts.get(_sName);
	}

	public String getParameter(String _sName)
	{
		List<String> listValues = m_mFields.get(_sName);
		if (listValues != null && !listValues.isEmpty())
			return listValues.get(0);
		return super.getParameter(_sName);
	}

	public String[] getParameterValues(String _sName)
	{
		List<String> listValues = m_mFields.get(_sName);
		if (listValues != null)
			return listValues.toArray(new String[listValues.size()]);
		return super.getParameterValues(_sName);
	}

	public Enumeration<String> getParameterNames()
	{
		List<String> listNames = new ArrayList<String>(m_mFields.keySet());
		for (Enumeration<String> e = super.getParameterNames(); e.hasMoreElements();)
		{
			String sName = e.nextElement();
			if (!m_mFields.containsKey(sName))
				listNames.add(sName);
		}
		return Collections.enumeration(listNames);
	}

	public Map<String, String[]> getParameterMap()
	{
		Map<String, String[]> mResult = new LinkedHashMap<String, String[]>(super.getParameterMap());
		for (Iterator<Map.Entry<String, List<String>>> it = m_mFields.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<String, List<String>> oEntry = it.next();
			mResult.put(oEntry.getKey(), oEntry.getValue().toArray(new String[oEntry.getValue().size()]));
		}
		return mResult;
	}
}
