/*
 * Keeps site membership in step with permission records. When a Right on a site or a channel is
 * added, has its RIGHTVALUE changed, or is deleted, the right's operator (type and id) is added to
 * or removed from that site's members through SiteMemberMgr. A right on a channel is mapped to the
 * channel's owning site by getSiteId. Removal happens only when isHasRightOnSite finds no other
 * positive right held by the same operator on the site or on any of its channels. Objects that are
 * not Right are logged and ignored.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class RightLCListenerForSynSiteMember implements
        IObjectLCListenerOnAdd, IObjectLCListenerOnModify,
        IObjectLCListenerOnDel {

    /**
     * Used only to report notifications for objects that are not Right.
     */
    private static Logger logger = Logger
            .getLogger(RightLCListenerForSynSiteMember.class);

    /**
     * Shared by all three notifications; it is set once in the constructor and obtained by id from
     * DreamFactory.
     */
    private SiteMemberMgr m_oSiteMemberMgr;

    public RightLCListenerForSynSiteMember() {
        m_oSiteMemberMgr = (SiteMemberMgr) DreamFactory
                .createObjectById("SiteMemberMgr");
    }

    public void notifyOnAddObj(BaseObj p_oBaseObj) throws WCMException {
        if (!(p_oBaseObj instanceof Right)) {
            logger.error(
                    "Listener[" + getClass() + I18NMessage.get(RightLCListenerForSynSiteMember.class, "RightLCListenerForSynSiteMember.label1","]不能监听对象[")
                            + p_oBaseObj.getClass() + I18NMessage.get(RightLCListenerForSynSiteMember.class, "RightLCListenerForSynSiteMember.label2","]的新增！"));
            return;
        }
        Right oRight = (Right) p_oBaseObj;
        // A right whose value is zero or negative grants nothing, so adding it must not make the
        // operator a site member.
        if (oRight.getValueAsLong() <= 0) {
            return;
        }
        // 103: 站点, 101: 栏目
        if (oRight.getObjType() == WebSite.OBJ_TYPE
                || oRight.getObjType() == Channel.OBJ_TYPE) {
            addSiteMemberIfNecessary(oRight);
        }

    }

    public void notifyOnModifyObj(BaseObj p_oBaseObj, int nEventType)
            throws WCMException {
        if (!(p_oBaseObj instanceof Right)) {
            logger.error(
                    "Listener[" + getClass() + I18NMessage.get(RightLCListenerForSynSiteMember.class, "RightLCListenerForSynSiteMember.label1","]不能监听对象[")
                            + p_oBaseObj.getClass() + I18NMessage.get(RightLCListenerForSynSiteMember.class, "RightLCListenerForSynSiteMember.label2","]的新增！"));
            return;
        }
        Right oRight = (Right) p_oBaseObj;
        // Only a change of RIGHTVALUE can turn a granting right into a non-granting one or back,
        // so all other property edits are skipped.
        if (!oRight.isChangeProperty("RIGHTVALUE")) {
            return;
        }
        if (oRight.getObjType() != WebSite.OBJ_TYPE
                && oRight.getObjType() != Channel.OBJ_TYPE) {
            return;
        }
        // A null pending value is treated as 0, which grants nothing.
        Object obj = oRight.getNewProperty("RIGHTVALUE");
        long nNewValue = 0;
        if (obj != null)
            nNewValue = ((Number)obj).longValue();
        
        // Membership changes only when the value crosses zero. Going from 0 to 5 adds the member
        // and going from 5 to 0 removes it. Going from 3 to 7, or from 0 to -1, does nothing.
        if (oRight.getValueAsLong() <= 0 && nNewValue > 0) {
            addSiteMemberIfNecessary(oRight);

        } else if (oRight.getValueAsLong() > 0 && nNewValue <= 0) {
            deleteSiteMemberIfNecessary(oRight);
        }

    }

    public void notifyOnDelObj(BaseObj p_oBaseObj, int nEventType)
            throws WCMException {
        if (!(p_oBaseObj instanceof Right)) {
            logger.error(
                            "Listener[" + getClass() + I18NMessage.get(RightLCListenerForSynSiteMember.class, "RightLCListenerForSynSiteMember.label1","]不能监听对象[")
                                    + p_oBaseObj.getClass() + I18NMessage.get(RightLCListenerForSynSiteMember.class, "RightLCListenerForSynSiteMember.label3","]的删除！"));
            return;
        }
        Right oRight = (Right) p_oBaseObj;
        // A right that granted nothing could not have created a membership, so deleting it has
        // nothing to undo.
        if (oRight.getValueAsLong() <= 0) {
            return;
        }
        if (oRight.getObjType() == WebSite.OBJ_TYPE
                || oRight.getObjType() == Channel.OBJ_TYPE) {
            deleteSiteMemberIfNecessary(oRight);
        }

    }

    /**
     * 加入站点成员
     * 
     * @param p_oRight
     */
    private void addSiteMemberIfNecessary(Right p_oRight) throws WCMException {
        // A site id of 0 means the right's channel no longer exists, so no member is added.
        int nSiteId = this.getSiteId(p_oRight);
        if (nSiteId > 0) {
            m_oSiteMemberMgr.addSiteMember(nSiteId, p_oRight.getOperatorType(),
                    p_oRight.getOperatorId());
        }
    }

    /**
     * 删除站点成员
     * 
     * @param p_oRight
     */
    private void deleteSiteMemberIfNecessary(Right p_oRight)
            throws WCMException {
        int nSiteId = this.getSiteId(p_oRight);
        // The right's own id is passed so that the right being changed or deleted is excluded.
        // Otherwise it would always find itself and block the removal.
        boolean isHasRightOnSite = isHasRightOnSite(p_oRight.getId(),
                p_oRight.getOperatorType(), p_oRight.getOperatorId(), nSiteId);
        if (isHasRightOnSite) {
            return;
        }
        m_oSiteMemberMgr.removeSiteMember(nSiteId, p_oRight.getOperatorType(),
                p_oRight.getOperatorId());
    }

    private int getSiteId(Right p_oRight) throws WCMException {
        // For a site right, the object id is already the site id.
        int nSiteId = p_oRight.getObjId();
        // 栏目上的权限取其所在站点
        if (Channel.OBJ_TYPE == p_oRight.getObjType()) {
            Channel oChannel = Channel.findById(nSiteId);
            if (oChannel != null) {
                nSiteId = oChannel.getSiteId();
            } else {
                // 0 marks a channel that could not be found.
                nSiteId = 0;
            }
        }
        return nSiteId;
    }

    /**
     * 是否在其它对象上拥有权限
     * 
     * @param nId
     *            id当前权限ID
     * @param nOprType
     * @param nOprId
     * @param nSiteId
     * @return
     * @throws WCMException
     */
    private boolean isHasRightOnSite(int nId, int nOprType, int nOprId,
            int nSiteId) throws WCMException {
        Connection con = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        DBManager dbMgr = DBManager.getDBManager();
        // Finds any other right with a positive value for the same operator that is either on this
        // site (ObjType 103) or on a channel whose SiteId is this site (ObjType 101). This follows
        // the 103/101 note in notifyOnAddObj.
        String strSql = "select RightId from WCMRight where RightId <>? and RightValue>0 and OprType=? and OprId=? and ( "
                + "(ObjType=103 and ObjId=?) or (ObjType=101 and exists(select ChannelId from WCMChannel where SiteId=? and  WCMRight.ObjId=ChannelId) ) )";

        try {
            con = dbMgr.getConnection();
            statement = con.prepareStatement(strSql);
            // Only existence matters, so at most one row is fetched.
            statement.setMaxRows(1);
            statement.setInt(1, nId);
            statement.setInt(2, nOprType);
            statement.setInt(3, nOprId);
            // The site id is bound twice: once for the direct site match and once inside the
            // channel subquery.
            statement.setInt(4, nSiteId);
            statement.setInt(5, nSiteId);
            rs = statement.executeQuery();
            if(rs.next()){
            	return true;
            }
            
            return false;
        } catch (SQLException e) {
            // The SQL text is appended to the message so a failure shows which query ran.
            throw new WCMException(I18NMessage.get(RightLCListenerForSynSiteMember.class, "RightLCListenerForSynSiteMember.label4","查询数据失败：SQL=")
                    + strSql, e);
        } catch (Exception e) {
            throw new WCMException(I18NMessage.get(RightLCListenerForSynSiteMember.class, "RightLCListenerForSynSiteMember.label4","查询数据失败：SQL=")
                    + strSql, e);
        } finally {
            // Runs whether the query returned or threw; failures while closing the statement or
            // result set are swallowed so they cannot hide the result or the original exception.
            if (con != null)
                dbMgr.freeConnection(con);
            if (statement != null)
                try {
                    statement.close();
                } catch (Exception e) {
                }
            if (rs != null)
                try {
                    rs.close();
                } catch (Exception e) {
                }
        }
    }
}
