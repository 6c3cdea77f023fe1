/*
 * Represents one stored link from a document (DOCID) to a related document (RELDOCID), kept as a
 * row of WCMRELATION with an ordinal SERN. Both ids can be set only while the object is in add
 * mode, so a saved relation's endpoints are fixed. isValid requires both ids on add, and requires
 * a pending change on update. insert fills SERN when the caller left it unset, stamps the creation
 * time and then hands off to the inherited insert.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Relation extends CMSObj {
	public static final int OBJ_TYPE = 609;

	public static final String DB_TABLE_NAME = "WCMRELATION";

	public static final String DB_ID_NAME = "RELATIONID";

	public int getWCMType() {
		return OBJ_TYPE;
	}

	/**
	 * 获取文章编号
	 * 
	 * @return int
	 */
	public int getDocId() {
		return getPropertyAsInt("DOCID", 0);
	}

	/**
	 * 设置文章编号, 仅在新增时允许设置
	 * 
	 * @param iDocId
	 *            int
	 */
	public boolean setDocId(int iDocId) throws WCMException {
		// Once the object has been saved (no longer in add mode) this throws error 1102, so a
		// relation's source document is fixed.
		if (!isAddMode())
			throw new WCMException(1102,
                    I18NMessage.get(Relation.class, "Relation.label1", "文档编号不允许修改(Relattion.setDocId)"));
		return setProperty("DOCID", iDocId);
	}

	/**
	 * 获取关联文章编号
	 * 
	 * @return int
	 */
	public int getRelDocId() {
		return getPropertyAsInt("RELDOCID", 0);
	}

	/**
	 * 设置关联文章编号
	 * 
	 * @return boolean
	 */
	public boolean setRelDocId(int iRelDocId) throws WCMException {
		// 非新增时不允许修改
		if (!isAddMode())
			throw new WCMException(1102,
                    I18NMessage.get(Relation.class, "Relation.label2","文档编号不允许修改(Relattion.setRelDocId)"));
		return setProperty("RELDOCID", iRelDocId);
	}

	public int getSerialNo() {
		return getPropertyAsInt("SERN", 0);
	}

	/**
	 * Numbers relations per source document: the query takes the highest SERN among rows with the
	 * same DocId. Example: existing SERN 1, 2 and 5 for document 7 give 6. With no rows, MAX
	 * yields SQL NULL, getInt reads it as 0, and the result is 1.
	 */
	private void setSerialNo() throws WCMException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		int i = 0;
		String strSQL = "select max(SERN) from " + getDbTableName()
                + " where (DocId=" + getDocId() + ") ";
		try {
			conn = getDBManager().getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(strSQL);
			if (rs.next()) {
				i = rs.getInt(1) + 1;
			}
			rs.close();
		} catch (SQLException e) {
            // Query failures are reported as code 40; any other exception, such as failing to get
            // a connection, is reported as code 0.
            throw new WCMException(40,
                    I18NMessage.get(Relation.class, "Relation.label3","取当前最大序号时失败（Relation.setSerialNo）"),e);
        } catch (Exception e) {
            throw new WCMException(0,
                    I18NMessage.get(Relation.class, "Relation.label3","取当前最大序号时失败（Relation.setSerialNo）")
					, e);
		} finally {
			// Errors from closing the statement are swallowed. The connection is handed back
			// through freeConnection rather than closed directly.
			if (stmt != null)
				try {
					stmt.close();
					stmt = null;
				} catch (Exception ignored) {
				}
			if (conn != null)
				getDBManager().freeConnection(conn);
		}
		// Reached only when the query succeeded, and after the connection has been released.
		setProperty("SERN", i);
	}

	public boolean isValid() throws WCMException {
		// A new object must carry both ids. An existing object passes only if some property
		// changed (error 1107 otherwise).
		if (isAddMode()) {
			if (getProperty("DOCID") == null)
				throw new WCMException(1106,
                        I18NMessage.get(Relation.class, "Relation.label4","属性DocId没有设置(Relation.isValid)"));
            if (getProperty("RELDOCID") == null)
				throw new WCMException(1106,
                        I18NMessage.get(Relation.class, "Relation.label5","属性RelDocId没有设置(Relation.isValid)"));
        } else if (!isModified()) {
			// 当前对象是否被修改
			throw new WCMException(1107,
                    I18NMessage.get(Relation.class, "Relation.label6","对象属性没有更改(Relation.isValid)"));
		}

		return true;
	}

	/**
	 * Silently does nothing outside add mode or when no properties are held. An explicit SERN set
	 * by the caller is kept. SERN and the creation time are set before super.insert so the base
	 * insert writes them.
	 */
	public void insert(User user) throws WCMException {
		// 判断是否是增加方式,如果是真正插入，否则就退出!
		if (!isAddMode() || getAllProperty() == null)
			return;

		// 设置序号
		if (getProperty("SERN") == null)
			setSerialNo();

		// 设置创建时间
		setCrTime();
		super.insert(user);
	}

	public static final Relation findById(int iId) throws WCMException {
		// Non-positive ids return null without any lookup.
		if (iId <= 0)
			return null;

		return (Relation) BaseObj.findById(Relation.class, iId);
	}

	/**
	 * 创建WCM对象
	 */
	public static final Relation createNewInstance() throws WCMException {
		return (Relation) BaseObj.createNewInstance(Relation.class);
	}

	/**
	 * 获取WCM对象
	 */
	public static final Relation findByKey(Object oKeyValue) throws WCMException {
		return (Relation) BaseObj.findByKey(Relation.class, oKeyValue);
	}

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}
}
