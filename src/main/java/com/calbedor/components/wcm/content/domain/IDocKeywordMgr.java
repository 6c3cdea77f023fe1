package com.calbedor.components.wcm.content.domain;

import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.ArrayList;

/**
 * 文档关键词：维护文档的关键词，按关键词查找相关文档。
 * 实现类（DocKeywordMgrImpl）由DreamFactory以"IDocKeywordMgr"创建。
 */
public interface IDocKeywordMgr {
	/** 记录新文档的关键词 */
	public void addNewDocKeywords(Document _document) throws WCMException;

	/** 文档的关键词改变时更新记录 */
	public void updateDocKeywords(Document _document, String _sOldKeywords,
			String _sNewKeywords) throws WCMException;

	/** 删除文档的关键词记录 */
	public void removeDocKeywords(Document _document) throws WCMException;

	/** 与文档有相同关键词的文档 */
	public Documents getRelatedDocumentsByKeywords(Document _document,
			int _nMaxSize, String _sSelectFields, int[] _pFilterStatusId,
			boolean _bMultiSite, ArrayList _arExistDocumentTitles,
			boolean bRemoveRepeatTitle) throws WCMException;

	/** 含有指定关键词的全部文档（排除指定文档） */
	public Documents getAllRelatedDocumentsByKeywords(String _sKeywords,
			int _nExcludeDocId, WCMFilter _filter) throws WCMException;

	/** 在全文检索服务器中查找含有指定关键词的文档 */
	public Documents getAllRelatedDocumentsByKeywordsFromTRSServer(
			String _sKeywords, WCMFilter _filter, int _nPageIndex)
			throws WCMException;
}
