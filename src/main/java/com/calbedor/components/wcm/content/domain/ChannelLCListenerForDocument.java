/*
 * Keeps documents consistent with their channel when the channel is deleted or its Status changes.
 * On delete, it loads every document linked to the channel and deletes each one through
 * DocumentMgr. On a change of Status to -1 or -2, it disables the channel's links by negating the
 * channel id in WCMChnlDoc and the DocChannel value in WCMChnlDoc and WCMDocument. On a change to
 * 0, it moves documents from DocStatus 10 to 16 and turns the negated values back to positive.
 * Unless the channel is a link, each channel that holds a link to this channel's documents is then
 * republished.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.util.CMyDateTime;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * 栏目删除或修改状态时，处理栏目下稿件的关系
 */
public class ChannelLCListenerForDocument implements
		IObjectLCListenerOnDel, IObjectLCListenerOnModify {
	private static Logger logger = Logger
			.getLogger(ChannelLCListenerForDocument.class);

	/**
	 * Obtained once in the constructor and used by notifyOnDelObj to delete each document of the
	 * deleted channel.
	 */
	private DocumentMgr m_oDocumentMgr = null;

	public ChannelLCListenerForDocument() {
		m_oDocumentMgr = (DocumentMgr) DreamFactory
				.createObjectById("DocumentMgr");
	}

	/**
	 * 当栏目删除时,删除栏目内的稿件.
	 * 
	 * @param poObj
	 * @param nEventType
	 * @throws WCMException
	 */
	public void notifyOnDelObj(BaseObj poObj, int nEventType) throws WCMException {
		// Only Channel objects are handled; any other object is logged as an error and ignored, so
		// the cast below cannot fail.
		if (!(poObj instanceof Channel)) {
			logger.error("Listener[" + this.getClass()
					+ I18NMessage.get(ChannelLCListenerForDocument.class,
							"ChannelLCListenerForDocument.label1", "]不能监听对象[")
					+ poObj.getClass()
					+ I18NMessage.get(ChannelLCListenerForDocument.class,
							"ChannelLCListenerForDocument.label2", "]的删除！"));
			return;
		}

		Channel oChannel = (Channel) poObj;

		// Matches both the positive and the negated channel id, so documents whose links were
		// disabled by a status change of -1 or -2 are deleted too. For channel 12 the condition is
		// ChnlId=12 OR ChnlId=-12.
		WCMFilter filter = new WCMFilter(
				"WCMChnlDoc, WCMDocument",
				"(WCMChnlDoc.ChnlId="
						+ oChannel.getId()
						+ " OR WCMChnlDoc.ChnlId=-"
						+ oChannel.getId()
						+ ") AND WCMDocument.DocId=WCMChnlDoc.DocId", "");
		Documents documents = null;
		documents = Documents.openWCMObjs(ContextHelper.getLoginUser(), filter);

		for (int i = 0; i < documents.size(); i++) {
			Document doc = (Document) documents.getAt(i);
			if (doc != null) {
				m_oDocumentMgr.delete(doc, oChannel, true);
			}
		}
	}

	/**
	 * 当修改栏目状态时，修改该栏目下所有稿件的关系。 当修改状态为有效时，将该栏目流转状态为10的稿件改为16，并恢复稿件关系
	 * 当修改状态为-1或-2时，需要将该栏目的所有稿件关联关系置为无效（通过 id取反）
	 * 
	 * @param poObj
	 *            修改状态的栏目对象。
	 * @param nEventType
	 *            参数不起作用。
	 * @throws WCMException
	 */
	public void notifyOnModifyObj(BaseObj poObj, int nEventType)
			throws WCMException {
		if (!(poObj instanceof Channel)) {
			logger.error("Listener["
					+ this.getClass()
					+ I18NMessage.get(ChannelLCListenerForDocument.class,
							"ChannelLCListenerForDocument.label1", "]不能监听对象[")
					+ poObj.getClass()
					+ I18NMessage.get(ChannelLCListenerForDocument.class,
							"ChannelLCListenerForDocument.label3", "]的修改！"));
			return;
		}

		Channel channel = (Channel) poObj;
		// Other property changes leave the document links untouched and trigger no republish.
		if (!channel.isChangeProperty("Status")) {
			return;
		}
		int nStatus = channel.getNewPropertyAsInt("Status", 0);
		String sql = null;
		DBManager dbm = null;
		switch (nStatus) {
		case -2:
		case -1:
			// 将稿件关系的栏目 id 取反，使其失效
			dbm = DBManager.getDBManager();
			sql = "update WCMChnlDoc set ChnlId=? where ChnlId=?";
			// Negates ChnlId on every link row of this channel, e.g. 12 becomes -12, so the rows
			// no longer match the channel.
			dbm.sqlExecuteUpdate(new String[] { sql, null }, new int[] { -channel.getId(),
					channel.getId() });
			sql = "update WCMChnlDoc set DocChannel=?,OperTime=?,OperUser=? where DocChannel=?";
			String sql2 = "update WCMDocument set DocChannel=?,OperTime=?,OperUser=? where DocChannel=?";
			// Both statements share one parameter array: DocChannel is set to the negated id, with
			// the current time and the login user's name, on rows whose DocChannel equals the
			// channel key.
			dbm.sqlExecuteUpdate(new String[] { sql, sql2 }, new Object[] {
					new Integer(-channel.getId()),
					CMyDateTime.now().toTimestamp(),
					ContextHelper.getLoginUser().getName(), channel.getKey() });
			break;
		case 0:
			// 流转状态为10的稿件改为16，并恢复取反的栏目 id
			dbm = DBManager.getDBManager();

			sql = "update WCMChnlDoc set DocStatus=16 where DocChannel=? and DocStatus=10";
			sql2 = "update WCMDocument set DocStatus=16 where DocChannel=? and DocStatus=10";
			String sql3 = "update WCMChnlDoc set ChnlId=-ChnlId where ChnlId=?";
			// All three statements bind the single parameter -id. The status updates must run
			// here, before DocChannel is restored below, because they select rows by the
			// still-negated DocChannel. sql3 turns ChnlId -12 back into 12.
			dbm.sqlExecuteUpdate(new String[] { sql, sql2, sql3 },
					new int[] { -channel.getId() });
			// 将稿件的 DocChannel 恢复为本栏目
			sql = "update WCMChnlDoc set DocChannel=?,OperTime=?,OperUser=? where DocChannel=?";
			sql2 = "update WCMDocument set DocChannel=?,OperTime=?,OperUser=? where DocChannel=?";
			sql3 = null;
			// Sets DocChannel from the negated id back to the channel key on both tables, stamping
			// the operation time and user.
			dbm.sqlExecuteUpdate(new String[] { sql, sql2, sql3 }, new Object[] {
					channel.getKey(), CMyDateTime.now().toTimestamp(),
					ContextHelper.getLoginUser().getName(), -channel.getId() });
			break;
		default:
			break;
		}

		// 发布状态刷新
		if (channel.isLink()) {
			// Link channels stop here and skip the republish.
			return;
		}

		// 根据流转表中得来看引用过该栏目内稿件的栏目
		String sql4 = "select distinct CHNLID from WCMCHNLDOC where DOCCHANNEL=?";
		Connection dbcon = null;
		PreparedStatement ppstmt = null;
		ResultSet rs4 = null;
		Channels channels = new Channels(ContextHelper.getLoginUser());

		try {
			dbm = DBManager.getDBManager();
			dbcon = dbm.getConnection();
			ppstmt = dbcon.prepareStatement(sql4);
			// After a status change to -1 or -2, DocChannel now holds the negated id, so the query
			// must use it to find the referencing channels; for any other status the plain id is
			// used.
			ppstmt.setInt(1, (nStatus == -1 || nStatus == -2) ? -channel.getId()
					: channel.getId());
			rs4 = ppstmt.executeQuery();
			while (rs4.next()) {
				channels.addElement(rs4.getInt(1));
			}
		} catch (Exception e2) {
			// A query failure is only logged; the republish still runs for whichever channels were
			// collected before the error.
			logger.warn("failed to refresh outline pages.", e2);
		} finally {
			// Releases the result set, then the statement, then the connection, each on its own,
			// so a failure in one does not stop the others.
			if (rs4 != null) {
				try {
					rs4.close();
				} catch (Exception e) {
				}
			}
			if (ppstmt != null) {
				try {
					ppstmt.close();
				} catch (Exception e) {
				}
			}
			if (dbcon != null) {
				try {
					dbm.freeConnection(dbcon);
				} catch (Exception e) {
				}
			}
		}
		if (!channels.isEmpty()) {
			PublishServer server = PublishServer.getInstance();

			// 指定发布区域和发布类型
			int nAction = 5;

			int size = channels.size();
			for (int i = 0; i < size; i++) {
				Channel tempChannel = (Channel) channels.getAt(i);
				// Ids that do not resolve to a channel yield null entries, which are skipped.
				if (tempChannel == null) {
					continue;
				}
				IPublishFolder publishFolder = (IPublishFolder) PublishElementFactory
						.makeElementFrom(tempChannel);

				try {
					// Each channel is published as a folder with action 5; a failure for one
					// channel does not stop the remaining channels.
					server.publishFolder(publishFolder, nAction);
				} catch (Exception e1) {
				}
			}
		}
	}

}
