/*
 * Builds XML lists for portal panels: recent documents, recent channels, flow documents, and the
 * latest documents of one channel. Every method follows the same path. It builds a WCMFilter, with
 * a row limit only for a positive count, and queries a service. A failed query counts as an empty
 * result. It then copies chosen fields of each usable row into a MyBaseObj and converts the
 * collection with ObjToXmlConverter.
 */
package com.calbedor.presentation.portal;

import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.cms.process.engine.FlowDocs;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.MyBaseObj;
import com.calbedor.infra.persistent.MyBaseObjs;
import com.calbedor.infra.persistent.ObjToXmlConverter;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.service.IChannelService;
import com.calbedor.service.IRecentService;
import com.calbedor.service.IWCMProcessService;
import com.calbedor.service.ServiceHelper;

public class PortalHelper {
	/**
	 * 获取最新更新文档函数。
	 *
	 * @param nRowCount 需要获取的记录数。如果值<=0,则不作具体的记录数限制。
	 * @param nDocTitleChars 文档标题最长的显示字符数
	 * @return string 类型，内容为XML格式字符串。
	 */
	public static String getRecentDocs(int nRowCount,int nDocTitleChars) throws WCMException{
		ChnlDocs srcChanlDocs = null;
		MyBaseObjs objs = new MyBaseObjs();
		IRecentService oRecentService = ServiceHelper.createRecentService();
		WCMFilter filter = null;
		if(nRowCount>0){
			filter = new WCMFilter("","","","DOCID, CHNLID",nRowCount);
		}
		else{
			filter = new WCMFilter("","","","DOCID, CHNLID");
		}
		// Any exception from the service is swallowed and becomes an empty list, so the result is
		// still XML, just with no rows.
		try{
			srcChanlDocs = oRecentService.getChnlDocs(filter);
		}
		catch(Exception e){
			srcChanlDocs = null;
		}
		int nCount = (srcChanlDocs==null?0:srcChanlDocs.size());
		ChnlDoc oChnlDoc = null;
		Document oDoc = null;
		Channel oChannel = null;
		// A row is kept only when its link, document and channel all resolve; otherwise it is
		// skipped.
		for(int nIdx=0;nIdx<nCount;nIdx++){
			oChnlDoc = (ChnlDoc)srcChanlDocs.getAt(nIdx);
			if(oChnlDoc==null){
				continue;
			}
			oDoc = oChnlDoc.getDocument();
			if(oDoc == null){
				continue;
			}
			oChannel = oChnlDoc.getChannel();
			if(oChannel==null){
				continue;
			}
			MyBaseObj oObj = new MyBaseObj();
			// The ID is the source index plus one, not a running count: if row 2 of 3 is skipped,
			// the output IDs are 1 and 3.
			oObj.setId(nIdx+1);
			// RECID is the ID of the channel-document link row, separate from DOCID.
			oObj.setProperty("RECID",oChnlDoc.getId());
			oObj.setProperty("DOCID",oChnlDoc.getDocId());
			oObj.setProperty("CHNLID",oChnlDoc.getChannelId());
			Status oStatus = oDoc.getStatus();
			// Falls back to a localized unknown-status text when the document has no status.
			oObj.setProperty("DOCSTATUSDESC",(oStatus==null?I18NMessage.get(PortalHelper.class, "PortalHelper.label1","未知"):oStatus.getDisp()));
			// The title is cut to nDocTitleChars characters by CMyString.truncateStr.
			oObj.setProperty("DOCTITLE",CMyString.truncateStr(oDoc.getTitle(),nDocTitleChars));
			oObj.setProperty("CHNLDESC",oChannel.getDesc());
			oObj.setAddMode(false);
			objs.addElement(oObj);
		}
		//返回对应的XML字符串
		return (new ObjToXmlConverter()).toXMLString(objs);
	}

	/**
	 * 获取最新访问栏目函数。
	 *
	 * @param nRowCount 需要获取的记录数。如果值<=0,则不作具体的记录数限制。
	 * @return string 类型，内容为XML格式字符串。
	 */
	public static String getRecentChannels(int nRowCount) throws WCMException{
		Channels oChannels = null;
		MyBaseObjs objs = new MyBaseObjs();
		IRecentService oRecentService = ServiceHelper.createRecentService();
		WCMFilter filter = null;
		if(nRowCount>0){
			filter = new WCMFilter("","","","DOCID, CHNLID",nRowCount);
		}
		else{
			filter = new WCMFilter("","","","DOCID, CHNLID");
		}
		try{
			// Uses the same filter field list as getRecentDocs, here applied to the channel query.
			oChannels = oRecentService.getChannels(filter);
		}
		catch(Exception e){
			oChannels = null;
		}
		int nCount = (oChannels==null?0:oChannels.size());
		Channel oChannel = null;
		for(int nIdx=0;nIdx<nCount;nIdx++){
			oChannel = (Channel)oChannels.getAt(nIdx);
			if(oChannel==null){
				continue;
			}
			MyBaseObj oObj = new MyBaseObj();
			oObj.setId(nIdx+1);
			oObj.setProperty("CHNLID",oChannel.getId());
			oObj.setProperty("CHNLDESC",oChannel.getDesc());
			// Each channel row carries its own ID and description plus the description of the site
			// it belongs to.
			oObj.setProperty("SITEDESC",oChannel.getSite().getDesc());
			oObj.setAddMode(false);
			objs.addElement(oObj);
		}
		//返回对应的XML字符串
		return (new ObjToXmlConverter()).toXMLString(objs);
	}

	/**
	 * 获取我的流稿文档函数。
	 *
	 * @param nRowCount 需要获取的记录数。如果值<=0,则不作具体的记录数限制。
	 * @param nFlowDocDescChars 流转内容描述最长的显示字符数
	 * @return string 类型，内容为XML格式字符串。
	 */
	public static String getMyFlowDocs(int nRowCount,int nFlowDocDescChars) throws WCMException{
		FlowDocs oFlowDocs = null;
		MyBaseObjs objs = new MyBaseObjs();
		IWCMProcessService oProcessService = ServiceHelper.createWCMProcessService();
		WCMFilter filter = null;
		if(nRowCount>0){
			filter = new WCMFilter("","","","",nRowCount);
		}
		else{
			filter = new WCMFilter("","","","");
		}
		try{
			oFlowDocs = oProcessService.getFlowDocs(1,filter);
		}
		catch(Exception e){
			oFlowDocs = null;
		}
		int nCount = (oFlowDocs==null?0:oFlowDocs.size());
		FlowDoc oFlowDoc = null;
		IFlowContent oFlowContent = null;
		for(int nIdx=0;nIdx<nCount;nIdx++){
			oFlowDoc = (FlowDoc)oFlowDocs.getAt(nIdx);
			if(oFlowDoc==null){
				continue;
			}
			// Rows whose flow content does not resolve are skipped. Type, subinstance ID, show
			// page and description come from the content; poster name and time come from the flow
			// document.
			oFlowContent = oFlowDoc.getFlowContent();
			if(oFlowContent==null){
				continue;
			}
			MyBaseObj oObj = new MyBaseObj();
			oObj.setId(nIdx+1);
			oObj.setProperty("FLOWDOCID",oFlowDoc.getId());
			oObj.setProperty("CONTENTTYPE",oFlowContent.getContentType());
			oObj.setProperty("DOCUMENTID",oFlowContent.getSubinstanceId());
			oObj.setProperty("CONTENTSHOWPAGE",oFlowContent.getContentShowPage());
			oObj.setProperty("CONTENTDESC",CMyString.truncateStr(oFlowContent.getDesc(),nFlowDocDescChars));
			oObj.setProperty("POSTUSERNAME",oFlowDoc.getPostUserName());
			// Formatted as month-day and 24-hour time without a year, for example 03-07 14:05.
			oObj.setProperty("POSTTIME",oFlowDoc.getPostTime().toString("MM-dd HH:mm"));
			oObj.setAddMode(false);
			objs.addElement(oObj);
		}
		//返回对应的XML字符串
		return (new ObjToXmlConverter()).toXMLString(objs);
	}

	/**
	 * 获取某个栏目最新文档函数。
	 *
	 * @param nChannelId 需要获取的栏目ID。如果栏目不存在，则返回空结果。
	 * @param nRowCount 需要获取的记录数。如果值<=0,则不作具体的记录数限制。
	 * @param nDocTitleChars 文档标题最长的显示字符数
	 * @return string 类型，内容为XML格式字符串。
	 */
	public static String getDocumentsByChannelId(int nChannelId,int nRowCount,int nDocTitleChars) throws WCMException{
		Documents oDocuments = null;
		ObjToXmlConverter converter = new ObjToXmlConverter();
		MyBaseObjs objs = new MyBaseObjs();
		
		IChannelService oChnlService = ServiceHelper.createChannelService();
		// The channel is looked up first. When it is missing, the empty collection converts to XML
		// with no rows, and no document query runs.
		Channel channel = Channel.findById(nChannelId);
		if(channel == null){
			return converter.toXMLString(objs);
		}

		WCMFilter filter = null;
		if(nRowCount>0){
			filter = new WCMFilter("","","","DOCID,DOCTITLE,DOCSTATUS",nRowCount);
		}
		else{
			filter = new WCMFilter("","","","DOCID,DOCTITLE,DOCSTATUS");
		}
		try{
			oDocuments = oChnlService.getDocuments(channel, filter);
		}
		catch(Exception e){
			oDocuments = null;
		}
		int nCount = (oDocuments==null?0:oDocuments.size());
		Document oDocument = null;
		for(int nIdx=0;nIdx<nCount;nIdx++){
			oDocument = (Document)oDocuments.getAt(nIdx);
			if(oDocument==null){
				continue;
			}
			MyBaseObj oObj = new MyBaseObj();
			oObj.setId(nIdx+1);
			oObj.setProperty("DOCID",oDocument.getId());
			oObj.setProperty("DOCTITLE",CMyString.truncateStr(oDocument.getTitle(),nDocTitleChars));
			// Every row gets the requested channel's ID, not one read from the document.
			oObj.setProperty("CHNLID",channel.getId());
			// The status name comes straight from the document, with no fallback text as in
			// getRecentDocs.
			oObj.setProperty("STATUSNAME",oDocument.getStatusName());
			oObj.setAddMode(false);
			objs.addElement(oObj);
		}
		//返回对应的XML字符串
		return converter.toXMLString(objs);
	}

	public static void main(String args[]) {
	}
}
