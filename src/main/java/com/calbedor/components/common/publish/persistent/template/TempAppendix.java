package com.calbedor.components.common.publish.persistent.template;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

/**
 * 模板附件：一个站点（根目录）下模板所用的图片、样式等文件。<br>
 * 记录保存在WCMTEMPAPPENDIX中，与模板的关联保存在WCMTEMPAPDREL中（见TempApdRel），
 * 同一根目录下的同名文件只保存一条记录，可被多个模板共用。
 */
public class TempAppendix extends CMSObj
{
	private static Logger logger = Logger.getLogger(TempAppendix.class);

	public static final int OBJ_TYPE = 952;
	public static final String DB_TABLE_NAME = "WCMTEMPAPPENDIX";
	public static final String DB_ID_NAME = "TEMPAPPENDIXID";

	/**
	 * Ids of zero or below return null without a database lookup.
	 */
	public static final TempAppendix findById(int _nId) throws WCMException
	{
		if (_nId <= 0)
			return null;

		return (TempAppendix) BaseObj.findById(TempAppendix.class, _nId);
	}

	public static final TempAppendix createNewInstance() throws WCMException
	{
		return (TempAppendix) BaseObj.createNewInstance(TempAppendix.class);
	}

	public static final TempAppendix findByKey(Object _oKey) throws WCMException
	{
		return (TempAppendix) BaseObj.findByKey(TempAppendix.class, _oKey);
	}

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
	 * 新建的附件必须设置了文件名和所属根目录。
	 */
	public boolean isValid() throws WCMException
	{
		// Only new records are checked. ROOTTYPE and ROOTID must both be set, so setRoot has to be
		// called on a new appendix before insert.
		if (isAddMode())
		{
			if (getProperty("APDFILE") == null)
				throw new WCMException(1106, I18NMessage.get(TempAppendix.class, "TempAppendix.label1", "属性ApdFile没有设置"));
			if (getProperty("ROOTTYPE") == null || getProperty("ROOTID") == null)
				throw new WCMException(1106, I18NMessage.get(TempAppendix.class, "TempAppendix.label2", "属性Root没有设置"));
		}
		return true;
	}

	/**
	 * 附件文件名（相对于根目录的模板附件目录）
	 */
	public String getFile()
	{
		return getPropertyAsString("APDFILE");
	}

	public boolean setFile(String _sFile) throws WCMException
	{
		return setProperty("APDFILE", _sFile);
	}

	/**
	 * 附件标志（APDFLAG），新建附件为0
	 */
	public int getFlag()
	{
		return getPropertyAsInt("APDFLAG", 0);
	}

	public boolean setFlag(int _nFlag) throws WCMException
	{
		return setProperty("APDFLAG", _nFlag);
	}

	public int getRootType()
	{
		return getPropertyAsInt("ROOTTYPE", 0);
	}

	public int getRootId()
	{
		return getPropertyAsInt("ROOTID", 0);
	}

	/**
	 * ROOTTYPE is set first; if that call returns false, ROOTID is never set because && stops
	 * there.
	 */
	public boolean setRoot(int _nRootType, int _nRootId) throws WCMException
	{
		return setProperty("ROOTTYPE", _nRootType) && setProperty("ROOTID", _nRootId);
	}

	/**
	 * 建立附件与模板的关联，已有关联时不重复建立。
	 * 
	 * @return 新建了关联返回true
	 */
	public boolean addRelation(Template _template) throws WCMException
	{
		if (_template == null || !_template.isValidInstance())
			throw new WCMException(10, I18NMessage.get(TempAppendix.class, "TempAppendix.label3", "无效的模板对象"));
		// The appendix must be a stored instance, because its id goes into the relation row.
		if (!isValidInstance())
			throw new WCMException(10, I18NMessage.get(TempAppendix.class, "TempAppendix.label4", "无效的模板附件对象"));

		// An existing pair returns false without writing, so calling this again for the same
		// template adds no second row.
		int nCount = DBManager.getDBManager().sqlExecuteIntQuery(
				"SELECT COUNT(*) FROM WCMTEMPAPDREL WHERE TEMPID=? AND APPENDIXID=?",
				new int[] { _template.getId(), getId() });
		if (nCount > 0)
			return false;

		// Both ids are set before insert, which TempApdRel.isValid requires for a new row.
		TempApdRel rel = new TempApdRel();
		rel.setTemplateId(_template.getId());
		rel.setTempAppendixId(getId());
		rel.insert();
		return true;
	}

	/**
	 * 删除附件与模板的关联（附件记录本身保留）。
	 * 
	 * @return 删除了关联返回true
	 */
	public boolean deleteRelation(Template _template) throws WCMException
	{
		// Unlike addRelation, only null is rejected; the template is not checked for being a
		// stored instance.
		if (_template == null)
			throw new WCMException(10, I18NMessage.get(TempAppendix.class, "TempAppendix.label3", "无效的模板对象"));

		DBManager dbm = DBManager.getDBManager();
		Connection conn = null;
		PreparedStatement ps = null;
		try
		{
			conn = dbm.getConnection();
			ps = conn.prepareStatement("DELETE FROM WCMTEMPAPDREL WHERE TEMPID=? AND APPENDIXID=?");
			ps.setInt(1, _template.getId());
			ps.setInt(2, getId());
			// True only when at least one row matched the pair.
			return ps.executeUpdate() > 0;
		}
		catch (Exception e)
		{
			throw new WCMException(1100, I18NMessage.get(TempAppendix.class, "TempAppendix.label5", "删除模板附件关联失败"), e);
		}
		finally
		{
			// A close failure is only logged so it cannot replace the result or the original
			// exception; the connection is freed either way.
			if (ps != null)
			{
				try
				{
					ps.close();
				}
				catch (Exception e)
				{
					logger.error("Failed to close prepared statement", e);
				}
			}
			if (conn != null)
				dbm.freeConnection(conn);
		}
	}
}
