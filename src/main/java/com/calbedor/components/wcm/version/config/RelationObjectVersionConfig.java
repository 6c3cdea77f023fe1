package com.calbedor.components.wcm.version.config;

import com.calbedor.infra.util.CMyString;

/**
 * 对象版本配置中的相关对象：随主对象一起写入版本的一类对象。
 * key为关联路径：只有一段时（如"CHNLID"）取主对象的该字段；多段时（如"WCMChannel.DocId"）
 * 倒数第二段为主配置id或先前某相关对象配置的id，最后一段为取值字段；取得的值与relationkey
 * 字段相等的对象（classname为其集合类）即为相关对象。
 */
public class RelationObjectVersionConfig
{
	private String m_sId = null;

	private String m_sKey = null;

	private String m_sClassname = null;

	private String m_sRelationkey = null;

	private String m_sExcludeFields = null;

	public RelationObjectVersionConfig()
	{
	}

	public String getId()
	{
		return m_sId;
	}

	public void setId(String _sId)
	{
		m_sId = _sId;
	}

	/**
	 * 关联路径
	 */
	public String getKey()
	{
		return m_sKey;
	}

	public void setKey(String _sKey)
	{
		m_sKey = _sKey;
	}

	/**
	 * 相关对象集合类的类名
	 */
	public String getClassname()
	{
		return m_sClassname;
	}

	public void setClassname(String _sClassname)
	{
		m_sClassname = _sClassname;
	}

	/**
	 * 相关对象中用于关联的字段名
	 */
	public String getRelationkey()
	{
		return m_sRelationkey;
	}

	public void setRelationkey(String _sRelationkey)
	{
		m_sRelationkey = _sRelationkey;
	}

	/**
	 * 不写入版本的字段，没有时返回null
	 */
	public String[] getExcludeFields()
	{
		// Splits on every call and stores only the raw comma-separated string, so a later
		// setExcludeFields shows up on the next read.
		return ObjectVersionConfig.splitFields(m_sExcludeFields);
	}

	/**
	 * 设置不写入版本的字段，逗号分隔
	 */
	public void setExcludeFields(String _sExcludeFields)
	{
		m_sExcludeFields = _sExcludeFields;
	}

	/**
	 * 关联路径、类名、关联字段均已设置时有效
	 */
	public boolean isValid()
	{
		// The id is not part of the check, so a config without an id still counts as valid.
		return !CMyString.isEmpty(m_sKey) && !CMyString.isEmpty(m_sClassname)
				&& !CMyString.isEmpty(m_sRelationkey);
	}
}
