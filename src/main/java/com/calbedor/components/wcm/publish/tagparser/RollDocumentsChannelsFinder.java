/*
 * Turns a rolling-documents tag's PARENTCHANNELID, CHILDLEVEL and CHNLTYPE attributes into a
 * comma-separated list of channel ids. find resolves the parent channel either by numeric id or,
 * for any other text, through findIdAppointedFolder relative to the folder given to the
 * constructor. It then walks the channel tree downward recursively, one level per call, until
 * CHILDLEVEL is used up. The walk appends ",id" pieces into one StringBuffer whose leading comma
 * is stripped, and the outcome is stored in a field that find returns.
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
	 * Holds the last result of find; it is returned unchanged when the parent is a site or nothing
	 * is collected, and is "" on a new instance.
	 */
	private String m_sQuoteConteteChannelIds = "";
	private IPublishFolder m_oCurrFolder = null;
	private IPublishFolder m_oCurrRoot = null;
	
	public RollDocumentsChannelsFinder(IPublishFolder oCurrFolder) throws WCMException{
		m_oCurrFolder = oCurrFolder;
		// The root is the scope for channel lookups by name.
		m_oCurrRoot = this.m_oCurrFolder.getRoot();
	}
	
	public String find(TagItem item) throws WCMException{
		// 得到用户输入的参数
		BaseChannel channel = null;
		int iChannelId = -1;
		String sChnlType = item.getAttributeTrim("CHNLTYPE");
		try {
			// A blank or non-numeric value makes parseInt throw NumberFormatException, which
			// routes to name and keyword resolution; a number must name an existing channel that
			// is not deleted.
			iChannelId = Integer.parseInt(item.getAttributeTrim("PARENTCHANNELID"));
			channel = Channel.findById(iChannelId);
			if (channel == null) {
				throw new WCMException(I18NMessage.get(RollDocumentsChannelsFinder.class, "RollDocumentsChannelsFinder.label1", "指定的频道没有找到[Id=")
						+ iChannelId + "]!");
			} else if (channel.isDeleted()) {
				throw new WCMException(I18NMessage.get(RollDocumentsChannelsFinder.class, "RollDocumentsChannelsFinder.label2", "指定的频道[")
						+ channel + I18NMessage.get(RollDocumentsChannelsFinder.class, "RollDocumentsChannelsFinder.label3", "]已删除!"));
			}
		} catch (NumberFormatException e) {
			channel = findIdAppointedFolder(item, true);
			iChannelId = channel.getId();
			// A site resolved this way ends find early with the stored value, so no ids are
			// gathered under it.
			if (channel.isSite()) {
				return m_sQuoteConteteChannelIds;
			}
		}
		DBManager oDBManager = DBManager.getDBManager();
		// CHILDLEVEL defaults to -1, which makes both walkers return at once; a non-numeric value
		// throws NumberFormatException out of find.
		int iChildLevel = getValueOfTag(item, "CHILDLEVEL", -1);
		StringBuffer ids = new StringBuffer(256);
		// An empty or "0" CHNLTYPE uses the fixed chnltype=0 walk, which lists only descendants;
		// other values go through getChildIdsWithType, which also lists the parent itself.
		if (CMyString.isEmpty(sChnlType) ||
				"0".equals(sChnlType)) {
			getChildIds(oDBManager, iChildLevel, ids, iChannelId);
		} else {
			StringBuffer sbSQL = new StringBuffer(128);
			sbSQL.append("select channelid from wcmchannel where ")
				.append("parentid=? and status=0");
			int values[] = CMyString.splitToInt(sChnlType, ",");
			// A single -1 means no type filter and no extra parameters; "1,3" gives "chnltype
			// in(?,?)", bound with 1 and 3.
			if (values.length == 1) {
				if (values[0] != -1) {
					sbSQL.append(" and chnltype=?");
				} else {
					values = new int[0];
				}
			} else {
				sbSQL.append(" and chnltype in(?");
				for (int i = 1, len = values.length; i < len; i++) {
					sbSQL.append(",?");
				}
				sbSQL.append(")");
			}
			getChildIdsWithType(oDBManager, sbSQL.toString(), iChildLevel, ids, iChannelId, values);
		}
		// Strips the leading comma, e.g. ",5,7" becomes "5,7".
		if (ids.length() > 1) {
			m_sQuoteConteteChannelIds = ids.substring(1);
		}
		return m_sQuoteConteteChannelIds;
	}
	
	private static int getValueOfTag(TagItem item, String sAttrName,
			int dftValue) {
		int nValue = dftValue;
		String sValue = item.getAttributeTrim(sAttrName);
		if (!CMyString.isEmpty(sValue)) {
			nValue = Integer.parseInt(sValue);
		}
		return nValue;
	}
	
	private BaseChannel findIdAppointedFolder(TagItem item, boolean bSite)
	throws WCMException {
		// 根据PARENTCHANNELID属性确定频道
		String sChannelName = item.getAttribute("PARENTCHANNELID");
		// A blank attribute picks the current site or current channel according to bSite;
		// otherwise the hashCode of the trimmed, upper-cased text picks a branch, and any other
		// value is looked up by its trimmed name in the current root.
		int methodId = (sChannelName == null || (sChannelName = sChannelName.trim()).length() == 0) ? 
		    (bSite ? CURRENT_SITE : CURRENT_CHANNEL) :
		    sChannelName.toUpperCase().hashCode();
		BaseChannel channel;
		switch (methodId) {
		case CURRENT_CHANNEL: // 当前频道
			// Unlike the other two branches, a substance that is not a channel surfaces here as
			// ClassCastException, not WCMException.
			channel = (BaseChannel) m_oCurrFolder.getSubstance();
			break;
		case CURRENT_SITE: // 当前站点
			try {
				channel = (BaseChannel) m_oCurrFolder.getSubstance();
				channel = channel.isSite() ? channel : channel.getSite();
			} catch (ClassCastException cce) {
				throw new WCMException(10,
						"Upper host must be a channel or a site!");
			}
			break;
		case CURRENT_CHANNEL_PARENT: // 当前频道的上级
			try {
				channel = (BaseChannel) m_oCurrFolder.getSubstance();
				// A site stays itself; a channel is replaced by its host.
				channel = channel.isSite() ? channel : channel.getHost();
			} catch (ClassCastException cce) {
				throw new WCMException(10,
						"Upper host must be a channel or a site!");
			}
			break;
		default:
			channel = Channel.findByName(m_oCurrRoot.getId(), sChannelName);
			if (channel == null) {
				String sError = I18NMessage.get(RollDocumentsChannelsFinder.class, "RollDocumentsChannelsFinder.label4", "指定的频道 [")
						+ sChannelName + I18NMessage.get(RollDocumentsChannelsFinder.class, "RollDocumentsChannelsFinder.label5", "]在") + m_oCurrRoot.getInfo() + I18NMessage.get(RollDocumentsChannelsFinder.class, "RollDocumentsChannelsFinder.label6", "没有找到!");
				throw new WCMException(233,
						sError);
			}
			break;
		}
		return channel;
	}

	// 属性值大写后的hashCode
	private static final int CURRENT_CHANNEL = 75627155;
	private static final int CURRENT_SITE = 2545479;
	private static final int CURRENT_CHANNEL_PARENT = -1942094678;
	
	/**
	 * Appends the given channel, then each child matched by sSQL followed by that child's own
	 * subtree with one level fewer; values are bound after the parent id, in order. At level 0
	 * under parent 5 with children 7 and 9 it yields ",5,7,9". Each nested call opens its own
	 * connection while the caller's result set is open, so a walk holds up to CHILDLEVEL+1
	 * connections at once.
	 */
	private void getChildIdsWithType(DBManager oDBManager, String sSQL,
			int iChildLevel, StringBuffer ids, int iChannelId, int values[])
			throws WCMException {
		if (iChildLevel < 0) {
			return;
		}
		PreparedStatement pst = null;
		Connection oConn = null;
		ResultSet rs = null;
		try {
			oConn = oDBManager.getConnection();
			pst = oConn.prepareStatement(sSQL);
			int i = 1;
			pst.setInt(i++, iChannelId);
			for (int j = 0, len = values.length; j < len; j++) {
				pst.setInt(i++, values[j]);
			}
			rs = pst.executeQuery();
			i = 0;
			ids.append(',').append(iChannelId);
			while (rs.next()) {
				int Id = rs.getInt(1);
				ids.append(',').append(Id);
				getChildIdsWithType(oDBManager, sSQL, iChildLevel - 1, ids,
						Id, values);
			}
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(RollDocumentsChannelsFinder.class, "RollDocumentsChannelsFinder.label7", "获取频道集合失败!"), e);
		} finally {
			try {
				if (rs!=null) rs.close();
			} catch (Exception ee) {
			}
			try {
				if (pst!=null) pst.close();
			} catch (Exception ee) {
			}
			if (oConn != null) {
				oDBManager.freeConnection(oConn);
			}
		}
	}

	/**
	 * Same walk without the parent itself and fixed to chnltype=0: level 0 under 5 with children 7
	 * and 9 yields ",7,9", and level 1 adds each child's children right after that child.
	 */
	private void getChildIds(DBManager oDBManager, int iChildLevel,
			StringBuffer ids, int iChannelId) throws WCMException {
		if (iChildLevel < 0) {
			return;
		}
		String sSQL = "select channelid from wcmchannel where parentid=? and chnltype=0 and status=0";

		PreparedStatement pst = null;
		Connection oConn = null;
		ResultSet rs = null;
		try {
			oConn = oDBManager.getConnection();
			pst = oConn.prepareStatement(sSQL);
			pst.setInt(1, iChannelId);
			rs = pst.executeQuery();
			int i = 0;
			while (rs.next()) {
				int Id = rs.getInt(1);
				ids.append(',').append(Id);
				getChildIds(oDBManager, iChildLevel - 1, ids, Id);
			}
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(RollDocumentsChannelsFinder.class, "RollDocumentsChannelsFinder.label7", "获取频道集合失败!"), e);
		} finally {
			try {
				if (rs!=null) rs.close();
			} catch (Exception ee) {
			}
			try {
				if (pst!=null) pst.close();
			} catch (Exception ee) {
			}
			if (oConn != null) {
				oDBManager.freeConnection(oConn);
			}
		}
	}
}
