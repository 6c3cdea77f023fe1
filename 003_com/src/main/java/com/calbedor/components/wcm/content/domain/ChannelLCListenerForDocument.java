/*
 * Keeps documents in step with their channel's lifecycle. On deletion, it gathers each document
 * linked through WCMChnlDoc to the channel's id or its negative, and deletes it through the
 * DocumentMgr built in the constructor. When Status changes to -1 or -2, the channel's link rows
 * and the DocChannel of link and document rows move to the negative id. When it changes to 0, rows
 * at DocStatus 10 move to 16 and then back to the positive id. After any status change, Lucene
 * reindexing may run on a background thread, and unless the channel is a link, every channel that
 * lists those documents gets its folder published.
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
import com.calbedor.index.util.IndexUtil;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * @see com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel
 * 栏目删除时删除其下的文档；栏目状态改变时，同步修改其文档的ChnlId和DocChannel（正值/负值）。
 */
public class ChannelLCListenerForDocument implements IObjectLCListenerOnDel,
		IObjectLCListenerOnModify {
	/* Constructor */
	public ChannelLCListenerForDocument() {
		// The manager is looked up by id through the factory once per listener instance and reused
		// for every deletion.
		m_oDocumentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
	}
	/////////////////////////////////////////////////////////////////////////////
	/* Class Variables */
	private static Logger logger = Logger.getLogger(ChannelLCListenerForDocument.class);
	/* Instance Variables */
	private DocumentMgr m_oDocumentMgr = null;

	/* (non-Javadoc)
	 * @see com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel#notifyOnDelObj()
	 */
	public void notifyOnDelObj(BaseObj objModified,	int nReason) throws WCMException {
		// Objects other than channels are logged and the method returns without throwing.
		if (!(objModified instanceof Channel)) {
			logger.error("Listener[" + getClass()
					+ I18NMessage.get(ChannelLCListenerForDocument.class,"ChannelLCListenerForDocument.label1", "]不能监听对象[") + objModified.getClass()
					+ I18NMessage.get(ChannelLCListenerForDocument.class,"ChannelLCListenerForDocument.label2", "]的删除！"));
			return;
		}
		
		// 删除文档，条件是ChnlId为栏目ID或其负值
		Channel channel = (Channel)objModified;
		// Both signs of the id are matched because a disabled channel's link rows hold the
		// negative id, as set by the status handling below; for channel 42 the condition reads
		// ChnlId=42 OR ChnlId=-42.
		WCMFilter filter = new WCMFilter("WCMChnlDoc, WCMDocument", "(WCMChnlDoc.ChnlId=" + channel.getId()
				+ " OR WCMChnlDoc.ChnlId=-" + channel.getId() + ") AND WCMDocument.DocId=WCMChnlDoc.DocId", "");
		Documents documents = Documents.openWCMObjs(ContextHelper.getLoginUser(), filter);
		for (int i = 0; i < documents.size(); i++) {
			Document document = (Document)documents.getAt(i);
			// Null entries in the result are skipped rather than passed to the manager.
			if (document ==  null)
				continue;
			
			m_oDocumentMgr.delete(document, channel, true);
		}
	}

	/**
	 * 如果栏目状态改变，则对栏目下的文档进行相应操作，并发布引用了这些文档的栏目。
	 */
	public void notifyOnModifyObj(BaseObj objModified, int nReason) throws WCMException {
		if (!(objModified instanceof Channel)) {
			logger.error("Listener[" + getClass()
						+ I18NMessage.get(ChannelLCListenerForDocument.class,"ChannelLCListenerForDocument.label1", "]不能监听对象[") + objModified.getClass()
						+ I18NMessage.get(ChannelLCListenerForDocument.class,"ChannelLCListenerForDocument.label3", "]的修改！"));
			return;
		}
		
		Channel channel = (Channel)objModified;
		
		// Only a change of the Status property triggers any work; other modifications fall through
		// without effect.
		if(channel.isChangeProperty("Status")){
			// The new value defaults to 0 when absent, which then takes the restore branch.
			int nNowStatus = channel.getNewPropertyAsInt("Status",0);
			
			String[] sSecSQLs = null;
			DBManager dbm = DBManager.getDBManager();
			String nSrchSrvce = "";
			try {
				// A failed config lookup is logged and leaves the name empty, so the Lucene
				// reindexing below is skipped.
				nSrchSrvce = ConfigServer.getServer().getSysConfigValue("TRS_SEARCHER", "SearchBySqlService");
			} catch (WCMException e) {
				logger.error("获取系统配置项TRS_SEARCHER出现异常", e);
			}
			switch ((int) nNowStatus) {
			case -2:
			case -1:
				//文档状态不变，ChnlId和DocChannel改为-ChnlId
				sSecSQLs = new String[2];
				sSecSQLs[0] = "update WCMChnlDoc set ChnlId=? where ChnlId=?";
				// First the channel's own link rows move from the positive to the negative id,
				// e.g. ChnlId 42 becomes -42; the int array supplies the two placeholders in
				// order.
				dbm.sqlExecuteUpdate(sSecSQLs, new int[] { -channel.getId(), channel.getId() });
				// Then DocChannel on both link and document rows, matched by the channel key,
				// becomes the negative id, stamped with the current time and login user name; both
				// statements share one parameter set.
				sSecSQLs[0] = "update WCMChnlDoc set DocChannel=?,OperTime=?,OperUser=? where DocChannel=?";
				sSecSQLs[1] = "update WCMDocument set DocChannel=?,OperTime=?,OperUser=? where DocChannel=?";
				dbm.sqlExecuteUpdate(
						sSecSQLs,
						new Object[] { new Integer(-channel.getId()), CMyDateTime.now().toTimestamp(),
								ContextHelper.getLoginUser().getName(),	channel.getKey() });
				if ("SearchByLuceneService".equalsIgnoreCase(nSrchSrvce.trim())) {
					// Reindexing runs on a separate thread so the listener returns without
					// waiting, and its failures are only printed, not propagated.
					new Thread(new Runnable() {
						public void run() {
							// The condition uses the negated id because the rows were just moved
							// to it, and the join condition likewise matches CHNLID to the negated
							// channel id.
							String sCondition = "WCMCHNLDOC.ChnlId=" + -channel.getId();
							try {
								IndexUtil.makeIndexForListener(sCondition,
										"WCMDOCUMENT.DOCID=WCMCHNLDOC.DOCID AND WCMCHNLDOC.CHNLID=-WCMCHANNEL.CHANNELID", IndexUtil.INDEX_UPD);
							} catch (WCMException e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
				break;
			case 0:
				//DocStatus=10的文档改为16，ChnlId和DocChannel由-ChnlId还原为ChnlId
				sSecSQLs = new String[3];
				// All three statements take the single negated id; the two DocStatus updates
				// select rows whose DocChannel is still negative, so they must run before the
				// DocChannel restore in the next batch.
				sSecSQLs[0] = "update WCMChnlDoc set DocStatus=16 where DocChannel=? and DocStatus=10";
				sSecSQLs[1] = "update WCMDocument set DocStatus=16 where DocChannel=? and DocStatus=10";
				// Negating ChnlId turns -42 back into 42.
				sSecSQLs[2] = "update WCMChnlDoc set ChnlId=-ChnlId where ChnlId=?";
				dbm.sqlExecuteUpdate(sSecSQLs, new int[] {-channel.getId()});
				sSecSQLs[0] = "update WCMChnlDoc set DocChannel=?,OperTime=?,OperUser=? where DocChannel=?";
				sSecSQLs[1] = "update WCMDocument set DocChannel=?,OperTime=?,OperUser=? where DocChannel=?";
				// The third slot is cleared because it still holds the ChnlId flip from the first
				// batch.
				sSecSQLs[2] = null;
				dbm.sqlExecuteUpdate(
						sSecSQLs,
						new Object[] { channel.getKey(), CMyDateTime.now().toTimestamp(),
								ContextHelper.getLoginUser().getName(), new Integer(-channel.getId()) });
				if ("SearchByLuceneService".equalsIgnoreCase(nSrchSrvce.trim())) {					
					new Thread(new Runnable() {
						public void run() {
							// The positive id is used here because the rows were just restored,
							// and no join condition is passed.
							String sCondition = "WCMCHNLDOC.ChnlId=" + channel.getId();
							try {
								IndexUtil.makeIndexForListener(sCondition, null, IndexUtil.INDEX_UPD);
							} catch (WCMException e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
				break;
			// Other statuses change no rows but still reach the publishing step below.
			default:
				break;
			}
			//发布其引用栏目
			if(!channel.isLink()){
				
				
				// DOCCHANNEL is matched to the id when the channel was re-enabled, since its rows
				// were restored to the positive id above, and to -id otherwise.
				String sql = "select distinct CHNLID from WCMCHNLDOC where DOCCHANNEL=?";
				Connection conn = null;
				PreparedStatement stmt = null;
				ResultSet rs = null;
				Channels outlines = new Channels(ContextHelper.getLoginUser());// 出口栏目
				try {
					conn = dbm.getConnection();
					stmt = conn.prepareStatement(sql);
					stmt.setInt(1, nNowStatus == 0 ? channel.getId() : -channel.getId());
					rs = stmt.executeQuery();
					while (rs.next()) {
						int chnlId = rs.getInt(1);
						// Each distinct channel id that lists one of these documents is collected
						// for publishing.
						outlines.addElement(chnlId);
					}
				} catch (Exception e) {
					// A query failure is only logged; publishing then proceeds with whatever ids
					// were already read.
					logger.warn("failed to refresh outline pages.", e);
				} finally {
					// Each resource is closed in its own try so that one failure still lets the
					// rest be released, and the connection goes back to the DBManager instead of
					// being closed.
					if (rs != null)
						try {
							rs.close();
						} catch (Exception e) {
						}
					if (stmt != null)
						try {
							stmt.close();
						} catch (Exception e) {
						}
					if (conn != null)
						try {
							dbm.freeConnection(conn);
						} catch (Exception e) {
						}
				}
				// 发布引用栏目的出口页面
				if (!outlines.isEmpty()) {
					PublishServer publisher = PublishServer.getInstance();
					int nPubType = 5;
					int size = outlines.size();
					for (int i = 0; i < size; i++) {
						Channel outline = (Channel) outlines.getAt(i);
						if (outline == null)
							continue;
						IPublishFolder f = (IPublishFolder) PublishElementFactory
								.makeElementFrom(outline);
						try {
							// Each folder is published on its own; an exception from one is
							// discarded and the loop moves on to the next.
							publisher.publishFolder(f, nPubType);
						} catch (Exception ignored) {
						}
					}
				}
			}
		}
	}
}
