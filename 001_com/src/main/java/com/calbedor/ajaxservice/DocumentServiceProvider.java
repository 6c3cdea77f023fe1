/*
 * Exposes document operations to web service calls: each public method reads named parameters from
 * a MethodContext, resolves the target site or channel, checks the caller's rights and hands the
 * work to the document, relation, appendix, reply, extension-field and transmit managers that the
 * constructor obtains from DreamFactory. Site-or-channel resolution goes through
 * makeCurrChannelOrSite, which requires exactly one of SiteID and ChannelId. Rights come from
 * DocumentAuthServer per document, from AuthServer per channel with an administrator bypass, or
 * from WCMProcessServiceHelper when a FlowDocId is given. Batch operations such as move, copy,
 * quote and transmit record each item's outcome in Reports instead of stopping at the first
 * failure.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.xmlconvertors.XMLToCMSObj;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.domain.ContentExtFieldMgr;
import com.calbedor.components.wcm.content.domain.DocReplyMgr;
import com.calbedor.components.wcm.content.domain.DocumentExporter;
import com.calbedor.components.wcm.content.domain.DocumentImporter;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.RelationMgr;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.domain.transmit.IDocumentTransmitor;
import com.calbedor.components.wcm.content.domain.transmit.IDocumentTransmitorFactory;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ContentExtField;
import com.calbedor.components.wcm.content.persistent.ContentExtFields;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.Relation;
import com.calbedor.components.wcm.content.persistent.Relations;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.trsserver.DatasFromTRSServer;
import com.calbedor.components.wcm.publish.IFolderPubStatusCacheMgr;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.config.ConfigConstants;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FileHelper;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CPager;
import com.calbedor.infra.util.DebugTimer;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.Reports;
import com.calbedor.infra.util.html.HtmlElement;
import com.calbedor.infra.util.html.HtmlElementFinder;
import com.calbedor.wcm.config.PageOperator;
import com.calbedor.wcm.config.PageOperators;
import com.calbedor.wcm.customize.ICustomizeMgr;
import com.calbedor.wcm.photo.IImageLibService;
import com.calbedor.wcm.publish.PreviewURLSign;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.ServiceInvocationException;
import com.calbedor.webframework.provider.IGlueServiceProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The manager fields are assigned once in the constructor and are only read afterwards. All
 * per-request data travels in the MethodContext passed to each method, so one instance can serve
 * many calls.
 */
public class DocumentServiceProvider implements IGlueServiceProvider {
	/**
	 * Used for the timing lines in query and save and for the failure log of the background
	 * photo-reference thread.
	 */
	private static Logger logger = Logger.getLogger(DocumentServiceProvider.class);
	/**
	 * Extension field manager, read only by queryExtendFields to list the custom fields defined on
	 * a document's channel.
	 */
	private ContentExtFieldMgr m_oExtFieldMgr = null;
    //是否支持定制文档数据操作权限
    public static boolean SUPPORT_DEFINE_DOCUMENT_RIGHT = true;

    //文档转发时使用的操作代码
    private static final int 
        TRANSMIT_COPY = 1,        //文档复制
        TRANSMIT_QUOTE = 2,      //文档引用
        TRANSMIT_MIRROR = 3;    //文档镜像

    //未指定要取消引用的栏目时，使用这个值
    private static final String DEFAULT_DELCHANNELIDS = "-1";

    /**
     * Key file path under the application root, handed to PreviewURLSign in preview so that the
     * preview link returned to the client is signed with it.
     */
    public static final String KEY_PRIVATE_PREVIEW_ACCESS = ConfigConstants.DIR_APPROOT + "private_platform_log.key";

	//文档转发器工厂类
	private IDocumentTransmitorFactory m_oDocumentTransmitorFactory = null;

    /**
     * Each row is {field name, localized label, IsOrder flag}. addFileds writes one Field element
     * per row into the page info XML, so adding a row here adds a column description for the
     * client. All six rows carry "true" as their flag.
     */
    private static String [][] DEFAULT_FIELDS = new String []  [] {
        new String[]{ "DocTitle", I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label1", "标题"), "true"},        //标题     
        new String[]{ "CrTime", I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label2", "创建时间"), "true"},               //创建时间
        new String[]{ "DocChannel", I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label3", "所属栏目"), "true"},            //所属栏目
    	new String[]{ "CrUser", I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label4", "发稿人"), "true"},                  //发稿人
    	new String[]{ "DocStatus", I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label5", "状态"), "true"},               //状态
    	new String[]{ "DocType", I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label6", "类型"), "true"}                 //类型
    };

    /**
     * The capacity is only a size hint of 10 plus 20 per field, 130 characters for the six fields.
     * The static block below fills the buffer once, at class load.
     */
    private static StringBuffer DEFAULT_SELECT_FIELDS = new StringBuffer(10 + DEFAULT_FIELDS.length * 20);
    
    static{
        // The key column goes first, so after the loop the buffer reads
        // "DocId,DocTitle,CrTime,DocChannel,CrUser,DocStatus,DocType".
        DEFAULT_SELECT_FIELDS.append("DocId");

        // A comma is written before each field name, never after one, so there is no trailing
        // separator to trim.
        for(int i = 0; i < DEFAULT_FIELDS.length; i++){
            DEFAULT_SELECT_FIELDS.append(",");
            DEFAULT_SELECT_FIELDS.append(DEFAULT_FIELDS[i][0]);
        }
    }

    /**
     * Document manager used by most operations: listing, saving, status changes, moves, copies,
     * quotes, topping, ordering and the recycle bin.
     */
    private DocumentMgr m_oDocumentMgr = null;
    /**
     * Relation manager, used to list and save related documents and to copy a document's relations
     * when a copy creates a new document.
     */
    private RelationMgr m_oRelationMgr = null;
    /**
     * Supplies the configurable operator lists that makeDocumentOpertators and
     * makeDocumentsOpertators then filter by right.
     */
    private ICustomizeMgr m_oCustomizeMgr = null;
    /**
     * Appendix manager, used to list, add, edit, delete and copy a document's attachments.
     */
    private AppendixMgr m_oAppendixMgr = null;
    /**
     * Reply manager, used only to copy a document's replies when a copy produces a new document.
     */
    private DocReplyMgr m_oDocReplyMgr = null;
    
	/**
	 * Each collaborator is looked up by its registered id and cast to the expected type. A lookup
	 * that yields an object of another type fails here with ClassCastException, before any service
	 * method can run.
	 */
	public DocumentServiceProvider() {
		//获取文档管理器
		m_oDocumentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
		
		//获取相关文档管理器
		m_oRelationMgr = (RelationMgr) DreamFactory.createObjectById("RelationMgr");
        
		//获取操作管理器
		m_oCustomizeMgr = (ICustomizeMgr)DreamFactory.createObjectById("ICustomizeMgr");
		
		//获取附件管理器
		m_oAppendixMgr = (AppendixMgr)DreamFactory.createObjectById("AppendixMgr");

		//获取扩展字段管理器
		m_oExtFieldMgr = (ContentExtFieldMgr)DreamFactory.createObjectById("ContentExtFieldMgr");

		//获取文档回复管理器
		m_oDocReplyMgr = (DocReplyMgr)DreamFactory.createObjectById("DocReplyMgr");

		//获取文档转发器工厂
		m_oDocumentTransmitorFactory = (IDocumentTransmitorFactory)DreamFactory.createObjectById("IDocumentTransmitorFactory");
    }
    
    /**
     @param _methContext 参数有以下定义
        <ol>
            <li>SiteID - 指定的目标站点ID，如果是在站点下,需要指定本属性或ChannelId属性 </li>
            <li>ChannelId - 指定的栏目ID，如果是在栏目下，需要指定本属性或SiteID属性 </li>
            <li>ObjectIds - 指定的要删除的文档ID列表，用逗号分隔 </li>
            <li>Drop - 指定是否彻底删除，如果false则移到文档回收站，而不是彻底删除，默认为false </li>
        </ol>
     * */
    @Override
    public void delete(MethodContext _methContext) throws Throwable {
        // The channel resolution and the rights check both complete before any document is
        // touched, so a caller lacking right 33 on even one listed document deletes none of them.
        User loginUser = this.getLoginUser();

        //处理其余参数
        BaseChannel channelOrSite = makeCurrChannelOrSite(_methContext);

        //获取是否是彻底删除
        boolean bDrop = _methContext.getValue("Drop", false);

        //获取并验证是否有这些文档删除的权限
        Documents documents = Documents.findByIds(loginUser, _methContext.getObjectIds());
        // The Documents overload of validateRight checks right 33 on every non-null entry and
        // throws on the first failure. Ids that resolve to no document are skipped here and again
        // in the loop below.
        validateRight(loginUser, channelOrSite, documents, 33, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label7", "删除"));

        int nSize = documents.size();
        for(int i = 0; i < nSize; i++){
            Document document = (Document)documents.getAt(i);
            if(document != null) {
                	Channel channel = null;
                    // Inside a channel the current channel is passed to the manager. At site level
                    // there is no channel context, so each document's own channel is used: a
                    // document whose home channel is 12, listed under site 3, is deleted with
                    // channel 12.
                    if(!channelOrSite.isSite()){     //在栏目下删除时使用当前栏目，否则使用文档所属栏目
                    	channel = (Channel)channelOrSite;
                    }
                    else{
                    	channel = document.getChannel();
                    }
                    // Each document is deleted in its own manager call, so when a later call
                    // throws, the deletions made by earlier calls are not undone here.
                    m_oDocumentMgr.delete(document, channel, bDrop);
            }
        }
    }
    
    /**
    @param _methContext
    <ol>
        <li>SiteID - 选择的站点ID </li>
        <li>ChannelId - 选择的栏目ID </li>
        <li>FilterType - 过滤条件类型 </li>
        <li>filter - 备选的过过滤条件，用于在其它过滤条件基础上的过滤 </li>
        <li>ItemCount - 最大获取的文档个数，如果不指定或不大于0，则不限制 </li>
	    <li>PageSize - 分页大小 </li>
	    <li>PageIndex - 页编号（从1开始） </li>
    </ol>
    * */
    @Override
    public Object query(MethodContext _methContext) throws Throwable {
        // Unlike in save, this timer runs on every call, and its elapsed time is logged at info
        // level whenever the query succeeds.
        DebugTimer timer = new DebugTimer();
        timer.start();
        
        //验证用户是否有浏览的权限
        User loginUser = this.getLoginUser();

        BaseChannel channelOrSite = makeCurrChannelOrSite(_methContext);

        // Listing needs right 30 on the resolved site or channel; this overload lets
        // administrators through without asking AuthServer.
        validateRight(loginUser, channelOrSite, 30, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label8", "获取文档列表"));

        // Starts from the caller's query filter; ItemCount and FilterType below can change its row
        // limit and replace its where clause.
        WCMFilter extraFilter = new WCMFilter(_methContext.getQueryFilter());

        //获取最大文档条数
        int nMaxNum = _methContext.getValue("ItemCount", 0);
        // A zero or negative ItemCount leaves the row limit untouched, so the number of rows is
        // bounded only by the caller's filter.
        if(nMaxNum > 0){
            extraFilter.setMaxRowNumber(nMaxNum);
        }
        
        //获取基于什么过滤类型的过滤条件
        int nFilterType = _methContext.getValue("FilterType", 0);
        // A recognized FilterType replaces the caller's where clause and search values outright
        // rather than combining with them. Type 0, an unknown number, or a type that yields an
        // empty where clause keeps the caller's filter as it is.
        if(nFilterType != 0){
        	// The site is taken from the resolved site or channel because filter type 2 looks up
        	// the statuses that allow incremental publishing per site.
        	WCMFilter tempFilter = makeFilterByType(loginUser, channelOrSite.getSite(), nFilterType);
            if(tempFilter != null && tempFilter.getWhere() != null && tempFilter.getWhere().length() > 0){
            	extraFilter.setWhere(tempFilter.getWhere());
            	extraFilter.setSearchValues(tempFilter.getSearchValues());
            }
        }

        Documents documents = m_oDocumentMgr.getDocuments(channelOrSite, extraFilter);

        // With the flag on, documents on the requested page that fail right 30 are removed after
        // the query, so a page can come back shorter than PageSize.
        if(SUPPORT_DEFINE_DOCUMENT_RIGHT){
            //重新验证一次权限
            removeDocumentNotHasRight(loginUser, channelOrSite, documents, 30, _methContext);
        }

        timer.stop();
        logger.info("use["+timer.getTime()+"]ms");
        return documents;
    }
    
    /**
    根据指定的参数获取当前站点或栏目对象
    @param _methodContext 参数有以下定义
        <ol>
            <li>SiteID - 指定的目标站点ID，如果是在站点下,需要指定本属性或ChannelId属性 </li>
            <li>ChannelId - 指定的栏目ID，如果是在栏目下，需要指定本属性或SiteID属性 </li>
        </ol>
    * */
    private BaseChannel makeCurrChannelOrSite(MethodContext _methodContext) throws WCMException {
    	// Exactly one of SiteID and ChannelId must be positive. SiteID=3 with ChannelId=0 resolves
    	// site 3, SiteID=0 with ChannelId=8 resolves channel 8, and both zero or both positive
    	// throw before any lookup is made.
    	int nSiteId = _methodContext.getValue("SiteID", 0);
        int nChannelId = _methodContext.getValue("ChannelId", 0);

        if(nSiteId <= 0 && nChannelId <= 0){
            throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label9", "指定的参数有误！无效的站点ID[") +
            	nSiteId + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label10", "]或栏目ID[") + nChannelId+ "]!");
        }
        else if(nSiteId > 0 && nChannelId > 0){
            throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label11", "指定的参数有误！同时指定了站点ID[") + nSiteId + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label12", "]和栏目ID[") + nChannelId+ "]!");
        }

        BaseChannel channelOrSite = null;
        if(nSiteId > 0){
            // A recycled site gets the same not-found error, code 200006, as an id that names no
            // site, so a caller cannot tell the two cases apart.
            channelOrSite = WebSite.findById(nSiteId);
            if(channelOrSite == null ||
                channelOrSite.getStatus() < 0){    //状态小于0认为是回收站，也不能对其操作
                throw new WCMException(200006, I18NMessage.makeObjectNotFound(new String[]{String.valueOf(nSiteId),  WCMTypes.getLowerObjName(103)}));
            }
        }
        // Only the channel branch caches its result: the channel is stored in the context under
        // CurrChannel for later code reading the same MethodContext, while a site request stores
        // nothing there.
        if(nChannelId > 0){
            channelOrSite = Channel.findById(nChannelId);
            if(channelOrSite == null || channelOrSite.getStatus() < 0){    //状态小于0认为是回收站，也不能对其操作
                throw new WCMException(200006, I18NMessage.makeObjectNotFound(new String[]{String.valueOf(nChannelId),  WCMTypes.getLowerObjName(101)}));
            }
            _methodContext.putContextCacheData("CurrChannel", channelOrSite);
        }
        return channelOrSite;
    }
    
    /**
    预览文档
     @param _methodContext
        <ol>
            <li>ChannelId - 选择的栏目ID，必需指定</li>
            <li>FlowDocId - 指定的流程文档ID</li>
            <li>... - 其它的文档属性 </li>
        </ol>
    @return 返回预览结果
    * */
    public String preview(MethodContext _methodContext) throws Throwable {
        User loginUser = this.getLoginUser();

        BaseChannel channelOrSite = this.makeCurrChannelOrSite(_methodContext);

        Document document = null;

        //可以设置Document对象的其它属性
        document = new Document();

        // These names are handed to setWCMObjectProperties as logic fields while it fills the new,
        // unsaved document from the request values; save passes a longer list that adds FLOWDOCID
        // and FieldNamesNotTrim.
        String [] pLogicFields = {"ChannelId", "SiteId", "ObjectId"};

        document = (Document) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, _methodContext, document, pLogicFields);

        // The unsaved document has no published HTML yet, so its edited HTML is used as the
        // published HTML, and the creation time and creator are stamped with now and the current
        // user for the preview to render.
        document.setPubHtmlContent(document.getHtmlContent());
        document.setProperty("CRTIME", CMyDateTime.now());
        document.setProperty("CRUSER", loginUser.getName());

        // For any document type other than 20, the published HTML property is taken from
        // DocContent, overriding the value set just above; type-20 documents keep their HTML
        // content.
        if(document.getType() != 20){
	        document.setProperty("DOCPUBHTMLCON", document.getProperty("DocContent"));
        }

        // One-element holder passed to previewContent so the publish server has somewhere to put a
        // warning.
        String [] warningHolder = new String[1];
        //当指定了栏目ID时,进行预览
        String sPreviewUrl = null;
        // A one-element array because the signing helper works on an array of URLs; the link is
        // read back from urls[0] afterwards.
        String[] urls = new String[1];
        // Preview requires a channel: a site-level request reaches the else branch and is rejected
        // with code 200006.
        if(channelOrSite instanceof Channel){  //保存到指定的栏目下
            document.setChannel((Channel)channelOrSite);

            //获取流程文档ID，如果指定，则验证流程中的权限，否则验证当前用户的操作权限
            int nFlowDocId = _methodContext.getValue("FlowDocId", 0);
            // With a FlowDocId the workflow check decides access and the direct preview right is
            // not consulted; preview passes -1 here where save passes 0.
            if(nFlowDocId > 0){
                WCMProcessServiceHelper.validateWorkFlowRight(loginUser, document, nFlowDocId, -1, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label15","预览"));
            }
            else{
                //获取非流程文档（即直接待文档库中的文档）
                Document oSrcDocument = Document.findById(_methodContext.getObjectId());
                //如果有预览权限，或者是添加模式并且文档拥有者具有预览权限时，都可以预览
                if(!DocumentAuthServer.hasRight(loginUser, channelOrSite,  oSrcDocument, 38) &&
                    (!document.isAddMode() || !DocumentAuthServer.isRightIndexOwnerHas(38))){
                    // Access is refused only when the user lacks right 38 on the stored document
                    // and the add-mode exception does not apply; a new document in add mode may
                    // still be previewed when right 38 is one that document owners hold.
                    throw new WCMException(1002, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label16", "您没有权限预览") + channelOrSite + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label17", "中的文档"));
                }
            }

            //DocId如果为0，取当前用户ID的相反数
            int nId4Preview = _methodContext.getObjectId();
            // A new document has ObjectId 0 and is given the negated user id instead, so user 15
            // previews as document -15, which gives each user's unsaved preview an id of its own.
            if(nId4Preview == 0){
                nId4Preview = - loginUser.getId();
            }

            document.setId(nId4Preview);

            //创建文档发布对象、栏目发布对象、模板
            IPublishContent content = (IPublishContent)PublishElementFactory.makeElementFrom(document);
            // The document and the channel are wrapped as publish elements and linked, so the
            // preview content's folder is the requested channel.
            IPublishFolder folder = (IPublishFolder)PublishElementFactory.makeElementFrom(channelOrSite);
            content.setFolder(folder);
            // TemplateId defaults to 0 when absent; whatever Template.findById returns for the id,
            // possibly nothing, is passed straight to previewContent.
            Template detailTemplate = Template.findById(_methodContext.getValue("TemplateId", 0));

            //预览
            sPreviewUrl = PublishServer.getInstance().previewContent(content, warningHolder, detailTemplate);
            urls[0] = sPreviewUrl;
            // The link is read from urls[0] after this call, so the signed form is expected back
            // in the same array entry.
            PreviewURLSign.getUniqueSignedStrs(urls, KEY_PRIVATE_PREVIEW_ACCESS);
            // Wrapping the link in CDATA lets characters such as & in its query string stand
            // unescaped inside the result element.
            return "<result><![CDATA[" + urls[0] + "]]></result>";
        }
        else{
            throw new WCMException(200006, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label18", "没有传入栏目ID!"));
        }
    }
    
    /**
     * 保存文档（添加/修改）
     * @param _methodContext
     * <ol>
     *  <li>ObjectId - 文档ID，如果为0则为添加 </li>
     *  <li>FlowDocId - 流中文档ID，如果大于0则表示保存文档并计入流程中 </li>
     *  <li>otherFields - 其它文档属性值（请参见文档信息表） </li>
     * </ol>
     */
    @Override
    public int save(MethodContext _methodContext) throws Throwable {
    	//文档保存增加特殊字符过滤处理
    	//此处理只对带有文档正文字段有效
    	if (ConfigServer.getServer().getSysConfigValue("EncodeHTMLContent", "true")
				.equalsIgnoreCase("true")) {
			// This runs only when the EncodeHTMLContent setting is true, which is its default, and
			// only for requests that carry a DOCHTMLCON value.
			String dochtmlcon = _methodContext.getValue("DOCHTMLCON");
			if(dochtmlcon != null)
			{
				// Encoding to GBK and decoding back keeps each character GBK can represent and
				// turns any other into the charset's replacement character, so the stored body
				// holds only GBK-representable text.
				String str = new String(dochtmlcon.getBytes("gbk"), "gbk");
				_methodContext.setValue("DOCHTMLCON", str);
			}
		}

        // Both timers exist on every call but are started, stopped and logged only when debug
        // logging is enabled; tempTimer is replaced before the save so that it times that step
        // alone.
        DebugTimer timer = new DebugTimer(), tempTimer = new DebugTimer();
        if(logger.isDebugEnabled()){
            timer.start();
            tempTimer.start();
            logger.info("Document.save...");
        }
        
        //验证是否有创建添加（或修改）文档的权限
        User loginUser = this.getLoginUser();

        //获取当前站点或栏目
        BaseChannel channelOrSite = this.makeCurrChannelOrSite(_methodContext);

        Document document = null;
        // ObjectId 0 means add and creates a fresh Document in add mode; any other id must name a
        // stored document, or the call fails before any rights check.
        int nObjectId = _methodContext.getObjectId();
        if(nObjectId == 0){
            document = new Document();
        }
        else{
        	document = Document.findById(nObjectId);
            if(document == null){
                throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label19","指定的文档不存在![ObjectId=") + _methodContext.getObjectId() + "]");
            }
        }

        //获取流程文档ID，如果指定，则验证流程中的保存权限，否则验证当前用户的操作权限
        int nFlowDocId = _methodContext.getValue("FlowDocId", 0);
        // The workflow check applies only when editing an existing document inside a flow; an add,
        // even one carrying a FlowDocId, goes through the plain check on right 80.
        if(nFlowDocId > 0 && nObjectId > 0){
            WCMProcessServiceHelper.validateWorkFlowRight(loginUser, document, nFlowDocId, 0, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label20","修改"));
        }
        else{
            //检查是否有修改文档权限
        	int nRightIndex = 80;
        	// For an add, the new empty Document is checked here, before any request values have
        	// been set on it.
        	if(!hasRight(loginUser, channelOrSite, document, nRightIndex)){
        		throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label21","您没有权限保存文档![ObjectId=") + _methodContext.getObjectId() + "]");
        	}
        }

        // The same logic-field list as preview, with FLOWDOCID and FieldNamesNotTrim added to the
        // names handed to setWCMObjectProperties.
        String [] pLogicFields = {"ChannelId", "SiteId", "ObjectId", "FLOWDOCID", "FieldNamesNotTrim"};

        document = (Document) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, _methodContext, document, pLogicFields);
        
        // Only a new document takes its channel from ChannelId; at site level ChannelId is absent,
        // so the value passed is 0.
        if(document.isAddMode()){
        	//设置文档所属栏目
            document.setChannel(_methodContext.getValue("ChannelId", 0));
        }
        
        if(logger.isDebugEnabled()){
            tempTimer.stop();
            logger.info("init["+document+"] use ["+tempTimer.getTime()+"]ms!");
        }

        //修改且改变了文档状态时，通过DocumentMgr改变状态
        if(!document.isAddMode() && document.isChangeProperty("DocStatus")){
        	// An edit that changes DocStatus goes through changeStatus with the new status,
        	// defaulting to 1, instead of a plain save; the channel is the current one, or the
        	// document's own when working at site level.
        	m_oDocumentMgr.changeStatus(document, channelOrSite.isSite() ? document.getChannel() : (Channel)channelOrSite, document.getNewPropertyAsInt("DocStatus", 1));
        	
        	// The document is unlocked once the status change has been applied; the old and new
        	// status are then read from this same object to decide whether a save call is also
        	// needed.
        	document.unlock();
            int nOldStatus = document.getPropertyAsInt("DocStatus", 0);
            int oNewStatus = document.getNewPropertyAsInt("DocStatus", 0);
        	  //状态由1028改为1时，需要重新保存文档
            if(nOldStatus == 1028 && oNewStatus == 1){
               	 // Only a move from status 1028 to status 1 also calls save; any other status
               	 // change on this path goes through changeStatus without a save call.
               	 m_oDocumentMgr.save(document);
            }
        }
        else{
        	// Every other case, adds and edits that keep the status, is handled by a single
        	// DocumentMgr.save.
        	tempTimer = new DebugTimer();
            if(logger.isDebugEnabled()){
                tempTimer.start();
                logger.info("DocumentMgr.save...");
            }
            //保存文档，利用DocumentMgr实现保存
            m_oDocumentMgr.save(document);
            if(logger.isDebugEnabled()){
                tempTimer.stop();
                logger.info("DocumentMgr.save["+document+"] use ["+tempTimer.getTime()+"]ms!");
            }
        }

        if(logger.isDebugEnabled()){
            timer.stop();
            logger.info("save["+document+"] use ["+timer.getTime()+"]ms!");
        }

        try{
            // The flow starts when DirectlyPublish is "0" or when the PUBLISHED_NEED_FLOW setting
            // is true, its default; with the setting false and DirectlyPublish absent or anything
            // other than "0", no flow is started.
            String directlyPublish = _methodContext.getValue("DirectlyPublish");
            if("0".equals(directlyPublish) ||
                    "true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("PUBLISHED_NEED_FLOW", "true"))) {
                //启动该文档的流程
                WCMProcessServiceHelper.startDocumentInFlow(loginUser, document, _methodContext);
            }
        }catch (Throwable ex){
            // The document is already saved at this point, so a flow failure is raised with error
            // code 17080 and the cause attached, telling the user the save succeeded but the flow
            // start did not; the photo processing below is then skipped.
            ServiceInvocationException exp = new
                ServiceInvocationException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label22","文档[") + document.getTitle() + "-" + document.getId() + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label23","]已经保存成功，但因您的工作流设置有误，将其投入流转失败！请联系管理员检查工作流，修正后将文档重新投入流转！"), ex);
            exp.setErrorCode("17080");
            throw exp;
        }
        // Reached only after the save and any flow start succeed. It returns at once for documents
        // whose type is not 20 and otherwise works on a separate thread, so its outcome does not
        // affect the returned id.
        processQutedPhotoIfNeed(document);
        return document.getId();
    }

	/**
	 * 在后台线程中记录文档正文引用的图片库图片
	 */
	private void processQutedPhotoIfNeed(final Document document) {
		// Only type-20 documents have their HTML body scanned for image-library pictures.
		if(document.getType() != 20){
			return;
		}
		// The document, logger and login user are captured in final locals before the thread
		// starts; the user is read here, on the request's thread.
		final Document doc = document;
		final Logger myLogger = logger;
		final User currUser = ContextHelper.getLoginUser();
		new Thread(){
			@Override
			public void run(){
				// The new thread sets up its own context for the captured user before doing any
				// work, so the calls below run on behalf of the same user as the request.
				ContextHelper.initContext(currUser);
				
				String sHtml = doc.getHtmlContent();
		        HtmlElementFinder finder = new HtmlElementFinder(sHtml);
		        HtmlElement photo = null;
		        // A set, so an image that appears several times in the body is recorded once.
		        Set photodocids = new HashSet(5,0.2f);
		        String photodocid = null;
		        while((photo = finder.findNextElement("img")) != null){
		        	// Only img tags whose fromphoto attribute is exactly "1" count, and their
		        	// photodocid attribute value is collected as it stands.
		        	if("1".equals(photo.getAttributeValue("fromphoto"))){
		        		photodocid = photo.getAttributeValue("photodocid");
		        		photodocids.add(photodocid);
		        	}
		        }
		        
		        IImageLibService libService = (IImageLibService)DreamFactory.createObjectById("IImageLibService");
		        // When references exist, all ids go in one quoteImages call; when none remain,
		        // clearQuotedImages is called for the document instead, so re-saving a body
		        // without library images clears its earlier record.
		        if(!photodocids.isEmpty()){
		        	try {
		        		// For ids 12 and 7 this builds ",12,7", and substring(1) drops the leading
		        		// comma to give "12,7"; the order follows the set's iteration order.
		        		StringBuffer buff = new StringBuffer(64);
		        		for(Iterator itr = photodocids.iterator();itr.hasNext();){
		        			buff.append(",");
		        			buff.append(itr.next());
		        		}
						libService.quoteImages(doc.getId(), buff.substring(1));
					} catch (Exception e) {
						// A failure is only logged, since the background thread has no path back
						// to the request.
						myLogger.error("fail to record photolib quoted!", e);
					}
		        }else{
		        	try {
						libService.clearQuotedImages(doc.getId());
					} catch (WCMException e) {
					}
		        }
			}
		}.start();
	}
    
    /**
     * 根据文档ID获取文档对象（获取对象更好的方法见Document.findById）
     * @param _methodContext
     * <ol>
     *  <li>ObjectId - 文档ID </li>
     * </ol>
     */
    @Override
    public Object findById(MethodContext _methodContext) throws Throwable {
        User loginUser = ContextHelper.getLoginUser();

        int nDocId = _methodContext.getObjectId();
        String sSelectFields = _methodContext.getValue("SelectFields");
        // When SelectFields is given it limits the columns loaded for the document.
        Document document = Document.findById(nDocId, sSelectFields);

        //处理其余参数
        BaseChannel channelOrSite = makeCurrChannelOrSite(_methodContext);
        
        //获取流程文档ID，如果指定，则验证流程中的查看权限，否则验证当前用户的操作权限
        int nFlowDocId = _methodContext.getValue("FlowDocId", 0);
        // Inside a flow the workflow check with -1 replaces the direct check on right 34; a
        // missing FlowDocId or an ObjectId of 0 falls back to the direct check.
        if(nFlowDocId > 0 && nDocId > 0){
            WCMProcessServiceHelper.validateWorkFlowRight(loginUser, document, nFlowDocId, -1, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label24","查看"));
        }
        else{
            //验证用户对文档的查看权限
            validateRight(loginUser, channelOrSite, document, 34, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label109", "查看"));
        }

        return document;
    }

    /**
     * 根据文档ID列表获文档列表
     * @param _methodContext
     * <ol>
     *  <li>ObjectIds - 文档ID列表，各个值之间用逗号分隔 </li>
     *  <li>SelectFields - 筛选字段，默认为全部字段 </li>
     * </ol>
     */
    @Override
    public Object findByIds(MethodContext _methodContext) throws Throwable {
        User loginUser = this.getLoginUser();
        //处理其余参数
        BaseChannel channelOrSite = makeCurrChannelOrSite(_methodContext);
        // FromOutline lowers the required right from 34 to 30, the same index query uses for
        // listing.
        boolean bFromOutline = _methodContext.getValue("FromOutline",false);

        String sDocIds = _methodContext.getObjectIds();
        String sSelectFields = _methodContext.getValue("SelectFields");

        // The documents are loaded with a null user; rights are applied afterwards by
        // removeDocumentNotHasRight, which looks only at the requested page.
        Documents documents = Documents.findByIds(null, sDocIds);
        documents.setFilter(new WCMFilter("","","", sSelectFields));

        removeDocumentNotHasRight(loginUser, channelOrSite, documents, bFromOutline?30:34, _methodContext);

        return documents;
    }
    
    /**
     * 获取某站点或栏目下文档列表的页面信息
     */
    public String getPageInfo(MethodContext _methContext) throws Throwable {
    	User loginUser = this.getLoginUser();

        //处理其余参数
        BaseChannel channelOrSite = makeCurrChannelOrSite(_methContext);
        
        if(channelOrSite == null){
            throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label25","没有找到指定的站点[ID=") + _methContext.getValue("SITEID") + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label14","]或栏目[ID=") + _methContext.getValue("CHANNELID") + "].");
        }

        //检查是否有浏览文档权限
        int nRightIndex = 30;
        // AuthServer is called directly here rather than through validateRight, so the
        // administrator shortcut in that helper does not apply to this check.
        if(!AuthServer.hasRight(loginUser, channelOrSite, nRightIndex)){
            throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label26","您没有权限浏览[") + channelOrSite + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label27","]的文档列表！"));
        }

        // Builds, for a channel, <PageInfo ChannelId="8"> holding DisplayName, DisplayDesc and a
        // Personal element with Filters and DisplayFields; at site level the root carries SiteId
        // instead of ChannelId.
        Element root = DocumentHelper.createElement("PageInfo");

        if(channelOrSite.isSite()){
            root.addAttribute("SiteId", String.valueOf(channelOrSite.getId()));
        }
        else{
            root.addAttribute("ChannelId", String.valueOf(channelOrSite.getId()));
        }
        root.addElement("DisplayName").addCDATA(channelOrSite.getDesc());
        // The description is the full path from getFolderPath, with each ancestor's description
        // joined by ">>".
        root.addElement("DisplayDesc").addCDATA(getFolderPath(channelOrSite));

        //添加个人化配置信息，如过滤器配置和选择字段显示
        Element personal = root.addElement("Personal");

        this.addFilters(personal);
        this.addFileds(personal);

        return root.asXML();
    }

    /**
    @param _methContext 参数有以下定义<br>
        1、指定单个操作获取方式，可指定一个文档ID，也可指定多个文档<br>
        ObjectId - 指定一个文档ID <br>
        ObjectIds - 指定的文档ID列表，各个ID之间用逗号分隔<br>
        2、必需指定站点ID或栏目ID之一<br>
        SiteID - 站点ID<br>
        ChannelId - 栏目ID<br>
    * */
    public PageOperators getOperators(MethodContext _methContext) throws Throwable {
        User loginUser = this.getLoginUser();

        //处理其余参数
        BaseChannel channelOrSite = makeCurrChannelOrSite(_methContext);

        // A positive ObjectId takes precedence over ObjectIds; with neither set, the call falls
        // through to the unsupported-mode error.
        int nObjectId = _methContext.getObjectId();
        if(nObjectId > 0){
            return makeDocumentOpertators(loginUser, channelOrSite, nObjectId);
        }
        else{
            String sObjectIds = _methContext.getObjectIds();
            if(sObjectIds != null && sObjectIds.length() > 0){
                return makeDocumentsOpertators(loginUser, channelOrSite, sObjectIds);
            }
        }
        throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label28","不支持的操作获取方式！"));
    }

    /**
     * 获取文档被引用的栏目列表
     * @param _MethodContext 包含下列参数
     * <ol>
     * 	 <li>Modal - 文档引用方式 </li>
     * 	 <li>ObjectId - 文档ID</li>
     * </ol>
     */
    public Channels getQuotedChannels(MethodContext _MethodContext) throws Throwable {
        // A missing or non-positive ObjectId returns an empty channel list instead of failing,
        // while a positive id naming no document throws through findDocumentById.
        int nDocId = _MethodContext.getValue("ObjectId", 0);
        if(nDocId <= 0){
            return new Channels(null);
        }
        Document document = findDocumentById(nDocId);
        int nModal = _MethodContext.getValue("Modal", 0);

        // Modal defaults to 0 and is passed on unchanged, together with a null filter.
        return m_oDocumentMgr.getQutoedChannels(document, nModal, null);
    }
    
    /**
     * 文档移动
     * @param _methodContext
     * <ol>
     * 	 <li>FromChannelId -源栏目ID </li>
     * 	 <li>ToChannelId - 目标栏目ID </li>
     * 	 <li>ObjectIds - 文档ID列表，多个ID之间用逗号分隔</li>
     * </ol>
     */
    public Reports move(MethodContext _methodContext) throws Throwable {
        User loginUser = this.getLoginUser();

        // The source channel must exist, but unlike the target it is not checked for recycle
        // status.
        int nFromChannelId = _methodContext.getValue("FromChannelId", 0);
        Channel fromChannel = Channel.findById(nFromChannelId);
        if(fromChannel == null){
            throw new WCMException(20, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label103","源栏目不存在！"));
        }
        // getDocuments requires ObjectIds; with a real FromChannelId it loads only those of the
        // ids that belong to the source channel, so ids from other channels drop out without a
        // report.
        Documents documents = getDocuments(_methodContext);

        Channel toChannel = findChannelById(_methodContext.getValue("ToChannelId", 0));

        if(toChannel == null){
            throw new WCMException(20, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label104","目标栏目不存在！"));
        }
        // A target in the recycle bin ends the call with null rather than a Reports object, so
        // callers have to handle a null result.
        if(toChannel.getStatus() < 0){
        	return null;
        }

        String sDesc = fromChannel == null ? "" : CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label30","从栏目[{0}移动文档到栏目[{1}]."),
            new String[]{fromChannel.getDispDesc(), toChannel.getDispDesc()});
        Reports reports = new Reports(sDesc);

        //目标栏目上有无添加文档权限
        if(!hasRight(loginUser, toChannel, null, 31)){
            // Without right 31 on the target, nothing moves and a single failed report is returned
            // before the document list is examined.
            reports.addFailedReport(CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label31","移动失败:没有权限在栏目[{0}]中添加文档!"), new String[]{toChannel.getDispDesc()}), null);
            return reports;
        }

        // Pruning walks from the last index down so that removeAt does not shift entries not yet
        // visited; missing ids and documents lacking right 33 on the source each get their own
        // failed report.
        int nSize = documents.size();
        //首先将没有权限移动及不存在的文档删除
        for(int i = nSize - 1; i >= 0; i--){
            Document document = (Document)documents.getAt(i);
            if(document == null){
                reports.addFailedReport(CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label33","移动失败:文档[ID={0}]没有找到!"), new int[]{documents.getIdAt(i)}), null);
                documents.removeAt(i, false);
            }
            else if(!hasRight(loginUser, fromChannel, document, 33)){
                reports.addFailedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label35","移动失败:没有权限移动文档[") + document.getTitle() + "]!", null);
                documents.removeAt(i, false);
            }
        }

        //只能采用从后向前循环，因为当前一个移动后，其ChannelId和order已经发生了变化
        for(int i = documents.size() - 1; i >= 0; i--){
            Document document = (Document)documents.getAt(i);
            // A failure in one move is recorded and the loop carries on with the next document, so
            // a batch can partly succeed.
            try{
                reports.addReport(m_oDocumentMgr.moveTo(document, fromChannel, toChannel));
            }catch(Throwable e){
                reports.addFailedReport(CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label102","从栏目[{0}移动文档[{1}]到栏目[{2}]失败."), new String[]{fromChannel.getDispDesc(), document.getTitle(), toChannel.getDispDesc()}), e);
            }
        }

        return reports;
    }

    /**
     * 将文档复制到指定栏目/站点
     * @param _methodContext
     * <ol>
     * 	 <li>FromChannelId -源栏目ID </li>
     * 	 <li>ToChannelIds - 复制到目标栏目ID列表，多个ID之间用逗号分隔 </li>
     * 	 <li>TransmitType - 转发类型（复制/引用/镜像）</li>
     * </ol>
     */
    public Reports copy(MethodContext _methodContext) throws Throwable {
        User loginUser = this.getLoginUser();

        int nFromChannelId = _methodContext.getValue("FromChannelId", 0);
        // The source id is looked up without a not-found check; an unknown id leaves fromChannel
        // null, and transmit then judges each document in its own channel.
        Channel fromChannel = Channel.findById(nFromChannelId);

        Documents documents = getDocuments(_methodContext);

        String sToChannelIds = _methodContext.getValue("ToChannelIds");
        Channels toChannels = Channels.findByIds(loginUser, sToChannelIds);

        //获取转发类型
        int nTransmitType = _methodContext.getValue("TransmitType", TRANSMIT_COPY);
        // TransmitType chooses copy, quote or mirror and defaults to copy, value 1.
        return transmit(loginUser, fromChannel, documents, toChannels, nTransmitType);
    }

    /**
     * 文档进入到流程中
     * @param _methodContext
     * <ol>
     * 	 <li>ObjectId - 进入流程中的文档ID </li>
     * </ol>
     */
    public void startDocumentInFlow(MethodContext _methodContext) throws Throwable {
        User loginUser = getLoginUser();
        
    	Document document = Document.findById(_methodContext.getObjectId());
        if(document == null){
            throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label19","指定的文档不存在![ObjectId=") + _methodContext.getObjectId() + "]");
        }
        
        // Right 32 is checked against the document with a null channel.
        if(!DocumentAuthServer.hasRight(loginUser, null, document, 32)){
            throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label39","您没有权限让文档[Title=") + document.getTitle() + "][DocId=" + _methodContext.getObjectId() + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label40","]流转！"));
        }
        //强制启动流程，并清除流程预操作标记后保存文档
        _methodContext.setValue("force2start","true");
        // force2start is set on the context for the flow helper, and the pre-operation mark is
        // cleared and saved before the flow starts, so the flow begins from a document without a
        // pending mark.
        document.setPropertyWithString("FLOWPREOPERATIONMARK","");
        m_oDocumentMgr.save(document);
        WCMProcessServiceHelper.startDocumentInFlow(loginUser, document, _methodContext);
    }

    /**
    根据_context的设置获取指定的文档列表
    @param _context 包含有如下属性<br>
    ObjectIds - 文档ID列表<br>
    FromChannelId - 源栏目ID，如果指定了有效栏目，则只获取该栏目下的文档<br>
    * */
    private Documents getDocuments(MethodContext _context) throws WCMException {
        Channel fromChannel = null;
        Documents documents = null;
        String docIds = _context.getObjectIds();
        // Blank ObjectIds fail with code 10 before any lookup is made.
        if(CMyString.isEmpty(docIds)){
            throw new WCMException(10, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label41","没有指定要引用的文档！"));
        }

        int nFromChannelId = _context.getValue("FromChannelId", 0);
        // FromChannelId values 0, -1 and -2 mean no specific source channel, and the ids are then
        // looked up directly for the login user.
        if(nFromChannelId == 0 ||
            nFromChannelId == -2 ||
            nFromChannelId == -1){
            documents =  Documents.findByIds(this.getLoginUser(), docIds);
        }
        else{   //在指定的来源栏目下获取
            fromChannel = findChannelById(nFromChannelId);
            // The ids pass through toSafeIdList before being placed in the IN clause, so only
            // integer tokens reach the where text: ObjectIds "5,abc,9" gives "DocId IN(5,9)".
            WCMFilter filter = new WCMFilter("", "DocId IN(" + toSafeIdList(docIds) + ")", "");
            documents = m_oDocumentMgr.getDocuments(fromChannel, filter);
        }

        return documents;
    }

    /**
     * 只保留ID列表中的整数值，用于拼接查询条件
     */
    private String toSafeIdList(String _sIds) {
        // Splits on commas, trims each token and keeps it only when it is an optional minus sign
        // followed by digits: " 12, abc,-3,4x" gives "12,-3".
        StringBuffer buff = new StringBuffer();
        String[] pIds = _sIds.split(",");
        for(int i = 0; i < pIds.length; i++){
            String sId = pIds[i].trim();
            if(sId.matches("-?\\d+")){
                if(buff.length() > 0){
                    buff.append(",");
                }
                buff.append(sId);
            }
        }
        // With no valid token the result is "0", so the list handed back is never empty.
        return buff.length() > 0 ? buff.toString() : "0";
    }
    
    /**
     * 文档转发处理方法
     * @param _methodContext
     * <ol>
     * 	 <li>ToChannelIds - 转发到的目标栏目ID列表，多个ID之间用逗号分隔 </li>
     * 	 <li>ObjectIds - 要转发的文档ID列表，多个文档用逗号分隔 </li>
     * 	 <li>FromChannelId - 文档所在的当前栏目ID </li>
     * 	 <li>TransmitType - 文档转发类型(1-复制;2-引用;3-镜像,默认为复制) </li>
     * </ol>
     */
	public Reports transmit(MethodContext _methodContext) throws Throwable {
		User loginUser = this.getLoginUser();

        // The ids are loaded for the login user without restriction to a source channel, unlike
        // getDocuments; ids that resolve to no document are reported by transmit as not found.
        Documents documents = Documents.findByIds(loginUser,
            _methodContext.getObjectIds());

        Channel fromChannel = null;
        int nFromChannelId = _methodContext.getValue("FromChannelId", 0);
        // Only a positive FromChannelId is resolved, and it must then exist; otherwise fromChannel
        // stays null and each document's own channel is used for the rights checks.
        if(nFromChannelId > 0){
	        fromChannel = findChannelById(nFromChannelId);
        }
        
        String sToChannelIds = _methodContext.getValue("ToChannelIds");
        Channels toChannels = Channels.findByIds(loginUser, sToChannelIds);

        //获取转发类型
        int nTransmitType = _methodContext.getValue("TransmitType", TRANSMIT_COPY);
        return transmit(loginUser, fromChannel, documents, toChannels, nTransmitType);
	}

    /**
     * 查询文档的扩展字段信息,用于对文档维护扩展字段表格进行初始化
     * @param _methodContext
     * <ol>
     * 	 <li>DocumentId - 文档ID</li>
     * </ol>
     */
    public ContentExtendValues queryExtendFields(MethodContext _methodContext) throws Throwable {
        User loginUser = this.getLoginUser();
        // DocumentId must name a document; a document that has no channel yields an empty value
        // set instead of an error.
        Document document = findDocumentById(_methodContext.getValue("DocumentId", 0));
        Channel channel = document.getChannel();
        if(channel == null){
            return new ContentExtendValues(loginUser);
        }

        //验证操作文档的权限
        validateRight(loginUser, channel, document, 34, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label42","获取扩展字段"));

        WCMFilter filter = new WCMFilter(_methodContext.getQueryFilter());
        // The extension fields come from the document's channel, narrowed by the request's query
        // filter.
        ContentExtFields extFields = m_oExtFieldMgr.getExtFields(channel, filter, false);
        
        // Rows are numbered from 1 by list position; a null field entry is skipped but still uses
        // up its number, so the row numbers can have gaps.
        ContentExtendValues extendValues = new ContentExtendValues(loginUser, extFields.size(), 1);
        int nSize = extFields.size();
        for(int i = 0; i < nSize; i++){
            ContentExtField extend = (ContentExtField)extFields.getAt(i);
            if(extend == null){
                continue;
            }
            // Each row carries the field's description and name and the document's current value,
            // read by that field name.
            extendValues.addElement(i+1, extend.getDesc(), extend.getName(), document.getPropertyAsString(extend.getName()));
        }

        return extendValues;

    }
    
    /**
     * 设置文档在栏目中置顶或撤销置顶
     * @param _methodContext
     * <ol>
     * 	 <li>ChannelId - 栏目ID</li>
     * 	 <li>Position - 插入位置，默认为0</li>
     * 	 <li>TopFlag - 置顶标志（1-指定时间;2-无时间限制;3-当前时间;默认为0，不大于0时撤销置顶）</li>
     * 	 <li>DocumentId - 置顶的文档ID(多个ID逗号分隔)</li>
     * 	 <li>TargetDocumentId 目标文档ID(多个ID逗号分隔)</li>
     * 	 <li>InvalidTime - 指定时间（TopFlag=1时使用）</li>
     * </ol>
     */
	public void setTopDocument(MethodContext _methodContext) throws Throwable {
        User loginUser = this.getLoginUser();
        // The channel must exist, or the call fails with code 200006 before any document is
        // loaded.
        Channel channel = findChannelById(_methodContext.getValue("ChannelId", 0));

        CMyDateTime dtValid = null;
        int nPosition = _methodContext.getValue("Position", 0);
        int nTopFlag = _methodContext.getValue("TopFlag", 0);
        String sDocumentIds = _methodContext.getValue("DocumentId");
        
        // DocumentId may hold several comma-separated ids; the topping loop works through them in
        // the order this list returns.
        Documents docs = Documents.findByIds(loginUser,sDocumentIds);

        String strTargetDocumentIds = _methodContext.getValue("TargetDocumentId");
        // A missing TargetDocumentId becomes "0", which gives every document a null target.
        strTargetDocumentIds = strTargetDocumentIds == null?"0":strTargetDocumentIds;
        String [] targetDocumentIds = strTargetDocumentIds.split(",");
        ArrayList targetDocumentList = new ArrayList();
        // Targets are matched to documents by position: with DocumentId "4,5,6" and
        // TargetDocumentId "9,0", document 4 targets 9, document 5 has none because 0 is not
        // positive, and document 6 has none because the list is shorter. A non-numeric entry fails
        // in Integer.parseInt.
        for (int i =0; i < docs.size(); i++){
        	Document targetDocument = null;
        	if (i < targetDocumentIds.length) {
        		int nTargetDocumentId = Integer.parseInt(targetDocumentIds[i]);
	        	if (nTargetDocumentId > 0) {
	        		targetDocument = findDocumentById(nTargetDocumentId);
	        	}
        	}
        	targetDocumentList.add(targetDocument);
        }

        for(int index=0; index<docs.size(); index++){
        	Document document = (Document)docs.getAt(index);

            // The channel right 62 is checked only when the document was created by someone else;
            // a creator can top or untop their own document without that check.
            if(!(document.getCrUser().equals(loginUser))){
                //验证操作文档的权限
            	validateRight(loginUser, channel, 62, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label43","置顶"));
            }
        	
        	// TopFlag 1 uses InvalidTime, defaulting to now; 2 sets no expiry; 3 uses the current
        	// time; zero or below removes the topping instead.
        	if(nTopFlag > 0){   //执行置顶操作
	            if(nTopFlag == 1){    //指定时间
	                dtValid = _methodContext.getValue("InvalidTime", new CMyDateTime());
	            }
	            else if(nTopFlag == 2){  //无时间限制
	                dtValid = null;                         //不设置有效时间
	            }
	            else if(nTopFlag == 3){
	                dtValid = new CMyDateTime();    //取当前时间
	            }
	
	            m_oDocumentMgr.setTopDocument(channel, document, (Document)targetDocumentList.get(index), nPosition, dtValid);
        	}
        	else{   //撤销置顶
        		m_oDocumentMgr.removeToppedDocument(channel, document);
        	}
        }
    }
    
    /**
     * 将文档复制到多个目标栏目
     * @param _loginUser 登录用户对象
     * @param _documents 需要复制的文档集合
     * @param _fromChannel 源栏目
     * @param _toChannels 复制到的目标栏目
     */
    private Reports copy(User _loginUser, Documents _documents, Channel _fromChannel,  Channels _toChannels) throws WCMException {
        String sDesc = "";
        if(_fromChannel != null){
            sDesc = CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label44","从栏目[{0}]复制文档"),
                new String[]{CMyString.filterForHTMLValue(_fromChannel.getDispDesc())});
        }
        Reports reports = new Reports(sDesc);

        //首先将不存在的文档删除
        _documents.setMaxBufferSize(_documents.size());
        // Missing documents and those the user cannot view with right 34 in the source channel are
        // removed from the back, which keeps the indexes of unvisited entries valid; the surviving
        // list is then shared by every target below.
        for(int i = _documents.size() - 1; i >= 0; i--){
            Document document = (Document)_documents.getAt(i);
            if(document == null){
                reports.addFailedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label45","复制失败:文档[ID=") + _documents.getIdAt(i) + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label34","]没有找到!"), null);
                _documents.removeAt(i, false);
            }
            else if(!hasRight(_loginUser, _fromChannel, document, 34)){
                reports.addFailedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label46","复制失败:没有权限浏览文档[") + document.getTitle() + "]!", null);
                _documents.removeAt(i, false);
            }
        }

        // When pruning leaves nothing, a success report says there was nothing to copy and no
        // target channel is touched.
        if(_documents.size() <= 0){
        	reports.addSucessedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label110","没有需要复制的文档。"));
        	return reports;
        }
        
        int nSize = _toChannels.size();
        for(int i = 0; i < nSize; i++){
            Channel toChannel = (Channel)_toChannels.getAt(i);
            if(toChannel == null){
                reports.addFailedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label47","复制失败:栏目[ID=") + _toChannels.getIdAt(i) + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label34","]没有找到!"), null);
            }
            else{
                // Each existing target gets its own nested Reports, which is added to this one; a
                // missing target gets a failed entry instead.
                reports.add(copy(_loginUser, _documents, _fromChannel, toChannel));
            }
        }
        return reports;
    }

    /**
    将指定的文档列表复制到目标栏目中
    @param toChannel 目标栏目对象
    * */
    private Reports copy(User _loginUser, Documents _documents, Channel _fromChannel, Channel toChannel) throws WCMException {
        String sDesc = null;
        if(_fromChannel != null){
            sDesc = CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label48","从栏目[{0}]向栏目[{1}]复制文档"),
                new String[]{_fromChannel.getDispDesc(), toChannel.getDispDesc()});
        }
        else{
            sDesc = CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label49","向栏目[{0}]复制文档"),
                new String[]{toChannel.getDispDesc()});
        }
        Reports reports = new Reports(sDesc);

        //检查添加权限
        if(!hasRight(_loginUser, toChannel, null, 31)){
            // Without right 31 on the target, one failed report with the user and channel in its
            // detail is returned and nothing is copied into this target.
            reports.addFailedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label105","复制文档失败!"), null).
                setRportDetail(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label52","用户[") + _loginUser.getName() + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label53","]没有权限在栏目[") + toChannel.getDispDesc() + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label54","]添加文档!"));
            return reports;
        }
        // Documents are copied from the end of the list toward the start, one manager call each.
        for(int i = _documents.size() - 1; i >= 0; i--){
            Document document = (Document)_documents.getAt(i);
            if(document != null){
                try{
                    // A null result is reported as an existing quote relation for the document in
                    // the target channel.
                    Document newDoc = m_oDocumentMgr.copyDocument(document, _fromChannel, toChannel);
                    if(newDoc == null){
                        reports.addFailedReport(document + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label55","在") + toChannel + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label56","下已存在引用关系!"), null);
                    }
                    else{
                        // Appendixes, relations and replies are copied only when a distinct
                        // document was created; a result carrying the source's id still gets a
                        // success report, without those extra copies.
                        if(newDoc.getId() != document.getId()){ //复制成功后才复制附件和相关信息
                            //复制相关信息
                            m_oAppendixMgr.copyAppendixes(document, newDoc);
                            m_oRelationMgr.copyRelations(document, newDoc);

                            //复制相关的文档回复
                            m_oDocReplyMgr.copyDocReplys(document, newDoc);
                        }
                        reports.addSucessedReport(CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label57","复制文档[{0}]成功!"), new String[]{document.getTitle()}));
                    }
                }catch(Throwable e){
                    // Any Throwable from one document becomes a failed report, so the remaining
                    // documents are still copied.
                    reports.addFailedReport(CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label36","复制文档[{0}]失败!"), new String[]{document.getTitle()}), e);
                }
            }
        }
        return reports;
    }
    
    /**
     * 复制全部文档
     * @param _methodContext
     * <ol>
     * 	 <li>FromChannelId - 源栏目ID</li>
     * 	 <li>ToChannelIds - 目标栏目ID列表</li>
     * </ol>
     */
    public Reports copyAll(MethodContext _methodContext) throws Throwable {
        User loginUser = this.getLoginUser();

        // The source channel must exist, and the user needs right 57 on it; administrators pass
        // that check outright.
        Channel fromChannel = findChannelById(_methodContext.getValue("FromChannelId", 0));

        //验证复制文档的权限
        validateRight(loginUser, fromChannel, 57, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label58","拷贝"));

        String sToChannelIds = _methodContext.getValue("ToChannelIds");
        Channels toChannels = Channels.findByIds(loginUser, sToChannelIds);

        //以源栏目作为查询的栏目
        _methodContext.setValue("ChannelId", fromChannel.getId());

        // query is reused with ChannelId forced to the source, so the request's filter, ItemCount,
        // FilterType and paging all shape which documents are copied; a positive SiteID in the
        // same request makes makeCurrChannelOrSite reject the call.
        Documents documents = (Documents)query(_methodContext);

        // Copying goes through the copy helpers rather than transmit, so appendixes, relations and
        // replies follow each newly created document.
        return copy(loginUser, documents, fromChannel, toChannels);
    }
    
    /**
     * 设置文档引用、镜像
     * @param _methodContext
     * <ol>
     * 	 <li>FromChannelId - 源栏目ID</li>
     * 	 <li>ToChannelIds - 目标栏目ID列表</li>
     * 	 <li>DocumentId - 文档ID</li>
     * 	 <li>QuoteType - 引用方式（mirror-镜像，其它为引用）</li>
     * 	 <li>DelChannelIds - 要取消引用/镜像的栏目ID列表</li>
     * </ol>
     */
    public Reports setQuote(MethodContext _methodContext) throws Throwable {
        User loginUser = this.getLoginUser();

        int nFromChannelId = _methodContext.getValue("FromChannelId", 0);
        // An unknown FromChannelId leaves fromChannel null; it is then used as it stands for the
        // view check and for mirrorTo.
        Channel fromChannel = Channel.findById(nFromChannelId);

        int nDocumentId = _methodContext.getValue("DocumentId", 0);
        Document document = findDocumentById(nDocumentId);

        // QuoteType is compared by calling equals on the value itself, so the parameter has to be
        // present; "mirror" selects mirroring and any other value selects quoting.
        String sQuoteType = _methodContext.getValue("QuoteType");	//引用方式（引用或镜像）

        String sDesc = I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label59","引用文档");
        Reports reports = new Reports(sDesc);

        if(document == null){
            reports.addFailedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label60","引用失败:文档[ID=") + nDocumentId + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label34","]没有找到!"), null);
            return reports;
        }
        else if(!hasRight(loginUser, fromChannel, document, 34)){ //查看权限是否有
            reports.addFailedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label61","引用失败:没有权限浏览文档[") + document.getTitle() + "]!", null);
            return reports;
        }

        String sToChannelIds = _methodContext.getValue("ToChannelIds");
        
        //取出要取消引用的栏目ID列表
        String sDelChannelIds = _methodContext.getValue("DelChannelIds");
        
        Channels toChannels = Channels.findByIds(loginUser, sToChannelIds);

        //收集目标栏目中已存在相应关系的栏目ID
        String sOldToChannelIds = null;
        int nSize = toChannels.size();
        for(int i = 0; i < nSize; i++){
            Channel toChannel = (Channel)toChannels.getAt(i);
            // Collects targets that already hold the other kind of link to this document: channels
            // with modal 2 when mirroring, channels with modal 3 otherwise; those links are
            // cleared below before the new one is made.
            ChnlDoc oldChnlDoc = m_oDocumentMgr.findChnlDoc(document, toChannel);

            if(oldChnlDoc != null){
                if(sQuoteType.equals("mirror")){
                    if(oldChnlDoc.getModal() == 2){
                        if(sOldToChannelIds == null){
                            sOldToChannelIds = CMyString.numberToStr(toChannel.getId());
                        }
                        else{
                            sOldToChannelIds = sOldToChannelIds + "," + CMyString.numberToStr(toChannel.getId());
                        }
                    }
                }
                else{
                    if(oldChnlDoc.getModal() == 3){
                        if(sOldToChannelIds == null){
                            sOldToChannelIds = CMyString.numberToStr(toChannel.getId());
                        }
                        else{
                            sOldToChannelIds = sOldToChannelIds + "," + CMyString.numberToStr(toChannel.getId());
                        }
                    }
                }
            }
        }

        // The collected ids are merged into DelChannelIds, replacing the "-1" default: mirroring
        // to "5,6" where channel 6 has a modal-2 link gives "6" when DelChannelIds is "-1", and
        // "7,6" when it is "7".
        if(sOldToChannelIds != null){
            if(sDelChannelIds == null || sDelChannelIds.equals(DEFAULT_DELCHANNELIDS)){
                sDelChannelIds = sOldToChannelIds;
            }
            else{
                sDelChannelIds = sDelChannelIds + "," +sOldToChannelIds;
            }
        }

        try{
            // With no DelChannelIds and no conflicting links, the document's existing mirrors or
            // quotes are removed for the ToChannelIds list itself before they are made again.
            if(sDelChannelIds == null){
                if(sQuoteType.equals("mirror")){
                    m_oDocumentMgr.deleteDocMirrors(document, sToChannelIds);
                }
                else{
                    m_oDocumentMgr.deleteDocQuotes(document, sToChannelIds);
                }
            }
            else if(!sDelChannelIds.equals(DEFAULT_DELCHANNELIDS) || !CMyString.isEmpty(sDelChannelIds)){
                m_oDocumentMgr.deleteDocQuotesInDelChnlIds(document, sDelChannelIds);
            }
        }
        catch(WCMException ex){
           // A failure while removing old links stops the call before any new link is made and
           // returns the report with that error.
           reports.addFailedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label62","删除不再使用的引用关系时发生错误！"), ex);
           return reports;
        }

        // The targets are looked up again after the deletions, and the new links are made from
        // this fresh list.
        toChannels = Channels.findByIds(loginUser, sToChannelIds);
        int nSize1 = toChannels.size();
        for(int i = 0; i < nSize1; i++){
            Channel toChannel = (Channel)toChannels.getAt(i);
            if(toChannel == null){
                reports.addFailedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label63","引用失败:栏目[ID=") + toChannels.getIdAt(i) + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label34","]没有找到!"), null);
            }
            else{
                sDesc = CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label64","在栏目[{0}]引用文档"), new String[]{toChannel.getDispDesc()});
                //非集群栏目需要检查添加权限
                if(!toChannel.isCluster() && !
                     hasRight(loginUser, toChannel, null, 31)){
                    // Cluster channels skip the add-right check; any other target needs right 31
                    // or is reported as failed and skipped.
                    reports.addFailedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label106","引用文档失败!"),  null).
                            setRportDetail(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label52","用户[") + loginUser.getName() + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label53","]没有权限在栏目[") + toChannel.getDispDesc() + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label54","]添加文档!"));
                }
                else{
                    try{
                        // Mirroring passes the source channel to the manager, while quoting uses
                        // the two-argument quoteTo without it.
                        if(sQuoteType.equals("mirror")){
                            m_oDocumentMgr.mirrorTo(document, fromChannel, toChannel);
                        }
                        else{
                            m_oDocumentMgr.quoteTo(document, toChannel);
                        }
                        reports.addSucessedReport(CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label107","引用文档[{0}]成功！"), new String[]{document.getTitle()}));
                    }catch(Throwable e){
                        reports.addFailedReport(CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label108","引用文档[{0}]失败！"), new String[]{document.getTitle()}), e);
                    }
                }
            }
        }

        return reports;
    }
    
    /**
     * 将文档引用到指定的栏目
     * @param _methodContext
     * <ol>
     * 	 <li>FromChannelId - 源栏目ID</li>
     * 	 <li>ObjectIds - 文档ID列表</li>
     * 	 <li>ToChannelIds - 目标栏目ID列表</li>
     * </ol>
     */
    public Reports quote(MethodContext _methodContext) throws Throwable {
        User loginUser = this.getLoginUser();

        int nFromChannelId = _methodContext.getValue("FromChannelId", 0);
        // An unknown FromChannelId leaves fromChannel null, and that null is used for the view
        // checks and passed to quoteTo.
        Channel fromChannel = Channel.findById(nFromChannelId);

        Documents documents = getDocuments(_methodContext);

        String sDesc = I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label59","引用文档");
        Reports reports = new Reports(sDesc);

        //首先将没有权限及不存在的文档删除
        int nSize = documents.size();
        // The same back-to-front pruning as move, keyed here on the view right 34 in the source
        // channel.
        for(int i = nSize - 1; i >= 0; i--){
            Document document = (Document)documents.getAt(i);
            if(document == null){
                reports.addFailedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label60","引用失败:文档[ID=") + documents.getIdAt(i) + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label34","]没有找到!"), null);
                documents.removeAt(i, false);
            }
            else if(!hasRight(loginUser, fromChannel, document, 34)){ //查看权限是否有
                reports.addFailedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label61","引用失败:没有权限浏览文档[") + document.getTitle() + "]!", null);
                documents.removeAt(i, false);
            }
        }
        String sToChannelIds = _methodContext.getValue("ToChannelIds");
        Channels toChannels = Channels.findByIds(loginUser, sToChannelIds);

        nSize = toChannels.size();
        for(int i = 0; i < nSize; i++){
            Channel toChannel = (Channel)toChannels.getAt(i);
            if(toChannel == null){
                reports.addFailedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label63","引用失败:栏目[ID=") + toChannels.getIdAt(i) + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label34","]没有找到!"), null);
            }
            else{
                // Each existing target contributes its own nested report; missing targets get a
                // failed entry and are skipped.
                reports.add(quote(loginUser, documents, fromChannel, toChannel));
            }
        }

        return reports;
    }

    /**
     * Builds one report per target channel: a single failure when right 31 is missing, otherwise
     * one success or failure per document, walking the list from the back.
     */
    private Reports quote(User _loginUser, Documents documents, Channel fromChannel, Channel toChannel) throws WCMException {
        String sDesc = CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label64","在栏目[{0}]引用文档"), new String[]{toChannel.getDispDesc()});
        Reports reports = new Reports(sDesc);

        //检查目标栏目的添加权限
        if(!hasRight(_loginUser, toChannel, null, 31)){
            reports.addFailedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label106","引用文档失败!"),  null).
                    setRportDetail(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label52","用户[") + _loginUser.getName() + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label53","]没有权限在栏目[") + toChannel.getDispDesc() + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label54","]添加文档!"));
        }
        else{
            for(int i = documents.size() - 1; i >= 0; i--){
                Document document = (Document)documents.getAt(i);
                if(document != null){
                    try{
                        // Uses the three-argument quoteTo with the source channel, unlike
                        // setQuote.
                        m_oDocumentMgr.quoteTo(document, fromChannel, toChannel);
                        reports.addSucessedReport(CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label107","引用文档[{0}]成功！"), new String[]{document.getTitle()}));
                    }catch(Throwable e){
                        reports.addFailedReport(CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label108","引用文档[{0}]失败！"), new String[]{document.getTitle()}), e);
                    }
                }
            }
        }
        return reports;
    }
    
    /**
     * 改变文档排序
     * @param _methodContext
     * <ol>
     * 	 <li>ChannelId - 栏目ID </li>
     * 	 <li>FromDocId - 当前要移动的文档ID </li>
     * 	 <li>ToDocId - 目标文档ID </li>
     * 	 <li>Position - 移动的位置，默认为1 </li>
     * </ol>
     */
    public void changeOrder(MethodContext _methodContext) throws Throwable {
        User loginUser = this.getLoginUser();
        // Both documents and the channel must exist; Position defaults to 1 and is passed to the
        // manager unchanged.
        Document fromDocument = findDocumentById(_methodContext.getValue("FromDocId", 0));
        Document toDocument = findDocumentById(_methodContext.getValue("ToDocId", 0));
        
        Channel channel = findChannelById(_methodContext.getValue("ChannelId", 0));
        int nPosition = _methodContext.getValue("Position", 1);

        //验证对该文档在栏目中改变顺序的权限
        if(!DocumentAuthServer.hasRight(loginUser, channel, fromDocument, 62)){
            // Two checks guard the reordering: right 62 on the document in this channel through
            // DocumentAuthServer, then right 62 on the channel itself through validateRight, which
            // administrators pass outright.
            throw new WCMException(1002,
                    CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label111","没有权限在当前栏目[{0}][ID=[{1}]下改变记录顺序！"), new Object[]{channel.toString(), new Integer(channel.getId())}));
        }

		//验证该用户是否有在栏目中改变文档顺序的权限
        validateRight(loginUser, channel, 62, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label68","改变文档顺序"));
        
        m_oDocumentMgr.moveDocumentInChannel(fromDocument, toDocument, channel, nPosition);
    }
    
    /**
     * 导出文档（至XML文档）
     * @param _methodContext
     * <ol>
     * 	 <li>ObjectIds - 要导出的文档ID列表，多个值之间用逗号分隔 </li>
     * 	 <li>ExportFields - 要导出的字段列表，多个字段之间用逗号分隔 </li>
     * 	 <li>ExportAppendix - 是否导出附件 </li>
     * </ol>
     */
    public String export(MethodContext _methodContext) throws Throwable {
        User loginUser = this.getLoginUser();

        Documents documents = Documents.findByIds(loginUser,
            _methodContext.getObjectIds());

        String sExportFields = _methodContext.getValue("ExportFields");
        boolean bExportAppendix = _methodContext.getValue("ExportAppendix", false);

        // A null channel is passed, so right 34 is judged per document without a channel context,
        // and one failing document aborts the whole export.
        validateRight(loginUser, null, documents, 34, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label69","导出文档"));

        DocumentExporter exporter = (DocumentExporter)DreamFactory.createObjectById("DocumentExporter");
        String sExportFile = exporter.export(documents, sExportFields, bExportAppendix);

        // The response is marked as HTML before the exporter's result string is returned.
        _methodContext.setContentTypeIsHTML();

        return sExportFile;
    }
    
    /**
     * 导入文档（从文件导入）
     * @param _methodContext
     * <ol>
     * 	 <li>ChannelId - 栏目ID </li>
     * 	 <li>ImportFile - 要导入的文件路径 </li>
     * 	 <li>ImportXSLFile - 转换文件 </li>
     * 	 <li>ImportByChnlName - 指定是否按栏目名称取得栏目 </li>
     * 	 <li>ImportToCurrChannel - 指定是否导入到当前栏目 </li>
     * 	 <li>IgnoreTitleSim - 指定是否忽略标题相同的文档 </li>
     * 	 <li>IsTrsServerFile - 是否是TRSServer文件 </li>
     * </ol>
     */
    public String importDocuments(MethodContext _methodContext) throws Throwable {
        User loginUser = this.getLoginUser();

        BaseChannel channelOrSite = makeCurrChannelOrSite(_methodContext);

        String sImportXMLFile = _methodContext.getValue("ImportFile");   //导入文件的路径
        String sImportXSLFile = _methodContext.getValue("ImportXSLFile");
        // ImportByChnlName, ImportToCurrChannel and IgnoreTitleSim default to true, and
        // IsTrsServerFile defaults to false; the TRS import path below does not take
        // ImportByChnlName.
        boolean bImportByChnlName = _methodContext.getValue("ImportByChnlName", true);
        boolean bImportToCurrChannel = _methodContext.getValue("ImportToCurrChannel", true);
        boolean bIgnoreTitleSim = _methodContext.getValue("IgnoreTitleSim", true);
        boolean zTrsFile = _methodContext.getValue("IsTrsServerFile", false);

        //验证导入文档的权限
        validateRight(loginUser, channelOrSite, 31, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label70","导入文档"));

        // At site level the importer is given a null channel on either path.
        DocumentImporter importer = (DocumentImporter)DreamFactory.createObjectById("DocumentImporter");

        if(zTrsFile){   //TRS文档转换
            Reports r = importer.importFromTRSFile(sImportXMLFile, 
                channelOrSite.isSite()? null : (Channel)channelOrSite, 
                sImportXSLFile, bIgnoreTitleSim, bImportToCurrChannel );
            // The importer's Reports are returned serialized by toJSONXML, the same on both paths.
            return r.toJSONXML();
        }
        else{
            Reports r = importer.importFromFile(sImportXMLFile,
	            channelOrSite.isSite()? null : (Channel)channelOrSite,
	            sImportXSLFile, bIgnoreTitleSim,bImportToCurrChannel,bImportByChnlName);
            return r.toJSONXML();
        }
    }
    
    /**
     * 查询文档相关文档
     * @param _methodContext
     * <ol>
     * 	 <li>DocumentId - 文档ID </li>
     * </ol>
     */
    public Relations queryRelations(MethodContext _methodContext) throws Throwable {
        User loginUser = getLoginUser();

        int nDocId = _methodContext.getValue("DocumentId", 0);
        Document document = findDocumentById(nDocId);
        WCMFilter extraFilter = new WCMFilter(_methodContext.getQueryFilter());

        int nFlowDocId = _methodContext.getValue("FlowDocId", 0);
        // Same rule as findById: a positive FlowDocId with a positive document id uses the
        // workflow view check, otherwise right 34 is checked with no channel.
        if(nFlowDocId > 0 && nDocId > 0){  //验证流程中的查看权限
            WCMProcessServiceHelper.validateWorkFlowRight(loginUser, document, nFlowDocId, -1, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label24","查看"));
        }
        else{
            //验证用户对文档的查看权限
            validateRight(loginUser, null, document, 34, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label71","获取相关文档信息"));
        }

        return m_oRelationMgr.getRelations(document, extraFilter);
    }
    
    /**
     * 通过DocumentId为文档设置相关文档
     * @param _methodContext
     * <ol>
     * 	 <li>DocId - 文档ID</li>
     * 	 <li>RelationsXML - 相关文档列表信息</li>
     * </ol>
     */
    public void saveRelation(MethodContext _methodContext) throws Throwable {
        User loginUser = this.getLoginUser();

        int nDocId = _methodContext.getValue("DocId", 0);
        Document document = findDocumentById(nDocId);

        int nFlowDocId = _methodContext.getValue("FlowDocId", 0);
        if(nFlowDocId > 0 && nDocId > 0){  //验证流程中的修改权限
            WCMProcessServiceHelper.validateWorkFlowRight(loginUser, document, nFlowDocId, 0, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label20","修改"));
        }
        else{
            //当不是文档创建者和管理员，需要验证对文档修改的权限
            if(!(loginUser.isAdministrator() ||
                loginUser.getName().equalsIgnoreCase(document.getCrUserName()))){
                // The creator, matched by user name ignoring case, and administrators skip the
                // check on the modify right 32.
                validateRight(loginUser, null, document, 32, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label72","设置相关文档"));
            }
        }

        // Parses RelationsXML into Relation objects; the parsed ids are handed to
        // deleteUnuseRelations for this document before the remaining relations are saved.
        XMLToCMSObj xmlToCMSObj = new XMLToCMSObj(loginUser, new Relation());
        
        xmlToCMSObj.parse(_methodContext.getValue("RelationsXML"));
        
        // This call runs before the try block, so the cancelUpdate in the finally block does not
        // cover it.
        m_oRelationMgr.deleteUnuseRelations(xmlToCMSObj.getObjectIds(), document);

        boolean bException = true;
        try{
            int nSize = xmlToCMSObj.getCMSObjs().length;
            for(int i = 0; i < nSize; i++){
                Relation relation = (Relation)xmlToCMSObj.getCMSObjs()[i];
                if(relation != null){
                	// New relations are bound to this document; an existing one whose serial
                	// number already equals its list position, such as the third entry with serial
                	// 3, has its update cancelled and is not saved.
                	if(relation.isAddMode()){
                		relation.setDocId(nDocId);
                	}
                	else{
                		if(i + 1 == relation.getSerialNo()){	//排序字段未改变
                        	//取消更新
                            relation.cancelUpdate(loginUser);
                            continue;
                		}
                	}
                    
                    // Each saved relation gets SERN equal to its 1-based position in the XML, so
                    // the order of the list becomes the stored order.
                    relation.setProperty("SERN", i + 1);
                    relation.save(loginUser);
                }
            }
            bException = false;
        }finally{
            // bException is cleared only after the whole loop; any throw leaves it true, and the
            // pending updates of the parsed objects are then cancelled.
            if(bException){
                xmlToCMSObj.cancelUpdate();
            }
        }
    }

    /**
     * 查询回收站
     * @param _methContext
     * <ol>
     * 	 <li>SiteID - 指定的目标站点ID，如果是在站点下,需要指定本属性或ChannelId属性 </li>
     * 	 <li>ChannelId - 指定的栏目ID，如果是在栏目下，需要指定本属性或SiteID属性 </li>
     * </ol>
     */
    public Documents queryRecycle(MethodContext _methContext) throws Throwable {
    	User loginUser = this.getLoginUser();

        //处理其余参数
        BaseChannel channelOrSite = makeCurrChannelOrSite(_methContext);

        //检查是否有浏览文档权限
        validateRight(loginUser, channelOrSite, 30, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label8","获取文档列表"));

        WCMFilter extraFilter = new WCMFilter(_methContext.getQueryFilter());
        // The recycle listing is guarded by right 30, the same as the live listing, and the
        // caller's query filter is passed through.
        return m_oDocumentMgr.getRecycleDocuments(channelOrSite, extraFilter);
    }

    /**
     * 从回收站恢复文档
     * @param _methodContext
     * <ol>
     * 	 <li>ObjectIds - 要恢复的文档ID列表，多个值之间用逗号分隔</li>
     * 	 <li>RestoreAll - 是否恢复全部文档 </li>
     * </ol>
     */
    public void restore(MethodContext _methodContext) throws Throwable {
        User loginUser = this.getLoginUser();

        BaseChannel channelOrSite = makeCurrChannelOrSite(_methodContext);

        // Restoring needs right 33, the same index delete checks.
        validateRight(loginUser, channelOrSite, 33, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label73","恢复回收站的文档"));

        boolean bRestoreAll = _methodContext.getValue("RestoreAll", false);
        Documents documents = null;
        // RestoreAll takes every recycled document of the site or channel with no filter;
        // otherwise the ObjectIds are loaded for the login user.
        if(bRestoreAll){
            documents = m_oDocumentMgr.getRecycleDocuments(channelOrSite, null);
        }
        else{
            documents = Documents.findByIds(loginUser,
                _methodContext.getObjectIds());
        }
        // At site level no target channel is given, so each document is restored with a null
        // channel.
        Channel	currChannel = channelOrSite.isSite()?null:(Channel)channelOrSite;	//目标栏目

        int nSize = documents.size();
        for(int i = 0; i < nSize; i++){
            Document document = (Document)documents.getAt(i);
            if(document != null){
                m_oDocumentMgr.restore(document, currChannel);
            }
        }
    }

    /**
     * 清空站点或栏目的回收站
     * @param _methodContext
     * <ol>
     * 	 <li>SiteID - 站点ID </li>
     * 	 <li>ChannelId - 栏目ID </li>
     * </ol>
     */
    public void clearRecycle(MethodContext _methodContext) throws Throwable {
    	User loginUser = this.getLoginUser();

        BaseChannel channelOrSite = makeCurrChannelOrSite(_methodContext);

        validateRight(loginUser, channelOrSite, 33, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label74","清空回收站的文档"));
        
        // Right 33 on the site or channel is checked once, and the manager then clears the recycle
        // bin there for the login user.
        m_oDocumentMgr.clearAll(loginUser,channelOrSite);
    }

	/**
     * 查询文档的附件列表信息,用于对文档维护附件表格进行初始化
     * @param _methodContext
     * <ol>
     * 	 <li>DocumentId - 文档ID </li>
     * 	 <li>AppendixType - 附件类型 </li>
     * </ol>
     */
    public Appendixes queryAppendixes(MethodContext _methodContext) throws Throwable {
        User loginUser = getLoginUser();
        // AppendixType defaults to 60 when the request does not give one.
        int nAppendixType = _methodContext.getValue("AppendixType", 60);

        int nDocId = _methodContext.getValue("DocumentId", 0);
        Document document = findDocumentById(nDocId);

        int nFlowDocId = _methodContext.getValue("FlowDocId", 0);
        if(nFlowDocId > 0 && nDocId > 0){  //验证流程中的查看权限
            WCMProcessServiceHelper.validateWorkFlowRight(loginUser, document, nFlowDocId, -1, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label24","查看"));
        }
        else{
            //验证用户对文档的查看权限
            validateRight(loginUser, null, document, 34, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label75","获取文档的附件信息"));
        }

        WCMFilter extraFilter = new WCMFilter(_methodContext.getQueryFilter());

        return m_oAppendixMgr.getAppendixes(document, nAppendixType, extraFilter);
    }
    
    /**
     * 通过DocumentId为文档设置附件
     * @param _methodContext
     * <ol>
     * 	 <li>DocId - 文档ID </li>
     *   <li>AppendixType - 附件类型 </li>
     * 	 <li>AppendixesXML - 附件列表信息 </li>
     * </ol>
     */
    public void saveAppendixes(MethodContext _methodContext) throws Throwable {
        User loginUser = getLoginUser();
        //附录类型
        int nAppendixType = _methodContext.getValue("AppendixType", 60);

        int nDocId = _methodContext.getValue("DocId", 0);
        Document document = findDocumentById(nDocId);

        // File manager used to map a stored appendix file name to its directory when validating
        // images.
        FilesMan filesMan = FilesMan.getFilesMan();

        int nFlowDocId = _methodContext.getValue("FlowDocId", 0);
        if(nFlowDocId > 0 && nDocId > 0){  //验证流程中的修改权限
            WCMProcessServiceHelper.validateWorkFlowRight(loginUser, document, nFlowDocId, 0, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label20","修改"));
        }
        else{
            //当不是文档创建者和管理员，需要验证对文档修改的权限
            if(!(loginUser.isAdministrator() ||
                loginUser.getName().equalsIgnoreCase(document.getCrUserName()))){
                validateRight(loginUser, null, document, 32, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label76","设置附件"));
            }
        }

        XMLToCMSObj xmlToCMSObj = new XMLToCMSObj(loginUser, new Appendix());
        xmlToCMSObj.parse(_methodContext.getValue("AppendixesXML"));

        // deleteUnuseAppendixes runs with the parsed ids and this type before the try block, so
        // the cancelUpdate in the finally block does not cover it.
        m_oAppendixMgr.deleteUnuseAppendixes(document, xmlToCMSObj.getObjectIds(), nAppendixType);
        
        boolean bException = true;
        boolean bAttachPic = false;	//是否含有图片附件
        try{
            int nSize = xmlToCMSObj.getCMSObjs().length;
            for(int i = 0; i < nSize; i++){
                Appendix appendix = (Appendix)xmlToCMSObj.getCMSObjs()[i];
                if(appendix != null){
                	// Serial numbers follow the 1-based XML order for new and existing appendixes
                	// alike.
                	appendix.setSerialNo(i + 1);
                    // New appendixes take the request's type as their flag and are bound to DocId;
                    // existing ones are edited and keep their own flag.
                    if(appendix.isAddMode()){
                        appendix.setFlag(nAppendixType);
                        appendix.setDocId(nDocId);
                        m_oAppendixMgr.addAppendix(document, appendix);
                    }
                    else{
                        m_oAppendixMgr.editAppendix(document, appendix);
                    }
                    
                    
                    //检查图片附件是否为有效图片
                    if(!bAttachPic && appendix.getFlag() == 20){
                    	// Once one flag-20 appendix has passed validation the check stops; an
                    	// invalid one leaves bAttachPic false, and the next flag-20 appendix is
                    	// tried.
                    	String sMinLimit = ConfigServer.getServer().getSysConfigValue("DOCPICAPPENDIX_VALID_MIN_LIMIT", "0,0");
                    	// DOCPICAPPENDIX_VALID_MIN_LIMIT holds two comma-separated integers, "0,0"
                    	// by default, passed to validImageFile as its two limits; the file path is
                    	// the mapped directory followed by the file name.
                    	int [] nMinLimit = CMyString.splitToInt(sMinLimit, ",");
                    	String sFileName = appendix.getFile();
                    	String sFilePath = filesMan.mapFilePath(sFileName, 0) + sFileName;
                    	boolean bValid = FileHelper.validImageFile(sFilePath, nMinLimit[0], nMinLimit[1]);
                    	
                    	bAttachPic = bValid;
                    }
                }
            }
            // bException is cleared before the picture flag is updated, so a failure in that
            // update does not cancel the appendix changes.
            bException = false;
            
            // Only appendix types 20 and 60 update the document's picture flag.
            if(nAppendixType == 20 ||
              nAppendixType == 60) {
                com.calbedor.components.wcm.content.WCMDocumentHelper.setAttachPicOfDocument(document, bAttachPic);
            }
        }
        finally{
            if(bException){
                xmlToCMSObj.cancelUpdate();
            }
        }
    }

    /**
	 * 单独为文档增加(更新)附件
	 * 
	 * @param _methodContext
	 *            <ol>
	 *            <li>DocId - 文档ID
	 *            <li>AppendixType - 附件类型
	 *            <li>AppendixesXML - 附件列表信息
	 *            </ol>
	 */
    public void addAppendixes(MethodContext _methodContext) throws Throwable {
        User loginUser = getLoginUser();
        //附录类型
        int nAppendixType = _methodContext.getValue("AppendixType", 60);

        int nDocId = _methodContext.getValue("DocId", 0);
        Document document = findDocumentById(nDocId);

        int nFlowDocId = _methodContext.getValue("FlowDocId", 0);
        if(nFlowDocId > 0 && nDocId > 0){  //验证流程中的修改权限
            WCMProcessServiceHelper.validateWorkFlowRight(loginUser, document, nFlowDocId, 0, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label20","修改"));
        }
        else{
            //当不是文档创建者和管理员，需要验证对文档修改的权限
            if(!(loginUser.isAdministrator() ||
                loginUser.getName().equalsIgnoreCase(document.getCrUserName()))){
                validateRight(loginUser, null, document, 32, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label76","设置附件"));
            }
        }

        // Unlike saveAppendixes, nothing is deleted here: the listed appendixes are added or
        // edited and every other appendix stays.
        XMLToCMSObj xmlToCMSObj = new XMLToCMSObj(loginUser, new Appendix());
        xmlToCMSObj.parse(_methodContext.getValue("AppendixesXML"));
        
        boolean bException = true;
        boolean bAttachPic = false;	//是否含有图片附件
        try{
            int nSize = xmlToCMSObj.getCMSObjs().length;
            for(int i = 0; i < nSize; i++){
                Appendix appendix = (Appendix)xmlToCMSObj.getCMSObjs()[i];
                if(appendix != null){
                	appendix.setSerialNo(i + 1);
                    if(appendix.isAddMode()){
                        appendix.setFlag(nAppendixType);
                        appendix.setDocId(nDocId);
                        m_oAppendixMgr.addAppendix(document, appendix);
                    }
                    else{
                        m_oAppendixMgr.editAppendix(document, appendix);
                    }
                    // Any flag-20 appendix in this request sets the picture flag, without the
                    // image validation that saveAppendixes performs.
                    if(appendix.getFlag() == 20){
                        bAttachPic = true;
                    }
                }
            }
            bException = false;
            if(nAppendixType == 20 ||
               nAppendixType == 60) {
            	// The flag is written on the document itself, so the document is first checked as
            	// editable and locked; the value reflects only the appendixes in this request.
            	document.validCanEditAndLock(loginUser);	//需要先判断文档是否可编辑并加锁
                document.setProperty("AttachPic", bAttachPic ? 1L : 0L);
            	document.save(loginUser);
            }
        }
        finally{
            if(bException){
                xmlToCMSObj.cancelUpdate();
            }
        }
    }
    
    /**
     * 改变一组文档的状态
     * @param _methodContext
     * <ol>
     * 	 <li>ObjectIds - 文档ID列表，多个ID值由逗号分隔</li>
     * 	 <li>StatusId - 文档的状态码</li>
     * </ol>
     */
    public void changeStatus(MethodContext _methodContext) throws Throwable{
        User loginUser = getLoginUser();

        BaseChannel channelOrSite = makeCurrChannelOrSite(_methodContext);
        Documents documents = Documents.findByIds(loginUser,
            _methodContext.getObjectIds());

        // StatusId must name a known status, otherwise code 1100; the right that is checked is the
        // one the status declares, on the site or channel.
        Status status = Status.findById(_methodContext.getValue("StatusId", 0));
        if(status == null){
            throw new WCMException(1100, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label77","指定的文档状态不存在！"));
        }

        int nRightIndex = status.getRightIndex();
        validateRight(loginUser, channelOrSite, nRightIndex, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label78","改变文档状态"));

        int nSize = documents.size();
        for(int i = 0; i < nSize; i++){
            Document document = (Document)documents.getAt(i);
            if(document != null){
                // The same channel choice as delete: the current channel, or at site level each
                // document's own channel.
                m_oDocumentMgr.changeStatus(document, channelOrSite.isSite()?document.getChannel():(Channel)channelOrSite, status.getId());
            }
        }
    }

    /**
    获取针对指定文档的操作列表
    @param _loginUser 登录用户对象
    @param _channelOrSite 指定的当前站点或栏目
    @param _nObjectId 指定的文档ID
    @return 有支持操作权限的可操作列表
    * */
    private PageOperators makeDocumentOpertators(User _loginUser, BaseChannel _channelOrSite, 
        int _nObjectId) throws WCMException {
        Document document = Document.findById(_nObjectId);
        if(document == null){
            throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label79","没有找到指定的文档[ID=") + _nObjectId + "]！");
        }

        // Loads the configured operators under the "document" key with the listed columns;
        // administrators receive them unfiltered.
        PageOperators operators =m_oCustomizeMgr.getPageOpertators(_loginUser, "document", new WCMFilter("", "", "", "RightIndex, OprName, OprDesc, OprType, OprKey, ISDISPLAY"));
        
        if(_loginUser.isAdministrator()){
            return operators;
        }
        
        for(int i = operators.size() - 1; i >= 0; i--){
            PageOperator operator = (PageOperator)operators.getAt(i);
            // Only operators with a negative right index are checked against the document, while
            // those with an index of zero or more stay without a check; walking from the end keeps
            // removeAt from shifting unvisited entries.
            if(operator != null && operator.getRightIndex() < 0 &&
                !DocumentAuthServer.hasRight(_loginUser, _channelOrSite, document, operator.getRightIndex())){    //没有权限则移除
                operators.removeAt(i, false);
            }
        }

        return operators;
    }
    
    /**
     * 获取针对指定文档的操作列表
     * @param _loginUser  登录用户对象
     * @param _channelOrSite 指定的当前站点或栏目 
     * @param _sObjectIds  指定的文档ID列表，多个ID值由逗号分隔
     * <br>注意：当操作列表的文档个数为一个时，调用makeDocumentOpertators(User _loginUser, BaseChannel _channelOrSite, int _nObjectId)
     * */
    private PageOperators makeDocumentsOpertators(User _loginUser, BaseChannel _channelOrSite, String _sObjectIds) throws WCMException {
        Documents documents = Documents.findByIds(_loginUser, _sObjectIds);
        if(documents.isEmpty()){
            throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label80","没有找到指定的文档[ObjectIds=") + _sObjectIds + "]！");
        }
        
        // A selection that resolves to one document gets the same operators as a request with that
        // single ObjectId.
        if(documents.size() == 1){
            return makeDocumentOpertators(_loginUser, _channelOrSite, documents.getIdAt(0));
        }

        // Several documents use the "documents" operator key and are checked as a group under the
        // same negative-index rule.
        PageOperators operators = m_oCustomizeMgr.getPageOpertators(_loginUser, "documents", new WCMFilter("", "", "", "RightIndex, OprName, OprDesc, OprType, OprKey, ISDISPLAY"));
        if(_loginUser.isAdministrator()){
            return operators;
        }

        for(int i = operators.size() - 1; i >= 0; i--){
            PageOperator operator = (PageOperator)operators.getAt(i);
            if(operator != null && operator.getRightIndex() < 0 &&
                !DocumentAuthServer.hasRight(_loginUser, _channelOrSite, documents, operator.getRightIndex())){    //没有权限则移除
                operators.removeAt(i, false);
            }
        }

        return operators;
    }
    
    /**
     * 添加过滤配置
     * @param _parent
     */
    private void addFilters(Element _parent){
        // Each row of FILTERS_DOCUMENTS_DEFAULT supplies Name, Type and IsDefault, in that order.
        Element filters = _parent.addElement("Filters");
        for(int i = 0; i < ServiceConstants.FILTERS_DOCUMENTS_DEFAULT.length; i++){
            filters.addElement("Filter").addAttribute("Name", ServiceConstants.FILTERS_DOCUMENTS_DEFAULT[i][0])
                .addAttribute("Type", ServiceConstants.FILTERS_DOCUMENTS_DEFAULT[i][1])
                .addAttribute("IsDefault", ServiceConstants.FILTERS_DOCUMENTS_DEFAULT[i][2]);
        }
    }

    /**
     * Writes the DEFAULT_FIELDS rows as Field elements, with Name, Desc and IsOrder taken from
     * columns 0, 1 and 2.
     */
    private void addFileds(Element _parent){
        Element filters = _parent.addElement("DisplayFields");
        for(int i = 0; i < DEFAULT_FIELDS.length; i++){
            filters.addElement("Field").addAttribute("Name", DEFAULT_FIELDS[i][0])
                .addAttribute("Desc", DEFAULT_FIELDS[i][1])
                .addAttribute("IsOrder", DEFAULT_FIELDS[i][2]);
        }
    }
    
    /**
     * Recurses through getHost until it reaches the site: channel Sports under channel Local under
     * site News gives "News>>Local>>Sports".
     */
    private String getFolderPath(BaseChannel _channelOrSite) throws WCMException {
        if(_channelOrSite.isSite()){
            return _channelOrSite.getDesc();
        }
        else{
            return getFolderPath(_channelOrSite.getHost()) + ">>" + _channelOrSite.getDesc();
        }
    }

    /**
     * Returns a filter whose where clause uses ? placeholders bound by position, or a null where
     * clause for type 0 and unknown types, which query then leaves out.
     */
    private WCMFilter makeFilterByType(User _loginUser, WebSite _currSite, int _nFilterType) throws Exception {
        WCMFilter filter = new WCMFilter();
        String sWhere = null;
        switch(_nFilterType){
            case 1:
                sWhere = "DocStatus=?";
                // Search values are bound by 0-based position, matching the placeholders in order.
                filter.addSearchValues(0, 1);
                break;
            case 2:     //可增量发布状态的文档
                IFolderPubStatusCacheMgr oCacheMgr = (IFolderPubStatusCacheMgr)DreamFactory.createObjectById("IFolderPubStatusCacheMgr");

                // The statuses that allow incremental publishing are looked up per site; when none
                // come back, a single -1 is bound so the IN list still has one placeholder.
                int [] pStatus = oCacheMgr.findStatusesCanDoIncreasePub(_currSite.getWCMType(), _currSite.getId());
                if(pStatus == null){
                    pStatus = new int[]{-1}; //没有可获取的状态
                }
                // One placeholder is built per status: {1, 10} gives "DocStatus in(?,?)" with
                // values 1 and 10; an empty array leaves the where clause null.
                for(int i = 0; i < pStatus.length; i++){
                    if(sWhere == null){
                        sWhere = "DocStatus in(?";
                    }
                    else{
                        sWhere += ",?";
                    }
                    filter.addSearchValues(i, pStatus[i]);
                }

                if(sWhere != null){
                    sWhere += ")";
                }
                break;
            case(3):
                sWhere = "DocStatus=?";
                filter.addSearchValues(0, 10);
                break;
            case 4:     //当前用户创建的文档
                sWhere = "CrUser=?";
                // Filters by the creator's user name.
                filter.addSearchValues(0, _loginUser.getName());
                break;
            case 5:
                // Cases 5 to 7 keep documents created on or after a point computed back from now
                // with dateAdd.
                sWhere = "CrTime>=?";
                filter.addSearchValues(0, CMyDateTime.now().dateAdd(3, -3));
                break;
            case 6:
                sWhere = "CrTime>=?";
                filter.addSearchValues(0, CMyDateTime.now().dateAdd(12, -1));
                break;
            case 7:
                sWhere = "CrTime>=?";
                filter.addSearchValues(0, CMyDateTime.now().dateAdd(2, -1));
                break;
            default:
                break;
        }
        filter.setWhere(sWhere);
        return filter;
    }
    
    /**
     * Most service methods read the login user through this helper; findById and the photo-thread
     * setup call ContextHelper directly.
     */
    private User getLoginUser()
    {
        return ContextHelper.getLoginUser();
    }
    
    /**
     * 根据ObjectId获取文档对象
     * @param _nDocId 指定的文档ID
     * @return Document的实例
     */
    private Document findDocumentById(int _nDocId) throws WCMException {
        // A missing document becomes code 200006 with a not-found message, so callers can use the
        // result without a null check.
        Document document = Document.findById(_nDocId);
        if(document == null){
            throw new WCMException(200006, I18NMessage.makeObjectNotFound(new String[]{String.valueOf(_nDocId),  WCMTypes.getLowerObjName(605)}));
        }
        return document;
    }
    
    /**
    根据ObjectId获取栏目对象
    @param _nObjectId 指定的栏目ID
    @return Channel的一个实例
    * */
    private Channel findChannelById(int _nObjectId) throws WCMException {
        Channel channel = Channel.findById(_nObjectId);

        if(channel == null){
            throw new WCMException(200006, I18NMessage.makeObjectNotFound(new String[]{String.valueOf(_nObjectId), WCMTypes.getLowerObjName(101)}));
        }
        return channel;
    }
    
    /**
    验证用户对多个文档是否有指定的权限，有权限，则不做任何处理，无权限，则抛出异常
    @param _loginUser 登录用户对象
    @param _oChannelOrSite 指定的站点或栏目对象
    @param _documents 指定的要操作的Document对象
    @param _nRightIndex 需要验证的权限码
    * */
    private void validateRight(User _loginUser, BaseChannel _oChannelOrSite, Documents _documents,
        int _nRightIndex, String _sOperDesc) throws WCMException {
        // Null entries, ids that resolved to no document, are skipped, and the first document
        // without the right throws, so checking stops there.
        int nSize = _documents.size();
        for(int i = 0; i < nSize; i++){
            Document document = (Document)_documents.getAt(i);
            if(document != null){
                validateRight(_loginUser, _oChannelOrSite, document, _nRightIndex, _sOperDesc);
            }
        }
    }

    /**
    从文档列表的当前页中移除没有指定权限的文档
    @param _loginUser 登录用户对象
    @param _oChannelOrSite 指定的站点或栏目对象
    @param _documents 指定的文档列表
    @param _nRightIndex 需要验证的权限码
    @param _methodContext 包含分页信息的上下文
    * */
    private void removeDocumentNotHasRight(User _loginUser, BaseChannel _oChannelOrSite, Documents _documents,
                                           int _nRightIndex, MethodContext _methodContext) throws WCMException {
        //分页获取内容
        int nPageSize = -1;
        int nPageIndex = 1;

        // PageSize and PageIndex from the request define the page; only documents on that page are
        // checked, and entries on other pages are left untouched.
        nPageSize = _methodContext.getPageSize();
        nPageIndex = _methodContext.getPageIndex();
        
        CPager currPager = new CPager(nPageSize);
        currPager.setCurrentPageIndex(nPageIndex);
        
        // The pager uses 1-based item numbers: with PageSize 20, PageIndex 2 and 45 documents,
        // items 21 to 40 are checked, at list indexes 20 to 39.
        currPager.setItemCount(_documents.size());
        
        //管理员的当前页数据过多时不再逐条验证
        int nDataCount = currPager.getLastItemIndex() - currPager.getFirstItemIndex() + 1;
        // For administrators, a page of more than 300 items is returned without per-document
        // checks.
        if(nDataCount > 300 && _loginUser.isAdministrator()){
        	return;
        }
        //采用从后向前遍历的方式，因为删除后面的不影响到前面的操作
        for(int i = currPager.getLastItemIndex(); i >= currPager.getFirstItemIndex(); i--){
        	//列表下标从0开始，分页记录号从1开始
            Document document = (Document)_documents.getAt(i-1);
            // Removing from the back keeps the item numbers of earlier entries valid; each removal
            // shortens the returned page.
            if(document != null && !hasRight(_loginUser, _oChannelOrSite, document, _nRightIndex)){
                _documents.removeAt(i - 1, false);
            }
        }
    }
    
    /**
    验证文档的权限
    @param _loginUser 登录用户对象
    @param _oChannelOrSite 指定的站点或栏目对象
    @param _document 指定的要操作的Document对象
    @param _nRightIndex 需要验证的权限码
    @param _sOperDesc 操作的定义字符串
    * */
    private void validateRight(User _loginUser, BaseChannel _oChannelOrSite, Document _document, int _nRightIndex, String _sOperDesc) throws WCMException {
        // The message names the user, the operation text and the document.
        if(!hasRight(_loginUser, _oChannelOrSite, _document, _nRightIndex)){
            throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label84","对不起，您[") + _loginUser.getName() + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label85","]没有权限") + _sOperDesc + ":" + _document + "！");
        }
    }
    
    /**
     * Passes straight through to DocumentAuthServer; callers pass a null document for
     * channel-level add checks such as right 31.
     */
    private boolean hasRight(User _loginUser, BaseChannel _oChannelOrSite, Document _document, int _nRightIndex) throws WCMException {
          return DocumentAuthServer.hasRight(_loginUser, _oChannelOrSite, _document, _nRightIndex);
    }

    /**
    验证用户是否在栏目具有一项权限
    @param _loginUser 登录用户对象
    @param _channelOrSite 操作所在的栏目或站点
    @param _nRightIndex 需要验证的权限索引
    @param _sOperDesc 操作的说明
    */
    private void validateRight(User _loginUser, BaseChannel _channelOrSite, int _nRightIndex, String _sOperDesc) throws WCMException {
        // Administrators pass every channel-level check without AuthServer being consulted.
        if(_loginUser.isAdministrator()){
            return;
        }
        if(!AuthServer.hasRight(_loginUser, _channelOrSite, _nRightIndex)){
            throw new WCMException(CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label84","对不起，您[{0}]没有权限在({1})上执行[{2}]操作！"), new String[]{_loginUser.getName(), _channelOrSite.toString(), _sOperDesc}));
        }
    }

    /**
    将指定的文档列表转发到目标栏目中
    @param _toChannels 目标栏目列表
    @param _nTransmitType 转发类型
    * */
    private Reports transmit(User _loginUser, Channel _fromChannel, Documents _fromDocuments,
        Channels _toChannels, int _nTransmitType) throws WCMException {
        String sTransmitDesc = makeTransmitDesc(_nTransmitType);
        String sOperDesc = null;
        // The report heading names the source channel when one is given.
        if(_fromChannel != null){
            sOperDesc = I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label89","在[") + _fromChannel +
                I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label90","]上") + sTransmitDesc + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label91","文档");
        }
        else{
            sOperDesc = sTransmitDesc + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label91","文档");
        }

        Reports reports = new Reports(sOperDesc);

        Channel fromChannel = _fromChannel;
        int nFromChannelId = 0;
        if(fromChannel != null){
        	nFromChannelId = fromChannel.getId();
        }

        //首先将没有权限的栏目和不存在栏目删除
        if(!_loginUser.isAdministrator()){
	        // Non-administrators first lose target channels that are missing or lack right 31,
	        // each with a failed report; administrators keep the full list, so missing targets are
	        // reported later, once per document.
	        for(int j = _toChannels.size() - 1; j >= 0; j--){
                Channel toChannel = (Channel)_toChannels.getAt(j);
	            if(toChannel == null){
	                reports.addFailedReport(sTransmitDesc + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label92","失败:栏目[ID=") + _toChannels.getIdAt(j) + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label34","]没有找到!"), null);
	                _toChannels.removeAt(j, false);
	            }
                else if(!AuthServer.hasRight(_loginUser, toChannel, 31)) {
	                reports.addFailedReport(sTransmitDesc + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label93","失败:没有权限在栏目下创建文档[") + toChannel + "].", null);
	                _toChannels.removeAt(j, false);
	            }
	        }
        }

        // Documents are processed from the end of the list; a missing one is reported and skipped.
        for(int i = _fromDocuments.size() - 1; i >= 0; i--){
	        Document document = (Document)_fromDocuments.getAt(i);
            if(document == null){
                reports.addFailedReport(sTransmitDesc + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label94","失败:文档[ID=") + _fromDocuments.getIdAt(i) + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label34","]没有找到!"), null);
            }
            else{
                Channel docChannel = null;
                // Rights are checked in the source channel when the document lives there,
                // otherwise in its own channel; with no source channel the compared id is 0.
                if(nFromChannelId == document.getChannelId()){
                    docChannel = fromChannel;
                }
                else{
                    docChannel = document.getChannel();
                }
                // A document the user cannot view is reported once and sent to no target.
                if(!hasRight(_loginUser, docChannel, document, 34)){ //查看权限是否有
                    reports.addFailedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label95","引用失败:没有权限浏览文档[Id=") + document.getId() + ",Title=" + document.getTitle() + "]!", null);
                }
                else{
                    int nChannelCount = _toChannels.size();
                    for(int j = 0; j < nChannelCount; j++){
                        Channel toChannel = (Channel)_toChannels.getAt(j);
                        if(toChannel == null){
                            reports.addFailedReport(sTransmitDesc + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label92","失败:栏目[ID=") + _toChannels.getIdAt(j) + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label34","]没有找到!"), null);
                        }
                        else{
                            // Each document and target pair is transmitted on its own and adds its
                            // own entry, so 3 documents and 2 targets produce up to 6 entries.
                            transmit(docChannel, document, toChannel, _nTransmitType, reports);
                        }
                    }
                }
            }
        }

        return reports;
    }

    /**
     * Maps 1, 2 and 3 to the localized words for copy, quote and mirror; any other value yields
     * null.
     */
    private String makeTransmitDesc(int _nTransmitType) {
        String sTransmitDesc = null;
        switch(_nTransmitType){
            case TRANSMIT_COPY:
                sTransmitDesc = I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label96","复制");
                break;
            case TRANSMIT_QUOTE:
                sTransmitDesc = I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label97","引用");
                break;
            case TRANSMIT_MIRROR:
                sTransmitDesc = I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label98","镜像");
                break;
        }
        return sTransmitDesc;
    }

    private void transmit(Channel _fromChannel, Document _fromDocument, Channel _toChannel,
        int _nTransmitType, Reports reports){
        String sTransmitDesc = makeTransmitDesc(_nTransmitType);
        //目标栏目为虚栏目时，按引用来描述
        if(_toChannel.isVirtual()){
            // A virtual target is described as a quote in the failure message, whatever type was
            // requested.
            sTransmitDesc = I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label97","引用");
        }

        try{
            // The factory picks the transmitor from the source document.
            IDocumentTransmitor transmitor = m_oDocumentTransmitorFactory.getTransmitor(_fromDocument);

            Report report = null;
            // An unknown type matches no case and adds no report.
            switch(_nTransmitType){
                case TRANSMIT_COPY:     //复制
                    report = transmitor.copy(_fromChannel, _fromDocument, _toChannel);
                    reports.addReport(report);
                    break;
                case TRANSMIT_QUOTE:    //引用
                    report = transmitor.quote(_fromChannel, _fromDocument, _toChannel);
                    reports.addReport(report);
                    break;
                case TRANSMIT_MIRROR:    //镜像
                    report = transmitor.mirror(_fromChannel, _fromDocument, _toChannel);
                    reports.addReport(report);
                    break;
            }
        }catch(Throwable e){
            // Any Throwable, including one from getTransmitor, becomes a failed report, so one
            // pair's failure does not stop the others.
            reports.addFailedReport(CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label100","{0}文档[{1}]到栏目[{2}]失败！"), new String[]{sTransmitDesc, _fromDocument.getTitle(), _toChannel.getDispDesc()}), e);
        }
    }
    
    /**
    * 将TRSServer上的记录保存为WCM文档
    * @param  _methodContext
    * ChannelId 栏目ID
    * ServerIds TRS服务器上的IR_SID 多个以逗号分隔
    * @throws Throwable
    */
    public void trsSaveToWCM(MethodContext _methodContext) throws Throwable {
    	User loginUser = this.getLoginUser();

    	String sServerIds = _methodContext.getValue("ServerIds");

        int nChannelId = _methodContext.getValue("ChannelId", 0);
        // The target channel must exist, otherwise the call fails with code 20.
        Channel currChannel = Channel.findById(nChannelId);
        if (currChannel == null) {
            throw new WCMException(20, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label104","目标栏目不存在！"));
        }

        Document document = new Document();

        //检查是否有修改文档权限
        int nRightIndex = 80;
        // Right 80 is checked with a new empty document in the target channel, the same index save
        // uses for its direct check.
        if(!hasRight(loginUser, currChannel, document, nRightIndex)){
            throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label21","您没有权限保存文档![ObjectId=") + _methodContext.getObjectId() + "]");
        }

        DatasFromTRSServer currServer = new DatasFromTRSServer();
        //设置过滤条件where
        currServer.setWhere("IR_SID=" + toSafeIdList(sServerIds == null ? "" : sServerIds));
        //设置查询字段select
        String sTrsSelect = "IR_SID,IR_URLTITLE,IR_URLTIME,IR_ABSTRACT,IR_KEYWORDS," +
                            "IR_AUTHORS,IR_CONTENT,IR_URLCONTENT";
        currServer.setSelect(sTrsSelect);

        //取出满足条件的数据
        ArrayList result = new ArrayList();
        // The request's PageIndex and PageSize page the TRS query; an empty result throws with the
        // requested ids in the message.
        result = (ArrayList) currServer.getDatasFromTRSServer(_methodContext.getPageIndex(), _methodContext.getPageSize());
        if(result.size()<=0){
            throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label50","未找到IR_SID为") + sServerIds + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label51","的TRSServer记录，请确认！"));
        }
        String sAbstract = "";
        String sContent = "";
        //遍历并保存为文档
        for(int k=0;k<result.size();k++){
            try{
                // Each row map becomes a new type-20 document in the channel: title, author and
                // keywords are copied, the abstract and URL content pass through transDisplay, and
                // that content fills both the text body and the HTML body.
                HashMap currMap = (HashMap)result.get(k);
                if (currMap!=null ) {
                    Document temp = new Document();
                    temp.setType(20);
                    temp.setChannel(currChannel);

                    sAbstract = CMyString.transDisplay((String)currMap.get("IR_ABSTRACT"));
                    sContent = CMyString.transDisplay((String)currMap.get("IR_URLCONTENT"));

                    temp.setTitle((String)currMap.get("IR_URLTITLE"));
                    temp.setAuthor((String)currMap.get("IR_AUTHORS"));
                    temp.setKeywords((String)currMap.get("IR_KEYWORDS"));
                    temp.setAbstract(sAbstract);
                    temp.setContent(sContent);
                    temp.setHtmlContent(sContent);

                    //保存文档
                    m_oDocumentMgr.save(temp);
                }
            }catch(Exception ex){
                // A failure on one record prints its stack trace and the loop goes on with the
                // next record, so the call returns normally even when every record fails.
                ex.printStackTrace();
            }
        }
    }
}
