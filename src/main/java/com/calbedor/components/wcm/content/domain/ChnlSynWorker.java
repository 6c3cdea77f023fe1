/*
 * Runs as a scheduled job that pushes documents from source channels into target channels,
 * following channel-sync rules that are active today. execute calls autoTransmit only when
 * STOP_MODE is false. autoTransmit first drains the wcmchnldocsynbak table row by row when
 * NEW_MODE is set, then loads the ChannelSyn rules and hands each one to transmitDocument.
 * transmitDocument selects up to 200 source documents not yet recorded in WCMDOCSYN for the target
 * channel, then copies, quotes or mirrors them. It then inserts one DocumentSyn row per remaining
 * document so later runs skip them. The DocumentMgr is cached in a static field shared by every
 * instance.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.job.BaseStatefulScheduleWorker;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChannelSyn;
import com.calbedor.components.wcm.content.persistent.ChannelSyns;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.DocumentSyn;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * 实现频道同步的作业
 */
 public class ChnlSynWorker extends BaseStatefulScheduleWorker
{
	private static Logger s_logger = Logger.getLogger(ChnlSynWorker.class);

	/**
	 * Public and mutable; when true, autoTransmit processes the wcmchnldocsynbak queue before the
	 * rule-based pass.
	 */
	public static boolean NEW_MODE = false;
	/**
	 * Starts as true, so execute does nothing until other code sets it to false.
	 */
	public static boolean STOP_MODE = true;
	/**
	 * Filled on first use by getDocumentMgr and then reused by all sync methods of every worker
	 * instance.
	 */
	private static DocumentMgr currDocumentMgr = null;

	private void assertNotNull(BaseObj docObj)
			throws WCMException
	{
		if (docObj == null)
			throw new WCMException(10, I18NMessage.get(
					ChnlSynWorker.class, "ChnlSynWorker.label1", "无效的对象[null],无法完成操作!"));
	}

	private DocumentMgr getDocumentMgr()
	{
		if (currDocumentMgr != null)
		{
			return currDocumentMgr;
		}
		currDocumentMgr = (DocumentMgr) DreamFactory
				.createObjectById("DocumentMgr");
		return currDocumentMgr;
	}

	/**
	 * A rule counts as active today when its SDATE is no later than 23:59:59 today and its EDATE
	 * is no earlier than 00:00:00 today, so a rule ending at noon today still qualifies. Rules are
	 * returned newest id first.
	 */
	private ChannelSyns getChannelSyns() throws WCMException
	{
		// SDATE<=today and EDATE>=today
		StringBuffer sbWhere = new StringBuffer();
		sbWhere.append("SDATE<=");
		sbWhere.append(getDBManager().getDBType().sqlDateTime(
				CMyDateTime.now().toString("yyyy-MM-dd") + " 23:59:59",
				"YYYY-MM-DD HH24:MI:SS"));
		sbWhere.append(" AND EDATE>=");
		sbWhere.append(getDBManager().getDBType().sqlDateTime(
				CMyDateTime.now().toString("yyyy-MM-dd") + " 00:00:00",
				"YYYY-MM-DD HH24:MI:SS"));
		WCMFilter filter = new WCMFilter("", sbWhere.toString(),
				"CHANNELSYNID DESC");

		return ChannelSyns.openWCMObjs(User.getSystem(), filter);
	}

	/**
	 * Returns an empty list when the rule has no source channel, and null when it carries an extra
	 * where clause; transmitDocument treats both as nothing to send.
	 */
	private Documents getDocuments(ChannelSyn docSyn) throws WCMException
	{
		assertNotNull(docSyn);
		if (docSyn.getSrcChannel() == null)
			return new Documents(User.getSystem());
		String strDocStatuIds = docSyn.getStatusIds();
		String whereSql = docSyn.getWhereSql();
		// 附加条件暂不支持，直接返回
		if (!CMyString.isEmpty(whereSql))
		{
			// Only clauses mentioning WCMCHNLDOC are logged; every non-empty clause still returns
			// null.
			if (whereSql.toUpperCase().indexOf("WCMCHNLDOC") != -1)
			{
				s_logger.warn("Unsupported extra include wcmchnldoc: "
						+ whereSql);
			}
			return null;
		}
		CMyDateTime cmySTime = docSyn.getDocStartTime();
		CMyDateTime cmyETime = docSyn.getDocEndTime();
		try{
			// Moves the end time to 23:59:59 so documents created at any time on the end date are
			// included. If this fails, it is only logged and the end time is used unchanged.
			cmyETime.setTimeWithString("23:59:59", 0);
		}catch(CMyException e){
			s_logger.error(
				"failed to auto transmit documents caused by:\n", e);
		}
		String strSQL = "DocChannel=? and CrTime>=? and CrTime<=?";
		// The column is checked in the table metadata; only where DOCPARENTID exists are rows with
		// a value above 0 left out.
		boolean containsDocParent = getDBManager().getFieldInfo("WCMDOCUMENT",
				"DOCPARENTID") != null ? true : false;
		if (containsDocParent)
		{
			strSQL += "  and DOCPARENTID<=0";
		}
		if (strDocStatuIds != null && strDocStatuIds.trim().length() > 0)
		{
			strSQL += " AND DOCSTATUS IN (" + strDocStatuIds + ")";
		}
		if (whereSql != null && whereSql.trim().length() > 0)
		{
			strSQL += " AND (" + whereSql + ")";
		}

		// Skips documents already recorded for the target channel by recordTransmited, so repeat
		// runs do not send the same document twice.
		strSQL += " and not exists("
				+ "select 1 from WCMDOCSYN where WCMDOCSYN.ChnlId=? "
				+ "and WCMDOCSYN.DocId=WCMDocument.DocId)";
		WCMFilter filter = new WCMFilter("", strSQL, "DocId asc");
		// Placeholders are bound in order: source channel id, start time, end time, then the
		// target channel id used by the NOT EXISTS subquery.
		filter.addSearchValues(0, docSyn.getSrcChannelId());
		filter.addSearchValues(1, cmySTime);
		filter.addSearchValues(2, cmyETime);
		filter.addSearchValues(3, docSyn.getToChannelId());
		// Caps each pass at 200 documents in DocId order. The rest are picked up by later runs,
		// because documents already sent are excluded by the subquery.
		int maxRows = 200;
		filter.setMaxRowNumber(maxRows);
		filter.setPageSize(maxRows);
		Documents docs = new Documents(null);
		docs.setMaxBufferSize(maxRows);
		docs.setMaxSize(maxRows);
		docs.open(filter);
		return docs;
	}

	@Override
	protected void execute()
	{
		// Any exception from a run is logged here rather than propagated to the caller.
		try
		{
			if (STOP_MODE == false)
			{
				autoTransmit();
			}
		} catch (Exception e)
		{
			s_logger.error(I18NMessage.get(ChnlSynWorker.class,
					"ChnlSynWorker.label2", "自动分发任务执行失败!"), e);
		}
	}

	private void transmitDocument(ChannelSyn docSyn) throws WCMException
	{
		if (docSyn == null)
			return;
		// The target is read before the documents, so the debug line below can report both; a null
		// list logs as 0 docs.
		Channel toChannel = docSyn.getToChannel();
		Documents docs = getDocuments(docSyn);
		if (s_logger.isDebugEnabled())
		{
			s_logger.debug("docsyn:from[" + docSyn.getSrcChannel() + "] to ["
					+ toChannel + "],docs=" + (docs == null ? 0 : docs.size()));
		}
		if (toChannel == null || docs == null || docs.isEmpty())
			return;
		// Transmit type 1 copies, 2 quotes and 3 mirrors; any other value is only logged.
		int nType = docSyn.getTransmitType();
		switch (nType)
		{
		case 1:
			Channel srcChannel = docSyn.getSrcChannel();
			if (srcChannel != null)
			{
				syncCopy(docs, srcChannel, toChannel);
			}
			break;
		case 2:
			syncQuote(docs, toChannel);
			break;
		case 3:
			syncMirror(docs, toChannel);
			break;
		default:
			s_logger.error("auto transmit documents failed,caused by invalid transmit type["
					+ nType + "]!");
			break;
		}
		try
		{
			// Records every id still left in docs, so each sync helper must first remove the
			// documents that failed. docs is cleared even when an insert throws.
			recordTransmited(toChannel.getId(), docs.getIdListAsString());
		} finally
		{
			docs.clear();
		}
	}

	/**
	 * Copying, with appendixes and relations, is done only for target channel type 0 or 13; any
	 * other target type falls back to syncQuote.
	 */
	private void syncCopy(Documents orgDocs, Channel src, Channel toChannel)
			throws WCMException
	{
		DocumentMgr docMgr = getDocumentMgr();
		AppendixMgr appdMgr = getAppendixManager();
		RelationMgr relMgr = getRelationManager();
		Document doc = null;
		if (toChannel.getType() != 0
				&& toChannel.getType() != 13)
		{
			syncQuote(orgDocs, toChannel);
			return;
		}
		Document newDoc = null;
		// One slot per document: a slot stays 0 when the copy succeeds and holds the document id
		// when copyDocument or the appendix and relation copies throw.
		int[] failDID = new int[orgDocs.size()];
		int nCount = orgDocs.size();
		int nDocId = 0;
		for (int i = 0; i < nCount; i++)
		{
			doc = (Document) orgDocs.getAt(i);
			if (doc == null) {continue;}
			try
			{
				newDoc = docMgr.copyDocument(doc, src, toChannel);
				// Appendixes and relations are copied only when copyDocument returned a document
				// with a new id.
				if (newDoc != null && newDoc.getId() != doc.getId())
				{
					appdMgr.copyAppendixes(doc, newDoc);
					relMgr.copyRelations(doc, newDoc);
				}
			} catch (WCMException e)
			{
				if (s_logger.isDebugEnabled())
					s_logger.debug("syncopy failed", e);
				nDocId = doc.getId();
				failDID[i] = nDocId;
			}
		}
		// 复制失败的文档不记录为已分发
		Arrays.sort(failDID);
		boolean myTag = false;
		// After sorting, failed ids sit at the high end, and the loop removes them from the top
		// down. For example, {0,17,0} sorts to {0,0,17}, so 17 is removed and the loop ends right
		// after reaching the first zero.
		int index = failDID.length - 1;
		while (index >= 0)
		{
			if (myTag)
			{
				break;
			}
			if (failDID[index] == 0)
			{
				myTag = true;
			}
			orgDocs.remove(failDID[index], false);
			index--;
		}
	}

	/**
	 * Fetched from DreamFactory on every call rather than cached like the DocumentMgr.
	 */
	private RelationMgr getRelationManager()
	{
		return (RelationMgr) DreamFactory.createObjectById("RelationMgr");
	}

	private AppendixMgr getAppendixManager()
	{
		return (AppendixMgr) DreamFactory.createObjectById("AppendixMgr");
	}

	/**
	 * Quotes each document into the target channel. Failed ids are collected and removed only
	 * after the loop, so the indexes used by getAt stay valid while iterating and recordTransmited
	 * never marks those documents as sent.
	 */
	private void syncQuote(Documents orgDocs, Channel toChannel)
			throws WCMException
	{
		DocumentMgr docMgr = getDocumentMgr();
		Document doc = null;
		int nCount = orgDocs.size();
		int[] failDID = new int[nCount];
		for (int i = 0; i < nCount; i++)
		{
			doc = (Document) orgDocs.getAt(i);
			if (doc == null)
				continue;
			try
			{
				docMgr.quoteTo(doc, toChannel);
			} catch (WCMException e)
			{
				s_logger.error("synquote failed", e);
				failDID[i] = doc.getId();
			}
		}
		for (int j = 0; j < nCount; j++)
		{
			if (failDID[j] != 0)
				orgDocs.remove(failDID[j], false);
		}
	}

	/**
	 * Same shape as syncQuote, but uses mirrorTo; failures are logged at error level and removed
	 * from the list afterwards.
	 */
	private void syncMirror(Documents orgDocs, Channel toChannel) throws WCMException
	{
		DocumentMgr docMgr = getDocumentMgr();
		Document doc = null;
		int nCount = orgDocs.size();
		int[] failDID = new int[nCount];
		for (int i = 0; i < nCount; i++)
		{
			doc = (Document) orgDocs.getAt(i);
			if (doc == null)
				continue;
			try
			{
				docMgr.mirrorTo(doc, toChannel);
			} catch (WCMException e)
			{
				s_logger.error("synmirror failed", e);
				failDID[i] = doc.getId();
			}
		}
		for (int j = 0; j < nCount; j++)
		{
			if (failDID[j] != 0)
				orgDocs.remove(failDID[j], false);
		}
	}

	/**
	 * Splits the comma-separated id list and inserts one DocumentSyn row per id. These rows are
	 * what the NOT EXISTS clause in getDocuments uses to skip documents on later runs.
	 */
	private void recordTransmited(int nChannelId, String strDocIds)
			throws WCMException
	{
		int[] aryDocId = CMyString.splitToInt(strDocIds, ",");
		DocumentSyn docSyn = null;
		int nCount = aryDocId.length;
		for (int i = 0; i < nCount; i++)
		{
			docSyn = new DocumentSyn();
			docSyn.setChannelId(nChannelId);
			docSyn.setDocumentId(aryDocId[i]);
			docSyn.insert();
		}
	}

	private void autoTransmit() throws WCMException
	{
		// The system user is set as the context before any document operation runs.
		ContextHelper.initContext(User.getSystem());
		if (NEW_MODE) {
			try
			{
				transmitDocumentForTriggerMode();
			} catch (Exception e)
			{
				s_logger.error("failed to transmit documents in trigger mode!", e);
			}
		}
		ChannelSyns docSyns = getChannelSyns();
		if (docSyns.isEmpty())
			return;
		ChannelSyn docSyn = null;
		int nCount = docSyns.size();
		for (int i = 0; i < nCount; i++)
		{
			docSyn = (ChannelSyn) docSyns.getAt(i);
			if(docSyn!=null)
			{
				try
				{
					// Each rule is wrapped on its own, so one failing rule does not stop the
					// remaining ones.
					transmitDocument(docSyn);
				} catch (Exception e)
				{
					s_logger.error("failed to trsansmit documents from["
							+ docSyn.getSrcChannel()+ "] to ["+ docSyn.getToChannel()+ "]!",e);
				}
			}
		}
		docSyns.clear();
	}

	protected DBManager getDBManager() throws WCMException
	{
		DBManager myDManager = DBManager.getDBManager();
		// Throws when no DBManager is available or when it has not been started.
		if (myDManager == null || !myDManager.isStarted())
		{
			throw new WCMException(10,
					I18NMessage.get(ChnlSynWorker.class,
							"ChnlSynWorker.label3", "DBManaer配置不正确！"));
		}
		if (!myDManager.isStarted())
		{
			throw new WCMException(10,
					I18NMessage.get(ChnlSynWorker.class,
							"ChnlSynWorker.label4", "DBManaer没有启动！"));
		}
		return myDManager;
	}

	/*=================使用触发器机制来处理频道分发数据======================*/
	private void transmitDocumentForTriggerMode() throws WCMException
	{
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Each row names a document, a source channel, a target channel and a modal value that
		// uses the same 1/2/3 codes as transmit types. Rows are handled in ascending recid order.
		String sql = "select recid,srcchnlid,tochnlid,docid,modal"
				+ " from wcmchnldocsynbak order by recid asc";
		String[] sqldel = {"delete from wcmchnldocsynbak where recid=?"};
		int recid = -1;
		int srcChnlId = 0;
		int toChnlId  = 0;
		int docId  = 0;
		int modal  = 0;
		Document document = null;
		Channel srcChannel = null;
		Channel toChannel = null;
		Report report = null;

		try
		{
			con = DBManager.getDBManager().getConnection();
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			while(rs.next())
			{
				recid = rs.getInt("recid");
				toChnlId = rs.getInt("tochnlid");
				srcChnlId = rs.getInt("srcchnlid");
				docId = rs.getInt("docid");
				modal = rs.getInt("modal");
				document = Document.findById(docId);
				// A missing document, source channel or target channel deletes that row and then
				// throws, which ends the whole pass; rows after it wait for the next run.
				if(document == null)
				{
					DBManager.getDBManager().sqlExecuteUpdate(sqldel,new int[]{recid});
					throw new WCMException(0,
									I18NMessage.get(ChnlSynWorker.class,
											"ChnlSynWorker.label5",
											"利用触发器的中间结果进行自动分发失败currDocument[")
													+ docId + "] is null");
				}
				srcChannel = Channel.findById(srcChnlId);
				if(srcChannel == null)
				{
					DBManager.getDBManager().sqlExecuteUpdate(sqldel,new int[]{recid});
					throw new WCMException(0,
									I18NMessage.get(ChnlSynWorker.class,
											"ChnlSynWorker.label6",
											"利用触发器的中间结果进行自动分发失败srcChannel[")
											+ srcChnlId + "] is null");
				}
				toChannel =  Channel.findById(toChnlId);
				if(toChannel == null)
				{
					DBManager.getDBManager().sqlExecuteUpdate(sqldel,new int[]{recid});
					throw new WCMException(0,
									I18NMessage.get(ChnlSynWorker.class,
											"ChnlSynWorker.label7",
											"利用触发器的中间结果进行自动分发失败toChannel[")
													+ toChnlId + "] is null");
				}
				// Reset for each row so an earlier row's report is never logged again; modal 1
				// copies produce no report.
				report = null;

				DocumentMgr docMgr = getDocumentMgr();
				switch (modal)
				{
					case 1:
						synCopy(srcChannel,toChannel,document);
						break;
					case 2:
						report = docMgr.quoteTo(document,toChannel);
						break;
					case 3:
						report = docMgr.mirrorTo(document,toChannel);
						break;
					default:
						s_logger.error("auto transmit document failed,caused by "
								+ "invalid transmit type[" + modal + "]!");
						break;
				}
				// Report type 4 is logged with the warning wording and type 5 with the error
				// wording; other report types are not logged.
				if(report != null)
				{
					switch(report.getType())
					{
						case 4:
						{
							s_logger.error(I18NMessage.get(ChnlSynWorker.class,
														"ChnlSynWorker.label8","分发文档[")
								+ document + I18NMessage.get(ChnlSynWorker.class,
										"ChnlSynWorker.label9","]到[") + toChannel
										+ I18NMessage.get(ChnlSynWorker.class,
									"ChnlSynWorker.label11","]的时候存在警告！\n") + report);
							break;
						}
						case 5:
						{
							s_logger.error(I18NMessage.get(ChnlSynWorker.class,
															"ChnlSynWorker.label8","分发文档[")
								 + document + I18NMessage.get(ChnlSynWorker.class,
										 "ChnlSynWorker.label9","]到[") + toChannel
									+ I18NMessage.get(ChnlSynWorker.class,
										"ChnlSynWorker.label10","]的时候存在错误！\n") + report);
							break;
						}
					}
				}

				// The row is deleted once handled, even when its report has warnings or errors. If
				// quoteTo, mirrorTo or synCopy throws, the row is kept and the pass ends.
				DBManager.getDBManager().sqlExecuteUpdate(sqldel,new int[]{recid});
			}
		}catch(WCMException webe)
		{
			throw webe;
		}catch(Exception e)
		{
			throw new WCMException(0,
					I18NMessage.get(ChnlSynWorker.class,
									"ChnlSynWorker.label12",
									"利用触发器的中间结果进行自动分发失败"),
					e);
		}finally
		{
			// Closes the result set, statement and connection in that order, ignoring any failure
			// while closing.
			if(rs != null)
			{
				try
				{
					rs.close();
					rs = null;
				}catch(Exception e)
				{}
			}
			if(ps != null)
			{
				try
				{
					ps.close();
					ps = null;
				}catch(Exception e)
				{}
			}
			if(con != null)
			{
				try
				{
					con.close();
					con = null;
				}catch(Exception e)
				{}
			}
		}
	}

	/**
	 * Single-document copy used by trigger mode. Unlike syncCopy, it does not check the target
	 * channel type and lets exceptions reach the caller.
	 */
	private void synCopy(Channel src, Channel toChannel,Document document)
			throws WCMException
	{
		DocumentMgr docMgr = getDocumentMgr();
		AppendixMgr appdMgr = getAppendixManager();
		RelationMgr relMgr = getRelationManager();
		Document copyDoc = docMgr.copyDocument(document, src, toChannel);
		if(copyDoc != null && copyDoc.getId() != document.getId())
		{
			appdMgr.copyAppendixes(document, copyDoc);
			relMgr.copyRelations(document, copyDoc);
		}
	}
}
