/*
 * Builds JavaScript call strings for document action buttons from a document id and an optional
 * channel id, and returns an empty string for a null document. The edit, transmit, submit and
 * resubmit builders close the window and store the call as a quoted string in window.parent.a at
 * position length-3. The delete, backup and reply builders return the call directly. When there is
 * no channel, edit and delete leave out the channel argument, while transmit and the two backup
 * calls pass 0.
 */
package com.calbedor.components.wcm.wcmx.jsp;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;

public class DocOperDefine
{
	public static String getEditFunc(Document doc, Channel chnl)
	{
		if (doc == null)
			return "";

		String sRet = "window.close();";
		// For example, document 15 with no channel gives
		// window.close();window.parent.a[window.parent.a.length-3]='editDoc(15);';
		if (chnl == null)
			sRet += "window.parent.a[window.parent.a.length-3]='" + "editDoc("+ doc.getId() + ");" + "';";
		else
			sRet += "window.parent.a[window.parent.a.length-3]='" + "editDoc("+ doc.getId() + "," +chnl.getId() + ");" + "';";
		return sRet;
	}

	public static String getDelFunc(Document doc, Channel chnl)
	{
		if (doc == null)
			return "";

		if (chnl == null)
			return ("delDocOnDlg(" + doc.getId() + ");");
		else
			return ("delDocOnDlg(" + doc.getId() + "," +chnl.getId() + ");");
	}

	public static String getTransmitFunc(Document doc, Channel chnl)
	{
		if (doc == null)
			return "";

		String sRet = "window.close();";
		// Two calls go into the same slot, so document 7 in channel 3 stores
		// 'setDocChecked(7);transmitDoc(1,7,3);'.
		sRet += "window.parent.a[window.parent.a.length-3]='setDocChecked("+ doc.getId() + ");"
				+"transmitDoc(1," + doc.getId() + ","+ ((chnl == null) ? 0 : chnl.getId()) + ");" 
				+ "';"; 
		return sRet;
	}

	public static String getShowBakFunc(Document doc, Channel chnl)
	{
		if (doc == null)
			return "";
		else
			return ("ShowBackupDlg("+ doc.getId() + "," 
									+ ((chnl == null) ? 0 : chnl.getId()) + ");");
	}

	public static String getSaveBakFunc(Document doc, Channel chnl)
	{
		if (doc == null)
			return "";
		else
			return ("SaveDocBak("+ doc.getId() + "," 
								 + ((chnl == null) ? 0 : chnl.getId()) + ");");
	}

	public static String getReplyFunc(Document doc)
	{
		if (doc == null)
			return "";
		else
			return ("replyDoc(" + doc.getId() + ");");
	}

	public static String getSubmitFunc(Document doc)
	{
		if (doc == null)
			return "";
		String sRet = "window.close();"; 		
		sRet += "window.parent.a[window.parent.a.length-3]='" + "submitDocToChnl("+ doc.getId() + ");" + "';";
		return sRet;
	}
	
	public static String getSubmitAgainFunc(Document doc)
	{
		if (doc == null) {
			return "";
		}
		String sRet = "window.close();";
		sRet += "window.parent.a[window.parent.a.length-3]='" + "postAgainById("+ doc.getId() + ");" + "';";
		return sRet;
	}
}
