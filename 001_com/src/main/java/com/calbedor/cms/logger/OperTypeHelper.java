/*
 * Resolves the numeric operation code for adding, modifying or deleting an object, named as the
 * verb followed by the object's type name. Each operation kind has its own map from class name to
 * code. On a miss, the code is looked up by name in the WCMOPERTYPE table, and a new OperType row
 * is saved when none matches. A failed lookup returns UNKNOWN, which is not cached, so the next
 * call tries again.
 */
package com.calbedor.cms.logger;

import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.log.OperType;
import com.calbedor.infra.util.CMyDateTime;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * 操作代码的管理类。
 * 
 * 操作代码的自动处理发生在第一个调用时。因为要动态确定操作代码，所以得出的代码实际不固定。
 * 
 *
 */
public final class OperTypeHelper {
	/**
	 * The shared zero that find returns on any error; callers compare against this exact object.
	 */
	private final static Integer UNKNOWN = new Integer(0);
	private final static HashMap ADD_OPS = new HashMap(20, 0.5f);
	private final static HashMap MODIFY_OPS = new HashMap(20, 0.5f);
	private final static HashMap DELETE_OPS = new HashMap(20, 0.5f);
	
	/**
	 * 取得新增对象的操作代码。默认返回新建前加对象名的名字。
	 */
	public static int getAddOp(BaseObj object) {
		Class objClass = object.getClass();
		Integer optype = cached(ADD_OPS, objClass.getName());
		if (optype == null) {
			// Locking on the class object makes concurrent first calls for the same class run the
			// lookup one at a time.
			synchronized(objClass) {
				// 按对象类同步，避免同一操作类型被重复创建
				optype = find("新建"+getTypeName(object));
				if (optype != UNKNOWN) {
					cache(ADD_OPS, objClass.getName(), optype);
				}
			}
		}
		return optype.intValue();
	}
	/**
	 * 取得修改对象的操作代码。默认返回修改前加对象名的名字。
	 */
	public static int getModifyOp(BaseObj object) {
		Class objClass = object.getClass();
		Integer optype = cached(MODIFY_OPS, objClass.getName());
		if (optype == null) {
			synchronized(objClass) {
				// 按对象类同步，避免同一操作类型被重复创建
				optype = find("修改"+getTypeName(object));
				if (optype != UNKNOWN) {
					cache(MODIFY_OPS, objClass.getName(), optype);
				}
			}
		}
		return optype.intValue();
	}
	
	/**
	 * 取得删除对象的操作代码。默认返回删除前加对象名的名字。
	 */
	public static int getDeleteOp(BaseObj object) {
		Class objClass = object.getClass();
		Integer optype = cached(DELETE_OPS, objClass.getName());
		if (optype == null) {
			synchronized(objClass) {
				// 按对象类同步，避免同一操作类型被重复创建
				optype = find("删除"+getTypeName(object));
				if (optype != UNKNOWN) {
					cache(DELETE_OPS, objClass.getName(), optype);
				}
			}
		}
		return optype.intValue();
	}
	
	/**
	 * Every map read and write goes through these two helpers, which lock on the map itself.
	 */
	private static Integer cached(HashMap map, String key) {
		synchronized (map) {
			return (Integer) map.get(key);
		}
	}

	private static void cache(HashMap map, String key, Integer value) {
		synchronized (map) {
			map.put(key, value);
		}
	}

	/**
	 * 取得对象的类型名。如果该类型未定义，则取类的名字。
	 */
	private static String getTypeName(BaseObj object) {
		// Example: for a type named Channel, getAddOp looks up "新建Channel". A type reported as
		// "未知", or as "unknown" in any case, falls back to the class name.
		String typeName = WCMTypes.getObjName(object.getWCMType(), true);
		if ("未知".equals(typeName) || "unknown".equals(typeName.toLowerCase()))
			typeName = object.getClassName(false);
		return typeName; 
	}
	
	/**
	 * 在系统中可以通过查找WCMOPerType表，得到各对象的操作类型代码。
	 * 
	 * 如果系统中不存在，则动态往刚新加入该操作类型到WCMOPerType表
	 * 
	 * @param objname 动态创建的操作类型的名称
	 * @return Integer 操作类型代码（存在或刚新增）
	 */
	private static Integer find(String objname) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		// Takes the id of the first row with the given name. Any exception here yields UNKNOWN
		// without inserting a row.
		String sql = "select OPERTYPEID from WCMOPERTYPE where NAME=?";

		DBManager dbmanager = DBManager.getDBManager();
		try {
			conn = dbmanager.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, objname);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				return new Integer(rs.getInt(1));
			}
		} catch (Exception ex) {
			return UNKNOWN;
		} finally {
			if (rs != null) try {rs.close();} catch (Exception ex) {}
			if (pstmt != null) try {pstmt.close();} catch (Exception ex) {}
			if (conn != null) try {dbmanager.freeConnection(conn);} catch (Exception ex) {}
		}

		// Reached only when no row matched. A new type is saved with the name as its description
		// and "system" as creator, and its id is returned. A save failure also yields UNKNOWN.
		try {
			OperType type = new OperType();
			type.setName(objname);
			type.setDesc(objname);
            type.setProperty("CRUSER", "system");
            type.setProperty("CRTIME", CMyDateTime.now());
			type.save();
			return new Integer(type.getId());
		} catch (Exception ex) {
			return UNKNOWN;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		ADD_OPS.clear();
		MODIFY_OPS.clear();
		DELETE_OPS.clear();
		super.finalize();
	}
}
