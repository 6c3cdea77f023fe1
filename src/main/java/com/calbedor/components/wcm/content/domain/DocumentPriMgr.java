/*
 * Creates and looks up the scheduled jobs that later undo a document's pinned position in a
 * channel. createSchedule stores a schedule of worker type 6 whose argument string is "CHNLDOCID="
 * followed by the channel-document id. findSchedule finds it again by matching type 6 and that
 * exact string, so both methods must keep the same format.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.components.common.job.Schedule;
import com.calbedor.components.common.job.Schedules;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;

/**
 * <p>
 * Title:管理文档置顶的对象
 * </p>
 * <p>
 * Description:管理文档置顶的对象
 * </p>
 *
 */
public class DocumentPriMgr {

	void createSchedule(ChnlDoc oChnlDoc, CMyDateTime cmydate) throws WCMException {
		try {
			Schedule oSchedule = new Schedule();
			oSchedule.setWorkerType(6);
			oSchedule.setOperArgs("CHNLDOCID="+oChnlDoc.getId());
			oSchedule.setExeTime(cmydate);
			oSchedule.setMode(3);
			// If the document lookup yields null, getTitle throws, and like every failure in this
			// block it is wrapped as a WCMException with code 1100.
			oSchedule.setName(I18NMessage.get(DocumentPriMgr.class,"DocumentPriMgr.label1","定时撤销文档置顶[")+Document.findById(oChnlDoc.getDocId()).getTitle()+"]");			
			oSchedule.insert(ContextHelper.getLoginUser());
		} catch (Exception e) {
			throw new WCMException(1100, I18NMessage.get(DocumentPriMgr.class,"DocumentPriMgr.label2","创建调度任务失败(DocTopJobWorker.createSchedule)"), e);
		}
	}

	/**
	 * 根据频道文档获取与之对应的计划
	 * @param channel
	 *            频道文档
	 * @return 对应的计划，没有时返回null
	 */
	public Schedule findSchedule(ChnlDoc channel) throws WCMException {
		if (channel == null)
			throw new WCMException(10, I18NMessage.get(DocumentPriMgr.class,"DocumentPriMgr.label3","频道文档为空，无法获取其置顶的计划"));

		// For channel-document id 57 this filters on OPARGS 'CHNLDOCID=57', the exact string
		// createSchedule writes; only the first match is returned, and no match gives null.
		String strSQL = "OPTYPE=6 AND OPARGS='CHNLDOCID=" + channel.getId() + "'";
		WCMFilter filter = new WCMFilter("", strSQL, "");
		Schedules schs = Schedules.openWCMObjs(ContextHelper.getLoginUser(),filter);
		if (schs == null || schs.isEmpty()){
			return null;
		}
		return (Schedule) schs.getAt(0);
	}

}
