/*
 * Answers a web framework's query, save and custom calls for menu content kept as CMS documents,
 * and returns hand-built JSON strings. Both list methods run a "wcm6_viewdocument" query through a
 * JSPRequestProcessor, cut one page out of the result and load each Document for its fields. save
 * branches on the channel's "chnlType" attribute: "2" stores a link on the channel, "0" goes
 * through the metadata service, and any other value saves a document plus an optional appendix.
 * remove and quote pass ids to delete and mirror operations, and getContentById reads one record
 * back by recid or by channel node. No state is kept between calls.
 */
package com.calbedor.components.wechat.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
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
 * <li>文件名称：WXIContentServicePrivider</li>
 * <li>功能说明：提供文档相关服务</li>
 */
public class WXIContentServicePrivider implements IQueryServiceProvider,
		ISelfDefinedServiceProvider, ISaveServiceProvider {

	/**
	 * 功能说明：查询自定义菜单内容列表
	 * @param context
	 * @return String 文档列表的JSON数据
	 * @throws Throwable
	 */
	public String queryCustomMenuContent(MethodContext context) throws Throwable {
		// 获取栏目id
		int channelId = context.getValue("menuId", -1);
		// 获取左侧树当前选中栏目id
		int currentChannelId = context.getValue("currentMenuId", -1);
		Channel channel = Channel.findById(channelId);
		// 获取分页信息
		int pageSize = context.getValue("pageSize", 10);
		int currPage = context.getValue("currPage", 1);
		String keyWord = context.getValue("keyWord");
		// Offset of the first record on the page: currPage 3 with pageSize 10 gives minIndex 20,
		// so the loop reads entries 20 to 29 of the returned list.
		int minIndex = (currPage - 1) * pageSize;
		// 获取文档列表
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ChannelIds", channelId);
		params.put("PageSize", pageSize);
		params.put("CurrPage", currPage);
		// 如果关键字有值,按照创建者,标题,关键字查询
		if (!CMyString.isEmpty(keyWord)) {
			// The one keyword is stored under three field keys along with the ISOR flag; here ISOR
			// is a Boolean, while query passes the string "true".
			params.put("DOCTITLE", keyWord);
			params.put("CRUSER", keyWord);
			params.put("DOCKEYWORDS", keyWord);
			params.put("ISOR", true);
		}
		params.put("DocumentSelectFields", "CRUSER,DOCTITLE,CRTIME");
		JSPRequestProcessor processor = new JSPRequestProcessor();
		ViewDocuments viewDocuments = (ViewDocuments) processor.excute(
				"wcm6_viewdocument", "query", params);

		StringBuffer jsonData = new StringBuffer();
		jsonData.append("{\"data\":[");
		// Clamps the page end to the list size: with 25 results, minIndex 20 and pageSize 10,
		// endIndex is 25. If minIndex is past the end, the loop does not run and "data" stays
		// empty.
		int endIndex = minIndex + pageSize >= viewDocuments.size() ? viewDocuments.size() : minIndex + pageSize;
		for (int i = minIndex; i < endIndex; i++) {
			ViewDocument viewDoc = (ViewDocument) viewDocuments.getAt(i);
			Document doc = Document.findById(viewDoc.getId());
			String title = CMyString.showEmpty(doc
					.getPropertyAsString("DOCTITLE"));
			String crTime = doc.getCrTime().toString();
			String crUser = doc.getCrUserName();
			// Title and author go through filterForJson, but crTime and recid are appended
			// unescaped.
			jsonData.append("{\"title\": \"").append(CMyString.filterForJson(title));
			jsonData.append("\" ,\"recid\": \"").append(
					viewDoc.getChnlDocProperty("RECID", -1));
			jsonData.append("\" ,\"crtime\": \"").append(crTime);
			jsonData.append("\" ,\"author\": \"").append(CMyString.filterForJson(crUser));
			jsonData.append("\"},");
		}
		// 去掉最后一条记录后的逗号
		if (jsonData.charAt(jsonData.length() - 1) == ',') {
			jsonData.deleteCharAt(jsonData.length() - 1);
		}
		// "num" is the size of the whole returned list, not the page, and every value, numbers
		// included, is written as a quoted string.
		jsonData.append("],\"num\":\"").append(viewDocuments.size());
		jsonData.append("\" ,\"currPage\": \"").append(currPage);
		jsonData.append("\" ,\"pageSize\": \"").append(pageSize);
		jsonData.append("\"}");

		return jsonData.toString();
	}
	
	/**
	 * 功能说明：根据栏目id获取文档列表
	 * @param context
	 * @return String 文档列表的JSON数据
	 * @throws Throwable
	 */
	public String query(MethodContext context) throws Throwable {
		// 获取栏目id
		int channelId = context.getValue("menuId", -1);
		Channel channel = Channel.findById(channelId);
		String link = channel.getLinkUrl();
		// 获取分页信息
		int pageSize = context.getValue("pageSize", 10);
		int currPage = context.getValue("currPage", 1);
		
		String jsonData;
	
		
		//判断是否为微信链接栏目
		if (channel.getType()==11) {
		jsonData = "{\"data\":["
			 		+"{\"title\":\""
			 		+""
			 		+"\" ,\"content\":\""
			 		+""
			 		+"\" ,\"crtime\": \""
			 		+""
			 		+"\" ,\"link\": \""
			 		+link
			 		+"\" ,\"prewUrl\": \""
			 		+""
			 		+"\" ,\"appfile\": \""
			 		+""
			 		+"\" ,\"appdesc\": \""
			 		+""
					+"\"}],\"num\":\"1\" ,\"currPage\": \""
					+currPage
					+"\" ,\"pageSize\": \""
					+pageSize
					+"\"}";
		
		//不为链接栏目
		}else{
		
			int minIndex = (currPage - 1) * pageSize;
			
			// 获取文档列表
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("ChannelIds", channelId);
			params.put("PageSize", pageSize);
			params.put("CurrPage", currPage);
			
			params.put("DocumentSelectFields", "DOCCONTENT,DOCTITLE,CRTIME");
			
			// 如果关键字有值,按照创建者,标题查询
			String keyWord = context.getValue("DOCKEYWORDS");
			if (!CMyString.isEmpty(keyWord)) {
				params.put("CRUSER", keyWord);
				params.put("DOCTITLE", keyWord);
				params.put("ISOR", "true");
			}
	
			JSPRequestProcessor processor = new JSPRequestProcessor();
			ViewDocuments viewDocuments = (ViewDocuments) processor.excute(
					"wcm6_viewdocument", "query", params);
	
			StringBuffer jsonData1 = new StringBuffer();
			jsonData1.append("{\"data\":[");
			int endIndex = minIndex + pageSize >= viewDocuments.size() ? viewDocuments.size() : minIndex + pageSize;
			// 获取文档
			for (int i = minIndex; i < endIndex; i++) {
				String title = "";
				String content = "";
				String crTime = "";
				String crUser = "";
				String prewUrl = "";
				String appfile = "";
				String appdesc = "";
				ViewDocument viewDoc = (ViewDocument) viewDocuments.getAt(i);
				Document doc = Document.findById(viewDoc.getId());
				// 只输出DOCKIND为0的文档
				if (doc.getPropertyAsInt("DOCKIND", 0) == 0) {
					// Title and content are URL-encoded as UTF-8 rather than JSON-escaped, so the
					// client has to decode them, and spaces arrive as '+'.
					title = URLEncoder.encode(
							CMyString.showEmpty(doc.getPropertyAsString("DOCTITLE")), "utf-8");
					content = URLEncoder.encode(
							CMyString.showEmpty(doc.getPropertyAsString("DOCCONTENT")), "utf-8");
					crTime = doc.getCrTime().toString();
					crUser = doc.getCrUser().getTrueName();
					PublishPathCompass ppc = new PublishPathCompass();
					try {
						prewUrl = ppc.getAbsoluteHttpPath(PublishElementFactory.lookupElement(
								Document.OBJ_TYPE, doc.getId()));
					}
				    finally {
				    	ppc.clear();
				    }
					
	
					// 附件信息
					AppendixMgr appendixmgr = (AppendixMgr) DreamFactory
							.createObjectById("AppendixMgr");
					// Asks for appendixes with the value 20, the same value save uses as
					// APPENDIXTYPE, and only the first one found is reported.
					Appendixes appendixes = appendixmgr.getAppendixes(doc,
							20, null);
					if (!appendixes.isEmpty()) {
						Appendix appendix = (Appendix) appendixes.getAt(0);
						appfile = appendix.getPropertyAsString("APPFILE");
						appdesc = appendix.getPropertyAsString("APPDESC");
					}
					
					jsonData1.append("{\"title\": \"").append(title);
					jsonData1.append("\" ,\"recid\": \"").append(
							viewDoc.getChnlDocProperty("RECID", -1));
					jsonData1.append("\" ,\"content\": \"").append(content);
					jsonData1.append("\" ,\"author\": \"").append(CMyString.filterForJson(crUser));
					jsonData1.append("\" ,\"crtime\": \"").append(crTime);
					// Every item carries the same link, the channel's own link URL.
					jsonData1.append("\" ,\"link\": \"").append(link);
					// 文档的发布地址
					jsonData1.append("\" ,\"prewUrl\": \"").append(prewUrl);
					jsonData1.append("\" ,\"appfile\": \"").append(appfile);
					jsonData1.append("\" ,\"appdesc\": \"").append(appdesc);
					jsonData1.append("\"},");
				}
			}
			// 去掉最后一条记录后的逗号
			if (jsonData1.charAt(jsonData1.length() - 1) == ',') {
				jsonData1.deleteCharAt(jsonData1.length() - 1);
			}
			jsonData1.append("],\"num\":\"").append(viewDocuments.size());
			jsonData1.append("\" ,\"currPage\": \"").append(currPage);
			jsonData1.append("\" ,\"pageSize\": \"").append(pageSize);
			jsonData1.append("\"}");
			jsonData = jsonData1.toString();
		}
		return jsonData;
	}

	/**
	 * 功能说明：新增或修改
	 * @param context
	 * @return int 返回记录记录id
	 * @throws Throwable
	 */
	public int save(MethodContext context) throws Throwable {
		// 获取登入用户
		User loginUser = getLoginUser();
		// 获取栏目id
		int channelId = context.getValue("menuId", -1);
		Channel channel = Channel.findById(channelId);
		// 获取recid,如果recid=0,为新增;如果不为0,为修改
		int recid = context.getValue("recid", 0);
		ChnlDoc chnlDoc = ChnlDoc.findById(recid);
		if(recid != 0) {
			if(chnlDoc == null) {
				throw new WCMException("不存在recId："+recid+"的记录");
			}
		}
		int docid = chnlDoc == null ? 0 : chnlDoc.getDocumentId();
		//获取栏目类型，0使用元数据保存内容，2为链接栏目
		String linkUrl = null;
		String chnlType = channel.getAttributeValue("chnlType");
		//获取自定义表单content
		String content = URLDecoder.decode(!CMyString.isEmpty(context.getValue("content"))?context.getValue("content"):"","utf-8");
		context.setValue("content", content);
		//获取自定义表单html文本
		String contentHtml = URLDecoder.decode(!CMyString.isEmpty(context.getValue("contentHtml"))?context.getValue("contentHtml"):"","utf-8");
		//获取文档标题
		String title = URLDecoder.decode(!CMyString.isEmpty(context.getValue("title"))?context.getValue("title"):"微菜单内容","utf-8");
		//获取文档摘要
		String docAbstract = URLDecoder.decode(!CMyString.isEmpty(context.getValue("DOCABSTRACT"))?context.getValue("DOCABSTRACT"):"","utf-8");
		//获取附件路径
		String appFile = URLDecoder.decode(!CMyString.isEmpty(context.getValue("APPFILE"))?context.getValue("APPFILE"):"","utf-8");
		//获取附件名称
		String srcFile = URLDecoder.decode(!CMyString.isEmpty(context.getValue("SRCFILE"))?context.getValue("SRCFILE"):"","utf-8");
		
		// A link channel only updates the channel's link URL and returns the channel id, not a
		// record id.
		if(chnlType.equals("2")) {
			linkUrl = context.getValue("link");
			channel.setLinkUrl(linkUrl);
			channel.save(loginUser);
			return channelId;
		} 
		else if(chnlType.equals("0")) {
			//使用元数据保存内容
			context.setValue("OBJECTID", docid);
			context.setValue("CHANNELID", channel.getId());
			return ChnlDoc.findByDocAndChnl(new MetaDataCenterServiceProvider().saveMetaViewData(context).getId(),channelId).getId();			
		}
		
		// Any other channel type saves a standard document; OBJECTID 0 creates one, and this
		// branch returns the document id rather than a recid.
		JSPRequestProcessor processor = new JSPRequestProcessor();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("OBJECTID", docid);
		params.put("CHANNELID", channelId);
		params.put("DOCCONTENT",  CMyString.showEmpty(content));
		params.put("DOCHTMLCON",  contentHtml);
		params.put("DOCTITLE",  CMyString.showEmpty(title));
		params.put("DOCABSTRACT", CMyString.showEmpty(docAbstract));
		params.put("DOCTYPE", 20);
		params.put("DOCFORM", 0);
		docid = ((Integer)processor.excute(
				"wcm6_document", "save", params)).intValue();
		
		//保存附件
		if(!CMyString.isEmpty(appFile) && !CMyString.isEmpty(srcFile)) {
			// Builds a one-object appendix list; srcFile fills SRCFILE, APPLINKALT and APPDESC,
			// and each value is escaped so quotes or angle brackets cannot break the XML.
			String appendixesXML = "<OBJECTS><OBJECT ID=\"0\" APPFILE=\""+escapeXmlAttribute(appFile)+"\" SRCFILE=\""+escapeXmlAttribute(srcFile)+"\" APPLINKALT=\""+escapeXmlAttribute(srcFile)+"\" APPFLAG=\"20\" APPDESC=\""+escapeXmlAttribute(srcFile)+"\" ATTRIBUTE=\"\"/></OBJECTS>";
			HashMap<String, Object> appendixParams = new HashMap<String, Object>();
			appendixParams.put("DOCID", docid);
			appendixParams.put("APPENDIXTYPE", 20);
			appendixParams.put("APPENDIXESXML", appendixesXML);
			processor.excute("wcm6_document", "saveAppendixes", appendixParams);
			}
		return docid;
	}

	/**
	 * 功能说明：删除
	 * @param context
	 * @throws Throwable
	 */
	public void remove(MethodContext context) throws Throwable {
		//获取recIds中的记录id
		int recIds = context.getValue("recIds",-1);
		// 删除文档
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ObjectIds", recIds);
		// "Drop" set to "true" is passed on to the delete operation together with the ids.
		params.put("Drop", "true");
		JSPRequestProcessor processor = new JSPRequestProcessor();
		processor.excute("wcm61_viewdocument", "delete", params);
	}
	
	/**
	 * 功能说明：引用
	 * @param context
	 * @throws Throwable
	 */
	public void quote(MethodContext context) throws Throwable {
		// 执行处理器
		JSPRequestProcessor processor = new JSPRequestProcessor();
		// 获取被引用文档id
		String recids = context.getValue("recids");
		// 获取当前菜单ID
		int currentChannelId = context.getValue("menuId", -1);
		HashMap<String, Object> params = new HashMap<String, Object>();
		// 设置被引用文档ID
		params.put("OBJECTIDS", recids);
		// 设置目标索引
		params.put("TOCHANNELIDS", currentChannelId);
		// 执行引用
		processor.excute("wcm6_viewdocument","mirror", params);
	}

	/**
	 * 功能说明：获取登入用户
	 * @return
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * 功能说明：转义XML属性值中的特殊字符
	 * @param value
	 * @return
	 */
	private static String escapeXmlAttribute(String value) {
		// The ampersand must be replaced first. Otherwise the "&" inside the entities added
		// afterwards would be escaped again, so "<" would become "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * 功能说明：获取微菜单内容
	 * @param context
	 * @return
	 * @throws WCMException 
	 * @throws UnsupportedEncodingException 
	 */
	public String getContentById(MethodContext context) throws WCMException, UnsupportedEncodingException {
		int recid = context.getValue("recid", 0);
		int nodeId = context.getValue("nodeId", 0);
		int nodeType = context.getValue("nodeType", -1);
		// At least one of recid or nodeId has to be given; recid takes priority when both are set.
		if(recid == 0 && nodeId ==0) {
			throw new WCMException("没有传递文档id");
		}
		MetaViewData metaViewData = null;
		Document doc = null;
		ChnlDoc chnlDoc = null;
		if(recid != 0) {
			chnlDoc = ChnlDoc.findById(recid);
			if(chnlDoc != null) {
				// The metadata record is looked up with the document id, so metadata and document
				// share one id.
				metaViewData = MetaViewData.findById(chnlDoc.getDocId());
				doc = chnlDoc.getDocument();
			}else {
				throw new WCMException("recid为"+recid+"的数据不存在");
			}			
		}
		else {
			// On the node path the first metadata record in the channel is used; if there is none,
			// recid stays 0 and both metaViewData and doc stay null.
			JSPRequestProcessor processor = new JSPRequestProcessor();
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("ChannelId", nodeId);
			MetaViewDatas vds = (MetaViewDatas)processor.excute("wcm61_metaviewdata", "queryViewDatas", params);
			if(vds.size() > 0) {
				metaViewData = (MetaViewData) vds.getAt(0);
				recid = metaViewData.getChnlDocId();
				doc = Document.findById(metaViewData.getId());
			}
		}
		String docType = nodeType+"";
		// With nodeType left out, the type comes from the record's channel, or from the node
		// itself on the nodeId path.
		if(nodeType == -1) {
			docType = (chnlDoc == null ? Channel.findById(nodeId) : chnlDoc.getChannel()).getAttributeValue("chnlType");
		}
		StringBuffer sb = new StringBuffer();
		// Type "0" returns only the URL-encoded metadata content, which is empty when no record
		// was found, together with the recid.
		if("0".equals(docType)) {
			String content = metaViewData == null ? "" : metaViewData.getPropertyAsString("content");
			sb.append("{\"content\":\"");
			sb.append(URLEncoder.encode(content, "utf-8"));
			sb.append("\",\"recid\":\"");
			sb.append(recid);
			sb.append("\"}");
			return sb.toString();
		}else if("1".equals(docType)) {
			sb.append("{\"title\":\"");
			sb.append(URLEncoder.encode(doc.getTitle(),"utf-8"));
			sb.append("\",\"htmlContent\":\"");
			sb.append(URLEncoder.encode(doc.getHtmlContent(),"utf-8"));
			sb.append("\",\"content\":\"");
			sb.append(URLEncoder.encode(doc.getContent(),"utf-8"));
			sb.append("\",\"docabstract\":\"");
			sb.append(URLEncoder.encode(doc.getAbstract(),"utf-8"));
			sb.append("\",\"link\":\"");
			sb.append(URLEncoder.encode("","utf-8"));
			sb.append("\"}");
			return sb.toString();
		}
		// Any other channel type gets an empty string instead of JSON.
		return "";
	}

}
