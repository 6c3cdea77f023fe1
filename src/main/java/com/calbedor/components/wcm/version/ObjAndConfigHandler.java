package com.calbedor.components.wcm.version;

import com.calbedor.cms.content.CMSObj;

import java.util.ArrayList;
import java.util.List;

/**
 * 对象版本解析结果：主对象（含相关对象）的版本XML数据，以及写入XML的相关对象列表。
 */
public class ObjAndConfigHandler
{
	/**
	 * Stays null until setXmlData is called.
	 */
	private String m_sXmlData = null;

	/**
	 * Created with the object and never replaced, so getRelationObjs never returns null and
	 * returns this same list.
	 */
	private List<CMSObj> m_lstRelationObjs = new ArrayList<CMSObj>();

	public ObjAndConfigHandler()
	{
	}

	/**
	 * 取得版本XML数据
	 */
	public String getXmlData()
	{
		return m_sXmlData;
	}

	/**
	 * 设置版本XML数据
	 */
	public void setXmlData(String _sXmlData)
	{
		m_sXmlData = _sXmlData;
	}

	/**
	 * 取得写入版本的相关对象（可直接向其中添加）
	 */
	public List<CMSObj> getRelationObjs()
	{
		return m_lstRelationObjs;
	}
}
