/*
 * Serves WeChat menu content, where a menu is a Channel and its entries are documents linked
 * through ChnlDoc records whose ids the client calls recid. Both list methods run a
 * "wcm6_viewdocument" query through JSPRequestProcessor, cut the requested page out of the
 * returned collection themselves, and hand-build a JSON string with data, num, currPage and
 * pageSize. save branches on the channel's chnlType attribute: "2" stores a link URL on the
 * channel, "0" goes through the metadata service, and any other value saves a document and may
 * attach one appendix. getContentById reads one entry back, and remove and quote forward ids to
 * the document services.
 */
package com.calbedor.components.wechat.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.center.MetaViewDatas;
import com.calbedor.components.metadata.service.MetaDataCenterServiceProvider;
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
import com.calbedor.webframework.provider.ISaveServiceProvider;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * <p>Title: IContentServicePrivider</p>
 * <p>Description: 所有的模板化的服务全部集中在这里,根据操作类型进行相应的处理</p>
 */
public class WXIContentServicePrivider implements IQueryServiceProvider, ISelfDefinedServiceProvider, ISaveServiceProvider {
	/**
	 * 查询菜单下的文档
	 * @param context - 环境类
	 * @return 文档列表的JSON字符串
	 * @throws Throwable - 可能抛数据库异常
	 */
	public String queryCustomMenuContent(MethodContext context) throws Throwable {
		// 通过菜单ID获取所属文章信息
		int menuId = context.getValue("menuId", -1);
		context.getValue("currentMenuId", -1);
		Channel.findById(menuId);
		int pageSize = context.getValue("pageSize", 10);
		int currPage = context.getValue("currPage", 1);
		String keyWord = context.getValue("keyWord");
		// Zero-based offset of the first row on the requested page, e.g. currPage 3 with pageSize
		// 10 gives 20.
		int pageIndex = (currPage - 1) * pageSize;
		HashMap param = new HashMap();
        param.put("ChannelIds", menuId);
        param.put("PageSize", pageSize);
        param.put("CurrPage", currPage);
        // The same search text is sent for the title, creator and keyword fields, together with
        // the ISOR flag.
        if (!CMyString.isEmpty(keyWord)) {
            param.put("DOCTITLE", keyWord);
            param.put("CRUSER", keyWord);
            param.put("DOCKEYWORDS", keyWord);
            param.put("ISOR", true);
        }
        // Only the columns this listing outputs are requested.
        param.put("DocumentSelectFields", "CRUSER,DOCTITLE,CRTIME");
		JSPRequestProcessor oProcessor = new JSPRequestProcessor();	
		ViewDocuments viewDocuments = (ViewDocuments) oProcessor.excute("wcm6_viewdocument","query",param);
		StringBuffer bJson = new StringBuffer();
		bJson.append("{\"data\":[");
		// End of the page window, capped at the collection size. Example: 25 results, currPage 3,
		// pageSize 10 gives pageIndex 20 and maxSize 25, so rows 20 to 24 are written. A page past
		// the end writes no rows.
		int maxSize = pageIndex+pageSize >= viewDocuments.size()?viewDocuments.size():pageIndex+pageSize;
		ViewDocument viewDocument;
		for(int i = pageIndex; i < maxSize; i++){
			viewDocument = (ViewDocument)viewDocuments.getAt(i);
			// Each row is reloaded as a Document to read its title, creation time and creator.
			Document document = Document.findById(viewDocument.getId());
			String title = CMyString.showEmpty(document.getPropertyAsString("DOCTITLE"));
			String crtime = document.getCrTime().toString();
			String author = document.getCrUserName();
			bJson.append("{\"title\": \"").append(escapeJson(title)).append("\" ,");
			// recid is the ChnlDoc record id, which save, remove and getContentById take back as
			// input; -1 is written when the row has none.
			bJson.append("\"recid\": \"").append(viewDocument.getChnlDocProperty("RECID", -1)).append("\" ,");
			bJson.append("\"crtime\": \"").append(crtime).append("\" ,");
			bJson.append("\"author\": \"").append(escapeJson(author)).append("\"},");
		}
		// 去掉最后一条记录后的逗号
		if(viewDocuments.size()!=0 && bJson.charAt(bJson.length()-1)==','){
			bJson.deleteCharAt(bJson.length()-1);
		}
		bJson.append("],");
		// num is the size of the whole returned collection, not the number of rows on this page.
		bJson.append("\"num\":\"").append(viewDocuments.size()).append("\" ,");
		bJson.append("\"currPage\": \"").append(currPage).append("\" ,");
		bJson.append("\"pageSize\": \"").append(pageSize).append("\"}");
		return bJson.toString();
	}
	
	/**
	 * 查询菜单下的文档
	 * @param context - 环境类
	 * @return 文档列表的JSON字符串
	 * @throws Throwable - 可能抛数据库异常
	 */
	@Override
	public String query(MethodContext context) throws Throwable {
		// 通过菜单ID获取所属文章信息
		int menuId = context.getValue("menuId", -1);
		// The channel's link URL is written into every row of this response.
		Channel curMenu = Channel.findById(menuId);
		String link = curMenu.getLinkUrl();
		int pageSize = context.getValue("pageSize", 10);
		int currPage = context.getValue("currPage", 1);
		// For a channel of type 11 no documents are queried; a single placeholder row carrying
		// only the channel link is returned with num "1".
		if(curMenu.getType()==11){
			String bJson = "{\"data\":[{\"title\":\"\" ,"+
				      "\"content\":\"\" ,"+
				      "\"crtime\": \"\" ,"+
				      "\"link\": \""+link+"\" ,"+
				      "\"prewUrl\": \"\" ,"+
				      "\"appfile\": \"\" ,"+
				      "\"appdesc\": \"\"}],"+
				      "\"num\":\"1\" ,"+
				      "\"currPage\": \""+currPage+"\" ,"+
				      "\"pageSize\": \""+pageSize+"\"}";
			return bJson;
		}
		int pageIndex = (currPage - 1) * pageSize;
		HashMap param = new HashMap();
		param.put("ChannelIds", menuId);
		param.put("PageSize", pageSize);
		param.put("CurrPage", currPage);
		// 选择字段，减少特性读取
		param.put("DocumentSelectFields", "DOCCONTENT,DOCTITLE,CRTIME");
		// Unlike queryCustomMenuContent, the text is matched against creator and title only, and
		// ISOR is passed as the string "true".
		String keywords = context.getValue("DOCKEYWORDS");
		if(!CMyString.isEmpty(keywords)){
			param.put("CRUSER", keywords);
			param.put("DOCTITLE", keywords);
			param.put("ISOR", "true");
		}
		JSPRequestProcessor oProcessor = new JSPRequestProcessor();	
		ViewDocuments viewDocuments = (ViewDocuments) oProcessor.excute("wcm6_viewdocument","query",param);
		StringBuffer bJson = new StringBuffer();
		bJson.append("{\"data\":[");
		int maxSize = pageIndex+pageSize >= viewDocuments.size()?viewDocuments.size():pageIndex+pageSize;
		ViewDocument viewDocument;
		for(int i = pageIndex; i < maxSize; i++){
			String prewUrl = "",appfile = "",appdesc = "";
			viewDocument = (ViewDocument)viewDocuments.getAt(i);
			Document document = Document.findById(viewDocument.getId());
			// Skipped rows still count toward num and take up slots in the page window, so a page
			// can hold fewer than pageSize rows.
			if(document.getPropertyAsInt("DOCKIND", 0)!=0)//只处理DOCKIND为0的文档
			    continue;
			// Title and body are URL-encoded as UTF-8 so quotes and line breaks cannot break the
			// hand-built JSON; the client must decode them.
			String title = URLEncoder.encode(CMyString.showEmpty(document.getPropertyAsString("DOCTITLE")),"utf-8");
			String content = URLEncoder.encode(CMyString.showEmpty(document.getPropertyAsString("DOCCONTENT")),"utf-8");
			String crtime = document.getCrTime().toString();
			// The author is the creator's real name, escaped with escapeJson rather than
			// URL-encoded.
			String author = document.getCrUser().getTrueName();
			//文档发布地址
			 PublishPathCompass compass = new PublishPathCompass();
		     // The finally block clears the compass even when the element lookup or path building
		     // throws.
		     try
		     {
		            int nObjType = 605;
		            int nObjId = document.getId();
		            // The fixed type code and the document id identify the publish element whose
		            // absolute HTTP path becomes prewUrl.
		            IPublishElement element = PublishElementFactory.lookupElement(nObjType, nObjId);
		            prewUrl = compass.getAbsoluteHttpPath(element);
		     }finally{
		    	 compass.clear();
		     }
		     //《附件管理器》
		     AppendixMgr m_oAppendixMgr = (AppendixMgr) DreamFactory.createObjectById("AppendixMgr");
		     // Type 20 matches the APPFLAG and APPENDIXTYPE that save writes for its attachment.
		     Appendixes appendixes = m_oAppendixMgr.getAppendixes(document, 20, null); //《取得文档附件》
		     if(!appendixes.isEmpty()){
		    	 // Only the first attachment is reported; documents without one keep empty appfile
		    	 // and appdesc.
		    	 Appendix appendix = (Appendix)appendixes.getAt(0);
		    	 appfile = appendix.getPropertyAsString("APPFILE");
		    	 appdesc = appendix.getPropertyAsString("APPDESC");
		     }
			bJson.append("{\"title\": \"").append(title).append("\" ,");
			bJson.append("\"recid\": \"").append(viewDocument.getChnlDocProperty("RECID", -1)).append("\" ,");
			bJson.append("\"content\": \"").append(content).append("\" ,");
			bJson.append("\"author\": \"").append(escapeJson(author)).append("\" ,");
			bJson.append("\"crtime\": \"").append(crtime).append("\" ,");
			bJson.append("\"link\": \"").append(link).append("\" ,");
			bJson.append("\"prewUrl\": \"").append(prewUrl).append("\" ,");
			bJson.append("\"appfile\": \"").append(appfile).append("\" ,");
			bJson.append("\"appdesc\": \"").append(appdesc).append("\"},");
		}
		// 去掉最后一条记录后的逗号
		if(viewDocuments.size()!=0 && bJson.charAt(bJson.length()-1)==','){
			bJson.deleteCharAt(bJson.length()-1);
		}
		bJson.append("],");
		bJson.append("\"num\":\"").append(viewDocuments.size()).append("\" ,");
		bJson.append("\"currPage\": \"").append(currPage).append("\" ,");
		bJson.append("\"pageSize\": \"").append(pageSize).append("\"}");
		return bJson.toString();
	}
	/**
	 * 保存该栏目的文档
	 */
	@Override
	public int save(MethodContext context) throws Throwable {
		// The user is only needed for saving the channel in the link branch.
		User currUser = this.getLoginUser();
		int menuId = context.getValue("menuId", -1);
		Channel oChannel = Channel.findById(menuId);
		// recid 0 means a new entry and gives nDocId 0. A non-zero recid with no matching ChnlDoc
		// record raises a WCMException.
		int _nRecId = context.getValue("recid", 0);
		ChnlDoc olnlDocRef_doc = ChnlDoc.findById(_nRecId);
		if(_nRecId != 0 && olnlDocRef_doc == null)
			throw new WCMException("不存在recId："+_nRecId+"的记录");//对于RecId不存在，直接抛出异常
		int nDocId = olnlDocRef_doc == null ? 0 : olnlDocRef_doc.getDocumentId();
		String chnlType = oChannel.getAttributeValue("chnlType");
		// Text fields arrive URL-encoded and fall back to "" before decoding. The decoded content
		// is written back into the context because the metadata branch passes the context on.
		String content = URLDecoder.decode(!CMyString.isEmpty(context.getValue("content")) ? context.getValue("content") : "","utf-8");//文本消息
		context.setValue("content", content);
		String contentHtml = URLDecoder.decode(!CMyString.isEmpty(context.getValue("contentHtml")) ? context.getValue("contentHtml") : "","utf-8");

		// An empty title is replaced by a fixed default before decoding.
		String title = URLDecoder.decode(CMyString.isEmpty(context.getValue("title"))?"微菜单内容":context.getValue("title"),"utf-8");
		
		String DOCABSTRACT = URLDecoder.decode(!CMyString.isEmpty(context.getValue("DOCABSTRACT")) ? context.getValue("DOCABSTRACT") : "","utf-8");//摘要
		//保存附件
		String APPFILE = URLDecoder.decode(!CMyString.isEmpty(context.getValue("APPFILE")) ? context.getValue("APPFILE") : "","utf-8");//附件
		String SRCFILE = URLDecoder.decode(!CMyString.isEmpty(context.getValue("SRCFILE")) ? context.getValue("SRCFILE") : "","utf-8");//附件
		// 如果为链接，则直接获取页面传值（只有一条）
		if(chnlType.equals("2")){
			String linkUrl = context.getValue("link");
			oChannel.setLinkUrl(linkUrl);
			oChannel.save(currUser);
			return menuId;
		}
		//如果是Metadata形式，调用MetaData的服务。
		if(chnlType.equals("0")){
			// The metadata service receives OBJECTID 0 for a new entry or the existing document id
			// for an update, plus this channel.
			context.setValue("OBJECTID", nDocId);
			context.setValue("CHANNELID", oChannel.getId());
			MetaDataCenterServiceProvider oMetaDataCenterSP  = new MetaDataCenterServiceProvider();
			MetaViewData mData = oMetaDataCenterSP.saveMetaViewData(context);
			// The saved record's id and the menu id locate the ChnlDoc record, so the caller gets
			// a recid as in the listings.
			int chnlDocId=  ChnlDoc.findByDocAndChnl(mData.getId(), menuId).getId();
			return chnlDocId;
		}
		JSPRequestProcessor processsor = new JSPRequestProcessor();
		HashMap params = new HashMap();
		// OBJECTID 0 asks the document save to create a record, while an existing id updates that
		// document.
		params.put("OBJECTID", nDocId);
		params.put("CHANNELID", menuId);
		params.put("DOCCONTENT",CMyString.showEmpty(content));
		params.put("DOCHTMLCON",contentHtml);
		params.put("DOCTITLE",CMyString.showEmpty(title));
		params.put("DOCABSTRACT",CMyString.showEmpty(DOCABSTRACT));
		params.put("DOCTYPE",20);
		params.put("DOCFORM",0);
		// The value returned by the save is used below as DOCID for the attachment and is returned
		// to the caller.
		_nRecId =  (Integer)processsor.excute("wcm6_document", "save", params);
		//处理附件。
		if(!CMyString.isEmpty(APPFILE) && !CMyString.isEmpty(SRCFILE)){
		    // One OBJECT with ID 0 is sent. SRCFILE fills the source name, link alt text and
		    // description, and every value goes through escapeXmlAttr so quotes or ampersands
		    // cannot break the attribute syntax.
		    StringBuffer APPENDIXESXML=new StringBuffer();
		    APPENDIXESXML.append("<OBJECTS>");
    		APPENDIXESXML.append("<OBJECT ID=\"0\" APPFILE=\"");
    		APPENDIXESXML.append(escapeXmlAttr(APPFILE));
    		APPENDIXESXML.append("\" SRCFILE=\"");
    		APPENDIXESXML.append(escapeXmlAttr(SRCFILE));
    		APPENDIXESXML.append("\" APPLINKALT=\"");
    		APPENDIXESXML.append(escapeXmlAttr(SRCFILE));
    		APPENDIXESXML.append("\" ");
    		APPENDIXESXML.append("APPFLAG=\"20\" APPDESC=\"");
    		APPENDIXESXML.append(escapeXmlAttr(SRCFILE));
    		APPENDIXESXML.append("\" ");
    		APPENDIXESXML.append("ATTRIBUTE=\"\"/>");
    		APPENDIXESXML.append("</OBJECTS>");
		    HashMap params2 = new HashMap();
			params2.put("DOCID", _nRecId);
			params2.put("APPENDIXTYPE", 20);
			params2.put("APPENDIXESXML",APPENDIXESXML.toString());
			processsor.excute("wcm6_document", "saveAppendixes", params2);
		}	
		return _nRecId ;
	}

	/**
	 * 转义XML属性值中的特殊字符
	 */
	private static String escapeXmlAttr(String value) {
		// '&' is replaced first so the entities added by the later replacements are not escaped
		// again, e.g. a<b&c becomes a&lt;b&amp;c. Callers only pass non-empty strings.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * 转义JSON字符串中的特殊字符
	 */
	private static String escapeJson(String value) {
		// Backslashes are doubled before quotes are escaped, so a\"b becomes a\\\"b rather than
		// leaving a bare quote. A null input comes back as null.
		return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	/**
	 * 定义删除的操作
	 */
	public void remove(MethodContext context) throws Throwable {
		// 已经存在文章文档，则删除文档
		int documentId = context.getValue("recIds", -1);
		// The id from recIds is sent as ObjectIds, with Drop set to the string "true", to the
		// "wcm61_viewdocument" delete operation.
		HashMap param = new HashMap();
		param.put("ObjectIds", documentId);
		param.put("Drop", "true");
		JSPRequestProcessor oProcessor = new JSPRequestProcessor();
		oProcessor.excute("wcm61_viewdocument","delete",param);
	}
	
	/**
	 * 将已有文档引用到当前菜单
	 */
	public void quote(MethodContext context) throws Throwable{
		JSPRequestProcessor processsor = new JSPRequestProcessor();
		// The recids string is forwarded unchanged, so its list format is whatever the mirror
		// operation accepts.
		String recIds = context.getValue("recids");
		int menuId = context.getValue("menuId", -1);
		HashMap param = new HashMap();
		param.put("OBJECTIDS", recIds);
		param.put("TOCHANNELIDS", menuId);
		processsor.excute("wcm6_viewdocument", "mirror", param);
	}
	
	/**
	 * 获取当前用户
	 */
	private User getLoginUser(){
		// The result may be null when no user is bound to the current context.
		User loginUser = ContextHelper.getLoginUser();	
		return loginUser;
	}

    /**
     * 直接获取文档的内容等相关信息
     * 
     * @param _methodContext - 环境类
     * @return 文档内容的JSON字符串
     * @throws WCMException
     */
    public String getContentById(MethodContext _methodContext) throws WCMException, UnsupportedEncodingException
    {
        // Either a recid or a channel id (nodeId) must be given; a recid takes precedence.
        int recid = _methodContext.getValue("recid", 0);
        int channelId = _methodContext.getValue("nodeId", 0);
        int nodeType = _methodContext.getValue("nodeType", -1);
        if (recid == 0 && channelId == 0)
            throw new WCMException("没有传递文档id");
        MetaViewData viewData = null;
        Document doc = null;
        ChnlDoc chnlDoc = null;

        // 如果传递了recid，尝试获取其相对应的栏目文档关联
        if (recid != 0) {
           chnlDoc = ChnlDoc.findById(recid);
        
    
            // 如果chnlDoc==null
            if (chnlDoc == null)
                throw new WCMException("recid为" + recid + "的数据不存在");
    
        
            // 获取viewdata
            viewData = MetaViewData.findById(chnlDoc.getDocId());
            // The view data is looked up by the linked document id, while doc comes straight from
            // the ChnlDoc record.
            doc = chnlDoc.getDocument();
            
        } else {
            //如果没有传递recid且传了栏目id
            JSPRequestProcessor oProcessor = new JSPRequestProcessor();
            HashMap param = new HashMap();
            param.put("ChannelId", channelId);
            // With only a channel id, the channel's view data is queried and only the first entry
            // is used. Its recid replaces 0 so the response can carry it.
            MetaViewDatas viewDatas = (MetaViewDatas) oProcessor.excute("wcm61_metaviewdata", "queryViewDatas", param);
           
            //栏目文档表里只会有一条内容
            if (viewDatas.size() > 0) {
                viewData = (MetaViewData)viewDatas.getAt(0);
                recid = viewData.getChnlDocId();
                doc = Document.findById(viewData.getId());
            }
        }
        // 如果channel获取为自定义消息
        String chnlType = nodeType +"";
       
        // nodeType -1 means the client sent no type, so chnlType is read from the channel, taken
        // from the ChnlDoc record when one was found.
        if(nodeType == -1){
            chnlType = (chnlDoc == null ? Channel.findById(channelId) : chnlDoc.getChannel()).getAttributeValue("chnlType");
        }
        StringBuffer sdata = new StringBuffer();
        if ("0".equals(chnlType)) {// 自定义消息
            // A missing view data record yields empty content rather than an error.
            String content = viewData == null ? "" : viewData.getPropertyAsString("content");
            sdata.append("{\"content\":\"");
            content =  URLEncoder.encode(content, "utf-8");
            sdata.append(content);
            sdata.append("\",\"recid\":\"");
            sdata.append(recid);
            sdata.append("\"}");
            return sdata.toString();

        } else if ("1".equals(chnlType)) {// 图文消息
            // Every field is URL-encoded as UTF-8, and link is always empty.
            sdata.append("{\"title\":\"");
            sdata.append(URLEncoder.encode(doc.getTitle(), "utf-8"));
            sdata.append("\",\"htmlContent\":\"");
            sdata.append(URLEncoder.encode(doc.getHtmlContent(), "utf-8"));
            sdata.append("\",\"content\":\"");
            sdata.append(URLEncoder.encode(doc.getContent(), "utf-8"));
            sdata.append("\",\"docabstract\":\"");
            sdata.append(URLEncoder.encode(doc.getAbstract(), "utf-8"));
            sdata.append("\",\"link\":\"");
            sdata.append(URLEncoder.encode("", "utf-8"));
            sdata.append("\"}");
            return sdata.toString();
        }
        // Channel types other than "0" and "1" get an empty string, not JSON.
        return "";
    }	
}
