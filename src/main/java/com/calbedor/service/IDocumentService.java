package com.calbedor.service;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.DocBak;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.Relations;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.Reports;
import java.util.List;
import java.util.Map;

/**
 * 文档相关的服务接口。由ServiceHelper.createDocumentService()创建（实现类DocumentService）
 */
public interface IDocumentService {
	/**
	 * Returns one backup of the document, picked by nIndex.
	 */
	public DocBak getDocBak(Document oDocument, int nIndex) throws WCMException;

	/**
	 * The save overloads share the document, appendix list and relation list. The lists are raw
	 * List, so element types are not checked at compile time.
	 */
	public Document save(Document oDocument,List appendixes,List relations) throws WCMException;

	/**
	 * The fourth argument picks the overload: a String node id, an int node id, or a Map of
	 * parameters. An int literal selects the int version.
	 */
	public Document save(Document oDocument,List appendixes,List relations,String sCurNodeId) throws WCMException;

	public Document save(Document oDocument, List appendixes, List relations,int iAtCurNodeId) throws WCMException;

	public Document save(Document oDocument, List appendixes, List relations,Map params) throws WCMException;

	/**
	 * checkID is the only difference from the Map overload above.
	 */
	public Document save(Document oDocument,List appendixes,List relations, Map params, boolean checkID) throws WCMException;

	/**
	 * delete accepts the documents as an ids String, a Documents set, an int id or a Document,
	 * each with the channel and the intoRec flag. All of them return boolean.
	 */
	public boolean delete(String sIds,Channel channel,boolean intoRec) throws WCMException;

	public boolean delete(Documents oDocuments,Channel channel,boolean intoRec) throws WCMException;

	public boolean delete(int nDocId,Channel channel,boolean intoRec) throws WCMException;

	public boolean delete(Document oDocument,Channel channel,boolean intoRec) throws WCMException;

	/**
	 * Unlike most operations here, withdraw declares no checked exception.
	 */
	public void withdraw(Document oDocument);

	public Reports importDocuments(String sSourceFile,int nChannelId,String sFileEncoding,boolean bLogErrors,boolean bIsPublish) throws WCMException;

	public Appendixes getAppendixes(Document oDocument) throws WCMException;

	public Appendixes getAppendixes(Document oDocument,int nAppendixFlag) throws WCMException;

	public Appendixes getAppendixes(Document oDocument,int nAppendixFlag, WCMFilter oFilterTmp) throws WCMException;

	public Appendixes getAppendixes(Document oDocument, WCMFilter oFilterTmp) throws WCMException;

	public Documents getRelatedDocuments(Document oDocument, int nDocType, WCMFilter oFilter, boolean isGetRevertedDocuments, boolean isCalculateCount) throws WCMException;

	public Documents getRelatedDocuments(Document oDocument,int nDocType) throws WCMException;

	public Documents getRelatedDocuments(Document oDocument, int nDocType,WCMFilter oFilter) throws WCMException;

	public Document recoverDocument(DocBak oDocBak,Document oDocument) throws WCMException;

	public void deleteDocBak(int nDocBakId) throws WCMException;

	public void deleteDocBak(DocBak oDocBak) throws WCMException;

	/**
	 * Declares no checked exception.
	 */
	public User getLoginUser();

	public Channels getQuoteChannels(Document oDocument) throws WCMException;

	public Channels getQuoteChannels(int nDocId) throws WCMException;

	public void restore(Document oDocument,Channel oChannelParam) throws WCMException;

	public void restore(Documents oDocuments) throws WCMException;

	/**
	 * Takes the ids as a String plus an int channel id and returns Reports, while the other
	 * restore overloads return nothing.
	 */
	public Reports restore(String sDocIds,int nChannelId) throws WCMException;

	public Relations getRelations(Document oDocument) throws WCMException;

	public int getMaxToppedNum();

	public Documents getToppedDocuments(Channel chnl, WCMFilter oFilter) throws WCMException;

	public void setTopDocument(Document doc, Channel chnl, int position, CMyDateTime cmd) throws WCMException;

	public void removeToppedDocument(Document doc, Channel chnl) throws WCMException;

	public void moveLast(int nDocId,int nChannelId) throws WCMException;

	public void moveDocumentInChannel(int nSourceDocId,int nTargetDocId,int nChannelId) throws WCMException;

	public void moveDocumentInChannel(int nSourceDocId,int nTargetDocId,int nChannelId,int nFlag) throws WCMException;

	public void mirrorTo(Document oDocument, Channel oChannel) throws WCMException;

	public Channels getChannels(Document oDocument) throws WCMException;

	/**
	 * This overload takes channel-document relations instead of a separate channel argument.
	 */
	public boolean delete(ChnlDocs oChnlDocs,boolean bIntoRecycle) throws WCMException;

	public String export(Document oDocument,String sSourceName,boolean bExportInfo) throws WCMException;

	public String export(int nDocId,String sSourceName,boolean bExportInfo) throws WCMException;

	/**
	 * Every export overload returns a String; this one takes the ids as one String.
	 */
	public String export(String sDocIds,String sSourceName,boolean bExportInfo) throws WCMException;

	public String export(Documents docs,String sSourceName,boolean bExportInfo) throws WCMException;

	/**
	 * Same as the String-id export, plus bExportExtFields.
	 */
	public String export(String sDocIds,String sSourceName,boolean bExportInfo,boolean bExportExtFields) throws WCMException;

	public Reports quoteTo(Document oDoc, String sChlIds) throws WCMException;

	public Reports quoteTo(String sDocIds, int nChlId, String sToChlIds) throws WCMException;

	/**
	 * copyTo, moveTo, quoteTo and mirrorTo each come with and without the source channel id
	 * nChlId. Target channels are always passed as one String.
	 */
	public Reports copyTo(String sDocIds, int nChlId, String sToChlIds) throws WCMException;

	public Reports moveTo(String sDocIds, int nChlId, String sToChlIds) throws WCMException;

	public Reports copyTo(String sDocIds, String sToChlIds) throws WCMException;

	public Reports moveTo(String sDocIds, String sToChlIds) throws WCMException;

	public Reports quoteTo(String sDocIds, String sToChlIds) throws WCMException;

	public Reports mirrorTo(String sDocIds, String sToChlIds) throws WCMException;

	public Reports mirrorTo(String sDocIds, int nChlId, String sToChlIds) throws WCMException;

	public Documents getRecycleDocuments(BaseChannel oChannel,WCMFilter ofilter) throws WCMException;

	/**
	 * nDocIds is a single int, not a list; sChannelIds is a String.
	 */
	public Documents getAllRelatedDocumentsByKeywords(String sChannelIds, int nDocIds, WCMFilter pFilter) throws WCMException;

	/**
	 * Takes and returns raw Lists; nFlag is an int.
	 */
	public List processAppendix(List appendixes, int nFlag) throws WCMException;
}
