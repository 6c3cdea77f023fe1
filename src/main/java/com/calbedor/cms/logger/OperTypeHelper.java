/*
 * Resolves the operation type id for creating, modifying or deleting a BaseObj by looking up a
 * WCMOPERTYPE row named by an operation prefix plus the object's type name, and creates the row
 * when none exists. Results are cached per operation in three maps keyed by the object's class
 * name. Only known ids are cached, so a failed lookup returns 0 and is retried on the next call.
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
 * 获取在实现IObjLogger的专用处理类时所需要的WCMOperType.operTypeId信息<br>
 * <p>
 * 
 * 运营维护：<br>
 * &Oslash; 本类的设计是动态的，即无需配置，也没有维护必要<br>
 * &Oslash; 缓存在finalize中释放，特殊理由下也可以在其他地方将其释放
 * </p>
 *
 */
public final class OperTypeHelper {
    /**
     * 无法识别的operTypeId
     */
    private static final Integer UNKNOWN = new Integer(0);

    /**
     * add操作的operTypeId缓存
     */
    private static final HashMap ADD_OPS = new HashMap(20, 0.5f);

    /**
     * modify操作的operTypeId缓存
     */
    private static final HashMap MODIFY_OPS = new HashMap(20, 0.5f);

    /**
     * delete操作的operTypeId缓存
     */
    private static final HashMap DELETE_OPS = new HashMap(20, 0.5f);

    /**
     * Cache reads lock the map; on a miss the database lookup runs while holding the lock of the
     * Class object, so concurrent misses for one class run find one after another.
     */
    public static int getAddOp(BaseObj obj) {
        final Class type = obj.getClass();

        Integer opId = cached(ADD_OPS, type.getName());
        if (opId == null) {
            synchronized (type) {
                // E.g. an object whose type name is Channel is looked up under the create prefix
                // followed by Channel.
                opId = find("新建" + getTypeName(obj));
                if (opId != UNKNOWN) {
                    cache(ADD_OPS, type.getName(), opId);
                }
            }
        }
        return opId.intValue();
    }

    public static int getModifyOp(BaseObj obj) {
        final Class type = obj.getClass();

        Integer opId = cached(MODIFY_OPS, type.getName());
        if (opId == null) {
            synchronized (type) {
                opId = find("修改" + getTypeName(obj));
                if (opId != UNKNOWN) {
                    cache(MODIFY_OPS, type.getName(), opId);
                }
            }
        }
        return opId.intValue();
    }

    public static int getDeleteOp(BaseObj obj) {
        final Class type = obj.getClass();

        Integer opId = cached(DELETE_OPS, type.getName());
        if (opId == null) {
            synchronized (type) {
                opId = find("删除" + getTypeName(obj));
                if (opId != UNKNOWN) {
                    cache(DELETE_OPS, type.getName(), opId);
                }
            }
        }
        return opId.intValue();
    }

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
     * Uses the same unknown-type fallback as ObjLoggerBase.makeName, so the operation name matches
     * the type shown in log entries.
     */
    private static String getTypeName(BaseObj obj) {
        String className = WCMTypes.getObjName(obj.getWCMType(), true);
        if ("未知".equals(className) || "unknown".equals(className.toLowerCase())) {
            className = obj.getClassName(false);
        }
        return className;
    }

    /**
     * 按名称查找操作类型ID，不存在时新建该操作类型
     */
    private static Integer find(String name) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Only the first matching row is used if several share the name.
        final String sql = "select OPERTYPEID from WCMOPERTYPE" + " where NAME=?";
        final DBManager manager = DBManager.getDBManager();

        try {
            conn = manager.getConnection();
            stmt = conn.prepareStatement(sql);

            stmt.setString(1, name);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return new Integer(rs.getInt(1));
            }
        } catch (Exception e) {
            // A query error returns 0 without trying to create the type.
            return UNKNOWN;
        } finally {
            // This finally block runs even after the early returns above; it closes the result set
            // and statement and returns the connection, with each step ignoring its own error.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }

            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }

            if (conn != null) {
                try {
                    manager.freeConnection(conn);
                } catch (Exception e) {
                }
            }
        }

        // Reached only when the query ran and found no row: a new operation type is saved with the
        // name as its description, creator system and the current time, and its generated id is
        // returned; a save error yields 0.
        try {
            OperType optype = new OperType();
            optype.setName(name);
            optype.setDesc(name);
            optype.setProperty("CRUSER", "system");
            optype.setProperty("CRTIME", CMyDateTime.now());
            optype.save();
            return new Integer(optype.getId());
        } catch (Exception e2) {
            return UNKNOWN;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Clears all three caches so that later calls query the database again.
        ADD_OPS.clear();
        MODIFY_OPS.clear();
        DELETE_OPS.clear();
        super.finalize();
    }
}
