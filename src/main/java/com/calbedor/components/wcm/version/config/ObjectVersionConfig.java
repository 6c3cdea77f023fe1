package com.calbedor.components.wcm.version.config;

import com.calbedor.infra.util.CMyString;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 对象版本管理配置（由XMLConfigServer从域配置文件读出）：对哪个对象类生成版本、最多保留几个版本、
 * 哪些字段不写入版本、哪些相关对象随之写入版本。例如：
 * &lt;version class="com.calbedor.components.wcm.version.config.ObjectVersionConfig" id="WCMDocument"
 * classname="com.calbedor.components.wcm.content.persistent.Document" build="true" maximum-version="100"&gt;
 * &lt;relations&gt;&lt;relation class="...RelationObjectVersionConfig" id="WCMAppendix" key="DOCID" .../&gt;&lt;/relations&gt;
 * &lt;/version&gt;
 */
public class ObjectVersionConfig
{
	private String m_sId = null;

	private String m_sClassname = null;

	private boolean m_bBuild = false;

	/**
	 * Defaults to 0 and m_bBuild to false, so an unconfigured entry builds no versions.
	 */
	private int m_nMaximumVersion = 0;

	private String m_sExcludeFields = null;

	private List m_lstRelations = new ArrayList();

	public ObjectVersionConfig()
	{
	}

	/**
	 * 配置id，相关对象的关联路径可引用
	 */
	public String getId()
	{
		return m_sId;
	}

	public void setId(String _sId)
	{
		m_sId = _sId;
	}

	/**
	 * 主对象的类名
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
	 * 版本开关是否打开
	 */
	public boolean isBuild()
	{
		return m_bBuild;
	}

	public void setBuild(boolean _bBuild)
	{
		m_bBuild = _bBuild;
	}

	/**
	 * 最多保留的版本数，0以下由调用者按缺省处理
	 */
	public int getMaximumVersion()
	{
		return m_nMaximumVersion;
	}

	public void setMaximumVersion(int _nMaximumVersion)
	{
		m_nMaximumVersion = _nMaximumVersion;
	}

	/**
	 * 主对象中不写入版本的字段，没有时返回null
	 */
	public String[] getExcludeFields()
	{
		// The string is parsed again on every call, giving a new array each time.
		return splitFields(m_sExcludeFields);
	}

	/**
	 * 设置不写入版本的字段，逗号分隔
	 */
	public void setExcludeFields(String _sExcludeFields)
	{
		m_sExcludeFields = _sExcludeFields;
	}

	/**
	 * 设置相关对象配置（RelationObjectVersionConfig的列表）
	 */
	public void setRelations(List _lstRelations)
	{
		// Null becomes an empty list, so the loops need no null check. A non-null list is stored
		// as given, so later changes to it are seen here.
		m_lstRelations = (_lstRelations == null ? new ArrayList() : _lstRelations);
	}

	/**
	 * 取得按关联路径排序的相关对象配置：关联路径为键，RelationObjectVersionConfig为值；
	 * 路径段数少的在前（段数相同保持配置顺序），以保证被引用的配置先于引用它的配置处理。
	 */
	public List<Map.Entry<String, Object>> getSortRelations()
	{
		List<Map.Entry<String, Object>> result = new ArrayList<Map.Entry<String, Object>>();
		for (int i = 0; i < m_lstRelations.size(); i++)
		{
			Object oItem = m_lstRelations.get(i);
			// Entries of other types are skipped here, but isValid rejects them.
			if (!(oItem instanceof RelationObjectVersionConfig))
				continue;
			RelationObjectVersionConfig oRelation = (RelationObjectVersionConfig) oItem;
			result.add(new AbstractMap.SimpleEntry<String, Object>(oRelation.getKey(), oRelation));
		}
		Collections.sort(result, new Comparator<Map.Entry<String, Object>>() {
			public int compare(Map.Entry<String, Object> _o1, Map.Entry<String, Object> _o2)
			{
				// Collections.sort is stable, so keys with equal segment counts keep their
				// configured order. "a" sorts before "a.b", which sorts before "a.b.c".
				return countParts(_o1.getKey()) - countParts(_o2.getKey());
			}
		});
		return result;
	}

	private static int countParts(String _sKey)
	{
		// A null key counts as 0 and sorts first. "a.b.c" counts 3.
		return _sKey == null ? 0 : _sKey.split("\\.").length;
	}

	/**
	 * id与类名已设置，且每个相关对象配置都有效时返回true
	 */
	public boolean isValid()
	{
		// An empty relation list is valid.
		if (CMyString.isEmpty(m_sId) || CMyString.isEmpty(m_sClassname))
			return false;
		for (int i = 0; i < m_lstRelations.size(); i++)
		{
			Object oItem = m_lstRelations.get(i);
			if (!(oItem instanceof RelationObjectVersionConfig) || !((RelationObjectVersionConfig) oItem).isValid())
				return false;
		}
		return true;
	}

	static String[] splitFields(String _sFields)
	{
		if (CMyString.isEmpty(_sFields))
			return null;
		// Whitespace around commas is removed and trailing empty parts are dropped, so " a , b ,"
		// gives ["a", "b"].
		return _sFields.trim().split("\\s*,\\s*");
	}
}
