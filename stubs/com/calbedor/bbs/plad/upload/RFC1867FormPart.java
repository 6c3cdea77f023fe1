// Stand-in for com.calbedor.bbs.plad.upload.RFC1867FormPart, one part of a multipart (RFC 1867) upload; own code on commons-fileupload.
package com.calbedor.bbs.plad.upload;

import java.io.File;
import java.io.IOException;

import org.apache.commons.fileupload.FileItem;

/**
 * One file part of a multipart upload: the file name the browser sent, its size, its type (the
 * extension of the file name) and writing its content to a file.
 */
public class RFC1867FormPart
{
	private FileItem m_oItem;

	RFC1867FormPart(FileItem _oItem)
	{
		m_oItem = _oItem;
	}

	/**
	 * @return the file name as the client sent it (may hold a client path)
	 */
	public String getFileName()
	{
		String sName = m_oItem.getName();
		return sName == null ? "" : sName;
	}

	/**
	 * @return the size of the content in bytes
	 */
	public long getSize()
	{
		return m_oItem.getSize();
	}

	/**
	 * @return the extension of the file name, lower case, without the dot ("" without one)
	 */
	public String getFileType()
	{
		String sName = getFileName();
		int nSlash = Math.max(sName.lastIndexOf('/'), sName.lastIndexOf('\\'));
		sName = sName.substring(nSlash + 1);
		int nDot = sName.lastIndexOf('.');
		return nDot < 0 ? "" : sName.substring(nDot + 1).toLowerCase();
	}

	/**
	 * Writes the content to a file (its folder is made when missing).
	 */
	public void writeTo(File _file) throws IOException
	{
		File oParent = _file.getAbsoluteFile().getParentFile();
		if (oParent != null && !oParent.exists())
			oParent.mkdirs();
		try
		{
			m_oItem.write(_file);
		}
		catch (IOException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new IOException("cannot write the uploaded file to " + _file, ex);
		}
	}
}
