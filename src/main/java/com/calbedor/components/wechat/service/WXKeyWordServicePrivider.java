/*
 * Serves a menu front end with JSON built by hand from content-management documents.
 * queryCustomMenuContent and query run a document search over a menu's channel through
 * JSPRequestProcessor, cut one page from the result and write each document as a JSON object.
 * saveContent, remove and quote save, delete or mirror documents through the same processor, and
 * saveContent ends by calling publish, which publishes the saved document and returns its
 * detail-page URL. escapeJson and escapeXmlAttr guard values placed inside JSON strings and XML
 * attributes. getContentById returns one record's text as URL-encoded JSON, with the source chosen
 * by the channel's chnlType attribute.
 */
package com.calbedor.components.wechat.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.wcm.content.ViewDocument;
import com.calbedor.components.wcm.content.ViewDocuments;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.controler.JSPRequestProcessor;
import com.calbedor.webframework.provider.IQueryServiceProvider;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

public class WXKeyWordServicePrivider implements IQueryServiceProvider,
		ISelfDefinedServiceProvider {

	public String queryCustomMenuContent(MethodContext methodContext)
			throws Throwable {
		int chnlId = methodContext.getValue("menuId", -1);
		int currChnlId = methodContext.getValue("currentMenuId", -1);
		Channel obj = Channel.findById(chnlId);

		int pageSize = methodContext.getValue("pageSize", 10);
		int currPage = methodContext.getValue("currPage", 1);
		
		// 获取查询关键字
		String keyWord = methodContext.getValue("keyWord");

		// Zero-based index of the page's first item in the full result: pageSize 10 and currPage 3
		// give 20.
		int firstNum = (currPage-1)*pageSize;
		HashMap searchParams = new HashMap();
		searchParams.put("ChannelIds", chnlId);
		searchParams.put("PageSize", pageSize);
		searchParams.put("CurrPage", currPage);
		// With a keyword, the same text is set on the title, creator and keyword fields, with ISOR
		// set to true; without one, the whole channel is listed.
		if(!CMyString.isEmpty(keyWord)){
			//输入关键字做查询
			searchParams.put("DOCTITLE", keyWord);
			searchParams.put("CRUSER", keyWord);
			searchParams.put("DOCKEYWORDS", keyWord);
			
			searchParams.put("ISOR", true);

			System.out.println("keyWord:" + keyWord);
		}
		// Only these fields are requested from the search, but each item below still loads its
		// full Document by id.
		searchParams.put("DocumentSelectFields", "CRUSER,DOCTITLE,CRTIME");
		ViewDocuments docs = (ViewDocuments) new JSPRequestProcessor().excute(
				"wcm6_viewdocument", "query", searchParams);

		// 拼装返回json数据
		StringBuffer docListJsonStr = new StringBuffer();
		docListJsonStr.append("{\"data\":[");
		// The end index is capped at the result size: with 25 results and firstNum 20, endNum is
		// 25, not 30. If firstNum is past the end, the loop does nothing and data stays empty.
		int endNum = firstNum + pageSize >= docs.size() ? docs.size():(firstNum + pageSize);
		for (int i = firstNum; i < endNum; i++) {
			ViewDocument doc = (ViewDocument) docs.getAt(i);
			Document document = Document.findById(doc.getId());
			String title = CMyString.showEmpty(document
					.getPropertyAsString("DOCTITLE"));
			String crtime = document.getCrTime().toString();
			String crUserName = document.getCrUserName();
			docListJsonStr.append("{\"title\": \"").append(escapeJson(title))
					.append("\" ,\"recid\": \"")
					.append(doc.getChnlDocProperty("RECID", -1))
					.append("\" ,\"crtime\": \"")
					.append(escapeJson(crtime))
					.append("\" ,\"author\": \"").append(escapeJson(crUserName))
					.append("\"},");
		}
		// A trailing comma exists only when at least one item was written; with no items the last
		// character is the opening bracket, so nothing is removed.
		if(docListJsonStr.charAt(docListJsonStr.length() - 1) == ','){
			// 去掉最后一个逗号
			docListJsonStr.deleteCharAt(docListJsonStr.length() - 1);
		}
		// num is the size of the whole result, not of the page, and all three counts are written
		// as quoted strings.
		docListJsonStr.append("],\"num\":\"").append(docs.size())
		.append("\" ,\"currPage\": \"").append(currPage)
		.append("\" ,\"pageSize\": \"").append(pageSize)
		.append("\"}");

		return docListJsonStr.toString();
	}

	/* (non-Javadoc)
	 * @see com.calbedor.webframework.provider.IQueryServiceProvider#query(com.calbedor.webframework.context.MethodContext)
	 */
	@Override
	public String query(MethodContext methodContext) throws Throwable {
		int chnlId = methodContext.getValue("menuId", -1);

		Channel chnl = Channel.findById(chnlId);
		
		// 获取栏目的链接地址
		String chnlUrl = chnl.getLinkUrl();
		
		int pageSize = methodContext.getValue("pageSize", 10);
		int currPage = methodContext.getValue("currPage", 1);

		// A channel of type 11 yields one item whose only filled field is the channel's own link,
		// with num fixed at 1; no search runs.
		if(chnl.getType() == 11){
			return "{\"data\":[{\"title\":\"" + "" + "\" ,\"content\":\""
					+ "" + "\" ,\"crtime\": \""
					+ "" + "\" ,\"link\": \"" + escapeJson(chnlUrl) + "\" ,\"prewUrl\": \"" + ""
					+ "\" ,\"appfile\": \"" + "" + "\" ,\"appdesc\": \"" + ""
					+ "\"}],\"num\":\"1\" ,\"currPage\": \"" + currPage
					+ "\" ,\"pageSize\": \"" + pageSize + "\"}";

		}

		int firstNum = (currPage-1)*pageSize;
		HashMap searchParams = new HashMap();
		searchParams.put("ChannelIds", chnlId);
		searchParams.put("PageSize", pageSize);
		searchParams.put("CurrPage", currPage);
		searchParams.put("DocumentSelectFields", "DOCCONTENT,DOCTITLE,CRTIME");
		// Here the filter comes from the DOCKEYWORDS parameter and is set on the creator and title
		// fields only.
		String DOCKEYWORDS = methodContext.getValue("DOCKEYWORDS");
		if(!CMyString.isEmpty(DOCKEYWORDS)){
			searchParams.put("CRUSER", DOCKEYWORDS);
			searchParams.put("DOCTITLE", DOCKEYWORDS);
			searchParams.put("ISOR", "true");
		}
		ViewDocuments docs = (ViewDocuments) new JSPRequestProcessor().excute(
				"wcm6_viewdocument", "query", searchParams);

		// 拼装返回json数据
		StringBuffer docListJsonStr = new StringBuffer();
		docListJsonStr.append("{\"data\":[");
		int endNum = firstNum + pageSize >= docs.size() ? docs.size():(firstNum + pageSize);
		for (int i = firstNum; i < endNum; i++) {
			String content = "";
			String prewUrl = "";	
			String appfile = "";
			String appdesc = "";
			ViewDocument doc = (ViewDocument) docs.getAt(i);
			Document document = Document.findById(doc.getId());
			// Only documents with DOCKIND 0 produce an item; others are skipped yet still take a
			// slot in the slice and in num, so a page can hold fewer than pageSize items.
			int dockind = document.getPropertyAsInt("DOCKIND", 0);
			if(dockind == 0){
				// Title and content are URL-encoded as UTF-8 rather than JSON-escaped; the encoded
				// text holds only letters, digits, a few marks, '+' and percent escapes, so it can
				// sit inside the JSON quotes as is.
				String title = URLEncoder.encode(CMyString.showEmpty(document.getPropertyAsString("DOCTITLE")), "utf-8");
				content = URLEncoder.encode(CMyString.showEmpty(document.getPropertyAsString("DOCCONTENT")), "utf-8");
				String crtime = document.getCrTime().toString();
				String crUserName = document.getCrUser().getTrueName();
				// 获取生成后页面的地址
				PublishPathCompass pathCompass = new PublishPathCompass();
				// clear() runs in finally, so the compass is cleared even when the path lookup
				// throws.
				try {
					prewUrl = pathCompass.getAbsoluteHttpPath(PublishElementFactory
							.lookupElement(Document.OBJ_TYPE, document.getId()));
				} finally {
					pathCompass.clear();
				}
				// 获取附件相关的内容
				AppendixMgr appendixMgr = (AppendixMgr)DreamFactory.createObjectById("AppendixMgr");
				// Attachments of type 20 are read, the type saveContent writes; only the first
				// one's file and description are returned.
				Appendixes appendixes = appendixMgr.getAppendixes(document,
						20, null);
				if(!appendixes.isEmpty()){
					Appendix appendix = (Appendix) appendixes.getAt(0);
					appfile = appendix.getPropertyAsString("APPFILE");
					appdesc = appendix.getPropertyAsString("APPDESC");
				}
				docListJsonStr.append("{\"title\": \"").append(title)
						.append("\" ,\"recid\": \"")
						.append(doc.getChnlDocProperty("RECID", -1))
						.append("\" ,\"content\": \"")
						.append(content)
						.append("\" ,\"author\": \"").append(escapeJson(crUserName))
						.append("\" ,\"crtime\": \"").append(escapeJson(crtime))
						.append("\" ,\"link\": \"").append(escapeJson(chnlUrl)).append("\" ,\"prewUrl\": \"").append(escapeJson(prewUrl))
						.append("\" ,\"appfile\": \"").append(escapeJson(appfile)).append("\" ,\"appdesc\": \"").append(escapeJson(appdesc))
						.append("\"},");
			}
		}
		if(docListJsonStr.charAt(docListJsonStr.length() - 1) == ','){
			// 去掉最后一个逗号
			docListJsonStr.deleteCharAt(docListJsonStr.length() - 1);
		}
		docListJsonStr.append("],\"num\":\"").append(docs.size())
		.append("\" ,\"currPage\": \"").append(currPage)
		.append("\" ,\"pageSize\": \"").append(pageSize)
		.append("\"}");
		

		return docListJsonStr.toString();
	}

	/**
	 * 微菜单保存文档内容并发布
	 */
	public String saveContent(MethodContext methodContext) throws Throwable {
		User loginUser = this.getLoginUser();
		int chnlId = methodContext.getValue("chnlId", -1);
		Channel chnl = Channel.findById(chnlId);
		int recId = methodContext.getValue("recid", 0);
		ChnlDoc chnlDoc = ChnlDoc.findById(recId);

		// A recid that is given but matches no record is an error, while recid 0 simply means
		// there is no existing record.
		if (recId != 0 && chnlDoc == null) {
			throw new WCMException("不存在recId：" + recId + "的记录");
		}

		int docId = chnlDoc == null ? 0 : chnlDoc.getDocumentId();

		// An explicit docId overrides the one taken from the record; with neither, docId stays 0
		// and is passed on as OBJECTID.
		if (methodContext.getValue("docId", 0) != 0) {
			docId = methodContext.getValue("docId", 0);
		}
		
		// 获取内容
		String content = !CMyString.isEmpty(methodContext.getValue("content")) ? methodContext.getValue("content") : "";
		content = URLDecoder.decode( content, "utf-8");
		methodContext.setValue("content", content);
		String detail = !CMyString.isEmpty(methodContext.getValue("detail")) ? methodContext.getValue("detail") : "";
		detail = URLDecoder.decode( detail, "utf-8");
		String title = CMyString.isEmpty(methodContext.getValue("title")) ? "微菜单内容" : methodContext.getValue("title");
		title = URLDecoder.decode(title , "utf-8");
		String description = !CMyString.isEmpty(methodContext.getValue("description")) ? methodContext.getValue("description") : "";
		description = URLDecoder.decode(description , "utf-8");
		String appfile = !CMyString.isEmpty(methodContext.getValue("APPFILE")) ? methodContext.getValue("APPFILE") : "";
		appfile = URLDecoder.decode(appfile , "utf-8");
		String srcfile = !CMyString.isEmpty(methodContext.getValue("SRCFILE")) ? methodContext.getValue("SRCFILE") : "";
		srcfile = URLDecoder.decode(srcfile , "utf-8");
		
		
		JSPRequestProcessor jspReqPro = new JSPRequestProcessor();
		// 文档保存参数
		HashMap paramMap = new HashMap();
		paramMap.put("OBJECTID", docId);
		paramMap.put("CHANNELID", chnlId);
		paramMap.put("DOCCONTENT", CMyString.showEmpty(content));
		paramMap.put("DOCHTMLCON", detail);
		paramMap.put("DOCTITLE", CMyString.showEmpty(title));
		paramMap.put("DOCABSTRACT", CMyString.showEmpty(description));
		paramMap.put("DOCTYPE", 20);
		paramMap.put("DOCFORM", 0);
		
		// The save returns the id of the saved document, which the attachment step and publish use
		// in place of docId.
		int newDocId = (Integer) jspReqPro.excute("wcm6_document", "save", paramMap);
		
		//保存附件
		if(!CMyString.isEmpty(appfile) && !CMyString.isEmpty(srcfile)){
			String appendixesXml = "<OBJECTS>" +
									"<OBJECT ID=\"0\"" 
									+ " APPFILE=\""+escapeXmlAttr(appfile)+""
									+ "\" SRCFILE=\""+escapeXmlAttr(srcfile)+""
									+ "\" APPLINKALT=\""+escapeXmlAttr(srcfile)+""
									+ "\" APPFLAG=\"20\" APPDESC=\""+escapeXmlAttr(srcfile)+"" + "\" ATTRIBUTE=\"\"/>"
									+ "</OBJECTS>";
			HashMap appendixMap = new HashMap();
			appendixMap.put("DOCID", newDocId);
			appendixMap.put("APPENDIXTYPE", 20);
			appendixMap.put("APPENDIXESXML", appendixesXml);
			
			jspReqPro.excute("wcm6_document", "saveAppendixes", appendixMap);
		}
		// 获取生成后页面的地址
		String prevUrl = publish(newDocId);
		StringBuilder str = new StringBuilder();
		str.append("{\"docId\":\"");
		str.append(newDocId);
		str.append("\",\"url\":\"");
		str.append(escapeJson(prevUrl));
		str.append("\"}");
		return str.toString();
	}

	/**
	 * 转义XML属性值中的特殊字符
	 */
	private static String escapeXmlAttr(String value) {
		// The ampersand is replaced first, so the '&' in entities added by the later replacements
		// is not escaped again: a"&b becomes a&quot;&amp;b.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * 转义JSON字符串值中的特殊字符
	 */
	private static String escapeJson(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20 || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Builds the detail-page URL as the element's HTTP path, then the detail file name, a dot and
	 * the detail template's output extension. It then hands the element to PublishServer. The URL
	 * is computed before publishing and returned as is.
	 */
	private String publish(int docId) throws WCMException {
		IPublishContent publishContent = (IPublishContent) PublishElementFactory.lookupElement(
				Document.OBJ_TYPE, docId);
		IPublishFolder folder = (IPublishFolder) PublishElementFactory.makeElementFrom(Document.findById(docId).getChannel());
		// The folder is set on the element before its template, file name and path are read, so
		// all three use the document's own channel as folder.
		publishContent.setFolder(folder);
		String template = publishContent.getDetailTemplate().getOutputFileExt();
			
		String fileName =  PublishPathCompass.makeDetailPageFileName(publishContent);
		
		String fullfileName = fileName + "." + template;// 生成页面地址全名
		
		PublishPathCompass pathCompass = new PublishPathCompass();
		// 获取生成后页面的地址
		String path = pathCompass.getAbsoluteHttpPath(publishContent);
		// 组装全地址
		String prevUrl = path + fullfileName ;
		PublishServer.getInstance().publishContent(publishContent, 10);
		return prevUrl;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.webframework.provider.ISelfDefinedServiceProvider#remove(com.calbedor.webframework.context.MethodContext)
	 */
	public void remove(MethodContext methodContext) throws Throwable {
		// The id list is neither parsed nor checked here; its text goes to the delete action
		// unchanged.
		String recIds = methodContext.getValue("recIds");
		
		HashMap paramsMap = new HashMap();
		paramsMap.put("ObjectIds",recIds);
		paramsMap.put("Drop", "true");
		JSPRequestProcessor jspReqPro = new JSPRequestProcessor();
		jspReqPro.excute("wcm61_viewdocument", "delete", paramsMap);
	}

	/* (non-Javadoc)
	 * @see com.calbedor.webframework.provider.ISelfDefinedServiceProvider#quote(com.calbedor.webframework.context.MethodContext)
	 */
	public void quote(MethodContext methodContext) throws Throwable {
		JSPRequestProcessor processor = new JSPRequestProcessor();
		// The record ids are mirrored into the channel given by menuId; as in remove, the id list
		// passes through as text.
		String recids = methodContext.getValue("recids");//chnl_doc.recid
		int targetChnlId = methodContext.getValue("menuId", -1);
		HashMap paramsMap = new HashMap();
		paramsMap.put("OBJECTIDS",recids);
		paramsMap.put("TOCHANNELIDS", targetChnlId);//目标栏目
		processor.excute("wcm6_viewdocument", "mirror", paramsMap);
	}

	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	public String getContentById(MethodContext methodContext)
			throws WCMException, UnsupportedEncodingException {
		// recid is required: a value of 0 or a missing parameter, and an unknown record, both
		// raise WCMException.
		int recId = methodContext.getValue("recid", 0);
		if(recId == 0){
			throw new WCMException("没有传递文档id");
		}
		ChnlDoc chnlDoc = ChnlDoc.findById(recId);
		if(chnlDoc == null){
			throw new WCMException("recid为" + recId + "的数据不存在");
		}
		// The channel's chnlType attribute picks the source: "0" reads a metadata record by the
		// record's document id, "1" reads the document itself, and any other value returns an
		// empty string.
		String tableName = chnlDoc.getChannel().getAttributeValue("chnlType");
		StringBuilder str = new StringBuilder();
		if("0".equals(tableName)){
			//元数据对应的数据的表
			MetaViewData metaViewData = MetaViewData.findById(chnlDoc.getDocId());
			String content = metaViewData.getPropertyAsString("content");
			str.append("{\"content\":\"");
			str.append(URLEncoder.encode(content,"utf-8"));
			str.append("\"}");
			return str.toString();
		}else if("1".equals(tableName)){ //站内数据
			//只支持文档型
			str.append("{\"title\":\"");
			Document doc = chnlDoc.getDocument();
			// Every document field is URL-encoded as UTF-8, and the finished reply is also printed
			// to standard output.
			str.append(URLEncoder.encode(doc.getTitle(),"utf-8"));
			str.append("\",\"htmlContent\":\"");
			str.append(URLEncoder.encode(doc.getHtmlContent(),"utf-8"));
			str.append("\",\"content\":\"");
			str.append(URLEncoder.encode(doc.getContent(),"utf-8"));
			str.append("\",\"docabstract\":\"");
			str.append(URLEncoder.encode(doc.getAbstract(),"utf-8"));
			str.append("\",\"link\":\"");
			//拼装链接
			String url = null;
			str.append(URLEncoder.encode(url==null?"":url,"utf-8"));
			str.append("\"}");
			System.out.println(str.toString());
			return str.toString();
		}
		return "";
	}

}
