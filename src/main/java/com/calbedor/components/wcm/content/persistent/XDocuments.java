package com.calbedor.components.wcm.content.persistent;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

/**
 * 通用文档对象（XDocument）的集合：一个在运行时指定的表中属于某篇文档的记录。
 * 记录按ID字段（缺省为DOCID）与文档关联；集合中的每个XDocument都带有表名和ID字段名。
 */
public class XDocuments extends BaseObjs
{
	/** 缺省的ID字段：文档ID */
	public static final String DEFAULT_ID_NAME = "DOCID";

	private String m_sTableName = null;

	private String m_sIdName = DEFAULT_ID_NAME;

	public XDocuments()
	{
		super();
	}

	protected String getDbTableName()
	{
		return m_sTableName;
	}

	public String getIdFieldName()
	{
		return m_sIdName;
	}

	public Class getElementClass()
	{
		return XDocument.class;
	}

	public BaseObjs newInstance() throws Exception
	{
		// Copies keep the table and id field name, so collections made from this one query the
		// same table.
		XDocuments oXDocuments = new XDocuments();
		oXDocuments.m_sTableName = m_sTableName;
		oXDocuments.m_sIdName = m_sIdName;
		return oXDocuments;
	}

	protected BaseObj createElementInstance() throws WCMException
	{
		XDocument oXDocument = (XDocument) super.createElementInstance();
		// Each element gets the table and id field name, so it reads and writes the same table as
		// the collection.
		oXDocument.setTableName(m_sTableName);
		oXDocument.setIdName(m_sIdName);
		return oXDocument;
	}

	/**
	 * 打开指定表中属于一篇文档的记录
	 * 
	 * @param _sTableName
	 *            表名
	 * @param _nDocId
	 *            文档ID
	 * @param _filter
	 *            附加的查询条件（字段、条件、排序、条数），可以为null
	 * @param _sIdName
	 *            与文档ID对应的字段名，为空时用DOCID
	 */
	public void open(String _sTableName, int _nDocId, WCMFilter _filter, String _sIdName) throws WCMException
	{
		m_sTableName = _sTableName;
		// A blank id name falls back to DOCID; any other name is trimmed, so " RECID " becomes
		// "RECID".
		m_sIdName = CMyString.isEmpty(_sIdName) ? DEFAULT_ID_NAME : _sIdName.trim();
		WCMFilter filter = new WCMFilter("", m_sIdName + "=?", "");
		filter.addSearchValues(_nDocId);
		// The document condition is built first, and the caller's filter is merged into it
		// afterwards.
		if (_filter != null)
			filter.mergeWith(_filter);
		open(filter);
	}
}
