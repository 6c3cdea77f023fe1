/*
 * Turns a tag's PARENTCHANNELID, CHILDLEVEL and CHNLTYPE attributes into a comma-separated list of
 * channel ids. find first resolves the parent in one of two ways: as a numeric channel id that
 * must exist and not be deleted, or through findIdAppointedFolder as a keyword or channel name
 * relative to the folder given to the constructor. It then walks the channel tree with one query
 * per visited channel, recursing through getChildIds for ordinary channels or getChildIdsWithType
 * for chosen types. Both append ids to one shared buffer. The result is kept in a field and
 * returned, so it stays on the finder between calls.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class RollDocumentsChannelsFinder {
    /**
     * Last list built by find, without a leading comma; it is empty on a new finder. find returns
     * it unchanged when the parent resolves to a site or when a walk appends nothing.
     */
    private String m_sQuoteConteteChannelIds = "";
    /**
     * Folder against which the SITE, PARENT and current-folder cases of findIdAppointedFolder are
     * resolved.
     */
    private IPublishFolder m_oCurrFolder = null;
    /**
     * Root of that folder; channel names are looked up only within this root.
     */
    private IPublishFolder m_oCurrRoot = null;

    /**
     * The root is read once here, so a null folder fails at construction.
     */
    public RollDocumentsChannelsFinder(IPublishFolder _folder) throws WCMException{
        m_oCurrFolder = _folder;
        m_oCurrRoot = m_oCurrFolder.getRoot();
    }

    /**     
     * Finds the ids of the channels below the channel given by PARENTCHANNELID, joined by commas.
     * @param _tagItem
     * @return
     */
    public String find(TagItem _tagItem) throws WCMException{
        int nChnlId = 0;
        String sChnlType = _tagItem.getAttributeTrim("CHNLTYPE");
        // Numeric ids are checked directly. A missing or deleted channel ends the call with a
        // WCMException, which the catch below does not intercept because it only handles
        // NumberFormatException.
        try {
            String paretnid = _tagItem.getAttributeTrim("PARENTCHANNELID");
            nChnlId = Integer.parseInt(paretnid);
            Channel channel = Channel.findById(nChnlId);
            if ( channel == null )
                throw new WCMException(I18NMessage.get(RollDocumentsChannelsFinder.class,"RollDocumentsChannelsFinder.label1", "\u6307\u5b9a\u7684\u9891\u9053\u6ca1\u6709\u627e\u5230[Id=")
                        + nChnlId + "]!");
            if ( channel.isDeleted() )
                throw new WCMException(I18NMessage.get(RollDocumentsChannelsFinder.class,"RollDocumentsChannelsFinder.label2", "\u6307\u5b9a\u7684\u9891\u9053[")
                        + channel + I18NMessage.get(RollDocumentsChannelsFinder.class,"RollDocumentsChannelsFinder.label3", "]\u5df2\u5220\u9664!"));
        } catch (NumberFormatException e) {
            // not a numeric id: resolve it as a keyword or a channel name
            BaseChannel parent = findIdAppointedFolder(_tagItem,true);
            nChnlId = parent.getId();
            // When the parent is a site, no tree walk happens and the stored list is returned as
            // it is. An absent PARENTCHANNELID also lands here, because parsing fails and
            // findIdAppointedFolder then picks the site.
            if(parent.isSite()){
                return m_sQuoteConteteChannelIds;
            }
        }
        DBManager manager = DBManager.getDBManager();
        // CHILDLEVEL defaults to -1, which makes both walks return at once and append nothing. A
        // value of 0 means direct children only, and each higher value goes one generation deeper.
        // A non-numeric value throws NumberFormatException out of find.
        int nLevel = getValueOfTag(_tagItem, "CHILDLEVEL", -1);
        StringBuffer buff = new StringBuffer(256);
        // An empty CHNLTYPE or "0" selects the walk over channels with chnltype 0; any other value
        // builds a query filtered by the listed types.
        if (!CMyString.isEmpty(sChnlType) && !"0".equals(sChnlType)) {
            StringBuffer sql = new StringBuffer(128);
            sql.append("select channelid from wcmchannel where ");
            sql.append("parentid=? and status=0");
            int[] nTypes = CMyString.splitToInt(sChnlType, ",");
            // A single -1 means any type: no type condition is added, and the array is emptied so
            // that no type parameter is bound. Two or more types give an IN list with one
            // placeholder each, so "1,2,3" adds " and chnltype in(?,?,?)".
            if (nTypes.length == 1) {
                if (nTypes[0] != -1)
                    sql.append(" and chnltype=?");
                else
                    nTypes = new int[0];
            } else {
                sql.append(" and chnltype in(?");
                int len = nTypes.length;
                for (int i = 1; i < len; i++)
                    sql.append(",?");
                sql.append(")");
            }
            getChildIdsWithType(manager, sql.toString(), nLevel, buff,
                    nChnlId, nTypes);
        } else
            getChildIds(manager, nLevel, buff, nChnlId);
        // Every id was appended with a leading comma, so the first character is dropped. For
        // example, a typed walk with CHILDLEVEL 0 over parent 5 with children 7 and 8 builds
        // ",5,7,8" and stores "5,7,8". The untyped walk leaves out the parent and gives "7,8".
        if (buff.length() > 1)
            m_sQuoteConteteChannelIds = buff.substring(1);
        return m_sQuoteConteteChannelIds;
    }

    /**
     * @param _tagItem
     * @param _sValueName
     * @param _nDefault
     * @return
     */
    private static int getValueOfTag(TagItem _tagItem,
            String _sValueName, int _nDefault) {
        // Returns the default when the attribute is empty; otherwise it parses the value and lets
        // a NumberFormatException through.
        int nChildLevel = _nDefault;
        String sValue = _tagItem.getAttributeTrim(_sValueName);
        if (!CMyString.isEmpty(sValue)) {
            nChildLevel = Integer.parseInt(sValue);
        }
        return nChildLevel;
    }

    /**
     * Resolves the folder named by PARENTCHANNELID, which may be a keyword or a channel name.
     * @param _tagItem
     * @param _bIsFromAllCataTag - connote "ALLCATALOG" tag
     * @return
     * @throws WCMException
     */
    private BaseChannel findIdAppointedFolder(TagItem _tagItem,
            boolean _bIsFromAllCataTag) throws WCMException {
        // The attribute is read untrimmed and trimmed below. find passes true for
        // _bIsFromAllCataTag, so an empty name selects the SITE case; false would select the
        // current-folder case.
        String sName = _tagItem.getAttribute("PARENTCHANNELID");
        int nHashcode;
        if (sName == null || (sName = sName.trim()).length() == 0) {
            nHashcode = _bIsFromAllCataTag ?
                    2545479/* SITE */:75627155;
        }else{
            // Keywords are matched by the hash code of the upper-cased name against the case
            // labels below, so "site" and "Site" both reach the SITE case. Any other name goes to
            // the default branch with its trimmed, original-case text.
            nHashcode = sName.toUpperCase().hashCode();
        }
            
        BaseChannel channelOrSite;
        switch (nHashcode) {
            case 2545479: /*SITE*/
                try {
                    // A channel is replaced by the site it belongs to. A folder whose substance is
                    // not a BaseChannel is reported as a WCMException with code 10.
                    channelOrSite = (BaseChannel) m_oCurrFolder.getSubstance();
                    if (!channelOrSite.isSite())
                        channelOrSite = channelOrSite.getSite();
                }catch (ClassCastException ex) {
                    throw new WCMException(10,
                            "Upper host must be a channel or a site!");
                }
                break;
            case -1942094678: /*PARENT*/
                try {
                    // A channel is replaced by its host, while a site stays itself.
                    channelOrSite=(BaseChannel) m_oCurrFolder.getSubstance();
                    if (!channelOrSite.isSite())
                        channelOrSite=channelOrSite.getHost();
                } catch (ClassCastException ex) {
                    throw new WCMException(10,
                            "Upper host must be a channel or a site!");
                }
                break;
            case 75627155:// current folder
                // Unlike the two cases above, a failed cast here is not caught and leaves as a
                // ClassCastException.
                channelOrSite=(BaseChannel) m_oCurrFolder.getSubstance();
                break;
            default:// look the channel up by name in the current site
                // The name lookup is limited to the root captured at construction. A miss raises a
                // WCMException with code 233 that names the channel and the root.
                channelOrSite = Channel.findByName(m_oCurrRoot.getId(), sName);
                if (channelOrSite == null) {
                    String sMsg = I18NMessage.get(RollDocumentsChannelsFinder.class,"RollDocumentsChannelsFinder.label4", "\u6307\u5b9a\u7684\u9891\u9053 [")
                            + sName + I18NMessage.get(RollDocumentsChannelsFinder.class,"RollDocumentsChannelsFinder.label5", "]\u5728")+m_oCurrRoot.getInfo()
                            + I18NMessage.get(RollDocumentsChannelsFinder.class,"RollDocumentsChannelsFinder.label6", "\u6ca1\u6709\u627e\u5230!");
                    throw new WCMException(233, sMsg);
                }
                break;
        }
        return channelOrSite;
    }

    /**
     * Appends the parent id and the ids of its children of the given types, recursively.
     * @param manager
     * @param sql
     * @param nLevel
     * @param buff
     * @param nParentId
     * @param types
     * @throws WCMException
     */
    private void getChildIdsWithType(DBManager manager, String sql, int nLevel,
            StringBuffer buff, int nParentId, int[] types)
            throws WCMException {
        // A negative level ends the recursion before any connection is taken, so a parent id is
        // appended only when nLevel is 0 or more. Parameters are bound as the parent id followed
        // by each type, in the same order in which find appended the placeholders.
        if (nLevel < 0)
            return;
        PreparedStatement pstmt = null;
        Connection conn = null;
        ResultSet rs = null;
        try {
            // Each nested call takes its own connection while this level is still reading its
            // result set, so a walk n levels deep holds up to n+1 connections at once.
            conn = manager.getConnection();
            pstmt = conn.prepareStatement(sql);
            int ix = 1;
            pstmt.setInt(ix++, nParentId);
            int len = types.length;
            for (int i = 0; i < len; i++)
                pstmt.setInt(ix++, types[i]);
            rs = pstmt.executeQuery();
            int nId = 0;
            buff.append(',').append(nParentId);
            while (rs.next()) {
                nId = rs.getInt(1);
                buff.append(',').append(nId);
                // Recursing with nLevel - 1 covers the child's own subtree; when that value is -1,
                // the call returns immediately.
                getChildIdsWithType(manager, sql, nLevel - 1, buff, nId, types);
            }//end while
        } catch (Exception e) {
            // Any failure, including a WCMException from a nested call, is wrapped in a new
            // WCMException; finally still releases this level's resources.
            throw new WCMException(
                    I18NMessage.get(RollDocumentsChannelsFinder.class,"RollDocumentsChannelsFinder.label7", "\u83b7\u53d6\u9891\u9053\u96c6\u5408\u5931\u8d25!"), e);
        } finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            if (pstmt != null)
                try {
                    pstmt.close();
                } catch (Exception ex) {
                }
            if (conn != null)
                manager.freeConnection(conn);
        }
    }

    /**
     * Appends the ids of the ordinary child channels, recursively.
     * @param manager
     * @param nLevel
     * @param buff
     * @param nParentId
     * @throws WCMException
     */
    private void getChildIds(DBManager manager, int nLevel, StringBuffer buff,
            int nParentId) throws WCMException {
        // Same depth-first walk, restricted to chnltype 0 and status 0, except that the parent id
        // itself is never appended, only its descendants.
        if (nLevel < 0)
            return;
        String sql = "select channelid from wcmchannel where parentid=? and chnltype=0 and status=0";
        PreparedStatement pstmt = null;
        Connection conn = null;
        ResultSet rs = null;
        try {
            conn = manager.getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, nParentId);
            rs = pstmt.executeQuery();
            int nId = 0;
            while (rs.next()) {
                nId = rs.getInt(1);
                buff.append(',').append(nId);
                getChildIds(manager, nLevel - 1, buff, nId);
            }//end while
        } catch (Exception e) {
            throw new WCMException(
                    I18NMessage.get(RollDocumentsChannelsFinder.class,"RollDocumentsChannelsFinder.label7", "\u83b7\u53d6\u9891\u9053\u96c6\u5408\u5931\u8d25!"), e);
        } finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (Exception ex) {
                }

            if (pstmt != null)
                try {
                    pstmt.close();
                } catch (Exception ex) {
                }
            // The connection goes back to the DBManager on every exit path, including when a
            // nested call threw.
            if (conn != null)
                manager.freeConnection(conn);
        }
    }
}
