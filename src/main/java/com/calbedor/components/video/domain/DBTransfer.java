/*
 * Migrates video metadata into the XWCMVIDEO_SP2 table. The constructor compares the number of
 * documents in channels of video sites (sitetype 2) with the row counts of XWCMVIDEO_SP2 and
 * XWCMVIDEO, and sets needTransferSP2 and isTransferedSP1 from them. oldToNewXVideo copies rows
 * from the old XWCMVIDEO table. importInChannel parses each document's ATTRIBUTE string for one
 * channel, whose ids come from getSites and getChannels. Both insert through the XVideoMgr that
 * the constructor gets from DreamFactory. setIsCopied marks repeated tokens, trsvideoTransfer asks
 * the remote video service to migrate its own data, and clearAttribute empties the document
 * attributes.
 */
package com.calbedor.components.video.domain;

import com.calbedor.DreamFactory;
import com.calbedor.components.video.VSConfig;
import com.calbedor.components.video.persistent.XVideo;
import com.calbedor.components.video.util.HttpUtil;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.AttributesString;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class DBTransfer {
    private final static Logger LOG = Logger.getLogger(DBTransfer.class);
    
    /**
     * 针对SP1版本的迁移而对XWCMVIDEO表里的数据进行的迁移。
     */
    private boolean isTransferedSP1 = false;
    
    
    /**
     * Starts as true, so if a count query in the constructor throws WCMException, the object still
     * reports that an SP2 migration is needed, with isTransferedSP1 left false.
     */
    private boolean needTransferSP2 = true;
    
    public boolean isTransferedSP1() {
        return isTransferedSP1;
    }
    public boolean needTransferSP2() {
        return needTransferSP2;
    }
    
    /**
     * Set once in the constructor and used for every insert in oldToNewXVideo and importInChannel.
     */
    private XVideoMgr xvideoMgr = null;
    
    /**
     * 构造函数。判断是否需要进行迁移。条件如下：<br>
     * 分别统计两张表的"记录"数--WCM文档数，TRS视频对象数，如果视频对象数不少于文档数，则认为已经迁移完毕。
     */
    public DBTransfer() {
        super();
        LOG.info("start construct DBTransfer()...");
        xvideoMgr = (XVideoMgr)DreamFactory.createObjectById("XVideoMgr");
        try{
            // Counts the documents whose channel belongs to a site with sitetype 2. This count is
            // the target that the later table counts are measured against.
            String sql = "select count(*) from WCMDOCUMENT where docchannel" 
                + " in (select channelid from WCMCHANNEL where siteid in " +
                        "(select siteid from WCMWEBSITE where sitetype = 2))";
            int docNum = DBManager.getDBManager().sqlExecuteIntQuery(sql);
            // With zero video documents the constructor returns early, so nothing is migrated and
            // the success log line is not written.
            if(docNum == 0){
                //没有视频文档，无需迁移
                needTransferSP2 = false;
                return;
            }
            //查询新的数据表的记录数
            sql = "select count(*) from XWCMVIDEO_SP2";
            int xvideoNum = DBManager.getDBManager().sqlExecuteIntQuery(sql);
            // For example, 50 documents with 50 or more SP2 rows means the migration is complete.
            // With only 30 SP2 rows, needTransferSP2 becomes true and the old table is checked
            // next.
            if(xvideoNum >= docNum){
                needTransferSP2 = false;
                return;
            }
            needTransferSP2 = true;
            
            //查询旧的数据表的记录数
            sql = "select count(*) from XWCMVIDEO";
            int oldXVideoNum = DBManager.getDBManager().sqlExecuteIntQuery(sql);
            // If XWCMVIDEO holds at least as many rows as there are documents, for example 50 rows
            // for 50 documents, the SP1 data counts as complete and isTransferedSP1 is set.
            if(oldXVideoNum >= docNum){
                isTransferedSP1 = true;
            }
            LOG.info(new StringBuffer("construct DBTransfer() ok! isTransferedSP1=")
                    .append(isTransferedSP1).append(", needTransferSP2=").append(needTransferSP2).toString());

        }catch(WCMException e){
            LOG.error("DBTransfer isTransfered ERROR", e);
        }
    }
    
    /**
     * 获取所有视频站点的ID。
     */
    public List getSites() throws Throwable {
        String sql  = "select siteid from WCMWEBSITE where sitetype = 2"; //sitetype==2 为视频站点
        List lst = new ArrayList();
        ResultSet rs = null;
        try {
            rs = DBManager.getDBManager().sqlExecuteQuery(sql);
            while (rs.next()) {
                // Each site id is boxed as an Integer. When no site has sitetype 2, the list is
                // empty rather than null.
                lst.add(Integer.valueOf(rs.getInt(1)));
            }
        } catch (SQLException e) {
            LOG.error(new StringBuffer("SQLException occured when getSites! SQLState: ")
                    .append(e.getSQLState()).append(", ErrorCode: ").append(e.getErrorCode()).toString(), e);
            // The SQLException is logged with its SQLState and error code and then rethrown
            // unchanged. The finally block still closes the result set.
            throw e;
        } catch (Throwable t){
            LOG.error("getSites ERROR", t);
            throw t;
        } finally {
            closeResultSet(rs);
        }
        return lst;
    }
    public List getChannels(Integer site) throws Throwable {
        // The site id is concatenated straight into the SQL. A null site throws
        // NullPointerException here, before the try, so that case is neither logged nor closed by
        // this method.
        String sql = "select channelid from WCMCHANNEL where siteid="+site.toString();
        List lst = new ArrayList();
        ResultSet rs = null;
        try {
            rs = DBManager.getDBManager().sqlExecuteQuery(sql);
            while (rs.next()) {
                lst.add(Integer.valueOf(rs.getInt(1)));
            }
        } catch (SQLException e) {
            LOG.error(new StringBuffer("SQLException occured when getChannels! SQLState: ")
                    .append(e.getSQLState()).append(", ErrorCode: ").append(e.getErrorCode()).toString(), e);
            throw e;
        } catch(Throwable t) {
            LOG.error("getChannels ERROR", t);
            throw t;
        } finally {
            closeResultSet(rs);
        }
        return lst;
    }

    /**
     * 针对SP1版本，从原来的XWCMVIDEO表迁移数据到新表XWCMVIDEO_SP2中。
     */
    public void oldToNewXVideo() throws Throwable {
        // Reads every column of the old table in one pass. The rows are converted one at a time
        // inside the loop below.
        String sql = "select * from XWCMVIDEO";
        ResultSet rs = null;
        try {
            rs = DBManager.getDBManager().sqlExecuteQuery(sql);
            while (rs.next()) {
                XVideo xvideo = new XVideo();
                xvideo.setDocId(rs.getInt("DOCID"));
                xvideo.setToken(rs.getString("TOKEN"));
                if(xvideo.getToken()==null) // 没有TOKEN的记录跳过
                    continue;
                xvideo.setThumb(rs.getString("THUMB"));
                xvideo.setDuration(rs.getInt("DURATION"));
                xvideo.setWidth(rs.getInt("WIDTH"));
                xvideo.setHeight(rs.getInt("HEIGHT"));
                xvideo.setFPS(rs.getInt("FPS"));
                xvideo.setBitrate(rs.getInt("BITRATE"));
                xvideo.setCreateType(rs.getInt("CREATETYPE"));
                xvideo.setConvertStatus(rs.getInt("CONVERT_STATUS"));
                // Only IS_COPIED equal to 1 calls setCopied; any other value leaves the XVideo
                // default in place.
                if (rs.getInt("IS_COPIED") == 1)
                    xvideo.setCopied();
                // 文件名
                xvideo.setFileName(new StringBuffer(String.valueOf(xvideo.getToken())).append(".flv").toString());
                // 分辨率
                xvideo.setQuality(0);
                // A row with TOKEN abc is inserted with file name abc.flv and quality 0. A failed
                // insert ends the loop and rethrows, and the rows inserted before it stay in
                // place.
                xvideoMgr.insert(xvideo);
            }
        } catch (SQLException e) {
            LOG.error(new StringBuffer("SQLException occured when oldToNewXVideo! SQLState: ")
                    .append(e.getSQLState()).append(", ErrorCode: ").append(e.getErrorCode()).toString(), e);
            throw e;
        } catch (Throwable t) {
            LOG.error("oldToNewXVideo ERROR", t);
            throw t;
        } finally {
            closeResultSet(rs);
        }
    }

    /**
     * 针对SP2版本，从WCMDOCUMENT的ATTRIBUTE字段迁移数据到XWCMVIDEO_SP2表中。
     */
    public String importInChannel(Integer Channel) throws Throwable {
        // The result ends up as either "ok!" or "hasUndefinedMeta!"; exceptions are rethrown
        // instead of being reported here.
        StringBuffer result = new StringBuffer();
        final String SQL_BASE = "select DOCID, ATTRIBUTE from WCMDOCUMENT where docchannel=";
        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append(SQL_BASE);
        sqlSb.append(String.valueOf(Channel));
        ResultSet rs = null;
        try {
            rs = DBManager.getDBManager().sqlExecuteQuery(sqlSb.toString());
            String str = null;
            XVideo xvideo = null;
            AttributesString attribute = null;
            boolean hasUndefinedMeta = false;
            while (rs.next()) {
                //如果数据在新表中已经存在了就跳过
                int docId = rs.getInt("DOCID");
                // Documents that already have an XWCMVIDEO_SP2 row are skipped, so running this
                // again on the same channel only adds the missing ones.
                xvideo = XVideo.findById(docId);
                if(xvideo != null)
                    continue;
                xvideo = new XVideo();
                xvideo.setDocId(rs.getInt("DOCID"));
                str = rs.getString("ATTRIBUTE");
                // A null or empty ATTRIBUTE is skipped silently and does not change the result
                // text.
                if (str == null || "".equals(str))
                    continue;
                // An attribute containing "undefined" anywhere is logged with its DOCID and not
                // imported, and the result becomes "hasUndefinedMeta!" even if every other
                // document was imported.
                if (str.indexOf("undefined") != -1){
                    LOG.error(new StringBuffer(String.valueOf(I18NMessage.get(DBTransfer.class, "DBTransfer.label1", 
                            "DBTransfer: 视频元数据有问题, [DOCID:"))).append(xvideo.getDocId()).append("],ATTRIBUTE: ").append(str).toString());
                    hasUndefinedMeta = true;
                    continue;
                }
                attribute = new AttributesString(str);
                // stringToInt falls back to 0 when a numeric attribute is missing or not an
                // integer.
                xvideo.setBitrate(stringToInt(attribute.getAttributeValue("BITRATE"), 0));
                // TYPE equal to "U" maps to create type 10; any other value, including a missing
                // TYPE, maps to 20.
                int createType = "U".equals(attribute.getAttributeValue("TYPE")) ? 10
                        : 20;
                xvideo.setCreateType(createType);
                xvideo.setDuration(stringToInt(attribute.getAttributeValue("DURATION"), 0));
                xvideo.setFPS(stringToInt(attribute.getAttributeValue("FPS"), 0));
                xvideo.setHeight(stringToInt(attribute.getAttributeValue("HEIGHT"), 0));
                xvideo.setWidth(stringToInt(attribute.getAttributeValue("WIDTH"), 0));
                xvideo.setThumb(attribute.getAttributeValue("THUMB"));
                xvideo.setToken(attribute.getAttributeValue("TOKEN"));
                // 文件名
                xvideo.setFileName(new StringBuffer(String.valueOf(attribute.getAttributeValue("TOKEN")))
                        .append(".flv").toString());
                // Unlike the other numeric fields, CONVERTED defaults to 1 when it is absent or
                // not numeric.
                xvideo.setConvertStatus(stringToInt(attribute.getAttributeValue("CONVERTED"),
                        1));
                // 分辨率
                xvideo.setQuality(0);
                xvideoMgr.insert(xvideo);
            }

            if (hasUndefinedMeta) {
                result.append("hasUndefinedMeta!");
            } else {
                result.append("ok!");
            }
        } catch (SQLException e) {
            LOG.error(new StringBuffer("SQLException occured when importInChannel! SQLState: ")
                    .append(e.getSQLState()).append(", ErrorCode: ").append(e.getErrorCode()).toString(), e);
            throw e;
        } catch (Throwable t) {
            LOG.error("importInChannel ERROR", t);
            throw t;
        } finally {
            closeResultSet(rs);
        }
        return result.toString();
    }
    
    /**
     * 将TOKEN重复的视频标记为已复制。<br>
     * 1. 通过SELECT TOKEN FROM XWCMVIDEO_SP2获得数据库中的所有TOKEN保存到tokens<br>
     * 2. 如果发现了重复TOKEN，就保存在usedTokens中。<br>
     * 3. 通过update xwcmvideo set IS_COPIED=1 where TOKEN in( ... ) 语句更新数据库中的<br>
     * 特征字段<br>
     */
    public String setIsCopied() throws Throwable{
        StringBuffer result = new StringBuffer();
        ResultSet rs = null;
        try {
            rs = DBManager.getDBManager().sqlExecuteQuery("select TOKEN from XWCMVIDEO_SP2");
            // tokens holds the first occurrence of each token, and every later occurrence is
            // appended to usedTokens as 'token',. For example, the sequence a, b, a, a gives
            // 'a','a', in usedTokens.
            Set tokens = new HashSet();
            StringBuffer usedTokens = new StringBuffer();
            while(rs.next()){
                String token = rs.getString(1);
                if(token == null) // 没有TOKEN的记录跳过
                    continue;
                // Only an exact match with a token already seen counts as repeated.
                if(tokens.contains(token)) {
                    usedTokens.append('\'');
                    usedTokens.append(token);
                    usedTokens.append("',");
                }else{
                    tokens.add(token);
                }
            }
            if (usedTokens.length() > 0) {
                // Drops the trailing comma, so the example becomes 'a','a' and the statement reads
                // update xwcmvideo set IS_COPIED=1 where TOKEN in('a','a').
                usedTokens.deleteCharAt(usedTokens.length() - 1);

                // 修改原有数据
                StringBuffer updateStr = new StringBuffer("update xwcmvideo set IS_COPIED=1 where TOKEN in(");
                updateStr.append(usedTokens);
                updateStr.append(')');
                // The tokens are read from XWCMVIDEO_SP2, but this update writes to the xwcmvideo
                // table. When no token repeats, no update runs and the result is still "ok!".
                DBManager.getDBManager().sqlExecuteUpdate(updateStr.toString());
            }
            result.append("ok!");
        } catch (SQLException e) {
            LOG.error(new StringBuffer("SQLException occured when importInChannel! SQLState: ")
                    .append(e.getSQLState()).append(", ErrorCode: ").append(e.getErrorCode()).toString(), e);
            throw e;
        } catch (Throwable t) {
            LOG.error("getSites ERROR", t);
            throw t;
        } finally {
            closeResultSet(rs);
        }
        return result.toString();
    }

    /**
     * 请求TRSVIDEO服务进行数据迁移，返回迁移结果说明。
     */
    public String trsvideoTransfer() throws Throwable {
        // The base URL comes from VSConfig, and version=sp2 is posted to its /service/dbtransfer
        // path.
        final String TRSVIDEO_URL = VSConfig.getUploadJavaAppIntranetUrl();
        String responseTxt = HttpUtil.getResponseTextWithPost(new StringBuffer(String.valueOf(TRSVIDEO_URL))
                .append("/service/dbtransfer").toString(), "version=sp2");
        // A null response returns the network-failure message without any attempt to parse it.
        if(responseTxt == null){
            return I18NMessage.get(DBTransfer.class, "DBTransfer.label2", "迁移失败，网络问题或TRSVIDEO没有响应！");
            
        }
        try{
            // A body that is not JSON, or that lacks the transfered, successedNum or failedNum
            // key, raises JSONException, which is printed and rethrown.
            JSONObject j = new JSONObject(responseTxt);
            // The checks run in order. If transfered is "no", the already-done message is
            // returned. Otherwise, successedNum 3 with failedNum 2 returns the completion message,
            // because the success check comes first. Both messages carry the raw response text
            // appended.
            if("no".equals(j.getString("transfered"))){
                return I18NMessage.get(DBTransfer.class, "DBTransfer.label3", "TRSVIDEO没有视频数据，或者已经做过迁移！");
            }
            
            if(j.getInt("successedNum") != 0){
                return new StringBuffer(String.valueOf(I18NMessage.get(DBTransfer.class, "DBTransfer.label4", "迁移完成，统计结果："))).append(responseTxt).toString();
            }
            
            if(j.getInt("failedNum") != 0){
                return new StringBuffer(String.valueOf(I18NMessage.get(DBTransfer.class, "DBTransfer.label5", "迁移失败，统计结果："))).append(responseTxt).toString();
            }
        } catch(JSONException e){
            e.printStackTrace();
            throw e;
        } catch (Throwable t) {
            LOG.error("trsvideoTransfer ERROR", t);
            throw t;
        }
        // Reached only when transfered is not "no" and both successedNum and failedNum are 0.
        return I18NMessage.get(DBTransfer.class, "DBTransfer.label6", "迁移失败，网络问题或TRSVIDEO没有响应！error:");
    }
    
    /**
     * Sets ATTRIBUTE to NULL for every document in a video-site channel, so importInChannel
     * afterwards skips those documents. On success it returns an empty string.
     */
    public String clearAttribute() throws Throwable{
        StringBuffer result = new StringBuffer();
        try {
            StringBuffer sqlSb = new StringBuffer();
            sqlSb.append("update WCMDOCUMENT set attribute=NULL ");
            sqlSb.append("where docchannel in ");
            sqlSb.append("(select channelid from WCMCHANNEL where siteid in ");
            sqlSb.append("(select siteid from WCMWEBSITE where sitetype = 2)");
            sqlSb.append(")");
            DBManager.getDBManager().sqlExecuteUpdate(sqlSb.toString());
        } catch (Throwable t) {
            LOG.error("clearAttribute ERROR", t);
            throw t;
        }
        return result.toString();
    }
    
    /**
     * Converts a string to an int. For example, "25" gives 25, while null, "25fps" or " 25" give
     * defaultInt, because Integer.valueOf accepts no surrounding text or spaces.
     */
    private int stringToInt(String str, int defaultInt) {
        int result = defaultInt;
        try {
            if (str == null)
                return result;
            result = Integer.valueOf(str).intValue();
        } catch (NumberFormatException nfe) {
            return defaultInt;
        }
        return result;
    }
    
    /**
     * A failure to close is logged and swallowed, so it cannot replace the exception that a
     * caller's catch block is already rethrowing.
     */
    private void closeResultSet(ResultSet rs) {
        try {
            if (rs != null)
                rs.close();
        } catch (SQLException e) {
            LOG.error("failed to closeResultSet! ignored.", e);
        }
    }
    
}
