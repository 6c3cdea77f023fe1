/*
 * Builds sorted lists of the object types and operation types that occur in the WCMLOG table, for
 * use as filter choices in log views. Each method runs a DISTINCT query and turns the raw type ids
 * into display entries. getLogObjs names object types through WCMTypes and falls back to
 * ObjectTypeServer. getLogOpTypes loads OperType rows for the collected ids. Both results are
 * merged into a static map that is shared across calls and only grows, and each caller gets back a
 * fresh TreeMap copy.
 */
package com.calbedor.infra.support.log;

import com.calbedor.cms.ObjectTypeServer;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.db.DBManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class LogListUtil {
    /**
     * Cache keyed by the object type id as a string, holding its display name; entries are added
     * through putAll and never removed.
     */
    private static final Map LOG_OBJS = new HashMap(15, 0.2f);
    /**
     * Cache of operation type key to description, filled in the same grow-only way as LOG_OBJS.
     */
    private static final Map LOG_TYPES = new HashMap(100, 0.2f);

    /**
     * The refresh flag forces a reload. Rows are read in full before the shared cache is touched,
     * so a query failure throws a RuntimeException and leaves the cache as it was.
     */
    public static Map getLogObjs(boolean refresh) {
        // While LOG_OBJS holds 15 entries or fewer, every call queries the database again,
        // refresh flag or not.
        if (refresh || LOG_OBJS.size() <= 15) {
            String preQuery = "select distinct LOGOBJTYPE from WCMLOG";
            DBManager dbm = DBManager.getDBManager();
            Connection con = null;
            Statement st = null;
            ResultSet rs = null;
            Map logObjs = new HashMap(15, 0.2f);
            try {
                con = dbm.getConnection();
                st = con.createStatement();
                rs = st.executeQuery(preQuery);
                while (rs.next()) {
                    int type = rs.getInt(1);
                    String name = WCMTypes.getObjName(type, true);
                    // WCMTypes gives the placeholder name "未知" when it does not know the type. In
                    // that case the ObjectTypeServer class name is used, shortened to its last
                    // segment, so "a.b.Document" becomes "Document"; if that lookup throws, the
                    // placeholder is kept.
                    if ("未知".equals(name)) {
                        try {
                            name = ObjectTypeServer.get(type).getName();
                            int n = name.lastIndexOf(".");
                            if (n != -1) {
                                name = name.substring(n + 1);
                            }
                        } catch (Exception e) {
                        }
                    }
                    logObjs.put(String.valueOf(type), name);
                }
            } catch (Exception e) {
                throw new RuntimeException("初始化操作对象缓冲失败", e);
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception ignored) {
                    }
                }
                if (st != null) {
                    try {
                        st.close();
                    } catch (Exception ignored) {
                    }
                }
                // The connection goes back to the pool through freeConnection instead of close.
                // This runs even when the query failed, so a bad query does not leak a pooled
                // connection.
                if (con != null) {
                    try {
                        dbm.freeConnection(con);
                    } catch (Exception ignored) {
                    }
                }
            }
            // The fresh result is merged only when it has more entries than the cache. Merging
            // adds and overwrites but never deletes, so a type that no longer appears in WCMLOG
            // stays listed.
            if (logObjs.size() > LOG_OBJS.size()) {
                synchronized (LOG_OBJS) {
                    LOG_OBJS.putAll(logObjs);
                }
            }
            logObjs.clear();
        }
        // Returns a TreeMap copy, so callers can't change the shared cache. Keys are strings,
        // which puts "10" before "2".
        Map map = new TreeMap();
        map.putAll(LOG_OBJS);
        return map;
    }

    public static Map getLogOpTypes(boolean refresh) {
        // The cache is rebuilt on every call until it holds more than 100 entries, whether or not
        // refresh is set.
        if (refresh || LOG_TYPES.size() <= 100) {
            String preQuery = "select distinct LOGOPTYPE from WCMLOG";
            DBManager dbm = DBManager.getDBManager();
            Connection con = null;
            Statement st = null;
            ResultSet rs = null;
            StringBuffer OPID_STR = new StringBuffer(256);
            try {
                con = dbm.getConnection();
                st = con.createStatement();
                rs = st.executeQuery(preQuery);
                while (rs.next()) {
                    // Ids are collected as ",3,7"; dropping the first character later gives the
                    // "3,7" list that findByIds expects.
                    OPID_STR.append(",").append(rs.getInt(1));
                }
            } catch (Exception e) {
                throw new RuntimeException("初始化操作类型缓冲失败", e);
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception ignored) {
                    }
                }
                if (st != null) {
                    try {
                        st.close();
                    } catch (Exception ignored) {
                    }
                }
                if (con != null) {
                    try {
                        dbm.freeConnection(con);
                    } catch (Exception ignored) {
                    }
                }
            }
            Map logTypes = new HashMap(100, 0.2f);
            // An empty WCMLOG yields no ids, which skips findByIds entirely and leaves the cache
            // unchanged.
            if (OPID_STR.length() > 0) {
                OperTypes loadTypes = OperTypes.findByIds(OPID_STR.substring(1));
                int size = loadTypes.size();
                for (int i = 0; i < size; i++) {
                    OperType type = (OperType) loadTypes.getAt(i);
                    // Rows that findByIds could not resolve come back as null slots and are
                    // skipped.
                    if (type != null) {
                        logTypes.put(type.getKey(), type.getDesc());
                    }
                }
                loadTypes.clear();
            }
            if (logTypes.size() > LOG_TYPES.size()) {
                synchronized (LOG_TYPES) {
                    LOG_TYPES.putAll(logTypes);
                }
            }
            logTypes.clear();
        }
        Map map = new TreeMap();
        map.putAll(LOG_TYPES);
        return map;
    }
}
