/*
 * Registers three scheduled-job operations in WCMOPER of the old database, each only if no row
 * with the same OPBEAN class name exists yet. When the third operation is newly inserted, it also
 * adds one WCMSCHEDULE row that points at it. New OPERIDs and the SCHID come from max()+1 of their
 * tables. The statements ps and qps are reused for all three checks, and oid carries across them,
 * so the schedule row can reference the third operation's id. The WCMID counters of both tables
 * are reset at the end.
 */
package com.calbedor.infra.util.upgrade.dataprocess;

import com.calbedor.infra.util.upgrade.DbConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * described:定时任务更新
 * 新增发布电子报概览历史索引定时任务
 **/
public class ScheduleOper {

    /**
     * Path of the DbConfig file naming the JDBC driver and old-database credentials; main passes
     * args[0] or null.
     */
    private String dbconf;//数据库模板属性配置文件名

    public ScheduleOper(String dbconf) {
        this.dbconf = dbconf;
    }

    public void doAction() throws Exception {
        // load db connection
        DbConfig dc = new DbConfig();
        dc.load(dbconf);

        Class.forName(dc.getJdbcDriver());
        Connection conn = DriverManager.getConnection(dc.getOldUrl(),
                dc.getOldUser(),dc.getOldPasswd());

        // With an empty WCMOPER, max()+1 is NULL and getInt gives 0: the first id is then 1.
        int oid = 1;
        PreparedStatement ps = conn.prepareStatement("select max(OPERID)+1 from WCMOPER");
        ResultSet rs = ps.executeQuery();
        // Example: if the highest OPERID is 7, oid starts at 8.
        if (rs.next()) oid = Math.max(rs.getInt(1), 1);
        rs.close();
        ps.close();

        ps = conn.prepareStatement("insert into WCMOPER(OPERID,OPNAME,OPDESC,"+
                "OPBEAN,CRUSER,CRTIME) values(?,?,?,?,?,?)");
        // qps is rebound with each class name in turn; a returned row means that operation is
        // already registered, and its insert is skipped.
        PreparedStatement qps = conn.prepareStatement("select OPERID from WCMOPER where OPBEAN=?");
        qps.setString(1, "com.calbedor.components.wcm.publish.domain.job.WithDrawJobWorker");
        rs = qps.executeQuery();
        if (!rs.next()) {
            int idx = 1;
            // oid++ binds the current id and then advances it: with a highest OPERID of 7 and all
            // three operations missing, they get 8, 9 and 10.
            ps.setInt(idx++, oid++);
            ps.setString(idx++, "自动撤销发布");
            ps.setString(idx++, "在设定的时间上撤销栏目或文档的发布");
            ps.setString(idx++, "com.calbedor.components.wcm.publish.domain.job.WithDrawJobWorker");
            ps.setString(idx++, "admin");
            ps.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            ps.executeUpdate();
        }
        rs.close();

        qps.setString(1, "com.calbedor.cms.auth.domain.UserInfoSyncUpdater");
        rs = qps.executeQuery();
        if (!rs.next()) {
            int idx = 1;
            ps.setInt(idx++, oid++);
            ps.setString(idx++, "同步删除用户私有信息");
            ps.setString(idx++, "在设定的时间上同步清除彻底删除用户的信息");
            ps.setString(idx++, "com.calbedor.cms.auth.domain.UserInfoSyncUpdater");
            ps.setString(idx++, "admin");
            ps.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            ps.executeUpdate();
        }
        rs.close();

        qps.setString(1, "com.calbedor.components.wcm.epress.EPressHistoryIndexWorker");
        rs = qps.executeQuery();
        // True only when the third operation is inserted in this run; it gates the schedule insert
        // below.
        boolean isNewSch = false;
        if (!rs.next()) {
            isNewSch = true;
            int idx = 1;
            // There is no increment here, so oid still equals this operation's id when it is
            // written as OPTYPE of the schedule row.
            ps.setInt(idx++, oid);
            ps.setString(idx++, "发布电子报概览历史索引");
            ps.setString(idx++, "定时发布电子报概览历史索引");
            ps.setString(idx++, "com.calbedor.components.wcm.epress.EPressHistoryIndexWorker");
            ps.setString(idx++, "admin");
            ps.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            ps.executeUpdate();
        }
        rs.close();
        ps.close();
        qps.close();

        if (isNewSch) {
            // Same rule as above: an empty WCMSCHEDULE gives a SCHID of 1.
            int sid = 1;
            ps = conn.prepareStatement("select max(SCHID)+1 from WCMSCHEDULE");
            rs = ps.executeQuery();
            if (rs.next()) sid = Math.max(rs.getInt(1), 1);
            rs.close();
            ps.close();

            ps = conn.prepareStatement("insert into WCMSCHEDULE(SCHID,SCHNAME,"+
                    "SCHDESC,SCHMODE,OPTYPE,ETIME,CRUSER,CRTIME) values(?,?,?,?,?,?,?,?)");
            int idx = 1;
            ps.setInt(idx++, sid);
            ps.setString(idx++, "发布电子报概览历史索引");
            ps.setString(idx++, "定时发布电子报概览历史索引");
            ps.setInt(idx++, 1);
            // OPTYPE links the schedule to the operation inserted above; SCHMODE is fixed to 1.
            ps.setInt(idx++, oid);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // ETIME is parsed from fixed text in the JVM's default time zone.
            ps.setTimestamp(idx++, new Timestamp((sdf.parse("2007-12-21 03:30:00")).getTime()));
            ps.setString(idx++, "admin");
            ps.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            ps.executeUpdate();
            ps.close();
        }

        // Sets NEXTID to 0 for both tables, matching names case-insensitively, whether or not any
        // row was inserted.
        ps = conn.prepareStatement(
                "update WCMID set NEXTID=0 where upper(TABLENAME) in(?,?)");
        ps.setString(1, "WCMOPER");
        ps.setString(2, "WCMSCHEDULE");
        ps.executeUpdate();
        ps.close();

        conn.close();
    }

    /**
     * args[0] is the DbConfig file; without it, null is passed to the constructor.
     */
    public static void main(String[] args) throws Exception {
        String _dc = null;
        if (args.length > 0) _dc = args[0];
        new ScheduleOper(_dc).doAction();
    }

}
