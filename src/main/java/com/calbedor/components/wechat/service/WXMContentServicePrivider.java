/*
 * Serves WeChat custom-menu content as hand-built JSON strings, optionally JSONP-wrapped, and
 * saves, publishes, mirrors and deletes the documents behind those menus. Menus are channels; each
 * request names one by menuId and, for a single item, by recid (a channel-document link id). Reads
 * run a "wcm6_viewdocument" query, then slice the page themselves and drop documents whose DOCKIND
 * is non-zero. Writes branch on the channel's "chnlType" attribute: a link channel, a metadata
 * record, or a plain document that is saved, given an optional attachment, published and mirrored,
 * in that order.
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

public class WXMContentServicePrivider implements IQueryServiceProvider,
		ISelfDefinedServiceProvider, ISaveServiceProvider {
	/**
	 * Returns title, recid, crtime and author of one page of a menu's documents; a non-empty
	 * keyWord is matched against title, creator and keywords, with ISOR joining the three
	 * conditions.
	 */
	public String queryCustomMenuContent(MethodContext context)
			throws Throwable {
		int menuId = context.getValue("menuId", -1);
		int pageSize = context.getValue("pageSize", 10);
		int currPage = context.getValue("currPage", 1);
		String keyWord = context.getValue("keyWord");

		// 分页的起始条数，这里自己处理分页和总数据
		int offset = (currPage - 1) * pageSize;

		HashMap map = new HashMap();
		map.put("ChannelIds", menuId);
		
		map.put("PageSize", pageSize);
		map.put("CurrPage", currPage);

		if (!CMyString.isEmpty(keyWord)) {
			map.put("DOCTITLE", keyWord); // 加当前文档的名称，文档的关键字作为查询条件
			map.put("CRUSER", keyWord); // 加当前文档的名称，文档的关键字作为查询条件
			map.put("DOCKEYWORDS", keyWord); // 加当前文档的名称，文档的关键字作为查询条件
			map.put("ISOR", true);
		}

		map.put("DocumentSelectFields", "CRUSER,DOCTITLE,CRTIME");
		ViewDocuments tmpdocs = (ViewDocuments) new JSPRequestProcessor()
				.excute("wcm6_viewdocument", "query", map);
		/**
		 * 输出字段：title|recid|crtime|author
		 */
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append("\"data\":[");

		// 修正超出总数据的索引操作
		int tmpMaxIndex;
		// Clamps the page end to the result size: with 25 results and offset 20, tmpMaxIndex is 25
		// and the loop reads items 20 to 24; an offset at or past the size leaves the loop empty.
		if (pageSize + offset >= tmpdocs.size()) {
			tmpMaxIndex = tmpdocs.size();
		} else {
			tmpMaxIndex = offset + pageSize;
		}
		// Counts hidden documents skipped on this page only; they are subtracted from the reported
		// total below.
		int tmpNum = 0;
		for (int j = offset; j < tmpMaxIndex; j++) {
			ViewDocument viewDocument = (ViewDocument) tmpdocs.getAt(j);
			Document document = Document.findById(viewDocument.getId());
			int isTag = document.getPropertyAsInt("DOCKIND", 0); // 非0的是隐藏文档
			if (isTag != 0) {
				// 不显示隐藏文档
				tmpNum = tmpNum + 1;
				continue;
			}
			String title = CMyString.showEmpty(document.getPropertyAsString("DOCTITLE")); 
			String crTime = document.getCrTime().toString();
			String crUserName = document.getCrUserName();
			sb.append("{\"title\": \"").append(CMyString.filterForJson(title)).append("\" ");
			sb.append(",\"recid\": \"")
					.append(viewDocument.getChnlDocProperty("RECID", -1))
					.append("\" ");
			sb.append(",\"crtime\": \"").append(crTime).append("\" ");
			sb.append(",\"author\": \"").append(CMyString.filterForJson(crUserName)).append("\"");
			sb.append("},");
		}
		// Strips the trailing comma after the last item; when no item was written the last
		// character is '[' and nothing is removed.
		if (sb.charAt(sb.length() - 1) == ',') {
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append("],");
		// Example: 25 results with 2 hidden documents on the current page report num 23.
		sb.append("\"num\":\"").append(tmpdocs.size() - tmpNum).append("\" ")
				.append(",");
		sb.append("\"currPage\": \"").append(currPage).append("\" ").append(
				",");
		sb.append("\"pageSize\": \"").append(pageSize).append("\"");
		sb.append("}");

		// 有callback时按JSONP格式返回
		String callback = context.getValue("callback");
		// The callback name is checked before it is concatenated into the JSONP response;
		// checkCallbackName throws if it does not match.
		if (!CMyString.isEmpty(callback)) {
			checkCallbackName(callback);
			return callback + "(" + sb.toString() + ")";
		} else {
			return sb.toString();
		}

	}

	/**
	 * Returns one page of a menu's documents with URL-encoded title and content, publish preview
	 * URL and first attachment; channel type 11 instead returns a single item whose link is the
	 * channel's link URL.
	 */
	public String query(MethodContext context) throws Throwable {
		int menuId = context.getValue("menuId", -1);

		Channel channel = Channel.findById(menuId);

		String linkUrl = channel.getLinkUrl();
		// 分页的起始
		int pageSize = context.getValue("pageSize", 10);
		int currPage = context.getValue("currPage", 1);

		if (channel.getType() == 11) {
			// 如果是URL类型，前台JS特殊解析 这个TAB 加载一个URL
			return "{\"data\":[{\"title\":\"\" ,\"content\":\"\" ,\"crtime\": \"\" ,\"link\": \""
					+ linkUrl
					+ "\" ,\"prewUrl\": \"\" ,\"appfile\": \"\" ,\"appdesc\": \"\"}],"
					+ "\"num\":\"1\" ,\"currPage\": \""
					+ currPage
					+ "\" ,\"pageSize\": \"" + pageSize + "\"}";
		} else {
			// 起始的条数
			int offset = (currPage - 1) * pageSize;

			HashMap map = new HashMap();
			map.put("ChannelIds", menuId);
			map.put("PageSize", pageSize);
			map.put("CurrPage", currPage);
			map.put("DocumentSelectFields", "DOCCONTENT,DOCTITLE,CRTIME");

			// 查询条件：CRUSER 创建者、DOCTITLE 标题
			String docKeywords = context.getValue("DOCKEYWORDS");
			if (!CMyString.isEmpty(docKeywords)) {
				map.put("CRUSER", docKeywords);
				map.put("DOCTITLE", docKeywords);
				map.put("ISOR", "true");
			}

			ViewDocuments tmpdocs = (ViewDocuments) new JSPRequestProcessor()
					.excute("wcm6_viewdocument", "query", map);
			StringBuffer sb = new StringBuffer();
			sb.append("{");
			sb.append("\"data\":[");

			// 修正超出总数据的索引操作
			int tmpMaxIndex;
			if (pageSize + offset >= tmpdocs.size()) {
				tmpMaxIndex = tmpdocs.size();
			} else {
				tmpMaxIndex = offset + pageSize;
			}
			// Set once any item is written, so the trailing comma is removed only when there is
			// one; unlike queryCustomMenuContent, num keeps the full result size including hidden
			// documents.
			boolean tmpNum = false;
			for (int j = offset; j < tmpMaxIndex; j++) {
				String title = "";
				String content = "";
				String appFile = "";
				String appDesc = "";
				ViewDocument viewDocument = (ViewDocument) tmpdocs.getAt(j);
				Document document = Document.findById(viewDocument.getId());
				int tmpTag = document.getPropertyAsInt("DOCKIND", 0);
				// DOCKIND 非0 就不显示出来
				if (tmpTag != 0) {
					continue;
				}
				tmpNum = true;
				// URL encoding (UTF-8) keeps quotes and line breaks in title and content from
				// breaking the JSON string; the client must decode both.
				title = URLEncoder.encode(CMyString.showEmpty(document
						.getPropertyAsString("DOCTITLE")), "utf-8");
				// 使用URL编码,让前台解析JSONString的时候不会报错 注意编码格式
				content = URLEncoder.encode(CMyString.showEmpty(document
						.getPropertyAsString("DOCCONTENT")), "utf-8");
				String crTime = document.getCrTime().toString();
				String crUser = document.getCrUser().getTrueName();
				PublishPathCompass compass = new PublishPathCompass();
				String qutifile = "";
				try {

					qutifile = this.getPublishUrl(document.getId());
				} finally {
					// The compass is cleared whether or not getPublishUrl throws.
					compass.clear();
				}
				// 补查附件信息
				AppendixMgr loader = (AppendixMgr) DreamFactory
						.createObjectById("AppendixMgr");
				// Only the first attachment of type 20 is reported; with none, appfile and appdesc
				// stay empty.
				Appendixes apps = loader.getAppendixes(document,
						20, null);
				if (!apps.isEmpty()) {
					Appendix app = (Appendix) apps.getAt(0);
					appFile = app.getPropertyAsString("APPFILE");
					appDesc = app.getPropertyAsString("APPDESC");
				}
				sb.append("{\"title\": \"").append(title).append("\" ");
				sb.append(",\"recid\": \"")
						.append(viewDocument.getChnlDocProperty("RECID", -1))
						.append("\" ");
				sb.append(",\"docId\": \"").append(viewDocument.getDocId())
						.append("\" ");
				sb.append(",\"content\": \"").append(content).append("\" ");
				sb.append(",\"author\": \"").append(CMyString.filterForJson(crUser)).append("\" ");
				sb.append(",\"crtime\": \"").append(crTime).append("\" ");
				// Every item carries the channel's link URL, not a per-document one.
				sb.append(",\"link\": \"").append(linkUrl).append("\" ");
				// 预览地址
				sb.append(",\"prewUrl\": \"").append(qutifile).append("\" ");
				sb.append(",\"appfile\": \"").append(appFile).append("\" ");
				sb.append(",\"appdesc\": \"").append(appDesc).append("\"");
				sb.append("},");
			}

			if (tmpNum) {
				sb.deleteCharAt(sb.length() - 1);
			}

			sb.append("],");
			sb.append("\"num\":\"").append(tmpdocs.size()).append("\" ")
					.append(",");
			sb.append("\"currPage\": \"").append(currPage).append("\" ").append(
					",");
			sb.append("\"pageSize\": \"").append(pageSize).append("\"");

			sb.append("}");
			return sb.toString();
		}
	}

	/**
	 * Builds a document's detail-page URL by binding its publish element to a folder made from the
	 * document's channel, then appending the detail file name and the detail template's output
	 * extension to the absolute HTTP path. Example: path P, name N and extension html give P + N +
	 * ".html". Returns an empty string when the document has no detail template.
	 */
	private String getPublishUrl(int alArcurl) throws WCMException {
		
		IPublishContent content = (IPublishContent) PublishElementFactory
				.lookupElement(Document.OBJ_TYPE, alArcurl); // 从发布中心取得发布元素
		Document document = Document.findById(alArcurl);
		Channel channel = document.getChannel();
		IPublishFolder folder = (IPublishFolder)PublishElementFactory
				.makeElementFrom(channel);
		content.setFolder(folder);
		Template template = content.getDetailTemplate();
		if(template==null) return "";
		String strOutputFileExt = template.getOutputFileExt();		
		String detailPageName = PublishPathCompass.makeDetailPageFileName(content) ;		
		detailPageName+="."+strOutputFileExt;
		String absoluteHttpPath = new PublishPathCompass().getAbsoluteHttpPath(content);
		return (absoluteHttpPath + detailPageName);
	}

	/**
	 * Saves menu content by channel type and returns an id whose meaning depends on the branch:
	 * the menuId for type "2", the channel-document id for types "0" and "3", and the document id
	 * otherwise.
	 */
	public int save(MethodContext context) throws Throwable {
		User user = getLoginUser();
		int menuId = context.getValue("menuId", -1);
		Channel channel = Channel.findById(menuId);
		int recId = context.getValue("recid", 0);
		ChnlDoc chnlDoc = ChnlDoc.findById(recId);
		// recid 0 means a new item and docId stays 0; a non-zero recid must exist or the save is
		// refused.
		if (recId != 0 && chnlDoc == null)
			throw new WCMException("不存在recId：" + recId + "的记录");
		int docId = chnlDoc == null ? 0 : chnlDoc.getDocumentId();
		String chnlType = channel.getAttributeValue("chnlType");
		String content = !CMyString.isEmpty(context.getValue("content")) ? context
				.getValue("content")
				: "";

		// Each text field arrives URL-encoded in UTF-8; absent fields become empty strings before
		// decoding. The decoded content is written back into the context because the metadata
		// branch reads its fields from the context itself.
		content = java.net.URLDecoder.decode(content, "utf-8");
		context.setValue("content", content);
		String contentHtml = !CMyString.isEmpty(context
				.getValue("contentHtml")) ? context.getValue("contentHtml")
				: "";
		contentHtml = java.net.URLDecoder.decode(contentHtml, "utf-8");
		// An empty title falls back to a fixed default before decoding.
		String title = CMyString.isEmpty(context.getValue("title")) ? "微菜单内容"
				: context.getValue("title");
		title = java.net.URLDecoder.decode(title, "utf-8");

		String docabstract = !CMyString.isEmpty(context
				.getValue("DOCABSTRACT")) ? context.getValue("DOCABSTRACT")
				: "";
		docabstract = java.net.URLDecoder.decode(docabstract, "utf-8");
		String docfile = !CMyString.isEmpty(context.getValue("APPFILE")) ? context
				.getValue("APPFILE")
				: "";
		docfile = java.net.URLDecoder.decode(docfile, "utf-8");
		String srcfile = !CMyString.isEmpty(context.getValue("SRCFILE")) ? context
				.getValue("SRCFILE")
				: "";
		srcfile = java.net.URLDecoder.decode(srcfile, "utf-8");

		// 保存内容
		if (chnlType.equals("2")) {
			// Link channels store only the "link" value on the channel and create no document.
			channel.setLinkUrl(context.getValue("link"));
			channel.save(user);
			return menuId;
		} else if ("0".equals(chnlType) || "3".equals(chnlType)) {

			// OBJECTID 0 makes the metadata save create a record; a non-zero value updates the
			// existing one.
			context.setValue("OBJECTID", docId);
			context.setValue("CHANNELID", channel.getId());

			MetaViewData metaViewData = new MetaDataCenterServiceProvider()
					.saveMetaViewData(context);
			// 发布元数据内容
			publishContent(metaViewData);
			// The new or updated record is looked up in this channel to return its
			// channel-document id.
			chnlDoc = ChnlDoc.findByDocAndChnl(metaViewData.getId(), menuId);
			int id = chnlDoc.getId();
			return id;
		} else {
			JSPRequestProcessor jspr = new JSPRequestProcessor();
			HashMap map = new HashMap();
			map.put("OBJECTID", docId);
			map.put("CHANNELID", menuId);
			map.put("DOCCONTENT", CMyString.showEmpty(content));
			map.put("DOCHTMLCON", contentHtml);
			map.put("DOCTITLE", CMyString.showEmpty(title));
			map.put("DOCABSTRACT", CMyString.showEmpty(docabstract));
			map.put("DOCTYPE", 20);
			map.put("DOCFORM", 0);
			// Saves the plain document with DOCTYPE 20 and DOCFORM 0; the returned id is used for
			// the attachment, publishing and mirroring steps that follow.
			int vId = (Integer) jspr.excute("wcm6_document", "save", map);

			// An attachment is added only when both the stored file name and the source file name
			// are given; every value is XML-escaped before being placed into the attribute string.
			if (!CMyString.isEmpty(docfile) && !CMyString.isEmpty(srcfile)) {
				String appendixesXml = "<OBJECTS><OBJECT ID=\"0\" APPFILE=\""
						+ CMyString.filterForXML(docfile) + "\" SRCFILE=\"" + CMyString.filterForXML(srcfile)
						+ "\" APPLINKALT=\"" + CMyString.filterForXML(srcfile) + "\" APPFLAG=\"20\""
						+ " APPDESC=\"" + CMyString.filterForXML(srcfile) + "\" ATTRIBUTE=\"\"/></OBJECTS>";
				map = new HashMap();

				map.put("DOCID", vId);
				map.put("APPENDIXTYPE", 20);
				map.put("APPENDIXESXML", appendixesXml);
				jspr.excute("wcm6_document", "saveAppendixes", map);
			}

			// 发布文档
			map = new HashMap();
			map.put("OBJECTIDS", vId + "");
			map.put("OBJECTTYPE", "605"); // 文档的发布元素类型为605
			// Publishing runs after the attachment is saved, so the published page can include it.
			jspr.excute("wcm6_publish", "basicPublish", map);

			ChnlDoc doc = ChnlDoc.findByDocAndChnl(vId, menuId);
			int id = doc.getId();
			String newsId = context.getValue("newsId");
			// Mirrors the new channel-document link into the channel ids passed as newsId.
			quote(id + "", menuId + "", newsId);

			return vId;
		}
	}

	/**
	 * Runs save and returns its id as plain text or, with a checked callback name, as a JSONP
	 * call.
	 */
	public String saveContent(MethodContext context) throws Throwable {
		int id = this.save(context);

		String callback = context.getValue("callback");
		if (!CMyString.isEmpty(callback)) {
			checkCallbackName(callback);
			return callback + "(" + id + ")";
		} else {
			return id + "";
		}

	}

	/**
	 * 发布内容
	 * 
	 * @param metaViewData
	 *            要发布的元数据，为null时不做处理
	 * @throws WCMException
	 */
	private void publishContent(MetaViewData metaViewData) throws WCMException {

		// A null record is ignored without publishing anything.
		if (metaViewData == null)
			return;

		IPublishContent content = (IPublishContent) PublishElementFactory
				.lookupElement(Document.OBJ_TYPE, metaViewData.getId()); // 从发布中心取得发布元素
		Channel channel = metaViewData.getChannel();
		IPublishFolder folder = (IPublishFolder) PublishElementFactory
				.makeElementFrom(channel);
		// The publish element is bound to a folder built from the record's own channel before it
		// is handed to the publish server with the value 10.
		content.setFolder(folder);

		PublishServer.getInstance().publishContent(content, 10);

	}

	/**
	 * Reads recIds as a single integer, so one link id is deleted per call; Drop set to "true"
	 * removes the document permanently.
	 */
	public void remove(MethodContext context) throws Throwable {
		int recid = context.getValue("recIds", -1);

		HashMap map = new HashMap();
		map.put("ObjectIds", recid);
		map.put("Drop", "true"); // 彻底删除文档
		JSPRequestProcessor jspr = new JSPRequestProcessor();
		jspr.excute("wcm61_viewdocument", "delete", map);
	}

	/**
	 * 引用文档到指定栏目
	 * 
	 * @param objectIds
	 * @param menuId
	 * @param toChannelIds
	 * @throws Throwable 
	 */
	public void quote(String objectIds, String menuId, String toChannelIds)
			throws Throwable {
		JSPRequestProcessor jspr = new JSPRequestProcessor();
		HashMap map = new HashMap();
		map.put("OBJECTIDS", objectIds); // chnldoc id
		map.put("TOCHANNELIDS", toChannelIds); // 某一个自定义栏目id
		jspr.excute("wcm6_viewdocument", "mirror", map);
	}

	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * Accepts only dotted identifier paths such as "cb" or "app.handlers.load", each part starting
	 * with a letter, underscore or dollar sign; anything else throws WCMException.
	 */
	private static void checkCallbackName(String callback) throws WCMException {
		if (!callback.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) {
			throw new WCMException("callback参数不合法");
		}
	}

	public static void main(String[] args) throws UnsupportedEncodingException {

		// Prints the JavaScript-escaped form of a sample markup string.
		System.out
				.println(CMyString.filterForJs("<div style=''> </div>"));
	}

	public void changeOrder() {

	}

	/**
	 * Returns one item's content as a JSON object shaped by channel type: "0" gives metadata
	 * content, "1" gives document title, HTML content, text content, abstract and an empty link,
	 * "2" gives the channel link, and any other type returns an empty string.
	 */
	public String getContentById(MethodContext context) throws WCMException,
			UnsupportedEncodingException {

		int recid = context.getValue("recid", 0);
		int menuId = context.getValue("menuId", 0);

		// At least one of recid and menuId is required.
		if (recid == 0 && menuId == 0) {
			throw new WCMException("没有传递文档id");
		}
		ChnlDoc chnldoc = ChnlDoc.findById(recid);
		String chanelType = "";
		String linkUrl = "";
		// With a found link, the type comes from the link's own channel and linkUrl stays empty;
		// otherwise both come from the menu channel.
		if (chnldoc != null) {
			chanelType = chnldoc.getChannel().getAttributeValue("chnlType");
		} else {
			// 只传了menuId时，按栏目取类型和链接
			Channel mainChannel = Channel.findById(menuId);
			chanelType = mainChannel.getAttributeValue("chnlType");
			linkUrl = mainChannel.getLinkUrl();
		}
		// Types "0" and "1" read the document through the link, so they require a recid that
		// resolves.
		if (chnldoc == null && ("0".equals(chanelType) || "1".equals(chanelType))) {
			throw new WCMException("没有传递文档id");
		}
		StringBuilder sb = new StringBuilder();
		// 组装成json object 然后在前台解析成object就能直接处理
		if ("0".equals(chanelType)) {
			// 组装metadata数据
			MetaViewData docdata = MetaViewData.findById(chnldoc.getDocId());
			String content = docdata.getPropertyAsString("content");
			sb.append("{\"content\":\"");
			sb.append(CMyString.filterForJs(content));
			sb.append("\"}");
			return sb.toString();
		} else if ("1".equals(chanelType)) {
			// 组装document内容
			sb.append("{\"title\":\"");
			Document doc = chnldoc.getDocument();
			sb.append(CMyString.filterForJs(doc.getTitle()));
			sb.append("\",\"htmlContent\":\"");
			// Images are filtered out of the HTML content before it is escaped for JavaScript.
			String htmlContent = CMyString.filterForJs(doc
					.getHtmlContentWithImgFilter(null, false));
			sb.append(htmlContent);
			sb.append("\",\"content\":\"");
			sb.append(CMyString.filterForJs(doc.getContent()));
			sb.append("\",\"docabstract\":\"");
			sb.append(CMyString.filterForJs(doc.getAbstract()));
			sb.append("\",\"link\":\"");
			sb.append("\"}");
			return sb.toString();
		} else if ("2".equals(chanelType)) {
			sb.append("{\"link\":\"");
			sb.append(linkUrl);
			sb.append("\"}");
			return sb.toString();
		}
		return "";
	}
}
