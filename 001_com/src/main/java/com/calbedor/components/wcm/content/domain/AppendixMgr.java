/*
 * Manages appendix records on documents: listing them for a document version, saving new and
 * changed ones, detaching them per version and copying them to another document. Each record
 * carries a used-versions bit value. Readers keep only records whose bit for the document's
 * current version is set, saving sets a version's bit, and detaching clears it and deletes the
 * record once the value reaches zero. New records may have their file moved into the P0 or W0 area
 * through FilesMan before insertion, and queries run as WCMFilter clauses for the login user from
 * ContextHelper.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.infoview.db.InfoviewXMLDataUpdator;
import com.calbedor.components.wcm.content.WCMDocumentHelper;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyBitsValue;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 功能：附件操作业务类。<br>
 */
public class AppendixMgr {
	private static Logger s_oLogger = Logger.getLogger(AppendixMgr.class.getName());

	/**
	 * Passes -1, so unused appendixes are sought among all flags except 30 and new appendixes get
	 * flag -1.
	 */
	public void saveAppendixes(Document _currDocument,
			List<CMSObj> _currAppendixList) throws WCMException {
		saveAppendixes(_currDocument, _currAppendixList, -1);
	}

	public void saveAppendixes(Document _currDocument,
			List<CMSObj> _currAppendixList, int _nAppendixFlag)
			throws WCMException {
		if (_currAppendixList == null)
			return;

		if (_currDocument == null) {
			throw new WCMException(
					10,
					I18NMessage.get(AppendixMgr.class,"AppendixMgr.label1","文档为空，无法处理附件！"));
		}
		// Appendixes of the document that are missing from the given list are detached first, then
		// each listed one is inserted or updated; list items must be Appendix objects for the cast
		// to succeed.
		Appendixes delAppendixes = getUnusedAppendixes(_currDocument,
				_currAppendixList, _nAppendixFlag);

		for (int i = 0; i < delAppendixes.size(); i++) {
			deleteAppendixFromDocument(_currDocument, (Appendix)delAppendixes.getAt(i));
		}
		for (int i = 0; i < _currAppendixList.size(); i++) {
			saveAppendix(_currDocument, (Appendix)_currAppendixList.get(i),
					_nAppendixFlag);
		}
	}

	/**
	 * Detaches each appendix named in the comma-separated id string; an empty string detaches
	 * nothing.
	 */
	public void removeAppendices(Document document, String oldAppendixIds) throws WCMException {
		Appendixes delAppendixes = getAppendixesByIds(oldAppendixIds);
		for (int i = 0; i < delAppendixes.size(); i++) {
			deleteAppendixFromDocument(document, (Appendix)delAppendixes.getAt(i));
		}
	}

	/**
	 * For "5,7" the clause becomes APPENDIXID in (?,?) with "5" and "7" bound in order, and rows
	 * come back sorted by APPSERN; an empty id string yields an empty collection without a query.
	 */
	public Appendixes getAppendixesByIds(String oldAppendixIds) throws WCMException {
		if (CMyString.isEmpty(oldAppendixIds)) {
			return Appendixes.createNewInstance(ContextHelper.getLoginUser());
		}
		User loginUser = ContextHelper.getLoginUser();
		WCMFilter filter = new WCMFilter();
		String[] tempIds = oldAppendixIds.split(",");
		if (tempIds.length > 0) {
			StringBuilder whereSQL = new StringBuilder();
			for (int i = 0; i < tempIds.length; i ++) {
				whereSQL.append("?,");
				filter.addSearchValues(tempIds[i]);
			}
			// The substring drops the trailing comma left by the loop.
			filter.setWhere("APPENDIXID in (" + whereSQL.substring(0, whereSQL.length() - 1) + ")");
			filter.setOrder("APPSERN asc");
		}
		return Appendixes.openWCMObjs(loginUser, filter);
	}

	/**
	 * 将生成文档的ID与附件ID关联起来，如果发现此附件是新增的，则将附件文件挪到文档目录下
	 * 
	 * @param _currDocument
	 *            Document 生成的文档对象
	 * @param currAppendix
	 *            Appendix 要保存的附件
	 * @param _nAppendixFlag
	 *            新增附件时设置的附件类型
	 */
	public void saveAppendix(Document _currDocument, Appendix currAppendix,
			int _nAppendixFlag) throws WCMException {
		if (currAppendix == null) {
			throw new WCMException(
					20,
					I18NMessage.get(AppendixMgr.class,"AppendixMgr.label2","附件为空，无法保存！"));
		}
		// Only appendixes still in add mode take the given flag; existing records keep their own
		// flag and are updated.
		if (currAppendix.isAddMode()) {
			currAppendix.setFlag(_nAppendixFlag);
			addAppendix(_currDocument, currAppendix);
		} else {
			editAppendix(_currDocument, currAppendix);
		}
	}

	/**
	 * Package-level variant used by ApdHostLCListener that never overrides the flag, so appendixes
	 * keep the flag they were stored with.
	 */
	void saveAppendix(Document _currDocument, Appendix _currAppendix)
			throws WCMException {
		if (_currAppendix == null) {
			throw new WCMException(
					20,
					I18NMessage.get(AppendixMgr.class,"AppendixMgr.label2","附件为空，无法保存！"));
		}
		if (_currAppendix.isAddMode()) {
			addAppendix(_currDocument, _currAppendix);
		} else {
			editAppendix(_currDocument, _currAppendix);
		}
	}

	public void addAppendix(Document _currDocument, Appendix _currAppendix)
			throws WCMException {
		// The document must already have a non-zero id, since the appendix row refers to it.
		if (_currDocument.getId() == 0) {
			throw new WCMException(10, I18NMessage.get(AppendixMgr.class, "AppendixMgr.label3", "文档ID为0，无法添加附件！"));
		}
		_currAppendix.setDocId(_currDocument.getId());

		String sNewFileName = _currAppendix.getFile();
		// An appendix without a file name is logged and skipped without being inserted.
		if(sNewFileName == null) {
			s_oLogger.debug(I18NMessage.get(AppendixMgr.class,"AppendixMgr.label4","保存附件时，遇到无效的附件文件，跳过该附件"));
			return ;
		}
		int nApdFlag = _currAppendix.getFlag();
		s_oLogger.debug(sNewFileName);

		// Files keep their location when the flag is 40 or the name already contains '/';
		// otherwise the file is moved, into P0 when the flag is 10 and into W0 for any other flag.
		if (nApdFlag != 40) {
			// 如果是新增,则重新定位附件的存放位置，如果是自定义存储，则不需要移动
			if (sNewFileName.indexOf('/') < 0) {
				sNewFileName = moveAppendixFile(sNewFileName,
						(10 == nApdFlag));
				// moveAppendixFile returns null when the file flag is unknown; such an appendix is
				// skipped.
				if (sNewFileName == null)
					return;
				// The record stores the extension and the bare file name taken from the moved
				// name.
				_currAppendix.setFileExt(CMyFile.extractFileExt(sNewFileName));
				_currAppendix.setFile(CMyFile.extractFileName(sNewFileName));
			}
		}
		// The new record is marked as used by the document's current version only.
		_currAppendix.setUsedByVersion(_currDocument.getVersion(), true);
		_currAppendix.insert(ContextHelper.getLoginUser());
	}

	public void editAppendix(Document _currDocument, Appendix _currAppendix)
			throws WCMException {
		// Fails with code 1013 when the login user may not edit the appendix.
		if (!_currAppendix.canEdit(ContextHelper.getLoginUser()))
			throw new WCMException(
					1013,
					I18NMessage.get(AppendixMgr.class,"AppendixMgr.label5","附件对象已锁定，无法保存！"));

		if (_currAppendix.getDocId() == _currDocument.getDocId()) {
			// While DOCVERSION is being changed, its new value is marked, e.g. a document going
			// from version 2 to 3 marks version 3; otherwise the current version is marked.
			int nNewDocVersion = _currDocument
					.isChangeProperty("DOCVERSION") ? _currDocument
					.getNewPropertyAsInt("DOCVERSION", 0)
					: _currDocument.getVersion();
			_currAppendix.setUsedByVersion(nNewDocVersion, true);
			_currAppendix.update(ContextHelper.getLoginUser());
		}
		// 克隆文档的处理
		else {
			// An appendix of another document is copied into a new record for this one. When its
			// file exists, the file is copied, the copy's name stored and the current version
			// marked; otherwise the copied used-versions value stays as it was.
			Appendix appendix = new Appendix();
			appendix.setProperties(_currAppendix.getAllProperty());
			appendix.setDocId(_currDocument.getDocId());
			FilesMan filesman = FilesMan.getFilesMan();
			String appfile = appendix.getFile();
			if (filesman.fileExists(appfile)) {
				String path = filesman.mapFilePath(appfile,
						0);
				path = CMyString.setStrEndWith(path, File.separatorChar);
				String name = filesman.copyFile(path + appfile,
						filesman.getFileFlag(appfile), false);
				appendix.setFile(name);
				appendix.setUsedByVersion(_currDocument.getVersion(), true);
			}
			appendix.insert();
		}
	}

	/**
	 * Returns null when FilesMan knows no file flag for the name and the unchanged name when the
	 * flag is already W0 or P0. Otherwise returns the name from the move; a failed move is logged
	 * and the original name returned.
	 */
	private String moveAppendixFile(String _sApdFileName, boolean _bDocApd) {
		FilesMan aFilesMan = FilesMan.getFilesMan();
		if ("".equals(aFilesMan.getFileFlag(_sApdFileName))) {
			s_oLogger.error(I18NMessage.get(AppendixMgr.class,"AppendixMgr.label6","找不到文件对应的FileFlag，未知文件，无法移动！")
					+ _sApdFileName);
			return null;
		}

		String sNewFileName = _sApdFileName;
		String sFileFlag = aFilesMan.getFileFlag(_sApdFileName);

		boolean bNotProcessed = !"W0".equals(sFileFlag) && !"P0".equals(sFileFlag);
		if (bNotProcessed) {
			// 移动附件文件：内容附件移动到P0目录下，否则移动到W0目录下
			try {
				if (_bDocApd)
					sNewFileName = aFilesMan.moveWCMFile(_sApdFileName, "P0",
							false);
				else {
					sNewFileName = aFilesMan.moveWCMFile(_sApdFileName, "W0",
							false);
				}
			} catch (Exception ex) {
				s_oLogger.error(I18NMessage.get(AppendixMgr.class,"AppendixMgr.label7","移动文件失败！") + _sApdFileName, ex);
			}
		}
		return sNewFileName;
	}

	public Appendixes getAppendixes(WCMFilter _aWCMFilter) throws WCMException {
		// A null filter is refused with code 20 instead of loading every appendix.
		if (_aWCMFilter == null) {
			throw new WCMException(20,
					I18NMessage.get(AppendixMgr.class,"AppendixMgr.label8","条件不能为空！"));
		}

		return Appendixes.openWCMObjs(ContextHelper.getLoginUser(),
				_aWCMFilter);
	}

	/**
	 * Returns the first row with this id, or null when none matches.
	 */
	public Appendix getAppendixById(int _nId) throws WCMException {
		WCMFilter appendixFilter = new WCMFilter("WCMAPPENDIX",
				"WCMAPPENDIX.APPENDIXID=" + _nId, "", "");
		Appendixes aAppendixes = new Appendixes(ContextHelper.getLoginUser());
		aAppendixes.open(appendixFilter);
		if (aAppendixes == null || aAppendixes.size() == 0) {
			return null;
		}
		return (Appendix) aAppendixes.getAt(0);
	}

	public void deleteAppendixFromDocument(Document _currDocument,
			Appendix _currAppendix) throws WCMException {
		if (_currDocument == null || _currAppendix == null)
			throw new WCMException(
					20,
					I18NMessage.get(AppendixMgr.class,"AppendixMgr.label9","文档或附件为空，无法删除附件！"));

		// Clears the bit for the document's version. For an appendix used by versions 2 and 3,
		// detaching it from version 3 leaves version 2 set, so the record is updated; detaching
		// the last remaining version deletes it.
		CMyBitsValue bitAppendixVersions = _currAppendix.getUsedVersions();
		bitAppendixVersions.setBit(_currDocument.getVersion(), false);

		if (bitAppendixVersions.getValue() == 0) {
			_currAppendix.delete(ContextHelper.getLoginUser());
			return;
		}

		// Records the login user cannot edit are left unchanged while other versions still use
		// them; the deletion above happens without this check.
		if (!_currAppendix.canEdit(ContextHelper.getLoginUser()))
			return;

		// 更新附件版本对应的属性
		_currAppendix.setUsedVersions(bitAppendixVersions.getValue());
		_currAppendix.update(ContextHelper.getLoginUser());
	}

	public void copyAppendixes(Document _fromDocument, Document _newDocument)
			throws WCMException {
		if (_fromDocument == null)
			throw new WCMException(10, I18NMessage
				.get(AppendixMgr.class, "AppendixMgr.label10",
						"文档为空，无法复制其附件！"));
		if (_newDocument == null)
			throw new WCMException(10, I18NMessage
				.get(AppendixMgr.class,"AppendixMgr.label11", "目标文档为空，无法复制附件！"));

		// All appendixes of the source are loaded, but only those used by its current version are
		// cloned, each attached to the new document with a used-versions value of 1.
		Appendixes currAppendixes = Appendixes.findAppendixesByObj(_fromDocument);
		if (_fromDocument.getAttachPic() > 0)
			WCMDocumentHelper.setAttachPicOfDocument(_newDocument.getId(),
					_fromDocument.getAttachPic());
		int nCurrentVesion = _fromDocument.getVersion();
		int nDocFlag = _newDocument.getPropertyAsInt(
				"DocFlag", 0);

		InfoviewXMLDataUpdator updator = null;
		// 定义一个map来存储同一字段下的附件计数
		HashMap hAppendixField = new HashMap();

		// With a positive DocFlag the new document's content is parsed so appendix fields can be
		// rewritten with the cloned file names.
		if (nDocFlag > 0) { // 如果文档的DocFlag大于0则构造文档xml，准备动态挂附件
			updator = new InfoviewXMLDataUpdator(_newDocument.getContent());
		}

		for (int i = 0; i < currAppendixes.size(); i++) {
			Appendix appendix = (Appendix) currAppendixes.getAt(i);
			if (appendix != null && appendix.isUsedByVersion(nCurrentVesion)) {
				Appendix newAppendix = (Appendix)appendix.cloneToNewWCMObj();
				newAppendix.setDocId(_newDocument.getId());
				newAppendix.setUsedVersions(1);
				newAppendix.insert(ContextHelper.getLoginUser());

				if (updator != null) { // 如果动态挂附件，则更新updator，我们在更新updator的过程中当成有多个同一栏目的附件来处理
					// Counts clones per related column from 0 to give each a slot index: two
					// clones in one column get 0 and 1. A slot is written only when the content
					// has more field entries than that index.
					String sFieldName = newAppendix.getRelatedColumn();
					if (!hAppendixField.containsKey(sFieldName)) {
						hAppendixField.put(sFieldName, "0");
					} else {
						hAppendixField.put(sFieldName, String
								.valueOf(Integer.parseInt((String) hAppendixField
										.get(sFieldName)) + 1));
					}
					int nCurrAppendixFieldSize = Integer
							.parseInt((String) hAppendixField.get(sFieldName));
					if (updator.getAppenDixFieldSize(sFieldName) > nCurrAppendixFieldSize)
						updator.setAppendixField(sFieldName, newAppendix
								.getFile(), nCurrAppendixFieldSize);
				}
			}
		}
		if (nDocFlag > 0 && updator != null) { // 如果动态挂附件
			// 最后将更新好的新文档内容替换原文档内容
			String sNewContent = updator.update(null);
			_newDocument.canEdit(ContextHelper.getLoginUser());
			_newDocument.setContent(sNewContent);
			_newDocument.save(ContextHelper.getLoginUser());
		}
	}

	public Appendixes getAppendixes(Document _currDocument, int _nAppendixType)
			throws WCMException {
		// With -1, appendixes of every flag used by the document's current version are returned.
		return getAppendixes(_currDocument, _nAppendixType, null);
	}

	public Appendixes getAppendixes(Document _document, int _nAppendixType,
			WCMFilter _filter) throws WCMException {
		WCMFilter aFilter = new WCMFilter("", "", "");
		String sWhere = "";
		// Type 60 selects every flag except 30, -1 adds no flag condition, and any other value
		// must equal AppFlag; the caller's filter is merged in afterwards.
		if (_nAppendixType == 60) {
			sWhere += "AppFlag<>?";
			aFilter.addSearchValues(0, 30);
		} else if (_nAppendixType != -1) {
			sWhere += "AppFlag=?";
			aFilter.addSearchValues(0, _nAppendixType);
		}
		aFilter.setWhere(sWhere);
		aFilter.mergeWith(_filter);
		return getAppendixes(_document, aFilter);
	}

	public Appendixes getAppendixes(Document _currDocument, WCMFilter _filter)
			throws WCMException {
		if (_currDocument == null)
			throw new WCMException(10, I18NMessage
					.get(AppendixMgr.class, "AppendixMgr.label12",
							"无效的文档对象,无法取得附件"));

		String sWhere = "AppDocId=?";
		WCMFilter aFilter = new WCMFilter("", sWhere, "APPSERN");
		int docId = _currDocument.getDocId();
		// A document id of 0 returns null instead of an empty collection.
		if (docId == 0)
			return null;
		aFilter.addSearchValues(0, _currDocument.getDocId());
		aFilter.mergeWith(_filter);

		Appendixes docAppendixes = Appendixes.openWCMObjs(
				ContextHelper.getLoginUser(), aFilter);
		try {
			int currVersion = _currDocument.getVersion();
			// Walks from the end so removing an entry does not shift indexes still to be visited;
			// entries that are null or unused by the current version are dropped.
			for (int i = docAppendixes.size() - 1; i >= 0; i--) {
				Appendix anAppendix = (Appendix) docAppendixes.getAt(i);
				if (anAppendix == null || !anAppendix.isUsedByVersion(currVersion)) {
					docAppendixes.removeAt(i, false);
				}
			}
			return docAppendixes;
		} catch (WCMException ex) {
			// On failure the partial collection is cleared and code 1100 is thrown with the cause.
			s_oLogger.error("Fail to remove unused appendix!", ex);
			docAppendixes.clear();
			throw new WCMException(
					1100,I18NMessage.get(AppendixMgr.class,"AppendixMgr.label13","获取当前文档使用的附件集合失败!"), ex);
		}
	}

	private Appendixes getUnusedAppendixes(Document _currDocument, List _newAppendixList, int _nAppendixFlag)
			throws WCMException {
		// Returns null for a null list and throws code 20 for a null document.
		if (_newAppendixList == null)
			return null; // 不更新附件

		if (_currDocument == null) {
			throw new WCMException(
					20,
					I18NMessage.get(AppendixMgr.class,"AppendixMgr.label14","文档为空，无法取出附件！"));
		}

		// An empty list means every appendix of the flag in the current version is unused; -1
		// becomes type 60 so the same AppFlag <> 30 rule applies.
		if (_newAppendixList.size() == 0) {
			return getAppendixes(_currDocument, _nAppendixFlag == -1 ? 60 : _nAppendixFlag);
		}

		// The leading 0 keeps the list non-empty and lets each real id follow a comma: ids 5 and 7
		// give not in (0,5,7).
		String sIds = "0"; // 首个数为了使后面的","相同
		Appendix aAppendix = new Appendix();
		for (int i = 0; i < _newAppendixList.size(); i++) {
			aAppendix = (Appendix)_newAppendixList.get(i);
			if (aAppendix != null)
				sIds += "," + aAppendix.getId();
		}

		StringBuffer sbDelWhere = new StringBuffer();

		if (_nAppendixFlag == -1)
			sbDelWhere.append("AppFlag <> 30");
		else
			sbDelWhere.append("AppFlag = " + _nAppendixFlag);

		sbDelWhere.append(" and  APPENDIXID not in (" + sIds + ") AND APPDOCID=" + _currDocument.getId());

		WCMFilter apdsFilter = new WCMFilter("", sbDelWhere.toString(), "", "");
		return getAppendixes(apdsFilter);
	}

	/**
	 * 删除正文、外挂附件对象不存在的附件
	 * @param _currDocument 文档对象
	 * @param _sUseingIds 正在使用的附件id(包括正文、外挂附件)
	 * @param _nAppendixType 附件类型(内容附件、调整图片)
	 * @throws WCMException 
	 */
	public void deleteUnuseAppendixes(Document _currDocument,String _sUseingIds,int _nAppendixType) throws WCMException{
		// A null or empty id string does nothing; the string "0" means no appendix is in use, so
		// every appendix of the type on the document is detached.
		if(_sUseingIds == null || _sUseingIds.length() == 0){
			return ;
		}
		if (_currDocument == null) {
			throw new WCMException(
					20,I18NMessage
							.get(AppendixMgr.class, "AppendixMgr.label14", "文档为空，无法取出附件！"));
		}
		String sDelWhere = "APPDOCID=? and APPFLAG =?";
		String[] useingIds = null;
		if(!"0".equals(_sUseingIds)){
			// 正在使用的附件id逐个作为参数绑定
			useingIds = _sUseingIds.split(",");
			StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < useingIds.length; i++) {
				placeholders.append(i == 0 ? "?" : ",?");
			}
			sDelWhere += " and APPENDIXID not in (" + placeholders + ")";
		}
		WCMFilter apdsFilter = new WCMFilter("", sDelWhere, "", "");
		apdsFilter.addSearchValues(_currDocument.getDocId());
		apdsFilter.addSearchValues(_nAppendixType);
		if (useingIds != null) {
			for (int i = 0; i < useingIds.length; i++) {
				apdsFilter.addSearchValues(useingIds[i].trim());
			}
		}
		Appendixes delAppendixes = new Appendixes(ContextHelper.getLoginUser());
		delAppendixes.open(apdsFilter); 
		int size = delAppendixes.size();
		// Each match is detached from the document's current version only, so records used by
		// other versions survive.
		for(int i = 0;i<size;i++){
			deleteAppendixFromDocument(_currDocument,(Appendix)delAppendixes.getAt(i));
		}
	}
}
