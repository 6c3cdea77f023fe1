package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 文档分发记录：某文档已经被转发到某目标频道（表WCMDOCSYN），每个文档对一个频道至多转发一次。
 */
public class DocumentSyn extends CMSObj
{
	private static Logger logger = Logger.getLogger(DocumentSyn.class);

	/**
	 * 对象类型
	 */
	public static final int OBJ_TYPE = 904;

	/**
	 * 数据库表名
	 */
	public static final String DB_TABLE_NAME = "WCMDOCSYN";

	/**
	 * 对象id的在数据库中对应表中的实际字段名
	 */
	public static final String DB_ID_NAME = "DOCSYNID";

	/**
	 * 默认构造函数。
	 */
	public DocumentSyn()
	{}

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
	 * 取得目标频道id
	 */
	public int getChannelId()
	{
		// Returns 0 when CHNLID has not been set.
		return getPropertyAsInt("CHNLID", 0);
	}

	/**
	 * 设置目标频道id
	 */
	public boolean setChannelId(int _nChannelId) throws WCMException
	{
		return setProperty("CHNLID", _nChannelId);
	}

	/**
	 * 取得已转发的文档id
	 */
	public int getDocumentId()
	{
		return getPropertyAsInt("DOCID", 0);
	}

	/**
	 * 设置已转发的文档id
	 */
	public boolean setDocumentId(int _nDocumentId) throws WCMException
	{
		return setProperty("DOCID", _nDocumentId);
	}

	public boolean isValid() throws WCMException
	{
		if (isAddMode())
		{
			// A new record needs both CHNLID and DOCID, otherwise saving fails with error 1106.
			if (getAllProperty().get("CHNLID") == null)
			{
				throw new WCMException(1106, I18NMessage.get(DocumentSyn.class,
						"DocumentSyn.label1", "属性ChannelId没有设置(DocumentSyn.isValid)"));
			}
			if (getAllProperty().get("DOCID") == null)
			{
				throw new WCMException(1106, I18NMessage.get(DocumentSyn.class,
						"DocumentSyn.label2", "属性DocumentId没有设置(DocumentSyn.isValid)"));
			}
		}
		else if (!isModified())
		{
			throw new WCMException(1107, I18NMessage.get(DocumentSyn.class,
					"DocumentSyn.label3", "对象属性没有更改(DocumentSyn.isValid)"));
		}
		return true;
	}

	/**
	 * 判断指定文档是否已经转发到指定频道
	 * 
	 * @param _nChannelId
	 *            目标频道id
	 * @param _nDocumentId
	 *            文档id
	 * @return 已有转发记录时返回true
	 */
	public static boolean isSyned(int _nChannelId, int _nDocumentId) throws WCMException
	{
		List oParams = new ArrayList(2);
		oParams.add(Integer.valueOf(_nChannelId));
		oParams.add(Integer.valueOf(_nDocumentId));
		// Values bind in order, CHNLID then DOCID. Any count above 0 means the document was
		// already forwarded.
		int nCount = DBManager.getDBManager().sqlExecuteIntQuery(
				"select count(*) from " + DB_TABLE_NAME + " where CHNLID=? and DOCID=?", oParams);
		if (logger.isDebugEnabled())
			logger.debug("DocumentSyn[ChnlId=" + _nChannelId + ",DocId=" + _nDocumentId + "] count=" + nCount);
		return nCount > 0;
	}
}
