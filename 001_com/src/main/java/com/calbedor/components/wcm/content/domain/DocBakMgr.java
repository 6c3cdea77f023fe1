/*
 * Manages backup copies of documents: it lists a document's backups, takes a new backup under the
 * next version number, deletes single backups, and restores a document from a chosen backup.
 * bakupDocument first works out a version number, deletes any backup already holding it, and then
 * inserts a copy of the document's properties. recoverDocument locks the document, loads a
 * backup's fields into it, and saves it through DocumentMgr. Version numbers cycle: once the next
 * number would reach 59, the version of the earliest backup is reused and that backup is removed.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.DocBak;
import com.calbedor.components.wcm.content.persistent.DocBaks;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.NullValue;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.database.TableInfo;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * 文档备份管理器
 * <p>
 * 负责完成:<br>
 * 1.对文档记录进行备份<br>
 * 2.对文档记录进行历史恢复<br>
 * 3.删除文档的单个备份<br>
 */
public class DocBakMgr {
	private static Logger m_oLogger = Logger.getLogger(DocBakMgr.class
			.getName());

	public DocBakMgr() {
	}

	/**
	 * 获取文档的所有备份
	 * 
	 * @param _currDocument
	 * @return DocBaks
	 * @exception WCMException
	 */
	public DocBaks findDocBaks(Document _currDocument) throws WCMException {
		return findDocBaks(_currDocument, null);
	}

	/**
	 * 获取文档的所有备份，按版本号排列
	 * 
	 * @param _currDocument
	 * @param _filter
	 * @return DocBaks
	 * @exception WCMException
	 */
	public DocBaks findDocBaks(Document _currDocument, WCMFilter _filter)
			throws WCMException {
		if (_currDocument == null)
			throw new WCMException(20,
					I18NMessage.get(DocBakMgr.class, "DocBakMgr.label1",
							"当前文档为空,无法取得其备份")
			);
		// The document id always restricts the query and results are sorted by DOCVERSION; the
		// caller's filter is merged on top, so it can only narrow or add to this.
		String sWhere = "DocId" + "=" + _currDocument.getDocId();
		WCMFilter aFilter = new WCMFilter("", sWhere, "DOCVERSION");
		aFilter.mergeWith(_filter);
		try {
			return DocBaks.openWCMObjs(getLoginUser(), aFilter);
		} catch (Exception ex) {
			m_oLogger.debug(ex.getMessage());
			throw new WCMException(1100,
					I18NMessage.get(DocBakMgr.class, "DocBakMgr.label2",
							"打开文档备份集合失败!")

					, ex);
		}
	}

	/**
	 * @param _currDocument
	 * @param _nVersion
	 * @return DocBak
	 * @exception WCMException
	 */
	public DocBak getDocBak(Document _currDocument, int _nVersion)
			throws WCMException {
		// The version condition is merged with the DocId condition in findDocBaks, so at most the
		// matching version of this document comes back; null means no such backup.
		WCMFilter aFilter = new WCMFilter("", "DocVersion" + "=" + _nVersion,
				"");
		DocBaks aDocBaks = findDocBaks(_currDocument, aFilter);
		if (aDocBaks == null || aDocBaks.isEmpty()) {
			return null;
		} else {
			return (DocBak) aDocBaks.getAt(0);
		}
	}

	/**
	 * 备份一个Document，存储文档数据的同时会自动备份与之相关的附件等
	 * 
	 * @param _currDocument
	 * @return DocBak
	 * @exception WCMException
	 */
	public synchronized DocBak bakupDocument(Document _currDocument)
			throws WCMException {
		// Synchronized so that two backups run through one manager cannot compute the same version
		// and insert duplicate backups.
		if (_currDocument == null || !_currDocument.isValidInstance()) {
			throw new WCMException(
					10,
					I18NMessage
							.get(
									DocBakMgr.class,
									"DocBakMgr.label3",
									"当前文档无效,无法备份该文档!")
			);
		}
		int nVersionNew = getNewDocVersion(_currDocument);
		// After a wraparound, the target version may still be held by an older backup, which is
		// deleted so each version appears once per document. For example, version 5 yields 6, and
		// an existing backup 6 is removed first.
		DocBak anOldDocBak = getDocBak(_currDocument, nVersionNew);
		// Step1 删除那些不要的备份记录
		if (anOldDocBak != null) {
			deleteDocBak(anOldDocBak);
		}

		// Step2 创建新版本的备份
		DocBak docBakNew = saveDocBak(_currDocument);

		// Step3 如果备份的是新增或未修改的文档，则需要手工管理文档的附件等上的版本号
		if (!_currDocument.isAddMode() && _currDocument.isModified()) {
			// Both branches set the in-memory version. Only the add-mode or unmodified case also
			// re-saves every appendix and writes DOCVERSION directly into WCMDOCUMENT for this
			// document id.
			_currDocument.setVersion(nVersionNew);
		} else {
			_currDocument.setVersion(nVersionNew);
			AppendixMgr appendixMgr = (AppendixMgr) DreamFactory
					.createObjectById("AppendixMgr");
			Appendixes newAppendixes = appendixMgr.getAppendixes(_currDocument,
					-1);
			// Passing -1 to getAppendixes fetches the document's appendixes, and each is saved
			// again after the version change.
			for (int i = 0; i < newAppendixes.size(); i++) {
				Appendix tAppendix = (Appendix) newAppendixes.getAt(i);
				appendixMgr.saveAppendix(_currDocument, tAppendix); // 备份附件
			}

			String[] pSQL = { "update WCMDOCUMENT"
					+ " SET DOCVERSION=? where DocId=?" };
			int[] pParameters = { nVersionNew, _currDocument.getId() };
			DBManager.getDBManager().sqlExecuteUpdate(pSQL, pParameters);
		}
		return docBakNew;
	}

	/**
	 * @discription 获得新档的新版本（计算）
	 * @param _currDocument
	 * @return int
	 * @exception WCMException
	 * @see Document#setVersion
	 * @see DocBak#getVersion
	 */
	private int getNewDocVersion(Document _currDocument) throws WCMException {
		// Example: version 58 gives 59, which reaches the limit. If the earliest backup holds
		// version 3, the result is 3 and that backup is deleted here. bakupDocument's lookup for 3
		// then finds nothing to delete.
		int nVersionNew = _currDocument.getVersion() + 1;
		if (nVersionNew >= 59) {
			// 版本号用尽时，复用最早一份备份的版本号
			WCMFilter aFilter = new WCMFilter("", "", "BakTime",
					"DocId" + "," + "DocVersion", 1);
			DocBaks aDocBaks = findDocBaks(_currDocument, aFilter);

			// With no backups left to reuse, numbering restarts at 0.
			if (aDocBaks.isEmpty()) // 文档无备份，从首版开始设备份
			{
				nVersionNew = 0;
			} else {
				DocBak aDocBak = (DocBak) aDocBaks.getAt(0);
				if (aDocBak == null) {
					nVersionNew = 0;
				} else {
					nVersionNew = aDocBak.getVersion();
					deleteDocBak(aDocBak);
				}
			}
		}
		return nVersionNew;
	}

	/**
	 * @param _currDocBak
	 * @exception WCMException
	 */
	public void deleteDocBak(DocBak _currDocBak) throws WCMException {
		if (_currDocBak == null) {
			throw new WCMException(
					10, I18NMessage
							.get(DocBakMgr.class, "DocBakMgr.label4",
									"文档备份为空，无法删除！")
			);
		}
		// Deletion runs as the current login user taken from ContextHelper.
		_currDocBak.delete(getLoginUser());
	}

	/**
	 * 保存备份的文档
	 * 
	 * @param _currDocument
	 * @return DocBak
	 * @exception WCMException
	 */
	private DocBak saveDocBak(Document _currDocument) throws WCMException {
		User user = getLoginUser();
		DocBak docBakNew = new DocBak();
		docBakNew.canEdit(user);
		// The backup starts as a full copy of the document's properties. DOCFROMVERSION is then
		// dropped, so the backup does not record which version the document was restored from.
		docBakNew.setProperties(_currDocument.getAllProperty());
		// 删除FromVersion属性
		docBakNew.removeProperty("DOCFROMVERSION");
		docBakNew.setBakUser(user);

		docBakNew.insert(user);
		return docBakNew;
	}

	/**
	 * 从文档备份中恢复文档资料
	 * 
	 * @param _aDocBak
	 * @param _currDocument
	 * @return Document
	 * @exception WCMException
	 */
	public Document recoverDocument(DocBak _aDocBak, Document _currDocument)
			throws WCMException {
		if (_currDocument == null || !_currDocument.isValidInstance()) {
			throw new WCMException(
					10,
					I18NMessage
							.get(
									DocBakMgr.class,
									"DocBakMgr.label5",
									"当前文档无效,无法恢复")
			);
		}
		// A backup belonging to another document is rejected, so one document can never be
		// overwritten with another's data.
		if (_aDocBak == null || (!_aDocBak.isValidInstance())
				|| (_aDocBak.getDocId() != _currDocument.getId())) {
			throw new WCMException(10,
					I18NMessage
							.get(
									DocBakMgr.class,
									"DocBakMgr.label6",
									"指定文档备份对象无效")
			);
		}
		// 先对数据源文档对象加锁
		if (!_currDocument.canEdit(getLoginUser())) {
			throw new WCMException(
					1013,
					I18NMessage
							.get(
									DocBakMgr.class,
									"DocBakMgr.label7",
									"锁定对象失败,当前文档可能已被其他用户锁定!")
			);

		}
		try {
			// 保存当前资料所在的栏目
			int nDocChnlId = _currDocument.getChannelId();
			// 从备份中恢复文档数据
			_currDocument = recoverDataFromBak(_aDocBak, _currDocument);
			// This records which backup version the restored content came from.
			_currDocument.setFromVersion(_aDocBak.getVersion());

			// 再次设置当前栏目
			_currDocument.setChannel(nDocChnlId);
		} catch (Exception ex) { // 恢复数据失败后，释放源文档锁定,并抛出异常
			_currDocument.unlock();
			throw new WCMException(
					1100,
					I18NMessage
							.get(
									DocBakMgr.class,
									"DocBakMgr.label8",
									"从备份中恢复数据失败")
					, ex);
		}

		// 保存得到的数据源文档
		DocumentMgr currMgr = (DocumentMgr) DreamFactory
				.createObjectById("DocumentMgr");
		// The restored document is persisted through DocumentMgr, and the object that method
		// returns becomes the result.
		_currDocument = currMgr.save(_currDocument);
		return _currDocument;
	}

	/**
	 * @param _aDocBak
	 * @param _currDocument
	 * @return Document
	 * @exception WCMException
	 */
	private Document recoverDataFromBak(DocBak _aDocBak, Document _currDocument)
			throws WCMException {

		// The backup is cloned so that the property changes below do not alter the caller's
		// DocBak.
		DocBak aDocBak = (DocBak) _aDocBak.cloneToNewWCMObj();
		DBManager dbmanager = DBManager.getDBManager();
		// Only when the database type is 1, every WCMDOCUMENT column missing from the backup is
		// filled with a typed NullValue. Those columns are then cleared on restore instead of
		// keeping the current values.
		if (dbmanager.getDBTypeAsInt() == 1) { // 为备份中缺失的文档字段补上空值
			Hashtable props = aDocBak.getAllProperty();

			TableInfo docTable = dbmanager.getTableInfo("WCMDOCUMENT");
			Enumeration itrField = docTable.getFieldNames();
			while (itrField.hasMoreElements()) {
				String fieldName = (String) itrField.nextElement();
				// The primary key and creation time are never filled, so the document keeps its
				// own values for them.
				if ("DOCID".equals(fieldName) || "CRTIME".equals(fieldName)) { // 主键和创建时间不覆盖
					continue;
				}

				if (!props.containsKey(fieldName)) {
					props.put(fieldName,
							new NullValue(docTable.getFieldInfo(fieldName)
									.getDataType().getType()));
				}
			}
		}

		// 删除备份系统专用属性
		aDocBak.removeProperty("BAKTIME");
		aDocBak.removeProperty("BAKUSER");
		aDocBak.removeProperty("DOCVERSION");
		aDocBak.removeProperty("DOCSTATUS");

		_currDocument.setNewProperties(aDocBak.getAllProperty());
		return _currDocument;
	}

	private User getLoginUser() {

		return ContextHelper.getLoginUser();

	}

}
