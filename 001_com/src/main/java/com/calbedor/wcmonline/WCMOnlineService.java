/*
 * Exposes string-returning operations that create and query interview channels. A channel counts
 * as an interview channel when it holds VipId and SysUrl attributes: createVip sets them, and
 * updateVisitUrl, importPost and canPub find such channels by filtering the Attribute column for
 * SysUrl. Most methods first call ContextHelper.initContext with the system user. Lookup and save
 * failures come back as message strings rather than exceptions, while success is "true", or
 * "true"/"false" for yes/no answers. getSiteTree and loadTree build XML and HTML fragments for
 * site and channel pickers, and loadTree calls getPath and hasChildren for each child.
 */
package com.calbedor.wcmonline;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;

public class WCMOnlineService {

    /**
     * 日志
     */
    private static final Logger LOG = Logger.getLogger(WCMOnlineService.class);

    /**
     * 
     * @param sVipId
     * @param sVipName
     * @param sVisitUrl
     * @param sSiteId
     * @param sChnlId
     * @return String
     */
    public String createVip(String sVipId, String sVipName, String sVisitUrl, String sSiteId, String sChnlId) {
        // The context is set up as the system user, and the save below runs as that user.
        User user = User.getSystem();
        ContextHelper.initContext(user);

        int nSiteId = 0;
        WebSite site = null;
        try {
            // A non-numeric id, or any lookup exception, leaves site null and yields the message
            // below.
            nSiteId = Integer.parseInt(sSiteId);
            site = WebSite.findById(nSiteId);
        } catch (Exception e) {
        }

        if (site == null) {
            return "site not found[Id=" + sSiteId + "]";
        }

        int nParentId = 0;
        Channel parent = null;
        try {
            // An empty or non-numeric sChnlId leaves nParentId at 0, so the channel is created
            // with no parent channel under the site.
            nParentId = Integer.parseInt(sChnlId);
            parent = Channel.findById(nParentId);
        } catch (Exception e) {
        }

        // The parent is validated only when an id above 0 was given; for example, "7" with channel
        // 7 in another site is rejected.
        if (nParentId > 0) {
            if (parent == null) {
                return "parent channel not found[Id=" + nParentId + "]";
            }
            if (parent.getSiteId() != nSiteId) {
                return "parent channel " + parent + " not in site " + site;
            }
        }
        //检查名称
        Channel channel = Channel.findByName(nSiteId, sVipName);
        if (channel != null) {
            return "channel name[" + sVipName + "] exists";
        }
        //保存并返回成功
        try {
            channel = new Channel();
            channel.setName(sVipName);
            channel.setDesc(sVipName);
            channel.setType(0);
            channel.setParent(nParentId);
            channel.setSite(nSiteId);
            // These two attributes are what the other methods look for to find this channel later.
            channel.setAttribute("VipId", sVipId);
            channel.setAttribute("SysUrl", sVisitUrl);
            channel.setCanPub(true);
            channel.save(user);
            return "true";
        } catch (Exception e) {
            return "save channel fail:" + e;
        }

    }

    /**
     * @return String
     */
    public String getSiteTree() {
        // Probes for a SITETYPE column by setting it on a blank WebSite; only error 1101 turns the
        // site-type filter off, and other errors leave it on.
        boolean useSiteType = true;
        try {
            WebSite site = new WebSite();
            site.setProperty("SITETYPE", 0L);//试探性设置
        } catch (WCMException e) {
            if (e.getErrNo() == 1101) {//不存在列
                useSiteType = false;
            }
        }
        //获取站点列表
        try {
            WebSites sites = new WebSites(null);
            WCMFilter filter = new WCMFilter("WCMWEBSITE", "", "");
            filter.setSelect("SITEID,SITEDESC");
            if (useSiteType) {
                // The configured text becomes the contents of the IN list, for example "0,2"; it
                // defaults to "0".
                String sSiteType = ConfigServer.getServer().getSysConfigValue("CREATE_INTERVIEW_FOR_SITETYPE", "0");
                filter.setWhere("Status=0 and SiteType in (" + sSiteType + ")");
            } else {
                filter.setWhere("Status=0");
            }
            sites.open(filter);
            StringBuffer buff = new StringBuffer(128 * sites.size());
            buff.append("<SITES>");

            WebSite site = null;
            int size = sites.size();
            for (int i = 0; i < size; i++) {
                site = (WebSite) sites.getAt(i);
                if (site != null) {
                    buff.append("<SITE><PROPERTIES>");
                    buff.append("<SITEID>").append(site.getId()).append("</SITEID>");
                    // The description goes inside CDATA, so markup characters in it need no
                    // escaping.
                    buff.append("<SITEDESC><![CDATA[").append(site.getDesc()).append("]]></SITEDESC>");
                    buff.append("</PROPERTIES></SITE>");
                }
            }
            buff.append("</SITES>");

            return buff.toString();
        } catch (Exception e) {
            return "get site from wcm fail:" + e;
        }
    }

    /**
     *
     * @param sVisitUrl
     * @throws Exception
     */
    public void updateVisitUrl(String sVisitUrl) throws Exception {
        // Every channel whose Attribute text contains "SysUrl" gets the same new SysUrl and is
        // updated as the system user.
        Channels channels = new Channels(null);
        WCMFilter filter = new WCMFilter("WCMCHANNEL", "Attribute like '%SysUrl%'", "");
        channels.open(filter);

        Channel channel = null;
        User user = User.getSystem();

        int size = channels.size();
        for (int i = 0; i < size; i++) {
            channel = (Channel) channels.getAt(i);
            if (channel != null) {
                channel.canEdit(user);
                channel.setAttribute("SysUrl", sVisitUrl);
                channel.update(user);
            }
        }
    }

    /**
     * @param sVipId
     * @param sTitle
     * @param sContent
     * @return String
     * @throws Exception
     */
    public String importPost(String sVipId, String sTitle, String sContent) throws Exception {
        // 找到对应的专家
        int nChnlId = 0;
        // sVipId must parse to a non-zero integer, but channels are then matched on their VipId
        // attribute text, not on their channel id.
        try {
            nChnlId = Integer.parseInt(sVipId);
        } catch (Exception e) {
        }
        if (nChnlId == 0) {
            return "访谈对应的栏目不存在!";
        }

        //找到对应的频道
        ContextHelper.initContext(User.getSystem());
        Channels channels = new Channels(null);
        WCMFilter filter = new WCMFilter("WCMCHANNEL", "Attribute like '%SysUrl%'", "");
        channels.open(filter);
        Channel docchannel = null;
        boolean found = false;
        int size = channels.size();
        // The loop stops at the first match; nChnlId is overwritten on each pass, so after a match
        // it holds that channel's id.
        for (int i = 0; i < size && !found; i++) {
            docchannel = (Channel) channels.getAt(i);
            if (docchannel != null) {
                found = sVipId.equals(docchannel.getAttributeValue("VipId"));
                nChnlId = docchannel.getId();
            }
        }
        if (!found) {
            return "访谈对应的栏目不存在!";
        }

        //保存内容.
        try {
            Document doc = new Document();
            doc.setChannel(nChnlId);
            doc.setTitle(sTitle);
            doc.setHtmlContent(sContent);
            // The word count is set to the character length of the content.
            doc.setProperty("DOCWORDSCOUNT", sContent.length());
            doc.setType(20); //特殊的文档
            // The document manager comes from the object factory by id, and it saves the document.
            DocumentMgr docmgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
            docmgr.save(doc);
        } catch (Exception ex) {
            LOG.error("fail", ex);
            return String.valueOf(ex);
        }
        return "true";
    }

    /**
     * @param parentid
     * @param siteid
     * @return String
     * @throws Exception
     */
    public String loadTree(String parentid, String siteid) throws Exception {
        // A missing or non-numeric parentid means 0, so the site's top-level channels are listed
        // using siteid instead.
        StringBuffer buff = new StringBuffer(256);
        User user = User.getSystem();
        ContextHelper.initContext(user);
        int id = 0;
        try {
            id = Integer.parseInt(parentid);
        } catch (Exception e) {
        }

        BaseChannel parent = null;
        if (id == 0) { //如果id == 0 说明是获取站点下的栏目
            try {
                id = Integer.parseInt(siteid);
            } catch (Exception e) {
            }
            parent = WebSite.findById(id);
        } else {// 获取栏目
            parent = Channel.findById(id);
        }

        List children = parent.getChildren(user, 0);
        Channel channel = null;

        int size = children.size();
        for (int i = 0; i < size; i++) {
            channel = (Channel) children.get(i);
            if (channel != null) {
                // Each child becomes a div carrying its HTML-filtered description, its id in
                // SValue, its full path and an id of "chnl_" plus the channel id.
                buff.append("<div title='").append(CMyString.filterForHTMLValue(channel.getDesc()));
                buff.append("' SValue='").append(channel.getId()).append("'");
                buff.append(" path='").append(getPath(channel)).append("'"); //设置路径属性
                buff.append(" id='chnl").append('_').append(channel.getId()).append("'><a href='#'>");
                buff.append(CMyString.filterForHTMLValue(channel.getDesc())).append("</a></div>");
                // An empty ul placeholder marks channels that have children of their own.
                if (hasChildren(channel.getId())) {
                    buff.append("<ul></ul>");
                }
            }
        }

        return buff.toString();
    }

    /**
     * @param channel
     * @return Object
     */
    private Object getPath(Channel channel) {
        // Builds the path from leaf to root by inserting each parent's description at the front;
        // for example Leaf, then "Mid>>Leaf", then "Top>>Mid>>Leaf". Any exception yields an empty
        // string.
        StringBuffer buff = new StringBuffer(64);
        buff.insert(0, channel.getDesc());
        try {
            channel = channel.getParent();
            while (channel != null) {
                buff.insert(0, ">>");
                buff.insert(0, channel.getDesc());
                channel = channel.getParent();
            }
            return CMyString.filterForHTMLValue(buff.toString());
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * @param id
     * @return boolean
     */
    private boolean hasChildren(int id) {
        // Counts child channels with status 0 and channel type 0. Any error, or no row, returns
        // false.
        String sql = "select count(channelid) from wcmchannel where status=0 and chnltype=0 and parentid=?";
        DBManager dbmanager = DBManager.getDBManager();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = dbmanager.getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, id);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1) > 0;
            }
        } catch (Exception e) {

        } finally {
            // The result set and the statement are closed and the connection is returned through
            // freeConnection, each step on its own so that one failure does not skip the rest.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ex) {
                }
            }
            if (conn != null) {
                try {
                    dbmanager.freeConnection(conn);
                } catch (Exception ex) {
                }
            }
        }
        return false;
    }

    /**
     * @param sVipName
     * @param sSiteId
     * @return String
     */
    public String checkExists(String sVipName, String sSiteId) {
        // Validates the site the same way createVip does.
        User user = User.getSystem();
        ContextHelper.initContext(user);

        int nSiteId = 0;
        WebSite site = null;
        try {
            nSiteId = Integer.parseInt(sSiteId);
            site = WebSite.findById(nSiteId);
        } catch (Exception e) {
        }

        if (site == null) {
            return "site not found[Id=" + sSiteId + "]";
        }
        //检查名称
        Channel channel = Channel.findByName(nSiteId, sVipName);

        // "true" means the name is already taken in that site.
        return (channel == null) ? "false" : "true";
    }

    /**
     * @param sVipId
     * @return 栏目是否可发布
     */
    public String canPub(String sVipId) throws Exception {
        // 找到对应的专家
        int nChnlId = 0;
        // Uses the same numeric precheck as importPost.
        try {
            nChnlId = Integer.parseInt(sVipId);
        } catch (Exception e) {
        }
        if (nChnlId == 0) {
            return "访谈对应的栏目不存在!";
        }

        //找到对应的频道
        ContextHelper.initContext(User.getSystem());
        Channels channels = new Channels(null);
        WCMFilter filter = new WCMFilter("WCMCHANNEL", "Attribute like '%SysUrl%'", "");
        channels.open(filter);
        Channel docchannel = null;
        int size = channels.size();
        for (int i = 0; i < size; i++) {
            docchannel = (Channel) channels.getAt(i);
            if (docchannel != null && sVipId.equals(docchannel.getAttributeValue("VipId"))) {
                // Returns the first matching channel's publish flag as "true" or "false"; if
                // nothing matches, the not-found message is returned.
                return String.valueOf(docchannel.isCanPub());
            }
        }
        return "访谈对应的栏目不存在!";
    }
}
