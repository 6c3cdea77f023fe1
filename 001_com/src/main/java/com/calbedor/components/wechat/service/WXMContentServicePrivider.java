/*
 * Serves the content of WeChat menu channels: it lists a channel's documents as hand-built JSON
 * strings, saves an item into a channel and returns one item's detail. Both list methods run the
 * "wcm6_viewdocument" query through JSPRequestProcessor, slice one page from the result, reload
 * each hit as a Document and skip those whose DOCKIND is not 0. Saving and detail reading branch
 * on the channel's "chnlType" attribute: "2" carries only a link URL, "0" (and "3" when saving) go
 * through the metadata center, and other types use plain documents. Saving ends by publishing the
 * item, and the plain-document route also mirrors it into the channels named by "newsId". JSONP
 * wrapping happens only when the callback passes isValidCallback.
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
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.service.MetaDataCenterServiceProvider;
import com.calbedor.components.wcm.content.ViewDocument;
import com.calbedor.components.wcm.content.ViewDocuments;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wechat.IWeChatMgr;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.controler.JSPRequestProcessor;
import com.calbedor.webframework.provider.IQueryServiceProvider;
import com.calbedor.webframework.provider.ISaveServiceProvider;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class WXMContentServicePrivider
    implements
    	IQueryServiceProvider,
    	ISelfDefinedServiceProvider,
    	ISaveServiceProvider
{
    private IWeChatMgr m_WeChatMgr = (IWeChatMgr) DreamFactory.createObjectById("IWeChatMgr");

	public WXMContentServicePrivider()
    {
    }

	/**
	 * Returns one page of the channel "menuId" as JSON with title, recid, crtime and author per
	 * item, filtered by "keyWord" when given. The page is cut from the returned list by position,
	 * from iPageIndex up to iMaxSize.
	 */
	public String queryCustomMenuContent(MethodContext _methodContext) throws Throwable {
		int iChannelId = _methodContext.getValue("menuId", -1);
		int iPageSize = _methodContext.getValue("pageSize", 10);
		int iCurrPage = _methodContext.getValue("currPage", 1);
		String s_KeyWord = _methodContext.getValue("keyWord");
		// Zero-based start of the page, e.g. currPage 3 with pageSize 10 gives 20.
		int iPageIndex = (iCurrPage - 1) * iPageSize;
		
		HashMap param = new HashMap();
		param.put("ChannelIds", iChannelId);
		param.put("PageSize", iPageSize);
		param.put("CurrPage", iCurrPage);
		// The same keyword is placed under title, creator and keywords, with ISOR set as a
		// boolean.
		if(!CMyString.isEmpty(s_KeyWord)){
			param.put("DOCTITLE", s_KeyWord);
			param.put("CRUSER", s_KeyWord);
			param.put("DOCKEYWORDS", s_KeyWord);
			param.put("ISOR", true);    
		}
		param.put("DocumentSelectFields", "CRUSER,DOCTITLE,CRTIME");
		
		JSPRequestProcessor oProcessor = new JSPRequestProcessor();
		ViewDocuments viewDocuments = (ViewDocuments) oProcessor.excute("wcm6_viewdocument", "query", param);

		StringBuffer bJson = new StringBuffer();
		bJson.append("{\"data\":[");
		// Clamps the page end to the list size, e.g. start 20, size 10: a list of 25 ends at 25, a
		// list of 40 ends at 30.
		int iMaxSize = ((iPageIndex + iPageSize) >= viewDocuments.size())
				? viewDocuments.size() : (iPageIndex + iPageSize);
		int iMetaDocCount = 0;
		boolean flag = false;
		for (int i = iPageIndex; i < iMaxSize; i++) {
			ViewDocument viewDocument = (ViewDocument) viewDocuments.getAt(i);
			Document document = Document.findById(viewDocument.getId());
			// Only rows skipped inside this page's slice are counted, and "num" subtracts that
			// count from the full list size.
			if(document.getPropertyAsInt("DOCKIND", 0)!= 0){
				iMetaDocCount++;
				continue;
			}
			String title = CMyString.showEmpty(document.getPropertyAsString("DOCTITLE"));
			String crtime = document.getCrTime().toString();
			String author = document.getCrUserName();
			bJson.append("{\"title\": \"").append(CMyString.filterForJson(title)).append(
				"\" ,").append("\"recid\": \"").append(viewDocument.getChnlDocProperty("RECID", -1)).append(
				"\" ,").append("\"crtime\": \"").append(crtime).append(
				"\" ,").append("\"author\": \"").append(CMyString.filterForJson(author)).append("\"},");
			flag = true;
		}

		// Strips the trailing comma of the last item; with no item written, "data":[] stays as it
		// is.
		if (flag) {
			bJson.deleteCharAt(bJson.length() - 1);
		}
		bJson.append("],\"num\":\"").append(viewDocuments.size() - iMetaDocCount).append("\" ,\"currPage\": \"").append(iCurrPage).append(
				"\" ,\"pageSize\": \"").append(iPageSize).append("\"}");
		String callBack = _methodContext.getValue("callback");
		// JSONP output, e.g. callback "cb" yields cb({...}); a callback that fails the pattern
		// gets plain JSON.
		if(!CMyString.isEmpty(callBack) && isValidCallback(callBack))
		return callBack + "(" + bJson.toString() + ")";
		else return bJson.toString();
	}
	
	/**
	 * Returns one page of the channel "menuId" as JSON with text, author, time, preview URL and
	 * first index picture per item; channels of type 11 answer with a single placeholder item that
	 * carries only the channel link.
	 */
	@Override
	public String query(MethodContext _methodContext) throws Throwable {
		int iChannelId = _methodContext.getValue("menuId", -1);
		Channel channel = Channel.findById(iChannelId); 
		// Read before the type check because both the placeholder and every normal item carry this
		// link.
		String link =  channel.getLinkUrl();
	   //获得页面传来的页数和每页记录数
		int iPageSize = _methodContext.getValue("pageSize", 10);
		int iCurrPage = _methodContext.getValue("currPage", 1);
		
		if(channel.getType() == 11){
			String bJson = "{\"data\":[{" +
					"\"title\":\"\" ," +
					"\"content\":\"\" ," +
					"\"crtime\": \"\" ," +
					"\"link\": \"" + link+ "\" ," +
					"\"prewUrl\": \"\" ," +
					"\"appfile\": \"\" ," +
					"\"appdesc\": \"\"" +
			"}],\"num\":\"" + 1 + "\" ,\"currPage\": \"" + iCurrPage + 
			"\" ,\"pageSize\": \"" + iPageSize + "\"}";
			return bJson;
		}
		//计算检索开始位置
		int iPageIndex = (iCurrPage - 1) * iPageSize;
		
		//检索参数设置
		HashMap param = new HashMap();
		param.put("ChannelIds", iChannelId);
		param.put("PageSize", iPageSize);
		param.put("CurrPage", iCurrPage);
		param.put("DocumentSelectFields", "DOCCONTENT,DOCTITLE,CRTIME");
		// Here the keyword comes from "DOCKEYWORDS", matches only creator and title, and ISOR is
		// passed as the string "true".
		String keywords = _methodContext.getValue("DOCKEYWORDS");
		if(!CMyString.isEmpty(keywords)){
			param.put("CRUSER", keywords);
			param.put("DOCTITLE", keywords);
			param.put("ISOR", "true");
		}
		
		//执行检索
		JSPRequestProcessor oProcessor = new JSPRequestProcessor();
		ViewDocuments viewDocuments = (ViewDocuments) oProcessor.excute("wcm6_viewdocument", "query", param);

		StringBuffer bJson = new StringBuffer();
		bJson.append("{\"data\":[");
		
		int iMaxSize = ((iPageIndex + iPageSize) >= viewDocuments.size())
				? viewDocuments.size() : (iPageIndex + iPageSize);
		
		boolean flag = false;
		for (int i = iPageIndex; i < iMaxSize; i++) {
			String prewUrl ="";
			String appfile = "";
			String appdesc = "";
			ViewDocument viewDocument = (ViewDocument) viewDocuments.getAt(i);
			Document document = Document.findById(viewDocument.getId());
			// Skipped rows are not subtracted here; "num" later reports the full list size.
			if(document.getPropertyAsInt("DOCKIND", 0)!= 0)continue;
			// Title and content are URL-encoded as UTF-8 rather than JSON-escaped, so quotes
			// become %22 and spaces become '+', and the client must decode them.
			String title = URLEncoder.encode(CMyString.showEmpty(document.getPropertyAsString("DOCTITLE")), "utf-8");
			String content = URLEncoder.encode(CMyString.showEmpty(document.getPropertyAsString("DOCCONTENT")), "utf-8");
			String crtime = document.getCrTime().toString();
			String author = document.getCrUser().getTrueName();
			//处理预览地址
			PublishPathCompass oUrlComposor = new PublishPathCompass();
			try{
				// Comes back as an empty string when the document has no detail template.
				prewUrl = getPublishUrl(document.getId());
			}finally{
				oUrlComposor.clear();
			}
			
			AppendixMgr m_oAppendixMgr = (AppendixMgr)DreamFactory.createObjectById("AppendixMgr");
			// Only the first appendix of type 20 is used; with none, appfile and appdesc stay
			// empty.
			Appendixes appendixes = m_oAppendixMgr.getAppendixes(document, 20, null);// 获取索引图信息
			//记录索引图文件路径
			if(!appendixes.isEmpty()){
				Appendix appendix = (Appendix)appendixes.getAt(0);
				appfile = appendix.getPropertyAsString("APPFILE");
				appdesc = appendix.getPropertyAsString("APPDESC");
			}
			
			bJson.append("{\"title\": \"").append(title).append(
					"\" ,").append("\"recid\": \"").append(viewDocument.getChnlDocProperty("RECID", -1)).append(
					"\" ,").append("\"docId\": \"").append(viewDocument.getDocId()).append(
	  				 "\" ,").append("\"content\": \"").append(content).append(
					"\" ,").append("\"author\": \"").append(CMyString.filterForJson(author)).append(
					"\" ,").append("\"crtime\": \"").append(crtime).append(
					"\" ,").append("\"link\": \"").append(link).append(
					"\" ,").append("\"prewUrl\": \"").append(prewUrl).append(
					"\" ,").append("\"appfile\": \"").append(appfile).append(
					"\" ,").append("\"appdesc\": \"").append(appdesc).append(
					"\"},");
			
			flag = true;
		}

		if (flag) {
			bJson.deleteCharAt(bJson.length() - 1);
		}
		bJson.append("],\"num\":\"").append(viewDocuments.size()).append(
				"\" ,\"currPage\": \"").append(iCurrPage).append(
				"\" ,\"pageSize\": \"").append(iPageSize).append("\"}");
		
		return bJson.toString();
	}

	
	/**
	 * Builds the preview URL of a document: it looks it up as publish content of type 605, binds
	 * the folder made from its channel, reads the detail template, and joins the content's
	 * absolute HTTP path with the detail file name and the template's output extension, e.g. name
	 * "abc" and extension "html" give path + "abc.html".
	 */
	private String getPublishUrl(int docId) throws WCMException{
		IPublishContent oPublishContent = (IPublishContent) PublishElementFactory.lookupElement(605,docId);
		//处理页面输出模板
		Document doc = Document.findById(docId);
		IPublishFolder oPublishFolder = (IPublishFolder) PublishElementFactory.makeElementFrom(doc.getChannel());
		// The folder is set before the template and the HTTP path are read from the content.
		oPublishContent.setFolder(oPublishFolder);
		Template template = oPublishContent.getDetailTemplate();
		if(template == null)return "";
		//处理页面发布路径
		String sFileExt = template.getOutputFileExt();
		String sFileName = PublishPathCompass.makeDetailPageFileName(oPublishContent);
		String fileName = sFileName + "." + sFileExt;
		//处理预览地址
		PublishPathCompass oUrlComposor = new PublishPathCompass();
		String m_sPageHttpPath = oUrlComposor.getAbsoluteHttpPath(oPublishContent);
		String url = m_sPageHttpPath + fileName;
		return url;
	}
	

	/**
	 * Saves an item into channel "menuId" and returns an id whose kind depends on the branch:
	 * menuId for link channels, the ChnlDoc id for types "0" and "3", and the document id for all
	 * others. A "recid" of 0 means a new item.
	 */
	@Override
	public int save(MethodContext _methodContext) throws Throwable {
		User currUser = this.getLoginUser();
		int menuId = _methodContext.getValue("menuId", -1);
		Channel oChannel = Channel.findById(menuId);
		int recId = _methodContext.getValue("recid", 0);
		ChnlDoc chnlDoc = ChnlDoc.findById(recId);
		// A nonzero recid that does not resolve is rejected; a missing one leaves docId at 0.
		if(recId != 0 && chnlDoc == null)throw new WCMException("不存在recId：" + recId + "的记录");
		int docId = chnlDoc == null ?  0 : chnlDoc.getDocumentId();
		String chnlType = oChannel.getAttributeValue("chnlType");
		String content = _methodContext.getValue("content");
		_methodContext.setValue("content", content);
		String contentHtml = _methodContext.getValue("contentHtml");
		String title = _methodContext.getValue("title");
		String DOCABSTRACT = _methodContext.getValue("DOCABSTRACT");
		
		//处理索引图
		String APPFILE = _methodContext.getValue("APPFILE");
		String SRCFILE = _methodContext.getValue("SRCFILE");
		
		//处理链接类型
		if(chnlType.equals("2")){
			String linkUrl = _methodContext.getValue("link");
			oChannel.setLinkUrl(linkUrl);
			oChannel.save(currUser);
			return menuId;
		}
		
		//处理内容类型
		if("0".equals(chnlType) || "3".equals(chnlType)){
			//设置元数据保存参数
			_methodContext.setValue("OBJECTID", docId);
			_methodContext.setValue("CHANNELID", oChannel.getId());
			//调用元数据中心保存方法
			MetaDataCenterServiceProvider oMetaDataCenterSP  = new MetaDataCenterServiceProvider();
			MetaViewData mData = oMetaDataCenterSP.saveMetaViewData(_methodContext);
			//发布内容
			publishContent(mData);
			//返回结果
			int chnlDocId = ChnlDoc.findByDocAndChnl(mData.getId(), menuId).getId();
			return chnlDocId;
		}
		
		JSPRequestProcessor processsor = new JSPRequestProcessor();
		//保存文档信息
		HashMap params =new HashMap();
		params.put("OBJECTID", docId);
		params.put("CHANNELID", menuId);
		params.put("DOCCONTENT", CMyString.showEmpty(content));
		params.put("DOCHTMLCON", contentHtml);
		params.put("DOCTITLE", CMyString.showEmpty(title));
		params.put("DOCABSTRACT", CMyString.showEmpty(DOCABSTRACT));
		params.put("DOCTYPE", 20);
		params.put("DOCFORM", 0);
		// The save result is used as the document id from here on, despite the variable name.
		recId  =  (Integer) processsor.excute("wcm6_document", "save", params);
		//更新索引图
		if(!CMyString.isEmpty(APPFILE) && !CMyString.isEmpty(SRCFILE)){
			String appendixesxml = "<OBJECTS><OBJECT ID=\"0\" APPFILE=\"" + escapeXmlAttr(APPFILE) +
			"\" SRCFILE=\"" + escapeXmlAttr(SRCFILE) +
			"\" APPLINKALT=\"" + escapeXmlAttr(SRCFILE) +
			"\" APPFLAG=\"20\" APPDESC=\"" + escapeXmlAttr(SRCFILE) +
			"\" ATTRIBUTE=\"\"/></OBJECTS>";
			HashMap params2 = new HashMap();
			params2.put("DOCID", recId);
			params2.put("APPENDIXTYPE", 20);
			params2.put("APPENDIXESXML", appendixesxml);
			processsor.excute("wcm6_document", "saveAppendixes", params2);
		}
		//发布文档信息
		params = new HashMap();
		params.put("OBJECTIDS", recId +"");
		params.put("OBJECTTYPE", "605");
		processsor.excute("wcm6_publish", "directPublish", params);
		
		//引用到目标栏目
		int _recId = ChnlDoc.findByDocAndChnl(recId, menuId).getId();
		String newsId=_methodContext.getValue("newsId");
		quote(_recId+"", menuId+"", newsId);

		return recId;
	}

	private void publishFolder(Channel channel) throws WCMException {

		// 发布栏目
		IPublishFolder oPublishFolder = (IPublishFolder) PublishElementFactory
				.makeElementFrom(channel);
		if (oPublishFolder == null)
			return;
		PublishServer.getInstance().publishFolder(oPublishFolder, 8);
		
	}

	/**
	 * Wraps save's id as text, e.g. id 42 with callback "cb" gives cb(42), otherwise "42".
	 */
	public String saveContent(MethodContext _methodContext) throws Throwable {
		int id = save(_methodContext);

		if (!CMyString.isEmpty( _methodContext.getValue("callback")) && isValidCallback(_methodContext.getValue("callback"))) {
			return _methodContext.getValue("callback") + "(" + id + ")";
		}

		return id + "";
	}
	
	/**
	 * Does nothing for null; otherwise publishes the metadata object as content type 605 inside
	 * the folder of its channel.
	 */
	private void publishContent(MetaViewData oViewData) throws WCMException{
		if(oViewData != null){
			IPublishContent oPublishContent = (IPublishContent) PublishElementFactory.lookupElement(
					605,
					oViewData.getId());
			IPublishFolder oPublishFolder = (IPublishFolder) PublishElementFactory
					.makeElementFrom(oViewData.getChannel());
			oPublishContent.setFolder(oPublishFolder);
			
			PublishServer.getInstance().publishContent(
					oPublishContent, 10);
		}
	}

	/**
	 * Reads "recIds" as a single integer, -1 when absent, and issues a delete with Drop set to
	 * "true".
	 */
	public void remove(MethodContext _methodContext) throws Throwable {
		int documentId = _methodContext.getValue("recIds", -1);
		HashMap param = new HashMap();
		param.put("ObjectIds", documentId);
		param.put("Drop", "true");
		JSPRequestProcessor oProcessor = new JSPRequestProcessor();
		oProcessor.excute("wcm61_viewdocument", "delete", param);
	}

	public void changeOrder() {
		// TODO 排序
	}

	
	/**
	 * Mirrors the comma-free or comma-joined records in recIds into tochannelids through the
	 * viewdocument "mirror" action.
	 */
	public void quote(String recIds, String channelIds, String tochannelids) throws Throwable {
		JSPRequestProcessor processsor = new JSPRequestProcessor();
		HashMap param = new HashMap();
		param.put("OBJECTIDS", recIds);
		param.put("TOCHANNELIDS", tochannelids);
		processsor.excute("wcm6_viewdocument", "mirror", param);

		
	}

	private User getLoginUser() {
		User loginUser = ContextHelper.getLoginUser();
		return loginUser;
	}

	/**
	 * Accepts dotted identifiers such as "jQuery1.cb" and rejects anything with brackets, quotes
	 * or spaces, e.g. "alert(1)", so only a name can precede the JSON.
	 */
	private static boolean isValidCallback(String _sCallback) {
		return _sCallback != null && _sCallback.matches("[A-Za-z_$][\\w$.]*");
	}

	/**
	 * The ampersand is replaced first so that entities added later are not escaped again, e.g. "<"
	 * becomes "&lt;", not "&amp;lt;". The input must be non-null, which save ensures by checking
	 * for empty values first.
	 */
	private static String escapeXmlAttr(String _s) {
		return _s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Returns one item as JSON chosen by channel type: "0" gives the metadata "content", "1" gives
	 * title, HTML content, text, abstract and index picture, "2" gives the channel link, and other
	 * types give "". When the record is found, the type comes from its channel; otherwise it comes
	 * from channel "menuId", which also supplies the link.
	 */
	public String getContentById(MethodContext _methodContext)
			throws WCMException, UnsupportedEncodingException {
		int recid = _methodContext.getValue("recid", 0);
		int menuId = _methodContext.getValue("menuId", 0);
		// At least one of recid and menuId must be given.
		if(recid == 0 && menuId == 0)throw new WCMException("没有传递文档id");
		ChnlDoc chnlDoc = ChnlDoc.findById(recid);
		String chnlType ="";
		String link = "";
		if(chnlDoc != null)
			chnlType = chnlDoc.getChannel().getAttributeValue("chnlType");
		else{
			Channel channel = Channel.findById(menuId);
			chnlType = channel.getAttributeValue("chnlType");
			link = channel.getLinkUrl();
		}
		// Types "0" and "1" need an existing record because their data is read through it.
		if(chnlDoc == null && ("0".equals(chnlType) || "1".equals(chnlType)))throw new WCMException("没有传递文档id");
		StringBuilder sdata = new StringBuilder();
		
		if("0".equals(chnlType)){
			// The metadata object shares the id of the document behind the record.
			MetaViewData data = MetaViewData.findById(chnlDoc.getDocId());
			
			String content = data.getPropertyAsString("content");
			
			sdata.append("{\"content\":\"");
			content = CMyString.filterForJson(content);
			sdata.append(content);
			sdata.append("\"}");
			//format
			//{"content":"aaaaa"}
			return sdata.toString();
			
		}else if("1".equals(chnlType)){
			// An empty string when the document has no type-20 appendix.
			String appPic = getAppendixImages(chnlDoc.getDocument());
			sdata.append("{\"title\":\"");
			Document doc = chnlDoc.getDocument();
			sdata.append(CMyString.filterForJson(doc.getTitle()));
			sdata.append("\",\"htmlContent\":\"");
			sdata.append(CMyString.filterForJson(doc.getHtmlContentWithImgFilter(null, false)));
			//因为在json中，反斜杠是转义字符,所以原来的<img src=\"/xxx\"> 需要转义为<img src=\\\"/xxx\\\">
			sdata.append("\",\"content\":\"");
			sdata.append(CMyString.filterForJson(doc.getContent()));
			sdata.append("\",\"docabstract\":\"");
			sdata.append(CMyString.filterForJson(doc.getAbstract()));
			sdata.append("\",\"appPic\":\"");
			sdata.append(appPic);
			// The link field is always written empty for this type.
			sdata.append("\",\"link\":\"");
			sdata.append("\"}");
			return sdata.toString();
		}else if("2".equals(chnlType)){
			sdata.append("{\"link\":\"");
			sdata.append(link);
			sdata.append("\"}");
			return sdata.toString();
		}
		return "";
	}
	
	/**
	 * Returns the file of the first type-20 appendix of the document, or "" when there is none.
	 */
	private String getAppendixImages(Document _document) throws WCMException{
		AppendixMgr appendixMgr = (AppendixMgr)DreamFactory.createObjectById("AppendixMgr");
		Appendixes aApps = appendixMgr.getAppendixes(_document, 20);		
		if (aApps.size() > 0) {
			 return ((Appendix) aApps.getAt(0)).getFile();
		}
		else
			return "";
	}
}
