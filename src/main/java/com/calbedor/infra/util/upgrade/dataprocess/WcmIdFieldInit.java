/*
 * Fills in the IDFIELDNAME column of WCMID for each row where it is null or blank. The column name
 * comes from a table_idfield.properties resource keyed by upper-case table name, or, when that has
 * no entry, from the database's primary-key metadata for the table in the old schema. Tables whose
 * key has several columns, or that have no key, are reported on standard output and left
 * unchanged.
 */
package com.calbedor.infra.util.upgrade.dataprocess;

import com.calbedor.infra.util.upgrade.DbConfig;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * described:初始化WCMID表，记录每张表的主键column
 **/
public class WcmIdFieldInit {

    private String dbconf;
    /**
     * Searched on the class path first with the leading slash (from the root), then without it
     * (relative to this class's package).
     */
    private static final String TAB_CONF = "/table_idfield.properties";

    public WcmIdFieldInit(String dbconf) {
        this.dbconf = dbconf;
    }

    public void doAction() throws Exception {
        // load db connection
        DbConfig dc = new DbConfig();
        dc.load(dbconf);

        // load local table idfield config file
        Class c = this.getClass();
        InputStream is = c.getResourceAsStream(TAB_CONF);
        if (is == null)
            is = c.getResourceAsStream(TAB_CONF.substring(1));
        Properties tbp = new Properties();
        if (is != null) {
            try {
                tbp.load(is);
                is.close();
            } catch (Exception ex) {
                // no op
            }
        }

        // query and update idfieldname
        Class.forName(dc.getJdbcDriver());
        Connection conn = DriverManager.getConnection(dc.getOldUrl(),
                dc.getOldUser(),dc.getOldPasswd());
        Statement st = conn.createStatement();
        ResultSet rs = st.executeQuery("select tablename,idfieldname from wcmid");
        // Initial capacity is the number of loaded overrides, or 100 when none were loaded.
        Set tabs = new HashSet(tbp.isEmpty() ? 100 : tbp.size(), 0.5f);
        String tmp = null;
        while (rs.next()) {
            tmp = rs.getString(2);
            // Rows whose IDFIELDNAME is already set are left alone; only blank ones are queued.
            if (tmp == null || tmp.trim().length() == 0)
                tabs.add(rs.getString(1));
        }
        rs.close();
        st.close();

        DatabaseMetaData dmd = conn.getMetaData();
        PreparedStatement ps = conn.prepareStatement(
                "update wcmid set idfieldname=? where tablename=?");
        for (Iterator itr = tabs.iterator(); itr.hasNext(); ) {
            tmp = (String) itr.next();
            // Resource keys must be upper case, since the stored table name is upper-cased for the
            // lookup; the update below still uses the name exactly as stored.
            String colName = tbp.getProperty(tmp.toUpperCase());
            if (colName == null) {
                // The catalog is not filtered, and the schema comes from DbConfig.
                rs = dmd.getPrimaryKeys(null, dc.getOldSchema(), tmp);
                if (rs.next()) {
                    colName = rs.getString("COLUMN_NAME");
                }
                // A second key column means a composite key: the table is reported and skipped, so
                // even the first column read is not written.
                if (rs.next()) {
                    System.out.println(tmp+" has a pk with mul-columns");
                    rs.close();
                    continue;
                }
                rs.close();
            }
            if (colName != null) {
                ps.setString(1, colName);
                ps.setString(2, tmp);
                ps.executeUpdate();
            } else {
                // Reached when neither the resource nor the metadata gave a column.
                System.out.println(tmp+" without pk.");
            }
        }
        ps.close();

        conn.close();
    }

    public static void main(String[] args) throws Exception {
        String _dc = null;
        if (args.length > 0) _dc = args[0];
        new WcmIdFieldInit(_dc).doAction();
    }
}
