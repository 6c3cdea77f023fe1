/*
 * Replaces the picture-library settings in WCMCONFIG of the old database. It deletes five legacy
 * keys, then inserts five new rows with fresh CONFIGIDs, taking each value from an optional
 * properties file and otherwise from built-in defaults. doAction runs the whole job on one
 * connection in a fixed order: load DbConfig, read overrides, delete, compute the next id, insert,
 * then reset the WCMID counter for WCMCONFIG.
 */
package com.calbedor.infra.util.upgrade.dataprocess;

import com.calbedor.infra.util.upgrade.DbConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * described:图片库配置迁移
 * 删除旧的图片库配置项并写入新的配置项
 **/
public class PhotoLibConfig {


    /**
     * Config key whose row is written with CKEY "WaterMarkScales" instead of its own name; the
     * override file is still searched under this name.
     */
    private static final String CKEY_WMSCALES = "SCALE_RELATE_MARK";

    private String dbconf;//数据库模板属性配置文件名
    /**
     * Path of an optional properties file whose entries, keyed by the new config keys, override
     * the default values; null or a missing file means defaults only.
     */
    private String srcconf;

    public PhotoLibConfig(String dbconf, String srcconf) {
        this.dbconf = dbconf;
        this.srcconf = srcconf;
    }

    public void doAction() throws Exception {
        // load db connection
        DbConfig dc = new DbConfig();
        // Supplies the JDBC driver, URL, user and password of the old database used below.
        dc.load(dbconf);

        Properties newParam = new Properties();
        if (srcconf != null) {
            File f = new File(srcconf);
            if (f.exists()) {
                try {
                    InputStream is = new FileInputStream(f);
                    // A read failure is swallowed, leaving newParam empty or with whatever entries
                    // were loaded, so the defaults fill the gaps.
                    newParam.load(is);
                    is.close();
                } catch (Exception e) {
                    // no-op
                }
            }
        }

        Class.forName(dc.getJdbcDriver());
        Connection conn = DriverManager.getConnection(dc.getOldUrl(),
                dc.getOldUser(),dc.getOldPasswd());
        // Matching on upper(CKEY) removes the old keys whatever their letter case; the delete runs
        // before the max query, so new ids follow only the rows that remain.
        PreparedStatement ps = conn.prepareStatement("delete from WCMCONFIG where upper(CKEY) in ('SUPPORTIMAGEFILESEXTS','SCALESIZEDESCS','DEFAULTCONVERTIMAGEFILEEXT','SCALESIZES','WATERMARKSCALES')");
        ps.executeUpdate();
        ps.close();

        // On an empty table max() is NULL and getInt returns 0: the first new id is then 1.
        int cid = 1;
        ps = conn.prepareStatement("select max(CONFIGID)+1  from WCMCONFIG");
        ResultSet rs = ps.executeQuery();
        // Example: if the highest remaining CONFIGID is 41, cid starts at 42 and the five new rows
        // get 42 to 46.
        if (rs.next()) cid = Math.max(rs.getInt(1), 1);
        rs.close();
        ps.close();

        ps = conn.prepareStatement("insert into WCMCONFIG(CONFIGID,CTYPE,CKEY,"+
                "CVALUE,CDESC) values(?,?,?,?,?)");
        // The three arrays are parallel: index i gives the key, its default value and its
        // description, so they must keep the same length and order.
        final String[] ckeys = {"DEFAULT_CONVERT_IMAGE_FILE_EXT",
                "SUPPORT_IMAGE_FILE_EXTS",
                "SCALE_SIZE", "SCALE_SIZE_DESC",
                CKEY_WMSCALES};
        final String[] cvalues = {"gif",
                "gif,jpg,jpeg,bmp,png",
                "124,133,240,500,640",
                "图片列表,发布概览,中图,大图,超大图",
                "640:120,240:50,500:100"};
        final String[] cdescs = {"默认BMP图片转化格式",
                "图片库支持的后缀",
                "图片库各压缩规格",
                "图片库各压缩规格描述",
                "图片库默认水印匹配规格"};
        // Both branches bind the same five parameters; the batch branch wraps the inserts in one
        // transaction and restores auto-commit afterward, while the other runs each insert on its
        // own.
        if (conn.getMetaData().supportsBatchUpdates()) {
            conn.setAutoCommit(false);
            for (int i=0, len=ckeys.length; i<len; i++) {
                int ti = 1;
                String key = ckeys[i];
                ps.setInt(ti++, cid++);
                // CTYPE 20 is written for every inserted row.
                ps.setInt(ti++, 20);
                if(CKEY_WMSCALES.equals(key)){
                    ps.setString(ti++,"WaterMarkScales");
                }else{
                    ps.setString(ti++, key);
                }
                // The lookup uses the logical key, e.g. SCALE_SIZE, and falls back to the default
                // at the same index when the file lacks it.
                ps.setString(ti++, newParam.getProperty(key, cvalues[i]));
                ps.setString(ti++, cdescs[i]);
                ps.addBatch();
            }
            ps.executeBatch();
            conn.commit();
            conn.setAutoCommit(true);
        } else {
            for (int i=0, len=ckeys.length; i<len; i++) {
                int ti = 1;
                String key = ckeys[i];
                ps.setInt(ti++, cid++);
                ps.setInt(ti++, 20);
                if(CKEY_WMSCALES.equals(key)){
                    ps.setString(ti++,"WaterMarkScales");
                }else{
                    ps.setString(ti++, key);
                }
                ps.setString(ti++, newParam.getProperty(key, cvalues[i]));
                ps.setString(ti++, cdescs[i]);
                ps.executeUpdate();
            }
        }
        ps.close();

        // After ids were assigned here by max+1, NEXTID of the WCMCONFIG row in WCMID is set to 0,
        // with the table name matched case-insensitively.
        ps = conn.prepareStatement(
                "update WCMID set NEXTID=0 where upper(TABLENAME)=?");
        ps.setString(1, "WCMCONFIG");
        ps.executeUpdate();
        ps.close();

        conn.close();
    }

    /**
     * args[0] is the DbConfig file and args[1] the optional override file; a missing argument is
     * passed on as null.
     */
    public static void main(String[] args) throws Exception {
        String _dc = null;
        if (args.length > 0) _dc = args[0];
        String _nc = null;
        if (args.length > 1) _nc = args[1];
        new PhotoLibConfig(_dc, _nc).doAction();
    }

}
