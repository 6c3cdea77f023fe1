/*
 * Applies single add, delete and update changes to the Lucene index through the shared NRTManager,
 * optionally first recording each change as an IndexTemp row through IndexTmpMgr. updateSetIndex
 * replays those rows later: it reloads each ChnlDoc, reapplies the recorded operation, deletes the
 * rows it handled and commits once at the end. The single-change methods do not call commitIndex
 * themselves.
 */
package com.calbedor.index.domain;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.index.LuceneContext;
import com.calbedor.index.persistent.IndexTemp;
import com.calbedor.index.persistent.IndexTemps;
import com.calbedor.index.util.IndexUtil;
import com.calbedor.index.vo.IndexField;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.NRTManager;

public class IndexMrg {
	private static Logger m_oLogger = Logger.getLogger(IndexMrg.class);
	/**
	 * Shared by every instance and created once by id through DreamFactory.
	 */
	private static final IndexTmpMgr m_oIndexTempMgr = (IndexTmpMgr) DreamFactory
			.createObjectById("IndexTmpMgr");

	public void addIndex(IndexField tempField, boolean saveTemp, int opType) throws WCMException {
		try {
			if (saveTemp) {
				IndexTemp tmp;
				m_oLogger.debug("插入数据库");
				tmp = new IndexTemp();
				// The RECID property must be a Long; it is narrowed to int for the temp row.
				tmp.setRecID(((Long)tempField.getProperty("RECID")).intValue());
				tmp.setOperator(opType);
				m_oIndexTempMgr.add(tmp);
			}
			NRTManager nrtManager = LuceneContext.getInstance().getNRTManager();
			Document doc = IndexUtil.field2Doc(tempField);
			m_oLogger.debug("新增索引");
			nrtManager.addDocument(doc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteIndex(int recID, boolean saveTemp, int opType) {
		try {
			if (saveTemp) {
				IndexTemp tmp = new IndexTemp();
				tmp.setRecID(recID);
				tmp.setOperator(opType);
				m_oIndexTempMgr.add(tmp);
			}
			m_oLogger.debug("删除索引");
			NRTManager nrtManager = LuceneContext.getInstance().getNRTManager();
			// RECID is matched as a string term, so record 42 is deleted through the term value
			// "42".
			nrtManager.deleteDocuments(new Term("RECID", recID + ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新索引
	 * @param tempField
	 * @param saveTemp - 是否将更新记录写入缓存表
	 * @param opType
	 */
	public void updateIndex(IndexField tempField, boolean saveTemp, int opType) {
		try {
			if (saveTemp) {
				IndexTemp tmp = new IndexTemp();
				tmp.setRecID(((Long)tempField.getProperty("RECID")).intValue());
				// Always records INDEX_UPD, whatever opType is passed.
				tmp.setOperator(IndexUtil.INDEX_UPD);
				m_oIndexTempMgr.add(tmp);
			}
			m_oLogger.debug("更新索引");
			NRTManager nrtManager = LuceneContext.getInstance().getNRTManager();
			Document doc = IndexUtil.field2Doc(tempField);
			// updateDocument removes every document with this RECID term and then adds the new
			// one.
			nrtManager.updateDocument(new Term("RECID", tempField.getProperty("RECID") + ""), doc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取缓存好的索引集合。将该缓存表中存放的文档信息取出，重新构建成索引，处理完的缓存记录随即删除。
	 */
	public void updateSetIndex() {
		IndexTemps sets = m_oIndexTempMgr.getAll();
		m_oLogger.info("开读取数据库中的缓存索引");
		for (int i = 0; i < sets.size(); i++) {
			IndexTemp tmp = (IndexTemp) sets.getAt(i);
			int recID = tmp.getRecID();
			int operator = tmp.getOperator();
			try {
				ChnlDoc chnlDoc = ChnlDoc.findById(recID);
				// A missing ChnlDoc is processed only for deletes, where the field is not needed
				// and stays null.
				if(chnlDoc != null || operator == IndexUtil.INDEX_DEL){
					IndexField tempField = chnlDoc == null ? null : IndexUtil.chnlDoc2Field(chnlDoc);
					if (operator == IndexUtil.INDEX_ADD) {
						NRTManager nrtManager = LuceneContext.getInstance().getNRTManager();
						// Deleting first means replaying an add that was already indexed does not
						// leave two copies.
						nrtManager.deleteDocuments(new Term("RECID", recID + ""));
						nrtManager.addDocument(IndexUtil.field2Doc(tempField));
					} else if (operator == IndexUtil.INDEX_DEL) {
						// saveTemp is false so the replay does not queue a new temp row.
						this.deleteIndex(recID, false, IndexUtil.INDEX_DEL);
					} else {
						LuceneContext.getInstance().getNRTManager().updateDocument(
								new Term("RECID", recID + ""), IndexUtil.field2Doc(tempField));
					}
					// The temp record is removed only when the ChnlDoc still exists or the record
					// is a delete. Other records for missing documents stay and are read again on
					// every run.
					tmp.delete();
				}
			} catch (Exception e) {
				// A failing row is not deleted and the loop goes on with the next one.
				e.printStackTrace();
			}
		}
		// 所有更新后提交
		LuceneContext.getInstance().commitIndex();
		m_oLogger.info("构建索引完毕");
	}
}
