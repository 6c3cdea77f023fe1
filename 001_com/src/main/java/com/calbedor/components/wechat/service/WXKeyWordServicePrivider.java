/*
 * Serves the WeChat micro-site screens from the content system: paged document lists for a
 * channel, saving and publishing one document, deleting, quoting into another channel, and
 * fetching one document's text. queryCustomMenuContent and query both ask the wcm6_viewdocument
 * service for the whole result, then cut out one page themselves and build JSON by hand.
 * saveContent saves through wcm6_document, may add one attachment, picks a cover image, then calls
 * publish, which works out the page URL before publishing. Text placed in JSON is either
 * URL-encoded as UTF-8 or passed through escapeJson, so quotes cannot break the hand-built
 * strings.
 */
package com.calbedor.components.wechat.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.DefaultObjs;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.wcm.content.ViewDocument;
import com.calbedor.components.wcm.content.ViewDocuments;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.publish.tagparser.WCMDocumentImagesGenerator;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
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

	/**
	 * 查询微网站内容;
	 */
	public String queryCustomMenuContent(MethodContext context) throws Throwable {
		// 从传入的参数中获得标识
		int menuId = context.getValue("menuId", -1);
		context.getValue("currentMenuId", -1);

		Channel.findById(menuId);

		// 文档内容分页信息
		int pageSize = context.getValue("pageSize", 10);
		int currPage = context.getValue("currPage", 1);

		String keyWord = context.getValue("keyWord");

		// Offset of the first row on the requested page, e.g. currPage 3 with pageSize 10 gives
		// 20.
		int pageIndex = (currPage - 1) * pageSize;

		HashMap param = new HashMap();
		param.put("ChannelIds", menuId);
		param.put("PageSize", pageSize);
		param.put("CurrPage", currPage);
		// With a keyword, the same text is matched against title, creator and keywords, and ISOR
		// makes any one match enough.
		if (!CMyString.isEmpty(keyWord)) {
			param.put("DOCTITLE", keyWord);
			param.put("CRUSER", keyWord);
			param.put("DOCKEYWORDS", keyWord);
			param.put("ISOR", true);

			System.out.println("keyWord:" + keyWord);
		}

		// 需要查询的字段
		param.put("DocumentSelectFields", "CRUSER,DOCTITLE,CRTIME");

		JSPRequestProcessor oProcessor = new JSPRequestProcessor();
		ViewDocuments viewDocuments = (ViewDocuments) oProcessor.excute(
				"wcm6_viewdocument", "query", param);

		StringBuffer bJson = new StringBuffer();
		bJson.append("{");
		bJson.append("\"data\":[");

		// Upper bound of the page, capped at the result size: offset 20, page 10 and 25 results
		// stop at 25, so rows 20 to 24 are written; an offset past the end leaves data empty.
		int maxSize = pageIndex + pageSize >= viewDocuments.size() ? viewDocuments
				.size() : pageIndex + pageSize;

		for (int i = pageIndex; i < maxSize; i++) {
			ViewDocument viewDocument = (ViewDocument) viewDocuments.getAt(i);
			Document document = Document.findById(viewDocument.getId());

			// Title and author go through escapeJson because they are written raw between quotes;
			// crtime and recid are not escaped.
			String title = CMyString.showEmpty(document
					.getPropertyAsString("DOCTITLE"));
			
			String crtime = document.getCrTime().toString();
			String author = document.getCrUserName();
		
			bJson.append("{")
					.append("\"title\": \"").append(escapeJson(title))
					.append("\" ,\"recid\": \"")
					.append(viewDocument.getChnlDocProperty("RECID", -1))
					.append("\" ,\"crtime\": \"").append(crtime)
					.append("\" ,\"author\": \"").append(escapeJson(author))
					.append("\"},");
		}

		// 去掉最后一个逗号
		if(viewDocuments.size() != 0 && bJson.charAt(bJson.length() - 1) == ','){
			bJson.deleteCharAt(bJson.length() - 1);
		}
		// num is the size of the whole result, not of this page, so the client can work out the
		// page count.
		bJson.append("]").append(",\"num\":\"").append(viewDocuments.size())
				.append("\" ,\"currPage\": \"").append(currPage)
				.append("\" ,\"pageSize\": \"").append(pageSize).append("\"")
				.append("}");

		return bJson.toString();
	}

	public String query(MethodContext context) throws Throwable {
		// 从传入的参数中获得标识
		int menuId = context.getValue("menuId", -1);

		Channel oChannel = Channel.findById(menuId);

		String link = oChannel.getLinkUrl();

		// 文档内容分页信息
		int pageSize = context.getValue("pageSize", 10);
		int currPage = context.getValue("currPage", 1);

		// 类型为外部链接
		if (oChannel.getType() == 11) {
			String bJson = "{\"data\":[{\"title\":\"\" ,\"content\":\"\" ,"
					+ "\"crtime\": \"\" ,\"link\": \"" + link
					+ "\" ,\"prewUrl\": \"\" "
					+ ",\"appfile\": \"\" ,\"appdesc\": \"\"}]"
					+ ",\"num\":\"1\" ,\"currPage\": \"" + currPage
					+ "\" ,\"pageSize\": \"" + pageSize + "\"}";
			return bJson;
		}

		int pageIndex = (currPage - 1) * pageSize;

		// 查询当前栏目下的所有文档；
		HashMap param = new HashMap();
		param.put("ChannelIds", menuId);
		param.put("PageSize", pageSize);
		param.put("CurrPage", currPage);

		// 需要查询的字段
		param.put("DocumentSelectFields", "DOCCONTENT,DOCTITLE,CRTIME");

		// 添加可根据关键字查询参数
		String keywords = context.getValue("DOCKEYWORDS");
		if (!CMyString.isEmpty(keywords)) {
			param.put("CRUSER", keywords);
			param.put("DOCTITLE", keywords);
			param.put("ISOR", "true");
		}

		JSPRequestProcessor oProcessor = new JSPRequestProcessor();
		ViewDocuments viewDocuments = (ViewDocuments) oProcessor.excute(
				"wcm6_viewdocument", "query", param);
		StringBuffer bJson = new StringBuffer();
		bJson.append("{").append("\"data\":[");

		// Same page window as in queryCustomMenuContent; documents skipped below still count in
		// num, so a page can hold fewer than pageSize entries.
		int maxSize = pageIndex + pageSize >= viewDocuments.size() ? viewDocuments
				.size() : pageIndex + pageSize;
		for (int i = pageIndex; i < maxSize; i++) {
			String prewUrl = "";
			String appfile = "";
			String appdesc = "";
			ViewDocument viewDocument = (ViewDocument) viewDocuments.getAt(i);
			Document document = Document.findById(viewDocument.getId());

			// 只处理DOCKIND为0的文档
			if (document.getPropertyAsInt("DOCKIND", 0) != 0)
				continue;

			// Title and content are URL-encoded, so quotes and line breaks in them cannot break
			// the JSON; the client has to decode them.
			String title = URLEncoder.encode(CMyString.showEmpty(document
					.getPropertyAsString("DOCTITLE")), "utf-8");
			String content = URLEncoder.encode(CMyString.showEmpty(document
					.getPropertyAsString("DOCCONTENT")), "utf-8");
			String crtime = document.getCrTime().toString();
			String author = document.getCrUser().getTrueName();

			// The compass is cleared in the finally block even when the element lookup or path
			// building throws.
			PublishPathCompass compass = new PublishPathCompass();

			try {

				// 取到预览地址；
				int nObjType = 605;
				int nObjId = document.getId();
				IPublishElement element = PublishElementFactory.lookupElement(
						nObjType, nObjId);

				prewUrl = compass.getAbsoluteHttpPath(element);

			} finally {
				compass.clear();
			}

			// 获得文档的附件信息；
			AppendixMgr m_oAppendixMgr = (AppendixMgr) DreamFactory
					.createObjectById("AppendixMgr");
			// Only the first appendix of type 20 is reported; documents without one keep empty
			// appfile and appdesc.
			Appendixes appendixes = m_oAppendixMgr.getAppendixes(document,
					20, null);
			if (!appendixes.isEmpty()) {
				Appendix appendix = (Appendix) appendixes.getAt(0);
				appfile = appendix.getPropertyAsString("APPFILE");
				appdesc = appendix.getPropertyAsString("APPDESC");
			}

			bJson.append("{").append("\"title\": \"").append(title).append(
					"\" ,\"recid\": \"").append(
					viewDocument.getChnlDocProperty("RECID", -1)).append(
					"\" ,\"content\": \"").append(content).append(
					"\" ,\"author\": \"").append(escapeJson(author)).append(
					"\" ,\"crtime\": \"").append(crtime).append(
					"\" ,\"link\": \"").append(link).append(
					"\" ,\"prewUrl\": \"").append(prewUrl).append(
					"\" ,\"appfile\": \"").append(appfile).append(
					"\" ,\"appdesc\": \"").append(appdesc).append("\"},");

		}

		// 去掉最后一个逗号
		if(viewDocuments.size() != 0 && bJson.charAt(bJson.length() - 1) == ','){
			bJson.deleteCharAt(bJson.length() - 1);
		}
		bJson.append("]").append(",\"num\":\"").append(viewDocuments.size())
				.append("\" ,\"currPage\": \"").append(currPage).append(
						"\" ,\"pageSize\": \"").append(pageSize)
				.append("\"").append("}");

		return bJson.toString();

	}

	/**
	 * 保存文档的正文内容；
	 */
	public String saveContent(MethodContext context) throws Throwable{
		
		// chnlId is the channel the saved document goes into.
		int menuId = context.getValue("chnlId", -1);
		
		int recId =  context.getValue("recid", 0);
		ChnlDoc chnlDoc = ChnlDoc.findById(recId);
		// recid 0 means there is no existing channel-document record, and docId stays 0 unless a
		// docId parameter is given; a nonzero recid that matches nothing is an error.
		if(   (recId != 0) &&  (chnlDoc == null)  ){
			throw new WCMException("不存在recId："+recId+"的记录");
		}
		
		//文档id
		int docId = chnlDoc == null ? 0 : chnlDoc.getDocumentId();
		// An explicit docId parameter takes precedence over the one taken from the record.
		if(context.getValue("docId",0) != 0){
			docId = context.getValue("docId",0);
		}
		
		//正文信息body：text
		String content = URLDecoder.decode( !CMyString.isEmpty( context.getValue("content") ) ?  context.getValue("content") : "","utf-8");
		// The decoded content is written back into the context, so later readers of it see plain
		// text.
		context.setValue("content", content);
		
		//网页的html正文：内容为uedit编辑的body内容
		String contentHtml =  URLDecoder.decode( !CMyString.isEmpty( context.getValue("detail") ) ?  context.getValue("detail") : "","utf-8");
		
		//网页标题
		String title =  URLDecoder.decode(  CMyString.isEmpty( context.getValue("title") ) ?  "微菜单内容" : context.getValue("title") ,"utf-8");
		
	
		//文档摘要
		String DOCABSTRACT = URLDecoder.decode( !CMyString.isEmpty( context.getValue("description")) ?  context.getValue("description") : "" ,"utf-8");
		
		String APPFILE = URLDecoder.decode( !CMyString.isEmpty( context.getValue("APPFILE")) ?  context.getValue("APPFILE") : "" ,"utf-8");
		String SRCFILE = URLDecoder.decode( !CMyString.isEmpty( context.getValue("SRCFILE")) ?  context.getValue("SRCFILE") : "" ,"utf-8");
		
		// 创建处理器
		JSPRequestProcessor processsor = new JSPRequestProcessor();
		HashMap params = new HashMap();
		
		// OBJECTID is the document to update, or 0 when there is none yet.
		params.put("OBJECTID", docId);
		
		// 栏目id
		params.put("CHANNELID",menuId);
		
		//正文
		params.put("DOCCONTENT", CMyString.showEmpty( content));
		
		// html代码
		params.put("DOCHTMLCON", contentHtml);
		//标题
		params.put("DOCTITLE", CMyString.showEmpty(title));
		//摘要
		params.put("DOCABSTRACT", CMyString.showEmpty(DOCABSTRACT));
		//类型20文档
		params.put("DOCTYPE", 20);
		
		//设置新闻格式为文字新闻
		params.put("DOCFORM", 0);
		
		// 保存结果返回值
		docId = (Integer) processsor.excute("wcm6_document", "save", params);
		
		
		// An attachment is added only when both the stored file name and the source path are
		// present.
		if ( !CMyString.isEmpty(APPFILE) && !CMyString.isEmpty(SRCFILE) ){
			/**
			 * 插入附件<OBJECT ID="0" APPFILE="APPFILE"
			 * SRCFILE="C:\Users\Administrator\Pictures\hahcha.jpg"
			 * APPLINKALT="C:\Users\Administrator\Pictures\hahcha.jpg"
			 * APPDESC="hahcha.jpg" ATTRIBUTE="" />
			 */
			String sAppFileAttr = escapeXmlAttribute(APPFILE);
			String sSrcFileAttr = escapeXmlAttribute(SRCFILE);
			String APPENDIXESXML = "<OBJECTS>" + "<OBJECT ID=\"0\" APPFILE=" + "\"" + sAppFileAttr + "\""
					+ " SRCFILE=" + "\"" + sSrcFileAttr + "\"" + " APPLINKALT=" + "\"" + sSrcFileAttr	+ "\""
					+ " APPFLAG=\"20\" " + "APPDESC=" + "\"" + sSrcFileAttr	+ "\" ATTRIBUTE=\"\"/>" + "</OBJECTS>";

			params = new HashMap();
			params.put("DOCID", docId);
			params.put("APPENDIXTYPE", 20);
			params.put("APPENDIXESXML", APPENDIXESXML);
			processsor.excute("wcm6_document", "saveAppendixes", params);
		}
		
		
		DefaultObjs images = new DefaultObjs(null);
		String picCover = "";
		// The cover comes from the first image attachment; only when there is none are images
		// embedded in the content searched.
		WCMDocumentImagesGenerator.getAppendixImages(Document.findById(docId), 1, 0, 0, images);
		if (images.size() == 0) {
			WCMDocumentImagesGenerator.getContentImages(Document.findById(docId), 1, 0, 0, images);
		}
		if (images.size() > 0) {
			BaseObj obj = images.getAt(0);
			// Only the file name is kept here; publish puts the page's HTTP path in front of it.
			picCover = obj.getPropertyAsString("FILENAME", "");
		}
		
		// Element 0 is the published page URL and element 1 the cover URL or an empty string.
		String[] pubArr = publish(docId,picCover);
		
		// docId is a number and both URLs are built from paths, so these values are written
		// without JSON escaping.
		StringBuilder publishInfo = new StringBuilder();
		publishInfo.append("{\"docId\":\"");
		publishInfo.append(docId);
		publishInfo.append("\",\"url\":\"");
		publishInfo.append(pubArr[0]);
		publishInfo.append("\",\"picCover\":\"");
		publishInfo.append(pubArr[1]);
		publishInfo.append("\"}");
		
		String jsonInfo = publishInfo.toString();
		
		return jsonInfo;
		
		
	}
	
	/**
	 * Replaces the five characters XML reserves with entities, e.g. a"b&c becomes a&quot;b&amp;c.
	 * Input must not be null, since its length is read first.
	 */
	private static String escapeXmlAttribute(String _sValue) {
		StringBuilder sb = new StringBuilder(_sValue.length());
		for (int i = 0; i < _sValue.length(); i++) {
			char c = _sValue.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeJson(String _sValue) {
		if (_sValue == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(_sValue.length());
		for (int i = 0; i < _sValue.length(); i++) {
			char c = _sValue.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Works out where the document will be served and then publishes it. The channel folder has to
	 * be set on the element before the detail template, file name and HTTP path are read, because
	 * those are taken from it.
	 */
	private String[] publish(int docId ,String picCover) throws WCMException {
		
		String[] pubArr = new String[2];

		//获得文档元素;
		IPublishContent oPublishContent = (IPublishContent) PublishElementFactory
				.lookupElement(605, docId);

		// 获得当前栏目
		Document doc = Document.findById(docId);
		Channel chn = doc.getChannel();
		IPublishFolder oPublishFolder = (IPublishFolder) PublishElementFactory
				.makeElementFrom(chn);
		oPublishContent.setFolder(oPublishFolder);

		// ~~~计算文件名称
		Template template;
		template = oPublishContent.getDetailTemplate();
		String sFileExt = template.getOutputFileExt();
		String sFileName = PublishPathCompass
				.makeDetailPageFileName(oPublishContent);
		
		// Page file name plus the extension of the detail template's output, joined with a dot.
		String fileName = sFileName + "." + sFileExt;
		
		// ~~~计算文档路径
		PublishPathCompass compass = new PublishPathCompass();
		
		String m_sPageHttpPath = compass
				.getAbsoluteHttpPath(oPublishContent);

		// The cover URL uses the same directory as the page, so it assumes the image file sits
		// next to the published page.
		String url = m_sPageHttpPath + fileName;
		
		String picCoverUrl = m_sPageHttpPath + picCover;
		
		//设置发布的文件路径
		pubArr[0] = url;
		
		if(!CMyString.isEmpty(picCover)){
			//设置封面图片路径
			pubArr[1] = picCoverUrl;
		}else {
			pubArr[1] = "";
		}

		// ~~~发布
		PublishServer.getInstance().publishContent(oPublishContent,
				10);

		return pubArr;

	}

	/**
	 * Deletes one channel-document record by its id; recIds is read as a single integer, and Drop
	 * set to true also deletes the document it points to.
	 */
	public void remove(MethodContext context) throws Throwable {
		// recIds
		int documentId = context.getValue("recIds", -1);

		/*
		 * 参数： ChannelId：进行该操作源栏目id ViewDocumentId：文档视图id DocumentId：源文档id
		 * Drop：是否删除原文档 ObjectIds：文档视图数组
		 */
		HashMap param = new HashMap();
		param.put("ObjectIds", documentId);
		param.put("Drop", "true");

		JSPRequestProcessor oProcessor = new JSPRequestProcessor();
		oProcessor.excute("wcm61_viewdocument", "delete", param);

	}

	/**
	 * 将文档与栏目作引用；
	 */
	public void quote(MethodContext context) throws Throwable {
		// 创建处理器
		JSPRequestProcessor processsor = new JSPRequestProcessor();
		String recIds = context.getValue("recids");
		int menuId = context.getValue("menuId", -1);

		// 构造参数
		HashMap param = new HashMap();
		param.put("OBJECTIDS", recIds);
		param.put("TOCHANNELIDS", menuId);

		// 调用引用方法;
		processsor.excute("wcm6_viewdocument", "mirror", param);
	}

	/**
	 * 获得登录用户;
	 */
	private User getLoginUser() {
		// 获得loginuser;
		User loginUser = ContextHelper.getLoginUser();

		return loginUser;
	}
	
	/**
	 * 根据获得文档信息（正文、标题等）；
	 */
	public String getContentById(MethodContext _methodContext) throws WCMException, UnsupportedEncodingException {
		int recid = _methodContext.getValue("recid",0);
		
		if(recid==0){
			throw new WCMException("没有传递文档id");
		}
		
		ChnlDoc chnlDoc = ChnlDoc.findById(recid);
		
		if(chnlDoc ==null){
			throw new WCMException("recid为"+recid+"的数据不存在");
		}
		//栏目类型
		String chnlType = chnlDoc.getChannel().getAttributeValue("chnlType");
		StringBuilder sdata = new StringBuilder(); 
		//基本表单
		if ("0".equals(chnlType)){
			// For form channels the record's document id is looked up as metadata view data, and
			// only its content field is returned.
			MetaViewData data = MetaViewData.findById(chnlDoc.getDocId());
			String content =  data.getPropertyAsString("content");
			sdata.append("{\"content\":\"");
			content = URLEncoder.encode(content, "utf-8");
            sdata.append(content);
			sdata.append("\"}");
			return sdata.toString();
		}
		//微网站
		else if ("1".equals(chnlType)){
				sdata.append("{\"title\":\"");
				Document doc = chnlDoc.getDocument();
				sdata.append(URLEncoder.encode(doc.getTitle(), "utf-8"));
				sdata.append("\",\"htmlContent\":\"");
				sdata.append(URLEncoder.encode(doc.getHtmlContent(), "utf-8"));
				sdata.append("\",\"content\":\"");
				sdata.append(URLEncoder.encode(doc.getContent(), "utf-8")) ;
				sdata.append("\",\"docabstract\":\"");
				sdata.append(URLEncoder.encode(doc.getAbstract(), "utf-8"));
				sdata.append("\",\"link\":\"");
				// link is always sent as an empty string.
				sdata.append(URLEncoder.encode("", "utf-8"));
				sdata.append("\"}");
				System.out.println(sdata.toString());
				return sdata.toString();
		}
		return "";
		
	}

}
