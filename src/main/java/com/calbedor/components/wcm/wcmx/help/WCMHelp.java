/*
 * Persistent help entry stored in table WCMHELP under id column WCMHELPID, exposing title,
 * keywords, JSP path, a CONTENT text column and an HTML body through the CMSObj property methods.
 * isValid requires an HTML body and writes it back through HTMLContent.saveHtmlContent, and it
 * rejects an object with no changes. insert saves only new objects that have changes. The static
 * finders wrap the generic BaseObj lookups and cast the result to WCMHelp.
 */
package com.calbedor.components.wcm.wcmx.help;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.HTMLContent;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.database.CDBText;

public class WCMHelp extends CMSObj
{

	/**
	 * This is the type code returned by getWCMType.
	 */
	public static final int OBJ_TYPE = 1458815411;

	public static final String DB_TABLE_NAME = "WCMHELP";//WCMHelp
	
	public static final String DB_ID_NAME = "WCMHELPID";
	
	/**
	 * Holds the HTMLContent built by the latest getHtml call and is replaced on every call.
	 */
	private HTMLContent m_oHTMLContent = null;

	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}

	public int getWCMType()
	{
		return OBJ_TYPE;
	}

	/**
	 * 获取jsp路径
	 * @return
	 */
	public String getJspUrl()
	{
		return getPropertyAsString("JSPURL");
	}

	public boolean setJspUrl(String strJspUrl) throws WCMException
	{
		return setProperty("JSPURL", strJspUrl);
	}

    /**
     * 获取内容
     * @return
     */
	public String getContent()
	{
		// CONTENT is stored as a CDBText, so a missing property yields null rather than an empty
		// string.
		CDBText txtContent = (CDBText)getProperty("CONTENT");
		if (txtContent == null)
			return null;
		else
			return txtContent.getText();
	}

	/**
	 * 设置内容
	 * @param content
	 * @return
	 * @throws WCMException
	 */
	public boolean setContent(String content) throws WCMException
	{
		// The text is wrapped in a CDBText built with the database type code from the DB manager,
		// which is the form getContent unwraps.
		return setProperty("CONTENT",
				new CDBText(getDBManager().getDBTypeAsInt(), content));
	}

	/**
	 * 获取关键词、设置关键词
	 */
	public String getKeywords()
	{
		return getPropertyAsString("KEYWORDS");
	}

	public boolean setKeywords(String keywords) throws WCMException
	{
		return setProperty("KEYWORDS", keywords);
	}

	public String getTitle()
	{
		return getPropertyAsString("TITLE");
	}

	public boolean setTitle(String title) throws WCMException
	{
		return setProperty("TITLE", title);
	}

	public String getHtml() throws WCMException
	{
		// The stored HTML property is parsed again on each call, with null passed to
		// parseHTMLContent.
		m_oHTMLContent = new HTMLContent(getPropertyAsString("HTML"));
		return m_oHTMLContent.parseHTMLContent(null);
	}

	public boolean setHtml(String html) throws WCMException
	{
		return setTextProperty("HTML", html);
	}

	public boolean isValid() throws WCMException
	{
		// A new object only needs some HTML value, while an edited object is checked on its
		// pending new HTML value.
		if (isAddMode())
		{
			Object oHtml = getProperty("HTML");
			if (oHtml == null)
				throw new WCMException(1106,
						I18NMessage.get(WCMHelp.class, "WCMHelp.label1", "没有设置HTML正文！"));

			// In add mode the stored value is first parsed by getHtml, whereas the edit branch
			// below passes the raw pending value straight to saveHtmlContent.
			setHtml(HTMLContent.saveHtmlContent(getHtml()));
		}
		else if (isModified())
		{
			Object oHtml = getNewProperty("HTML");
			if (oHtml == null)
				throw new WCMException(1106,
						I18NMessage.get(WCMHelp.class, "WCMHelp.label1", "没有设置HTML正文！"));

			setHtml(HTMLContent.saveHtmlContent(oHtml.toString()));
		}
		else
			throw new WCMException(1107,
					I18NMessage.get(WCMHelp.class, "WCMHelp.label2", "对象属性没有更改(WCMHelp.isValid)"));
		// Returns true only after the HTML body has been rewritten; every failing case throws
		// instead.
		return true;
	}

	public void insert(User user) throws WCMException
	{
		// An object that is already saved, or a new one with nothing set, returns silently; only a
		// modified new object reaches the CMSObj insert.
		if (!isAddMode())
			return;
		if (!isModified())
		{
			return;
		}
		else
		{
			super.insert(user);
			return;
		}
	}

	/**
	 * 根据id查找帮助对象
	 * @param nID
	 * @return
	 * @throws WCMException
	 */
	public static final WCMHelp findById(int nID) throws WCMException
	{
		// Ids of zero or below return null without a lookup.
		if (nID <= 0)
			return null;
		BaseObj bobj = findById(WCMHelp.class, nID);
		return (WCMHelp) bobj;
	}

	/**
	 * 创建新的帮助对象
	 * @return
	 * @throws WCMException
	 */
	public static final WCMHelp createNewInstance() throws WCMException
	{
		BaseObj bobj = createNewInstance(WCMHelp.class);
		return (WCMHelp) bobj;
	}

	public static final WCMHelp findByKey(Object objKey) throws WCMException
	{
		return (WCMHelp) findByKey(WCMHelp.class, objKey);
	}

}
