/*
 * Exposes document operations to AJAX calls, covering listing, viewing, saving, deleting,
 * previewing, moving, copying, quoting, mirroring, ordering, importing and exporting, plus
 * relations, appendices and the recycle bin. Every public method takes a MethodContext and reads
 * its named parameters. It resolves the login user, often a site or channel through
 * makeCurrChannelOrSite, checks rights through the private hasRight and validateRight overloads,
 * then delegates to manager objects that the constructor creates through DreamFactory. Those
 * managers are instance fields shared by all calls on one instance. Bulk operations such as move,
 * copy, quote, setQuote and transmit do not stop at the first bad document or channel; they
 * collect success and failure entries in a Reports object and return it.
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
 * 功能：文档操作接口，包含对文档增删改查，以及文档之间的转化。
 */
public class DocumentServiceProvider implements IGlueServiceProvider {

    /**
     * Shared by all instances. query logs its elapsed time at info level on every call, save logs
     * its timings only when debug is enabled, and the background photo-linking thread logs its
     * failures here.
     */
    private static Logger logger = Logger.getLogger(DocumentServiceProvider.class);

    /**
     * Supplies the extension field definitions of a channel to queryExtendFields, which then reads
     * the matching property values from the document.
     */
    private ContentExtFieldMgr m_oExtFieldMgr = null;

    /**
     * 是否在查询结果中剔除当前用户没有权限查看的文档。
     */
    public static boolean SUPPORT_DEFINE_DOCUMENT_RIGHT = true;

    /**
     * Transmit type codes read from the TransmitType parameter, which defaults to this value in
     * copy and transmit. makeTransmitDesc and the per-channel transmit switch on these three
     * values; any other value matches no case, so no transmitor call is made and the description
     * is null.
     */
    private static final int TRANSMIT_COPY = 1;

    /**
     * Quote mode. Its label is also the one the per-channel transmit uses in failure messages when
     * the target channel is virtual.
     */
    private static final int TRANSMIT_QUOTE = 2;

    /**
     * Mirror mode, dispatched to the transmitor's mirror call.
     */
    private static final int TRANSMIT_MIRROR = 3;

    /**
     * In setQuote, a DelChannelIds value equal to this marker, or an absent one, lets the computed
     * list of conflicting channels replace it instead of being appended to it.
     */
    private static final String DEFAULT_DELCHANNELIDS = "-1";
    
    /**
     * Key file path under the application root, handed to PreviewURLSign when preview signs the
     * URL it returns.
     */
    public static final String KEY_PRIVATE_PREVIEW_ACCESS = 
    ConfigConstants.DIR_APPROOT + "private_platform_log.key";

    /**
     * Set once in the constructor; the per-channel transmit asks it for a transmitor per document,
     * so the copy, quote or mirror logic can differ by document.
     */
    private IDocumentTransmitorFactory m_oDocumentTransmitorFactory = null;

    /** 默认显示的文档属性字段[Key, 名称, 是否可以排序]。 */
    private static String[][] DEFAULT_FIELDS = {
            { "DocTitle",  I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label1","标题"), "true" },
            { "CrTime", I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label2","创建时间"), "true" },
            { "DocChannel",  I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label3","所属栏目"), "true" },
            { "CrUser",  I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label4","发稿人"), "true" },
            { "DocStatus", I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label5","状态"), "true" },
            { "DocType",  I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label6","类型"), "true" } };

    /** 拼装默认显示的文档属性的List源。*/
    private static StringBuffer DEFAULT_SELECT_FIELDS = new StringBuffer(10 +
            DEFAULT_FIELDS.length * 20);

    static {
    	//文档ID默认显示
        DEFAULT_SELECT_FIELDS.append("DocId");
        for (int i = 0; i < DEFAULT_FIELDS.length; i++) {
            DEFAULT_SELECT_FIELDS.append(",");
            DEFAULT_SELECT_FIELDS.append(DEFAULT_FIELDS[i][0]);
        }
    }

    /**
     * Looks up each manager by its registry ID; a registry entry of another type fails here with a
     * ClassCastException. Several fields are declared further down, but their null initializers
     * run before this body, so these assignments are kept.
     */
    public DocumentServiceProvider() {
        m_oDocumentMgr = (DocumentMgr) DreamFactory.createObjectById(
                "DocumentMgr");
        m_oRelationMgr = (RelationMgr) DreamFactory.createObjectById(
                "RelationMgr");
        m_oCustomizeMgr = (ICustomizeMgr) DreamFactory.createObjectById(
                "ICustomizeMgr");
        m_oAppendixMgr = (AppendixMgr) DreamFactory.createObjectById(
                "AppendixMgr");
        m_oExtFieldMgr = (ContentExtFieldMgr)DreamFactory.createObjectById(
                "ContentExtFieldMgr");
        m_oDocReplyMgr = (DocReplyMgr)DreamFactory.createObjectById(
        		"DocReplyMgr");
        //初始化转移操作接口工厂类
        IDocumentTransmitorFactory factory = (IDocumentTransmitorFactory)DreamFactory.createObjectById("IDocumentTransmitorFactory");
        this.m_oDocumentTransmitorFactory = factory;
    }

    /**
     * 删除当前站点或栏目中的文档。
     *
     *<pre>
     *入口参数：
     *SiteId[Int]：所属栏目的站点ID；ChannelId[Int]：所属栏目的栏目ID；
     *ObjectIds[Strings]：待删除文档的ID[可以有多个]；<br>
     *Drop[bool]：是否真正删除
     *
     *出口参数：
     *无<br> 
     *</pre>
     */
    public void delete(MethodContext context) throws Throwable {
        // 当前登录用户
        User loginUser = getLoginUser();
        // Throws unless exactly one of SiteID and ChannelId is positive and names a live object,
        // so a bad folder stops the call before any document is touched.
        BaseChannel oCurrChannelOrSite = makeCurrChannelOrSite(context);

        // Defaults to false when absent and is passed unchanged to DocumentMgr.delete for every
        // document.
        boolean bly_Drop = context.getValue("Drop", false);

        // 删除文档需要多个Id
        Documents docs = Documents.findByIds(loginUser, context.getObjectIds());
        // Right 33 is checked for every non-null document before the loop, so one document the
        // user may not delete aborts the whole batch with nothing deleted.
        validateRight(loginUser, oCurrChannelOrSite, docs, 33,
                I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label7","删除"));

        int nCount = docs.size();
        for (int i = 0; i < nCount; i++) {
            Document oDoc = (Document) docs.getAt(i);
            // IDs that matched no document come back as null entries and are skipped without a
            // report.
            if (oDoc != null) {
                Channel oDocChnl = null, oChnl = null;
                // With a channel folder every document is deleted relative to that channel; with a
                // site folder each document is deleted from its own channel.
                if (!oCurrChannelOrSite.isSite()) {
                    oChnl = (Channel)oCurrChannelOrSite;
                    oDocChnl = oChnl;
                } else {
                    oDocChnl = oDoc.getChannel();
                }
                m_oDocumentMgr.delete(oDoc, oDocChnl, bly_Drop);
            }
        }
    }

    /**
     * Like every instance field, initialized to null before the constructor body assigns it,
     * although declared after the constructor.
     */
    private DocumentMgr m_oDocumentMgr = null;
    /**
     * Used for reading relations, saving them, and carrying them over to copied documents.
     */
    private RelationMgr m_oRelationMgr = null;
    /**
     * Supplies the configured page operator lists that getOperators filters by right.
     */
    private ICustomizeMgr m_oCustomizeMgr = null;
    /**
     * Used to list, add and edit appendices and to carry them over to copied documents.
     */
    private AppendixMgr m_oAppendixMgr = null;
    //评论管理类
    private DocReplyMgr m_oDocReplyMgr = null;

    /**
     * 获取当前站点或栏目中的文档列表
     *<pre>
     *入口参数：
     *SiteId[Int]：所属栏目的站点ID；
     *ChannelId[Int]：所属栏目的栏目ID；
     *QueryFilter[String]：查询过滤器，其格式为：
     * "&lt;Filter Where='文档名称 Like ?' SearchValues='参数值 1S数值参数值2'/&gt;" <br>
     *ItemCount[Int]：最多取回的文档数<br>
     *FilterType[Int]：文档过滤类型<br>
     *PageIndex[Int]：指定取回的文档列表的页码<br>
     *PageSize[Int]：指定每页的文档数。<br>
     *
     *出口参数：
     *若取得成功返回文档列表（Documents）；否则，抛出异常。
     *</pre>
     */
    public Object query(MethodContext context) throws Throwable {
        // Runs on every call regardless of log level; the elapsed milliseconds are logged at info
        // level just before returning.
        DebugTimer timer = new DebugTimer();
        timer.start();
        User oLoginUser = getLoginUser();
        BaseChannel oCurrChannelOrSite = makeCurrChannelOrSite(context);

        // Folder-level right 30; this overload returns at once for administrators and otherwise
        // asks AuthServer.
        validateRight(oLoginUser, oCurrChannelOrSite, 30,
              I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label8","获取文档列表"));

        //数据库查询
        WCMFilter oFilter = new WCMFilter(context.getQueryFilter());
        // 先设置最大上限值,以便以后可以控制查询的条数
        int nItemCount = context.getValue("ItemCount", 0);
        // ItemCount of zero or less leaves the row count uncapped; 50 caps the query at 50 rows.
        if (nItemCount > 0) {
            oFilter.setMaxRowNumber(nItemCount);
        }

        //按文档过滤类型设置查询条件
        int filterType = context.getValue("FilterType", 0);
        // FilterType 0 keeps the client's QueryFilter as sent. Any other value asks
        // makeFilterByType for a condition; when it has a non-empty where, that where and its
        // search values replace the client's entirely rather than being combined. Types with no
        // condition, such as unknown codes, leave the client filter untouched.
        if (filterType != 0) {
            WCMFilter oFilterType = makeFilterByType(oLoginUser,
                    oCurrChannelOrSite.getSite(), filterType);
            if (oFilterType != null) {
                if ((oFilterType.getWhere() != null) &&
                        (oFilterType.getWhere().length() > 0)) {
                    oFilter.setWhere(oFilterType.getWhere());
                    oFilter.setSearchValues(oFilterType.getSearchValues());
                }
            }
        }

        // Fetches within the resolved site or channel, using the possibly replaced filter and row
        // cap.
        Documents docs = m_oDocumentMgr.getDocuments(oCurrChannelOrSite,
                oFilter);
        // Only the rows of the requested page are checked and removed, so the returned list can
        // hold fewer items than PageSize.
        if (SUPPORT_DEFINE_DOCUMENT_RIGHT) {//判断创建的documents中是否剔除不可见文档
            removeDocumentNotHasRight(oLoginUser, oCurrChannelOrSite, docs,
                    30, context);
        }
        timer.stop();
        logger.info("use[" + timer.getTime() + "]ms");
        return docs;
    }

    /**
     * Resolves the folder from SiteID and ChannelId, exactly one of which must be positive: (0, 0)
     * and (3, 7) both throw, (3, 0) gives site 3 and (0, 7) gives channel 7. A missing object or
     * one with negative status throws code 200006, so the result is never null. A resolved channel
     * is also cached in the context under CurrChannel for later steps of the same call; a site is
     * not.
     */
    private BaseChannel makeCurrChannelOrSite(MethodContext context) throws
            WCMException {
        BaseChannel oCurrChannelOrSite;
        int siteId = context.getValue("SiteID", 0);
        int channelId = context.getValue("ChannelId", 0);
        // Both IDs zero or negative: nothing to resolve.
        if ((siteId <= 0) && (channelId <= 0)) {
            throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label9","指定的参数有误！无效的站点ID[") + siteId +
                                   I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label10","]或栏目ID[") + channelId +
                                   "]!");
        } else if ((siteId > 0) && (channelId > 0)) {
            throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label11","指定的参数有误！同时指定了站点ID[") + siteId +
                                   I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label12","]和栏目ID[") + channelId +
                                   "]!");
        }
        oCurrChannelOrSite = null;
        // Only one branch can run, since the checks above leave exactly one positive ID.
        if (siteId > 0) {//站点ID
        	//获取站点信息
            oCurrChannelOrSite = WebSite.findById(siteId);
            //站点不存在或站点已经被删除
            if ((oCurrChannelOrSite == null) ||
                (oCurrChannelOrSite.getStatus() < 0)) {
                throw new WCMException(200006,
                                       I18NMessage.makeObjectNotFound(new String[] {String.valueOf(siteId),
                                                                                    WCMTypes.getLowerObjName(WebSite.OBJ_TYPE)}));
            }
        }
        if (channelId > 0) {//栏目ID
            oCurrChannelOrSite = Channel.findById(channelId);
            if ((oCurrChannelOrSite == null) ||
                (oCurrChannelOrSite.getStatus() < 0)) {
                throw new WCMException(200006,
                                       I18NMessage.makeObjectNotFound(new String[] {String.valueOf(channelId),
                                                                                    WCMTypes.getLowerObjName(Channel.OBJ_TYPE)}));
            }
            // Only channels are cached; site requests leave CurrChannel unset.
            context.putContextCacheData("CurrChannel", oCurrChannelOrSite);
        }
        return oCurrChannelOrSite;
    }

    /**
     * 文档预览
     *<pre>
     *入口参数：
     *SiteId[int]：当前所在站点ID；<br>
     *ChannelId[int]：当前所在栏目ID；<br>
     *ObjectId[int]：文档ID<br>
     *FlowDocId：流程文档ID，为0，为在表单列表中直接预览文档，需要检查预览文档权限，不为0，为从流程文档中预览文档，需要检查工作流文档的当前操作<br>
     *TemplateId[int]：预览使用的模板ID<br>
     *
     *
     *出口参数：
     *发布后的路径<br>
     *</pre>
     *@return 文档的预览HTML路径
     */
    public String preview(MethodContext context) throws Throwable {
        // Preview works on a transient document built from the request, so edits can be seen
        // before they are saved.
        User oLoginUser = getLoginUser();
        BaseChannel oCurrChannelOrSite = makeCurrChannelOrSite(context);


        Document oDoc = null;

        // Fills a new, unsaved Document from the request values, skipping the ChannelId, SiteId
        // and ObjectId keys, which are handled separately below.
        oDoc = (Document) WCMAJAXServiceHelper.setWCMObjectProperties(
                oLoginUser, context, new Document(),
                new String[] {"ChannelId", "SiteId", "ObjectId"});

        // Copies the submitted HTML body into the publish HTML, which is what the publishing
        // preview renders.
        oDoc.setPubHtmlContent(oDoc.getHtmlContent());

        // The transient object has no creation data, so the current time and the login user's name
        // stand in.
        oDoc.setProperty("CRTIME", CMyDateTime.now());
        oDoc.setProperty("CRUSER", oLoginUser.getName());

        // For every type except 20 the publish HTML is then overwritten with DocContent; type 20
        // keeps the HTML copied above.
        if (oDoc.getType() != 20) {
            oDoc.setProperty("DOCPUBHTMLCON", oDoc.getProperty("DocContent"));
        }

        // preview文档
        String[] pageUrls = new String[1];
        // Only the first entry of the file URL array is returned; pageUrls is handed to the
        // publish server as is.
        pageUrls[0] = null;
        String[] aFileUrls = new String[1];
        // Only channels can be previewed; a site request reaches the else branch and throws code
        // 200006.
        if (oCurrChannelOrSite instanceof Channel) {
            oDoc.setChannel((Channel)oCurrChannelOrSite);
            
            // A positive FlowDocId means the preview comes from a workflow document, so the
            // workflow right check runs with operation -1 instead of the document right check.
            int wfDocId = context.getValue("FlowDocId", 0);
            
        	if (wfDocId > 0) {
        		WCMProcessServiceHelper.validateWorkFlowRight(oLoginUser, oDoc, wfDocId, -1,
        				I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label15","预览"));
        	} else {
        		// Passes when the user holds right 38 on the stored document with this ObjectId,
        		// or when the request is a new document and right 38 is one that an owner holds.
        		// Otherwise code 1002 is thrown.
        		if (!DocumentAuthServer.hasRight(oLoginUser, oCurrChannelOrSite,
        				Document.findById(context.getObjectId()), 38) 
        	      && !(oDoc.isAddMode() && DocumentAuthServer.isRightIndexOwnerHas(38))) {
        			throw new WCMException(1002,
        					I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label16","您没有权限预览") + oCurrChannelOrSite +
        					I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label17","中的文档"));
        		}
        	}

            int documentId = context.getObjectId();
            // Unsaved documents get the negated user ID, e.g. user 15 previews as document -15, so
            // unsaved previews of different users get distinct IDs.
            if(documentId == 0){
                documentId = -oLoginUser.getId();
            }
            oDoc.setId(documentId);
            // 1、创建待发布的文档对象
            IPublishContent oContent = (IPublishContent)(
                    PublishElementFactory.makeElementFrom(oDoc));
            // Wraps the channel as the publish folder so the preview output is placed relative to
            // that channel.
            oContent.setFolder((IPublishFolder)PublishElementFactory.
                               makeElementFrom(oCurrChannelOrSite));

            // 2、获取模板设置界面上传入的模板ID
            int nTemplateId = context.getValue("TemplateId", 0);
            // TemplateId defaults to 0 and the lookup result is passed on as found. The file URL
            // is then handed, together with the key file path, to PreviewURLSign before its first
            // entry is wrapped in a CDATA result element.
            Template oTemplate = Template.findById(nTemplateId);

            // 3、调用发布服务的预览方法，传入待预览的文档对象和模板对象
            aFileUrls[0] = PublishServer.getInstance().
                    previewContent(oContent,
                                   pageUrls, oTemplate);

            //预览路径加签
            PreviewURLSign.getUniqueSignedStrs(aFileUrls, KEY_PRIVATE_PREVIEW_ACCESS);
            // 4、返回预览的路径
            return "<result><![CDATA[" + aFileUrls[0] + "]]></result>";
        } else {
            // Reached for site folders, after the document has been built but before any right
            // check.
            throw new WCMException(200006,
            		I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label18","没有传入栏目ID!"));
        }
    }

    /**
     * 在当前站点或栏目中保存文档。
     *<pre>
     *入口参数：
     *SiteId[Int]：所属栏目的站点ID；<br>
     *ChannelId[Int]：所属栏目的栏目ID；<br>
     *ObjectId[Int]：文档ID，为0表示新增文档；<br>
     *FlowDocId[Int]：所属流程文档ID；<br>
     *Data[String]：文档的数据，XML格式描述。XML格式如下：<br>
     *
     * <Document DocId="13" DocTitle="主题" .../>
     * DocId增加文档为0，编辑文档为源文档的ID；xml其它节点的格式参见参数说明中文档的属性说明<br>
     *
     *出口参数：
     *返回保存的文档ID
     *</pre>
     */
    public int save(MethodContext context) throws Throwable {
        // The timers are created on every call but only started and read when debug logging is on,
        // and the same check guards every timing log line.
        DebugTimer saveTimer = new DebugTimer();
        DebugTimer initTimer = new DebugTimer();
        if (logger.isDebugEnabled()) {
            saveTimer.start();
            initTimer.start();
            logger.info("Document.save...");
        }
        // 当前登录用户
        User oLoginUser = getLoginUser();
        BaseChannel oCurrChannelOrSite = makeCurrChannelOrSite(context);

        Document oDoc = null; // 保存文档对象
        // ObjectId 0 means a new document; any other ID must load, or the call throws before any
        // right check.
        int nDocId = context.getObjectId();
        if (nDocId == 0) { // 增加文档
            oDoc = new Document();
        } else { // 编辑文档
            oDoc = Document.findById(nDocId);
            if (oDoc == null) {
                throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label19","指定的文档不存在![ObjectId=") + context.getObjectId() +
                                       "]");
            }
        }
        // 判断权限
        int nFlowDocId = context.getValue("FlowDocId", 0);
        // A workflow check with operation 0 runs only when both FlowDocId and ObjectId are
        // positive. New documents, and edits without a flow, need document right 80 in the folder.
        if ((nFlowDocId > 0) && (nDocId > 0)) {
            //从流程中编辑文档时，需要检查当前的流程节点中文档的修改权限
            WCMProcessServiceHelper.validateWorkFlowRight(oLoginUser, oDoc,
                    nFlowDocId, 0,
                    I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label20","修改"));
        } else if (!hasRight(oLoginUser, oCurrChannelOrSite, oDoc,
                             80)) {
            throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label21","您没有权限保存文档![ObjectId=") + context.getObjectId() +
                                   "]");
        }

        // Applies the request values to the document, skipping the listed keys. ChannelId is among
        // them, which is why new documents get their channel set explicitly below.
        oDoc = (Document) WCMAJAXServiceHelper.setWCMObjectProperties(
                oLoginUser, context, oDoc,
                new String[] {"ChannelId", "SiteId", "ObjectId", "FLOWDOCID","FieldNamesNotTrim"});
        // Only new documents take the channel from the request; existing ones keep their stored
        // channel.
        if (oDoc.isAddMode()) {

            oDoc.setChannel(context.getValue("ChannelId", 0));
        }
        if (logger.isDebugEnabled()) {
            initTimer.stop();
            logger.info("init[" + oDoc + "] use [" + initTimer.getTime() +
                        "]ms!");
        }

        // For an existing document whose DocStatus changed, the status path runs instead of the
        // general save: changeStatus on the folder channel, or on the document's own channel when
        // the folder is a site, then the document is unlocked.
        if (!oDoc.isAddMode() && oDoc.isChangeProperty("DocStatus")) {
            // 修改文档状态
            m_oDocumentMgr.changeStatus(oDoc, oCurrChannelOrSite.isSite() ? oDoc.getChannel() : (Channel)oCurrChannelOrSite,
            		oDoc.getNewPropertyAsInt("DocStatus", 1));
            //解锁文档。
            oDoc.unlock();
            
            //状态由1028变为1时，保存新修改的属性。
            int oldStatus = oDoc.getPropertyAsInt("DocStatus", 0);
            int newStatus = oDoc.getNewPropertyAsInt("DocStatus", 0);
            // The explicit save runs only for the transition from status 1028 to 1; any other
            // status change ends after changeStatus and unlock.
            if(oldStatus == 1028 && newStatus == 1){
                m_oDocumentMgr.save(oDoc);
            }
        } else {
            // General path for new documents and for edits that did not change DocStatus.
            DebugTimer mgrSaveTimer = new DebugTimer();
            if (logger.isDebugEnabled()) {
                mgrSaveTimer.start();
                logger.info("DocumentMgr" + ".save...");
            }
            m_oDocumentMgr.save(oDoc);
            if (logger.isDebugEnabled()) {
                mgrSaveTimer.stop();
                logger.info("DocumentMgr" + ".save[" + oDoc + "] use [" +
                            mgrSaveTimer.getTime() + "]ms!");
            }
        }

        if (logger.isDebugEnabled()) {
            saveTimer.stop();
            logger.info("save[" + oDoc + "] use [" + saveTimer.getTime() +
                        "]ms!");
        }

        // 未要求直接发布，或系统配置要求发布需经流程时，将文档投入流转
        try {
            // The flow starts when DirectlyPublish is exactly "0", or when PUBLISHED_NEED_FLOW,
            // which defaults to "true", equals "true" ignoring case. A DirectlyPublish of "1" with
            // the config set to "false" skips the flow; a missing DirectlyPublish leaves the
            // config alone to decide.
            if ("0".equals(context.getValue("DirectlyPublish")) || "true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("PUBLISHED_NEED_FLOW","true"))) {
                WCMProcessServiceHelper.startDocumentInFlow(oLoginUser, oDoc,
                        context);
            }
        } catch (Throwable flowError) {
            // The document is already saved when the flow start fails; the error is wrapped with
            // code 17080 and a message saying so. Because it is thrown here, the photo-linking
            // step after the flow block does not run.
            ServiceInvocationException exWrapper = new ServiceInvocationException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label22","文档[") +
                    oDoc.getTitle() + "-" +
                    oDoc.getId() + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label23","]已经保存成功，但因您的工作流设置有误，将其投入流转失败！请联系管理员检查工作流，修正后将文档重新投入流转！"), flowError);
            exWrapper.setErrorCode("17080");
            throw exWrapper;
        }
        //如果保存的文档为组图时，关联图片库图片与文档的关系。
        processQutedPhotoIfNeed(oDoc);

        // Returns the ID read after the save, so a new document returns the ID the save gave it.
        return oDoc.getId();
    }

    /**
     * 针对组图文档引用图片库的图片时，对图片库图片和文档的关系进行处理
     * 所有组图文档内容经过该处理将会清除原有关系，对选中的图片库图片创建关系
     */
    private void processQutedPhotoIfNeed(Document doc) {
    	//只针对组图处理
    	if (doc.getType() != 20) {
    		// Only type 20 documents are linked to photo library images; every other type returns
    		// without starting a thread.
    		return;
    	}
    	// Final copies for the anonymous thread. The login user is read on the calling thread and
    	// handed to initContext inside the worker.
    	final Document d = doc;
    	final Logger tl = logger;
    	final User currUser = ContextHelper.getLoginUser();
    	// Runs in a background thread, so save returns before linking finishes and linking
    	// failures never reach the caller.
    	new Thread() {
			public void run() {
				ContextHelper.initContext(currUser);
				//取出文档中所有组图内来自图片库的图片元素，并记录其图片文档ID
				String content = d.getHtmlContent();
		    	// Scans every img element of the HTML body and keeps the photodocid of those
		    	// marked fromphoto="1". The set removes duplicates: two images of photo 8 and one
		    	// of photo 9 give {8, 9}.
		    	HtmlElementFinder eFinder = new HtmlElementFinder(content);
		    	HtmlElement imgElement = null;
		    	Set photoIdSet = new HashSet(5, 0.2f);
		    	while ((imgElement = eFinder.findNextElement("img")) != null) {
		    		String fromPhotoLibFlag = imgElement.getAttributeValue("fromphoto");
		    		if ("1".equals(fromPhotoLibFlag)) {
		    			photoIdSet.add(imgElement.getAttributeValue("photodocid"));
		    		}
		    	}
		    	IImageLibService imgLibService = (IImageLibService)DreamFactory.createObjectById("IImageLibService");
		    	// No library images left in the body: the document's existing links are cleared, a
		    	// WCMException during that is ignored, and the thread ends.
		    	if (photoIdSet.isEmpty()) {
		    		try {
						imgLibService.clearQuotedImages(d.getId());
					} catch (WCMException e) {
						//清除失败时忽略
					}
		    		return;
		    	}
		    	//拼写图片文档ID为一个字符串
		    	try {
					// Joins the IDs with a leading comma and drops the first character, so {8, 9}
					// becomes ",8,9" and then "8,9". The order follows HashSet iteration, not the
					// order of the images in the body.
					StringBuffer sb = new StringBuffer(64);
					for (Iterator it = photoIdSet.iterator(); it.hasNext();) {
						sb.append(",");
						sb.append(it.next());
					}
					imgLibService.quoteImages(d.getId(), sb.substring(1));
				} catch (Exception e) {
					// Any failure while recording links is only logged; the saved document is not
					// affected.
					tl.error("fail to record photolib quoted!", e);
				}
			}
		}.start();
    }

    /**
     * 通过ID取得文档对象。
     *<pre>
     *入口参数：
     *SiteId[Int]：所属栏目的站点ID；<br>
     *ChannelId[Int]：所属栏目的栏目ID；<br>
     *ObjectId[Int]：文档Id<br>
     *FlowDocId[int]：流程文档ID，对于工作流文档，该参数的值为0，对于从工作流文档中查看的当前文档，该值为流程文档的ID
     *
     *出口参数：
     *文档(Document)
     *</pre>
     */
    public Object findById(MethodContext context) throws Throwable {
        // Reads the user straight from ContextHelper, which is what getLoginUser does as well.
        User oLoginUser = ContextHelper.getLoginUser();

        int nObjectId = context.getObjectId();
        // The document is loaded with the requested SelectFields before the folder is resolved, so
        // a bad SiteID or ChannelId still throws after the lookup.
        Document oDoc = Document.findById(nObjectId,
                                          context.getValue("SelectFields"));

        BaseChannel oCurrChannelOrSite = makeCurrChannelOrSite(context);
        int nFlowDocId = context.getValue("FlowDocId", 0);
        // The workflow check with operation -1 applies only when both FlowDocId and ObjectId are
        // positive; otherwise right 34 is required in the folder.
        if ((nFlowDocId > 0) && (nObjectId > 0)) {
            //从流程中查看文档时，需要检查当前的流程节点中文档的查看权限
            WCMProcessServiceHelper.validateWorkFlowRight(oLoginUser, oDoc,
                    nFlowDocId, -1,
                    I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label24","查看"));
        } else {
            validateRight(oLoginUser, oCurrChannelOrSite, oDoc, 34,
                    I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label109","查看"));

        }
        return oDoc;
    }

    /**
     * 通过ID列表取得文档对象数组。
     *<pre>
     *入口参数：
     *SiteId[Int]：所属栏目的站点ID；<br>
     *ChannelId[Int]：所属栏目的栏目ID；<br>
     *ObjectIds[String]：多选的文档Id，如:"1,2,3,4,5..."<br>
     *FromOutline[Boolean]: 是否从大纲上调用接口；<br>
     *SelectFields[String]：查询字段，格式为：
     * <br>"DocId,ChannelId,DocReadCount..."<br>
     *
     *
     *出口参数：
     *文档列表(Documents)
     *</pre>
     */
    public Object findByIds(MethodContext context) throws Throwable {
        User oLoginUser = getLoginUser();

        // Calls from the outline are checked against right 30 instead of right 34 when unreadable
        // documents are removed below.
        boolean isFromOutline = context.getValue("FromOutline", false);

        BaseChannel oCurrChannelOrSite = makeCurrChannelOrSite(context);

        String strObjectIds = context.getObjectIds();
        // SelectFields limits the returned columns through the filter set on the list; the
        // documents themselves are loaded without a user.
        String strSelect = context.getValue("SelectFields");
        //数据库查询
        Documents docs = Documents.findByIds(null, strObjectIds);
        docs.setFilter(new WCMFilter("", "", "", strSelect));

        //判断创建的documents中是否剔除不可见文档
        removeDocumentNotHasRight(oLoginUser, oCurrChannelOrSite, docs,
                isFromOutline ? 30 : 34, context);

        // As in query, only the rows of the current page are checked, so other rows reach the
        // caller unfiltered.
        return docs;
    }

    /**
     * 获取JSP页面中列表上方分隔条的信息
     * 其中包括了定制的查询、列表中显示的字段信息。
     * <pre>
     * 入口参数：
     * SiteId[Int]：所属栏目的站点ID；<br>
     * ChannelId[Int]：所属栏目的栏目ID；<br>
     *
     * 出口参数：
     * 返回页面定制信息
     * </pre>
     * @return XML格式的文档数据。格式如下：
     * <PageInfo ChannelId="81">
     * <DisplayName><![CDATA[栏目名称]]></DisplayName>
     * <DisplayDesc><![CDATA[站点名称>>栏目名称]]></DisplayDesc>
     * <Personal>
     * <Filters>
     * <Filter Name="..." Type="..." IsDefault="..." />
     * </Filters>
     * <DisplayFields>
     * <Field Name="DocTitle" Desc="标题" IsOrder="true" />
     * <Field Name="CrTime" Desc="创建时间" IsOrder="true" />
     * ...
     * </DisplayFields>
     * </Personal>
     * </PageInfo>
     */
    public String getPageInfo(MethodContext context) throws Throwable {

        User oLoginUser = getLoginUser();
        BaseChannel oCurrChannelOrSite = makeCurrChannelOrSite(context);

        if (oCurrChannelOrSite == null) {
            throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label25","没有找到指定的站点[ID=") + context.getValue("SITEID") +
                                   I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label14","]或栏目[ID=") + context.getValue("CHANNELID") +
                                   "].");
        }

        // Uses AuthServer directly with right 30 instead of the validateRight overload, so no
        // administrator shortcut is applied in this method.
        if (!AuthServer.hasRight(oLoginUser, oCurrChannelOrSite,
                                 30)) {
            throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label26","您没有权限浏览[") + oCurrChannelOrSite +
            		I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label27","]的文档列表！"));
        }

        // The root carries SiteId or ChannelId, matching the kind of folder that was resolved.
        org.dom4j.Element root = DocumentHelper.createElement(
                "PageInfo");

        if (oCurrChannelOrSite.isSite()) {
            root.addAttribute("SiteId",
                              String.valueOf(oCurrChannelOrSite.getId()));
        } else {
            root.addAttribute("ChannelId",
                              String.valueOf(oCurrChannelOrSite.getId()));
        }

        // 提取页面一进来需要显示的信息
        org.dom4j.Element elementDispInfo = root.addElement("DisplayName");
        // DisplayName is the folder's own description; DisplayDesc is the full path from
        // getFolderPath, e.g. Portal>>World>>News.
        elementDispInfo.addCDATA(oCurrChannelOrSite.getDesc());

        elementDispInfo = root.addElement("DisplayDesc");
        elementDispInfo.addCDATA(getFolderPath(oCurrChannelOrSite));

        // 提取用户个人定制的信息
        org.dom4j.Element elementUserInfo = root.addElement("Personal");
        // Both sections come from static tables, so the Personal block is the same for every user.
        addFilters(elementUserInfo);
        addFileds(elementUserInfo);

        return root.asXML();
    }

    /**
     * 取当前站点或栏目指定文档的操作列表。
     *<pre>
     *入口参数：
     *
     *SiteId[Int]：所属栏目的站点ID；
     *ChannelId[Int]：所属栏目的栏目ID；
     *ObjectId[Int]：文档Id；ObjectIds[String]：文档Id，如:"1,2,3,4,5..."<br>
     *
     *出口参数：
     *页面操作列表(PageOperators)
     *</pre>
     */
    public PageOperators getOperators(MethodContext context) throws Throwable {
        User oLoginUser = getLoginUser();
        BaseChannel oCurrChannelOrSite = makeCurrChannelOrSite(context);

        int nDocId = context.getObjectId();
        // A positive ObjectId takes precedence; otherwise a non-empty ObjectIds list is used. With
        // neither present the call throws.
        if (nDocId > 0) {
            return makeDocumentOpertators(oLoginUser, oCurrChannelOrSite, nDocId);
        } else {
            String strObjectIds = context.getObjectIds();
            if ((strObjectIds != null) && (strObjectIds.length() > 0)) {
                return makeDocumentsOpertators(oLoginUser, oCurrChannelOrSite,
                                                 strObjectIds);
            }
        }
        throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label28","不支持的操作获取方式！"));
    }

    /**
     * 取引用、镜像了指定文档的栏目。
     *<pre>
     *入口参数：
     *Modal[Int]：引用方式<br>
     *ObjectId[Int]：文档ID<br>
     *出口参数：
     *栏目列表(Channels)
     *</pre>
     */
    public Channels getQuotedChannels(MethodContext context) throws Throwable {
        int nDocId = context.getValue("ObjectId", 0);
        // A missing or non-positive ObjectId returns an empty channel list instead of an error.
        if (nDocId <= 0) {
            return new Channels(null);
        }
        Document oDoc = findDocumentById(nDocId);
        // Modal defaults to 0 and is passed through to the manager unchanged.
        int nModel = context.getValue("Modal", 0);

        return m_oDocumentMgr.getQutoedChannels(oDoc, nModel, null);
    }

    /**
     * 移动当前栏目中的文档。
     *<pre>
     *入口参数：
     *FromChannelId[int]：源栏目ID；<br>
     *ObjectIds[String]：移动文档的ID，多个文档以逗号分隔<br>
     *ToChannelId[int]：目标栏目ID
     *
     *出口参数：
     *操作报告(Reports)
     *</pre>
     */
    public Reports move(MethodContext context) throws Throwable {
        User oLoginUser = getLoginUser();

        // The source channel is looked up without a status check; a missing one throws code 20.
        Channel oFromChannel = Channel.findById(context.getValue(
                "FromChannelId", 0));

        if(oFromChannel == null){
            throw new WCMException(20,I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label103","源栏目不存在！"));
        }

        //获取移动的文档
        Documents oDocs = getDocuments(context);

        //获取目标栏目，并判断其存在性
        Channel oTargetChannel = findChannelById(context.getValue("ToChannelId", 0));
        // A missing target throws code 20, while a target with negative status makes the call
        // return null with no report at all.
        if(oTargetChannel == null){
            throw new WCMException(20,I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label104","目标栏目不存在！"));
        }
        if (oTargetChannel.getStatus() < 0) {
            return null;
        }

        //创建日志信息
        String strDesc = oFromChannel == null ? ""
                : CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label30","从栏目[{0}移动文档到栏目[{1}]."),
                                   new String[] {oFromChannel.getDispDesc(),
                                   oTargetChannel.getDispDesc()});
        // Document right 31 in the target is checked once for the whole batch; without it the
        // report holds one failure and nothing is moved.
        Reports oReports = new Reports(strDesc);
        //验证权限
        if (!hasRight(oLoginUser, oTargetChannel, null, 31)) {
        	oReports.addFailedReport(CMyString.format(
        			I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label31","移动失败:没有权限在栏目[{0}]中添加文档!"),
                    new String[] {oTargetChannel.getDispDesc()}), null);
            return oReports;
        }
        int nSrcDocsCount = oDocs.size();
        // Walks from the end so that removeAt does not shift entries not yet visited: with three
        // documents, removing index 2 leaves indexes 0 and 1 in place.
        for (int nIndex = nSrcDocsCount - 1; nIndex >= 0; nIndex--) {

            Document oDoc = (Document) oDocs.getAt(nIndex);
            if (oDoc == null) {
            	oReports.addFailedReport(CMyString.format(
            			I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label33","移动失败:文档[ID={0}]没有找到!"),
                        new int[]{oDocs.getIdAt(nIndex)}), null);
                oDocs.removeAt(nIndex, false);
            } else if (!hasRight(oLoginUser,oFromChannel, oDoc, 33)) {
                oReports.addFailedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label35","移动失败:没有权限移动文档[") + oDoc.getTitle() +
                                              "]!", null);
                oDocs.removeAt(nIndex, false);
            }
        }

        // Each move adds its own report; an exception is recorded as a failure for that document
        // and the loop goes on with the rest.
        for (int nIndex = oDocs.size() - 1; nIndex >= 0; nIndex--) {
            Document oDoc = (Document) oDocs.getAt(nIndex);
            try{
            	oReports.addReport(m_oDocumentMgr.moveTo(oDoc, oFromChannel, oTargetChannel));
            }catch (Throwable e) {
        		oReports.addFailedReport(CMyString.format(
        				I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label102","从栏目[{0}移动文档[{1}]到栏目[{2}]失败."),
        				new String[]{oFromChannel.getDispDesc(), oDoc.getTitle(), oTargetChannel.getDispDesc()}), e);
        	}
        }
        return oReports;
    }

    /**
     * 复制当前站点或栏目中的文档(被copy或Reflect的文档)。
     *<pre>
     *入口参数：
     *FromChannelId[int]：源栏目ID；<br>
     *ObjectIds[String]：复制文档的ID，多个文档以逗号隔开<br>
     *TransmitType[Int]：一般引用、镜像引用、复制；<br>
     *ToChannelIds[String]：目标栏目的列表，多个栏目以逗号隔开<br>
     *
     *出口参数：
     *操作报告(Reports)
     *</pre>
     */
    public Reports copy(MethodContext context) throws Throwable {
        // The source channel may be null here, since Channel.findById does not throw; the shared
        // transmit handles a null source.
        User oLoginUser = getLoginUser();

        Channel oFromChannel = Channel.findById(context.getValue(
                "FromChannelId", 0));
        Documents oDocs = getDocuments(context);
        Channels oChannels = Channels.findByIds(oLoginUser,
                                    context.getValue("ToChannelIds"));

        // Goes through the transmitor-based transmit path, not through the private copy overloads,
        // which only copyAll uses.
        int nTransmitType = context.getValue("TransmitType", TRANSMIT_COPY);

        return transmit(oLoginUser, oFromChannel, oDocs, oChannels,
                        nTransmitType);

    }

    /**
     * 启动某个文档的流转.
	 *<pre>
	 *入口参数：
	 *
	 *ObjectId[int]：文档 Id；<br>
	 *
	 *出口参数：无。
	 *</pre>
     */
    public void startDocumentInFlow(MethodContext context) throws Throwable {
        // The document must exist and the user needs right 32 on it, checked with no channel.
        User oLoginUser = getLoginUser();
        Document oDoc = Document.findById(context.getObjectId());
        if (oDoc == null) {
            throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label19","指定的文档不存在![ObjectId=") + context.getObjectId() +
                                   "]");
        }
        if (!DocumentAuthServer.hasRight(oLoginUser, null, oDoc,
                                         32)) {
            throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label39","您没有权限让文档[Title=") +
                                   oDoc.getTitle() +
                                   "][DocId=" + context.getObjectId() +
                                   I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label40","]流转！"));
        }


        // 设置FORCE2START属性为true，强制启动流转
        context.setValue("force2start", "true");

        // 清空流程预操作标志
        oDoc.setPropertyWithString("FLOWPREOPERATIONMARK", "");
        // The cleared pre-operation mark is saved before the flow helper runs, and the context
        // already carries force2start as "true".
        m_oDocumentMgr.save(oDoc);

        WCMProcessServiceHelper.startDocumentInFlow(oLoginUser, oDoc, context);

    }

	/**
	 * 根据ObjectIds查找文档，指定了源栏目时从该栏目中查询。
	 * 
	 * @param context
	 * @return
	 * @throws WCMException
	 */
    private Documents getDocuments(MethodContext context) throws WCMException {
        Documents oDocs = null;

        //获取多选的文档Id及其它信息
        String strDocIds = null;

        //获取引用位置的文档
        strDocIds = context.getObjectIds();
        // An empty or absent ObjectIds list throws code 10.
        if (CMyString.isEmpty(strDocIds)) {
            throw new WCMException(10,
                                   I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label41","没有指定要引用的文档！"));
        }

        int nFromChannelId = context.getValue("FromChannelId", 0);
        // FromChannelId 0, -1 or -2 loads the documents by ID for the user. Any other value
        // queries inside that source channel, so IDs that are not in that channel are simply
        // absent from the result.
        if ((nFromChannelId == 0) || (nFromChannelId == -2) || 
        		(nFromChannelId == -1)) {
        	oDocs = Documents.findByIds(getLoginUser(), strDocIds);
        } else {
            // 文档ID直接拼入查询条件，只接受以逗号分隔的整数
            if (!strDocIds.matches("\\s*-?\\d+\\s*(,\\s*-?\\d+\\s*)*")) {
                // The IDs are concatenated into the WHERE text below, so only comma-separated
                // integers with optional minus signs and spaces get through: "3, 5,-7" passes,
                // while "3;4" or "3,a" throws code 10.
                throw new WCMException(10,
                                       I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label41","没有指定要引用的文档！"));
            }
            //数据库查询
            Channel oChnlSrc = findChannelById(nFromChannelId);
            // With the input above the condition reads "DocId IN(3, 5,-7)"; the source channel
            // must exist or findChannelById throws.
            WCMFilter oFilter = new WCMFilter("", "DocId IN(" +
                                          strDocIds + ")", "");
            oDocs = m_oDocumentMgr.getDocuments(oChnlSrc, oFilter);
        }
		return oDocs;
    }

    /**
     * 转移当前栏目中的文档(被copy或Reflect的文档)。
     *<pre>
     *入口参数：
     *FromChannelId[int]：源栏目ID；<br>
     *ObjectIds[String]：文档的ID，多个文档以逗号分隔<br>
     *TransmitType[Int]：一般引用、镜像引用、复制；<br>
     *ToChannelIds[String]：目标栏目的列表，多个栏目以逗号隔开<br>
     *
     *出口参数：
     *操作报告(Reports)
     *</pre>
     */
    public Reports transmit(MethodContext context) throws Throwable {
        User oLoginUser = getLoginUser();

        // Documents are loaded by ID for the login user; IDs with no match come back as null
        // entries that the shared transmit reports.
        Documents oDocs = Documents.findByIds(oLoginUser, context.getObjectIds());

        Channel oFromChannel = null;
        int nChannelId = context.getValue("FromChannelId", 0);
        // FromChannelId zero or below leaves the source null; a positive ID must name an existing
        // channel or the call throws.
        if (nChannelId > 0){
        	oFromChannel = findChannelById(nChannelId);
        }
        Channels oChannels = Channels.findByIds(oLoginUser,
                                    context.getValue("ToChannelIds"));

        int nTransmitType = context.getValue("TransmitType", TRANSMIT_COPY);

        return transmit(oLoginUser, oFromChannel, oDocs, oChannels,
                        nTransmitType);

    }

    public ContentExtendValues queryExtendFields(MethodContext context) throws
            Throwable {
        User oLoginUser = getLoginUser();
        // DocumentId must name an existing document, or code 200006 is thrown.
        int nDocumentId= context.getValue("DocumentId", 0);
        Document oDocument = findDocumentById(nDocumentId);
        Channel channel = oDocument.getChannel();
        // A document with no channel gets an empty value set for the user before any right check.
        if (channel == null){
        	return new ContentExtendValues(oLoginUser);
        }
        // Right 34 on the document within its own channel, not in a requested folder.
        validateRight(oLoginUser, channel, oDocument,
                34, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label42","获取扩展字段"));
        //获取扩展字段定义.
        WCMFilter oFilter = new WCMFilter(context.getQueryFilter());
        // Field definitions come from the document's channel and are narrowed by the client's
        // QueryFilter.
        ContentExtFields oExtendFields = m_oExtFieldMgr.getExtFields(channel, oFilter, false);
        //生成返回信息.
        ContentExtendValues oJSONObject = new ContentExtendValues(oLoginUser,
        																oExtendFields.size(),
        																1);
        // Rows are numbered from 1 by position, so a null definition leaves a gap: a null at index
        // 1 yields rows 1 and 3. Each value is the document property named like the field.
        for(int i = 0, nSize = oExtendFields.size();i<nSize;i++){
        	ContentExtField oExtField = (ContentExtField)oExtendFields.getAt(i);
        	if( oExtField != null ){
        		oJSONObject.addElement(i+1,
        				oExtField.getDesc(),
        				oExtField.getName(),
        				oDocument.getPropertyAsString(oExtField.getName()));
        	}
        }
        return oJSONObject;
    }

    public void setTopDocument(MethodContext context) throws Throwable {
        User oLoginUser = getLoginUser();
        // The channel must exist; every document in the batch is pinned or unpinned within this
        // one channel.
        Channel oChannel = findChannelById(context.getValue("ChannelId", 0));
        Document oTopDoc = null;
        int nPosition = context.getValue("Position", 0);
        int nTopType = context.getValue("TopFlag", 0);
        CMyDateTime cInvaildTime = null;
        // DocumentId may list several documents and TargetDocumentId a parallel list matched by
        // position. With "4,9" and "12", document 4 is placed relative to document 12 and document
        // 9 gets no target. An absent target list acts as "0", so every target is null.
        Documents docs = Documents.findByIds(oLoginUser, context.getValue("DocumentId"));
        String targetDocumentIds = context.getValue("TargetDocumentId");
        String[] aTargetDocumentIds = (targetDocumentIds == null ?
                                       "0" : targetDocumentIds).split(",");  	
        ArrayList oTargetDocs = new ArrayList();
        for ( int i=0;i<docs.size();i++){
            // Non-numeric entries make parseInt throw; a positive target must exist or
            // findDocumentById throws, while zero, a negative value or a missing position gives a
            // null target.
            if(i< aTargetDocumentIds.length && (0 < Integer.parseInt(aTargetDocumentIds[i]))){
            	oTopDoc = findDocumentById(Integer.parseInt(aTargetDocumentIds[i]));	
            }else {
            	oTopDoc = null;
            }
            oTargetDocs.add(oTopDoc);
        }        
        //非自己创建的文档，必须具有栏目的置顶权限才可以进行置顶操作
        for ( int i=0;i<docs.size();i++){
           Document oDoc = (Document) docs.getAt(i);
           // Documents the user did not create need channel right 62; the overload used returns at
           // once for administrators.
           if(!oDoc.getCrUser().equals(oLoginUser)){
               validateRight(oLoginUser, oChannel, 62, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label43","置顶"));
           }
	       // A positive TopFlag pins, zero or below removes the pin. Flag 1 takes InvalidTime from
	       // the request, defaulting to now; flag 2 passes null; flag 3 passes now; any other
	       // positive flag passes null, since the flag is the same on every pass and nothing else
	       // sets the time.
	       if (nTopType > 0) {
	           if (nTopType == 1) {
	               cInvaildTime = context.getValue("InvalidTime",
	                       new CMyDateTime());
	            } else if (nTopType == 2) {
	               cInvaildTime = null;
	            } else if (nTopType == 3) {
	               cInvaildTime = new CMyDateTime();
	            }
	            m_oDocumentMgr.setTopDocument(oChannel, oDoc, (Document)oTargetDocs.get(i), nPosition,
	                                          cInvaildTime);
	        } else {
	        	m_oDocumentMgr.removeToppedDocument(oChannel, oDoc);
	        }
        }           
    }

    /**
     * Used only by copyAll. It drops unusable documents once, then copies the rest into each
     * destination channel through the single-channel overload and nests that overload's report.
     */
    private Reports copy(User oLoginUser, Documents oDocs, Channel oSrcChnl,
                         Channels oDestChannels) throws
            WCMException {
        String strDesc = "";
        // The source name is HTML-filtered before it is placed into the report title.
        if (oSrcChnl != null) {
            strDesc = CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label44","从栏目[{0}]复制文档"), new String[] {
                                       CMyString.filterForHTMLValue(oSrcChnl.
                    getDispDesc())});
        }
        Reports oReports = new Reports(strDesc);
        oDocs.setMaxBufferSize(oDocs.size());
        // Walks from the end so removals do not shift unvisited entries; missing documents and
        // those without right 34 in the source are reported and removed.
        for (int nIndex = oDocs.size() - 1; nIndex >= 0; nIndex--) {

            Document oDoc = (Document) oDocs.getAt(nIndex);
            if (oDoc == null) {
                oReports.addFailedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label45","复制失败:文档[ID=") +
                                              oDocs.getIdAt(nIndex) + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label34","]没有找到!"),
                                              null);
                oDocs.removeAt(nIndex, false);
            } else if (!hasRight(oLoginUser, oSrcChnl, oDoc,
            		34)) {
                oReports.addFailedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label46","复制失败:没有权限浏览文档[") + oDoc.getTitle() +
                                              "]!", null);
                oDocs.removeAt(nIndex, false);
            }
        }
        // When nothing remains the report gets a success entry saying there is nothing to copy,
        // not a failure.
        if (oDocs.size() <= 0) {
            oReports.addSucessedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label110","没有需要复制的文档。"));
            return oReports;
        }
        int nDestChannelCount = oDestChannels.size();
        for (int nIndex = 0; nIndex < nDestChannelCount; nIndex++) {
            Channel oDestChannel = (Channel) oDestChannels.getAt(nIndex);
            // Missing destination channels are reported and skipped; the others still receive
            // copies.
            if (oDestChannel == null) {
                oReports.addFailedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label47","复制失败:栏目[ID=") +
                                              oDestChannels.getIdAt(nIndex) + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label34","]没有找到!"),
                                              null);
                continue;
            }
            oReports.add(copy(oLoginUser, oDocs, oSrcChnl, oDestChannel));
        }
        return oReports;

    }

    /**
     * 复制文档
     * @param oLoginUser
     * @param oDocs
     * @param oSrcChnl
     * @param oDestChnl
     * @return
     * @throws WCMException
     */
    private Reports copy(User oLoginUser, Documents oDocs, Channel oSrcChnl,
                         Channel oDestChnl) throws
            WCMException {
        // The report title names both channels when a source is known, otherwise only the
        // destination.
        String strDesc = "";
        if (oSrcChnl != null) {
            strDesc = CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label48","从栏目[{0}]向栏目[{1}]复制文档"), new String[] {
                                       oSrcChnl.getDispDesc(),
                                       oDestChnl.getDispDesc()});
        } else {
            strDesc = CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label49","向栏目[{0}]复制文档"), new String[] {
                                       oDestChnl.getDispDesc()});
        }
        Reports oReports = new Reports(strDesc);

        // Right 31 in the destination is checked once; without it a single failure with a detail
        // line is returned and nothing is copied.
        if (!hasRight(oLoginUser,oDestChnl,null, 31)) {
        	oReports.addFailedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label105","复制文档失败!"), null).setRportDetail(
                    I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label52","用户[") + oLoginUser.getName() + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label53","]没有权限在栏目[") +
                    oDestChnl.getDispDesc() +
                    I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label54","]添加文档!"));
            return oReports;
        }

        for (int nIndex = oDocs.size() - 1; nIndex >= 0; nIndex--) {
            Document oDoc = (Document) oDocs.getAt(nIndex);
            // Null entries are skipped without a report, since the multi-channel caller has
            // already reported and removed them.
            if (oDoc == null) {
                continue;
            }
            try {
                Document oNewDoc = m_oDocumentMgr.copyDocument(oDoc, oSrcChnl, oDestChnl);
                // A null result from copyDocument is reported as an existing reference in the
                // destination, not as an error.
                if (oNewDoc == null) {
                	oReports.addFailedReport(oDoc + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label55","在") +
                            oDestChnl +
                            I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label56","下已存在引用关系!"), null);
                } else {
                	// Appendices, relations and replies are carried over only when copyDocument
                	// produced a document with a different ID from the source.
                	if (oNewDoc.getId() != oDoc.getId()){
                		// 复制附件
                		m_oAppendixMgr.copyAppendixes(oDoc, oNewDoc);

                		// 复制相关文档
                		m_oRelationMgr.copyRelations(oDoc, oNewDoc);
                		m_oDocReplyMgr.copyDocReplys(oDoc, oNewDoc);
                	}
                	oReports.addSucessedReport(CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label57","复制文档[{0}]成功!"), new String[] {oDoc.getTitle()}));
                }
            } catch (Throwable e) {
                // A failure is recorded for this document only, and the loop continues with the
                // rest.
                oReports.addFailedReport(CMyString.format(
                		I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label36","复制文档[{0}]失败!"), 
                		new String[] {oDoc.getTitle()}), e);
            }
        }
        return oReports;
    }

    /**
     * 复制当前所在栏目中的所有文档到指定的栏目。
     *<pre>
     *入口参数：
     *FromChannelId[int]：源栏目ID；<br>
     *ToChannelIds[String]：目标栏目的列表，多个栏目以逗号隔开<br>
     *
     *出口参数：
     *操作报告(Reports)
     *</pre>
     */
    public Reports copyAll(MethodContext context) throws Throwable
    {
        User oLoginUser = getLoginUser();

        // The source channel must exist, and right 57 is required on it; administrators pass at
        // once.
        Channel oFromChannel = findChannelById(context.getValue("FromChannelId", 0));
        validateRight(oLoginUser, oFromChannel, 57, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label58","拷贝"));
        Channels oToChannels = Channels.findByIds(oLoginUser, context.getValue("ToChannelIds"));

        // Writing ChannelId into the context lets query resolve this channel as the folder. query
        // then also applies ItemCount, FilterType, its right 30 check and page trimming from the
        // same context, and it throws if the context also carries a positive SiteID.
        context.setValue("ChannelId", oFromChannel.getId());

        //得到该栏目下所有的文档
        Documents docs = (Documents)query(context);

        //复制
        return copy(oLoginUser, docs, oFromChannel, oToChannels);
    }


    /**
     * 设置当前站点或栏目中文档的引用或镜像。
     *<pre>
     *入口参数：
     *FromChannelId[int]：源栏目ID；<br>
     *QuoteType[String]：mirror表示镜像，其它表示引用；<br>
     *DocumentId[int]：文档ID<br>
     *ToChannelIds[String]：目标栏目的列表，多个栏目以逗号隔开<br>
     *DelChannelIds[String]：需要删除引用关系的栏目列表<br>
     *
     *出口参数：
     *操作报告(Reports)
     *</pre>
     */
    public Reports setQuote(MethodContext context) throws Throwable {
        User oLoginUser = getLoginUser();

        // The source channel is looked up without an existence check and may be null; it is used
        // for the right check and for mirroring.
        Channel oFromChannel = Channel.findById(context.getValue("FromChannelId", 0));
        int nDocId = context.getValue("DocumentId", 0);
        // A missing document already throws code 200006 here.
        Document oDoc = findDocumentById(nDocId );
        String strQuoteType = context.getValue("QuoteType");

        String strDesc = I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label59","引用文档");
        Reports oReports = new Reports(strDesc);
        if (oDoc == null) {
            oReports.addFailedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label60","引用失败:文档[ID=") +
                                          nDocId + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label34","]没有找到!"), null);
            return oReports;
        } else if (!hasRight(oLoginUser, oFromChannel, oDoc,
                             34)) {
            oReports.addFailedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label61","引用失败:没有权限浏览文档[") + oDoc.getTitle() +
                                          "]!", null);
            return oReports;
        }

        // ToChannelIds lists where the document should be linked, DelChannelIds where links should
        // be removed; the latter is merged with conflicting links found below.
        String strToChannelIds = context.getValue("ToChannelIds");
        String strDelChannelIds = context.getValue("DelChannelIds");
        Channels oToChannels = Channels.findByIds(oLoginUser,
                strToChannelIds);
        Channel oChannel = null;
        ChnlDoc oChnlDoc = null;

        String strRealDelChnlIds = null;  //最终需要删除引用或者镜像的栏目
        String strTmp = null;           //需要检查的ids

         //判断是否需要去掉不需要的引用或者镜像
        int nToChannelsCount = oToChannels.size();

        // For each requested target that already holds the document, a ChnlDoc whose modal
        // conflicts with the request is collected: modal 2 when a mirror is requested, modal 3
        // when a quote is requested. Two such channels 5 and 8 give "5,8".
        for (int nIndex = 0; nIndex < nToChannelsCount; nIndex++) {
            oChannel = (Channel) oToChannels.getAt(nIndex);
            oChnlDoc = m_oDocumentMgr.findChnlDoc(oDoc, oChannel);
            if(oChnlDoc != null){
                if (strQuoteType.equals("mirror")) {
                     if(oChnlDoc.getModal() == 2){
                         strTmp = strTmp == null ? CMyString.numberToStr(oChannel.getId()) : strTmp + "," +
                              CMyString.numberToStr(oChannel.getId());
                     }
                 } else { //quote
                     if(oChnlDoc.getModal() == 3){
                         strTmp = strTmp == null ? CMyString.numberToStr(oChannel.getId()) : strTmp + "," +
                              CMyString.numberToStr(oChannel.getId());
                     }
                 }
            }
        }

        // Without conflicts DelChannelIds is used as given, possibly null. With conflicts, an
        // absent or "-1" DelChannelIds is replaced by the conflict list, otherwise both are
        // joined: "7" and "5,8" give "7,5,8".
        if(strTmp == null){
            strRealDelChnlIds = strDelChannelIds;
        }else{
            if(strDelChannelIds == null || strDelChannelIds.equals(DEFAULT_DELCHANNELIDS)){
                strRealDelChnlIds = strTmp;
            }else{
                strRealDelChnlIds = strDelChannelIds + "," + strTmp;
            }
        }

        try {

        	// A null merged list means no conflicts and no DelChannelIds; ToChannelIds is then
        	// passed to deleteDocMirrors or deleteDocQuotes according to QuoteType.
        	if ( strRealDelChnlIds == null ) {
        		//去掉该文档所有的引用或者镜像
        		if (strQuoteType.equals("mirror")) {
        			m_oDocumentMgr.deleteDocMirrors(oDoc, strToChannelIds);
        		} else {
        			m_oDocumentMgr.deleteDocQuotes(oDoc, strToChannelIds);
        		}
        	}
        	else if (strRealDelChnlIds.equals(DEFAULT_DELCHANNELIDS) && CMyString.isEmpty(strRealDelChnlIds) ) {
        		;
        	} else {
        		// Any other merged list is handed to the manager to remove links in those
        		// channels.
        		m_oDocumentMgr.deleteDocQuotesInDelChnlIds(oDoc, strRealDelChnlIds );
        	}

        } catch (WCMException wcme) {
            // A WCMException while removing links ends the call with a failed entry, before any
            // new link is made.
            oReports.addFailedReport(
                I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label62","删除不再使用的引用关系时发生错误！"), wcme);
            return oReports;
        }

        // Target channels are loaded again after the removals and linked one by one; missing ones
        // are reported and skipped.
        Channels oChannels = Channels.findByIds(oLoginUser,strToChannelIds);
        int nDestChannelCount = oChannels.size();
        for (int nIndex = 0; nIndex < nDestChannelCount; nIndex++) {
             oChannel = (Channel) oChannels.getAt(nIndex);
             if (oChannel == null) {
                 oReports.addFailedReport(
                   I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label63","引用失败:栏目[ID=") + oChannels.getIdAt(nIndex) +
                   I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label34","]没有找到!"), null);
                 continue;
             }
             String strMsg = CMyString.format(
                 I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label64","在栏目[{0}]引用文档"), new String[] {
                                                   oChannel.getDispDesc()});

             // 集群栏目不检查添加文档的权限
             if (!oChannel.isCluster() && !hasRight(oLoginUser, oChannel, null, 31)) {
                 oReports.addFailedReport(
                     I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label106","引用文档失败!"), null).
                     setRportDetail(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label52","用户[") + oLoginUser.getName() + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label53","]没有权限在栏目[") +
                                    oChannel.getDispDesc() +
                                    I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label54","]添加文档!"));
                 continue;
             }

             try {
             	// Mirroring passes the source channel; quoting here uses the two-argument quoteTo,
             	// while quote() uses the three-argument form with the source.
             	if (strQuoteType.equals("mirror")) {
		     		m_oDocumentMgr.mirrorTo(oDoc, oFromChannel, oChannel);
                 } else {
                 	m_oDocumentMgr.quoteTo(oDoc, oChannel);
                 }
                 oReports.addSucessedReport(
                     CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label107","引用文档[{0}]成功！"), new String[] {oDoc.getTitle()}));
             } catch (Throwable e) {
                 oReports.addFailedReport(
                     CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label108","引用文档[{0}]失败！"), new String[] {oDoc.getTitle()}), e);
             }
         }
        return oReports;
    }

    /**
     * 在指定的栏目中引用文档。
     *<pre>
     *入口参数：
     *FromChannelId[int]：源栏目ID<br>
     *ObjectIds[String]：待操作文档的ID，多个文档以逗号分隔<br>
     *ToChannelIds[String]：目标栏目的列表，多个栏目以逗号隔开<br>
     *
     *出口参数：
     *操作报告(Reports)
     *</pre>
     */
    public Reports quote(MethodContext context) throws Throwable {
        User oLoginUser = getLoginUser();
        Channel oFromChannel = Channel.findById(context.getValue("FromChannelId", 0));
        // Loads the documents through getDocuments, so a specific source channel limits them to
        // documents in that channel.
        Documents oDocs = getDocuments(context);

        String strDesc = I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label59","引用文档");
        Reports oReports = new Reports(strDesc);
        // Walks from the end so removals do not shift unvisited entries; missing documents and
        // those without right 34 in the source are reported and removed.
        for (int nIndex = oDocs.size() - 1; nIndex >= 0; nIndex--) {
            Document oDoc = (Document) oDocs.getAt(nIndex);
            if (oDoc == null) {
                oReports.addFailedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label60","引用失败:文档[ID=") +
                                              oDocs.getIdAt(nIndex) + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label34","]没有找到!"), null);
                oDocs.removeAt(nIndex, false);
            } else if (!hasRight(oLoginUser, oFromChannel, oDoc,
                                 34)) {
                oReports.addFailedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label61","引用失败:没有权限浏览文档[") + oDoc.getTitle() +
                                              "]!", null);
                oDocs.removeAt(nIndex, false);
            }
        }

        //对每个引用栏目引用每篇文档
        Channels oToChannels = Channels.findByIds(oLoginUser,
                                     context.getValue("ToChannelIds"));
        int nChannelsCount = oToChannels.size();
        // Each existing target channel gets a nested report from the per-channel quote; missing
        // channel IDs are reported and skipped.
        for (int nChnlIndex = 0; nChnlIndex < nChannelsCount; nChnlIndex++) {
            Channel oChannel = (Channel) oToChannels.getAt(nChnlIndex);
            if (oChannel == null) {
                oReports.addFailedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label63","引用失败:栏目[ID=") + oToChannels.getIdAt
                                              (nChnlIndex) +
                                              I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label34","]没有找到!"), null);
                continue;
            }
            oReports.add(quote(oLoginUser, oDocs, oFromChannel,
                               oChannel));
        }
        return oReports;
    }

    /**
     * 引用文档
     * @param oLoginUser
     * @param oDocs
     * @param oSrcChnl
     * @param oDestChnl
     * @return
     * @throws WCMException
     */
    private Reports quote(User oLoginUser, Documents oDocs, Channel oSrcChnl,
                          Channel oDestChnl) throws
            WCMException {
        // Handles one destination channel for the whole batch, one report entry per document.
        String strDesc = CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label64","在栏目[{0}]引用文档"), new String[] {
                                          oDestChnl.getDispDesc()});
        Reports oReports = new Reports(strDesc);

        // Right 31 in the destination is checked once; without it nothing in the batch is quoted
        // there.
        if (!hasRight(oLoginUser,oDestChnl,null, 31)) {
            oReports.addFailedReport(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label106","引用文档失败!"), null).setRportDetail(
                    I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label52","用户[") + oLoginUser.getName() + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label53","]没有权限在栏目[") +
                    oDestChnl.getDispDesc() +
                    I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label54","]添加文档!"));
            return oReports;
        }

        for (int nIndex = oDocs.size() - 1; nIndex >= 0; nIndex--) {
            Document oDoc = (Document) oDocs.getAt(nIndex);
            // Null entries are skipped without a report, since the caller has already reported and
            // removed them.
            if (oDoc == null) {
                continue;
            }
            try {
            	// Each document is quoted independently; a failure is reported for that document
            	// and the loop continues.
            	m_oDocumentMgr.quoteTo(oDoc, oSrcChnl, oDestChnl);
                oReports.addSucessedReport(
                    CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label107","引用文档[{0}]成功！"),
                             new String[] {oDoc.getTitle()}));
            } catch (Throwable e) {
                oReports.addFailedReport(
                		CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label108","引用文档[{0}]失败！"),
                        	new String[] {oDoc.getTitle()}), e);
            }
        }
        return oReports;
    }

    /**
     * 改变文档的顺序(在栏目内)。
     *<pre>
     *入口参数：
     *FromDocId[int]：移动文档的ID<br>
     *ToDocId[int]：移动目标文档<br>ChannelId[Int]：栏目ID<br>
     *Position[Int]：移动文档的前、后相对位置
     *
     *出口参数：
     *无
     *</pre>
     */
    public void changeOrder(MethodContext context) throws Throwable {
        // Both documents and the channel must exist, or findDocumentById or findChannelById throws
        // code 200006.
        User oLoginUser = getLoginUser();
        //获取需要移动的文档
        Document oMovedDoc = findDocumentById(context.getValue("FromDocId", 0));
        //获取作为参照的文档
        Document oComparedDoc= findDocumentById(context.getValue("ToDocId", 0));
        //获取栏目
        Channel oChannel = findChannelById(context.getValue("ChannelId", 0));
        //需要移动的具体位置,前一位,同一位置或者后一位.
        int nPosition = context.getValue("Position", 1);

        // Two checks must pass: DocumentAuthServer right 62 for the moved document in the channel,
        // failing with code 1002, then channel right 62 through AuthServer, which administrators
        // skip.
        if (!DocumentAuthServer.hasRight(oLoginUser, oChannel, oMovedDoc, 62)) {
             throw new WCMException(1002,
                            CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label111","没有权限在当前栏目[{0}][ID=[{1}]下改变记录顺序！"),
                            					new Object[] {oChannel.toString(), new Integer(oChannel
                            	.getId())}));
        }
        validateRight(oLoginUser, oChannel, 62, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label68","改变文档顺序"));
        // Position defaults to 1 and is passed to the manager unchanged.
        m_oDocumentMgr.moveDocumentInChannel(oMovedDoc, oComparedDoc, oChannel, nPosition);
    }

    /**
     * 导出文档。
     *<pre>
     *入口参数：
     *ObjectIds[String]：待导出文档的ID，多个文档以逗号分隔<br>
     *ExportFields[String]：导出的属性字段名称[|属性字段名称]*<br>
     *ExportAppendix[boolean]：是否导出附件
     *
     *出口参数：
     *导出结果<br>
     *</pre>
     */
    public String export(MethodContext context) throws Throwable {
        User oLoginUser = getLoginUser();
        //获取导出的文档
        Documents oExportedDocs = Documents.findByIds(oLoginUser, context.getObjectIds());

        String strExportFields = context.getValue("ExportFields");
        boolean bExportAppendix = context.getValue("ExportAppendix", false);

        // Right 34 on every exported document, checked with no channel; one failure aborts the
        // export before anything is written.
        validateRight(oLoginUser, null, oExportedDocs, 34, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label69","导出文档"));

        DocumentExporter oExporter = (DocumentExporter)DreamFactory.
                                        createObjectById("DocumentExporter");
        // ExportFields is passed as the raw request string and ExportAppendix defaults to false.
        String strExportResult = oExporter.export(oExportedDocs,
                                                strExportFields,
                                                bExportAppendix);

        // The response is marked as HTML before the export text is returned.
        context.setContentTypeIsHTML();
        return strExportResult;
    }

    /**
     * 导入栏目或文件列表中的文件。
     *<pre>
     *入口参数：
     *SiteId[Int]：所属栏目的站点ID；<br>
     *ChannelId[Int]：所属栏目的栏目ID；<br>
     *ImportFile[String]：导入包绝对路径<br>
     *ImportXSLFile[String]：导入文件的XSL转换文件<br>
     *ImportByChnlName[boolean]：根据名称导入栏目还是栏目ID<br>
     *ImportToCurrChannel[boolean]：是否导入到当前选择的栏目,true：导入到当前栏目.否则按配置文件指定栏目<br>IgnoreTitleSim[boolean]：是否忽略标题相似文档的导入
     * <br>IsTrsServerFile[boolean]：是否是TRSServer的资源包
     *<br>
     *出口参数：<br>
     *返回的是导入结果信息报表，含导入成功的文档<br>
     *</pre>
     */
    public String importDocuments(MethodContext context) throws Throwable {
        User oLoginUser = getLoginUser();

        BaseChannel oBaseChannel = makeCurrChannelOrSite(context);

        String strImportFile = context.getValue("ImportFile");
        String strImportXSLFile = context.getValue("ImportXSLFile");
        // Defaults when absent: import by channel name, into the current channel, ignoring title
        // similarity, and not from a TRS server package.
        boolean bImportByChnlName = context.getValue("ImportByChnlName", true);
        boolean bImportTargetChannel = context.getValue("ImportToCurrChannel", true);
        boolean ignoreTitleSim = context.getValue("IgnoreTitleSim", true);
        boolean isTrsServerFile = context.getValue("IsTrsServerFile", false);

        // validate the parent channel
        validateRight(oLoginUser, oBaseChannel, 31, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label70","导入文档"));

        // Right 31 on the folder is checked just before this; administrators pass at once.
        DocumentImporter oImporter = (DocumentImporter) DreamFactory.
                                     createObjectById(
                "DocumentImporter");
        // A site folder passes a null channel. The TRS path takes no by-name flag, and both paths
        // return the importer result converted by toJSONXML.
        if(isTrsServerFile){
        	return oImporter.importFromTRSFile(strImportFile,
					oBaseChannel.isSite() ? null : (Channel) oBaseChannel,
					strImportXSLFile,ignoreTitleSim,bImportTargetChannel).toJSONXML();
        }else{
            return oImporter.importFromFile(strImportFile, 
            				oBaseChannel.isSite() ? null : (Channel) oBaseChannel, 
            				strImportXSLFile, ignoreTitleSim,bImportTargetChannel,bImportByChnlName).toJSONXML();
        }
    }

    /**
     * 查询一些跟Document相关的一些相关信息,如:相关文档.
     *<pre>
     *入口参数：
     *DocumentId[Int]：文档ID<br>
     *FlowDocId：流程文档ID<br>
     *QueryFilter：查询条件字符串
     *
     *出口参数：<br>
     *相关文档列表(Relations)
     *</pre>
     */
    public Relations queryRelations(MethodContext context) throws Throwable {
        User oLoginUser = getLoginUser();
        int nObjectId = context.getValue("DocumentId", 0);

        //查找文档
        Document oDoc = findDocumentById(nObjectId);
        // QueryFilter narrows the returned relations; DocumentId must name an existing document or
        // code 200006 is thrown.
        WCMFilter oFilter = new WCMFilter(context.getQueryFilter());
        // 判断权限
        int nFlowDocId = context.getValue("FlowDocId", 0);
        // The workflow check with operation -1 applies only when both FlowDocId and DocumentId are
        // positive; otherwise right 34 on the document is required.
        if ((nFlowDocId > 0) && (nObjectId > 0)) {
            //从流程中查看文档时，需要检查当前的流程节点中文档的查看权限
            WCMProcessServiceHelper.validateWorkFlowRight(oLoginUser, oDoc,
                    nFlowDocId, -1,
                    I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label24","查看"));
        } else {
            validateRight( oLoginUser, null, oDoc, 34, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label71","获取相关文档信息"));
        }

        // Returns the relations of the document filtered as requested.
        return m_oRelationMgr.getRelations(oDoc, oFilter);
    }


    /**
     * 保存文档的相关文档
     *<pre>
     *入口参数：
     *DocId[int]：当前文档Id<br>
     *RelationsXML[String]：多个相关文档的数据XML<br>
     * 格式为：
     * <?xml version="1.0" encoding="UTF-8" ?>
     *  &lt;Relations&gt;
     *  &lt;Relation DocID="254" ExpDesc="17" RelaType="6" SeName="test" SerialNo="1"/&gt;
     *  &lt;Relation DocID="5" ExpDesc="试试" RelaType="6" SeName="test" SerialNo="2"/&gt;
     *  &lt;/Relations&gt;<br>
     *FlowDocId：流程文档ID<br>
     *
     *出口参数：
     *无
     *</pre>
     */
    public void saveRelation(MethodContext context) throws Throwable {
        User oLoginUser = getLoginUser();
        int nDocId = context.getValue("DocId", 0);
        
        Document oDoc = findDocumentById(nDocId);
        // 判断权限
        int nFlowDocId = context.getValue("FlowDocId", 0);
        // The workflow check with operation 0 applies only when both FlowDocId and DocId are
        // positive.
        if ((nFlowDocId > 0) && (nDocId > 0)) {
            //从流程中编辑文档时，需要检查当前的流程节点中文档的修改权限
            WCMProcessServiceHelper.validateWorkFlowRight(oLoginUser, oDoc,
                    nFlowDocId, 0,
                    I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label20","修改"));
        } else {
	        // Outside a flow, administrators and the creator, whose name is compared ignoring
	        // case, pass without a check; anyone else needs right 32 on the document.
	        if ((!oLoginUser.isAdministrator()) && (!oLoginUser.getName().equalsIgnoreCase(oDoc.getCrUserName()))) {
	            validateRight(oLoginUser, null, oDoc, 32, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label72","设置相关文档"));
	        }
        }

        // Parses RelationsXML into Relation objects. Relations of the document whose IDs are not
        // in the XML are deleted next, before any of the parsed ones is saved.
        XMLToCMSObj Converter = new XMLToCMSObj(oLoginUser, new Relation());
        //解析
        Converter.parse(context.getValue("RelationsXML"));

        //删除不再使用的相关文档
        m_oRelationMgr.deleteUnuseRelations(Converter.getObjectIds(), oDoc);

        // Stays true until the loop completes; any exception leaves it true, so the finally block
        // calls cancelUpdate on the converter while the exception still propagates.
        boolean isThrowException = true;
        try {
            int nObjectCount = Converter.getCMSObjs().length;
            for (int i = 0; i < nObjectCount; i++) {
                Relation oRelation =
                        (Relation) Converter.getCMSObjs()[i];
                if (oRelation != null) {
                    // 新建Relation
                    if (oRelation.isAddMode()) {
                        // A new relation is attached to the current document before its serial
                        // number is set.
                        oRelation.setDocId(nDocId);
                    }
                    // 交换Relation位置
                    else {
                        // Serial numbers follow the order of the XML elements from 1. An existing
                        // relation already in place, e.g. the third element with SerialNo 3, is
                        // cancelled and not saved; one with SerialNo 5 in third place is saved
                        // with SERN 3.
                        if (i + 1 != oRelation.getSerialNo()) {
                            oRelation.setProperty("SERN", i + 1);
                        } else {
                            oRelation.cancelUpdate(oLoginUser);
                            continue;
                        }
                    }
                    // 保存Relation
                    oRelation.setProperty("SERN", i + 1);
                    // Saved as the login user once its SERN holds its one-based position.
                    oRelation.save(oLoginUser);
                }
            }
            isThrowException = false;
        } finally {
            // 处理错误
            if (isThrowException) {
                Converter.cancelUpdate();
            }
        }
    }


    /**
     * 根据传入的查询过滤器查询当前站点或栏目中的回收站文档列表。
     *<pre>
     *入口参数：
     *SiteId[Int]：所属栏目的站点ID；<br>
     *ChannelId[Int]：所属栏目的栏目ID；<br>
     *QueryFilter[IFilter]：过滤器<br>
     *
     *出口参数：文档列表(Documents)
     *</pre>
     */
    public Documents queryRecycle(MethodContext context) throws Throwable {
        User oLoginUser = getLoginUser();
        BaseChannel oCurrChannelOrSite = makeCurrChannelOrSite(context);
        // Folder-level right 30, the same one query uses; administrators pass at once.
        validateRight(oLoginUser, oCurrChannelOrSite, 30, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label8","获取文档列表"));

        //数据库查询
        WCMFilter oFilter = new WCMFilter(context.getQueryFilter());
        // The client's QueryFilter is applied to the recycle bin listing of the folder.
        return m_oDocumentMgr.getRecycleDocuments(oCurrChannelOrSite, oFilter );
    }

    /**
     * 恢复当前站点或栏目中的回收站文档。
     *<pre>
     *入口参数：
     *SiteId[Int]：所属栏目的站点ID；<br>
     *ChannelId[Int]：所属栏目的栏目ID；<br>
     *ObjectIds[String]：待恢复文档的ID[可以有多个，逗号分隔]
     *RestoreAll[boolean]：是否全部恢复
     *
     *出口参数：
     *无
     *</pre>
     */
    public void restore(MethodContext context) throws Throwable {
        User oLoginUser = getLoginUser();
        BaseChannel oCurrChannelOrSite = makeCurrChannelOrSite(context);

        // Restoring needs folder right 33; administrators pass at once.
        validateRight(oLoginUser, oCurrChannelOrSite,
                      33, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label73","恢复回收站的文档"));

        boolean bRestoreAll = context.getValue("RestoreAll", false);

        Documents oDocs = null;
        // RestoreAll loads the whole recycle bin of the folder with no filter; otherwise only the
        // listed IDs are restored.
        if (bRestoreAll) {
            oDocs = m_oDocumentMgr.getRecycleDocuments(oCurrChannelOrSite, null );
        } else {
            oDocs = Documents.findByIds(oLoginUser, context.getObjectIds());
        }
        // A site folder passes a null channel; a channel folder restores into that channel.
        Channel oChannel = oCurrChannelOrSite.isSite() ? null : (Channel)oCurrChannelOrSite;
        int nDocsCount = oDocs.size();
        for (int nIndex = 0; nIndex < nDocsCount; nIndex++) {
            Document oDoc = (Document)oDocs.getAt(nIndex);
            // IDs that matched no document are skipped without a report.
            if (oDoc != null){
                m_oDocumentMgr.restore(oDoc, oChannel);
            }
        }
    }

   /**
    * 清空当前站点或栏目中的回收站文档。
    *<pre>
    *入口参数：
    *SiteId[Int]：所属栏目的站点ID；<br>
    *ChannelId[Int]：所属栏目的栏目ID；<br>
    *
    *出口参数：
    *无
    *</pre>
    */
    public void clearRecycle(MethodContext context) throws Throwable {
        User oLoginUser = getLoginUser();
        BaseChannel oCurrChannelOrSite = makeCurrChannelOrSite(context);

        // Clearing needs folder right 33 and then empties the whole recycle bin of the folder in
        // one manager call.
        validateRight(oLoginUser, oCurrChannelOrSite,
                      33, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label74","清空回收站的文档"));
        m_oDocumentMgr.clearAll(oLoginUser, oCurrChannelOrSite);
    }


    /**
     * 查询一些跟Document相关的一些附件信息,如:附件、图片、flash等.
     *<pre>
     *入口参数：
     *AppendixType[int]：查询类型，默认为50
     *DocumentId[Int]：文档ID<br>
     *FlowDocId[Int]：流程文档ID<br>
     *QueryFilter[String]：过滤器字符串,如：'SerialNo'
     *
     *出口参数：<br>
     *附件列表<br>
     *</pre>
     */
    public Appendixes queryAppendixes(MethodContext context) throws Throwable {
        User oLoginUser = getLoginUser();
        // AppendixType defaults to 50 and selects which kind of appendix is listed.
        int nAppendixType = context.getValue("AppendixType",
                                             50);
        //查询的Document Id
        int nObjectId = context.getValue("DocumentId", 0);
        Document oDoc = findDocumentById(nObjectId);

        // 判断权限
        int nFlowDocId = context.getValue("FlowDocId", 0);
        // The workflow check with operation -1 applies only when both FlowDocId and DocumentId are
        // positive; otherwise right 34 on the document is required.
        if ((nFlowDocId > 0) && (nObjectId > 0)) {
            //从流程中查看文档时，需要检查当前的流程节点中文档的查看权限
            WCMProcessServiceHelper.validateWorkFlowRight(oLoginUser, oDoc,
                    nFlowDocId, -1, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label24","查看"));
        } else {
            validateRight(oLoginUser, null, oDoc, 34,
                          I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label75","获取文档的附件信息"));
        }

        //设置查询字符串
        WCMFilter oFilter = new WCMFilter(context.getQueryFilter());

        // The client's QueryFilter narrows the appendix list, e.g. to control its ordering.
        return m_oAppendixMgr.getAppendixes(oDoc,
                                            nAppendixType,
                                            oFilter);
    }

    /**
     * 保存文档的多个附件、图片或Flash
     *<pre>
     *入口参数：
     *AppendixType[int]：类型,附件(50) ; 图片(20) ;
     *AppendixesXML[String]：附件数据XML<br>
     *
     *DocId[int]：当前文档的ID<br>
     *FlowDocId：工作流文档识别，如果是从工作流文档中保存文档，该值为工作流文档ID，否则，该值为0<br>
     *
     *出口参数：
     *无
     *</pre>
     */
    public void saveAppendixes(MethodContext context) throws Throwable {
        User oLoginUser = getLoginUser();
        int nAppendixType = context.getValue("AppendixType", 50);

        int nDocId = context.getValue("DocId", 0);
        Document oDocument = findDocumentById(nDocId);

        // Used below to map a picture appendix's file name to its absolute directory for the size
        // check.
        FilesMan oFsMan = FilesMan.getFilesMan();

        // 判断权限
        int nFlowDocId = context.getValue("FlowDocId", 0);
        // The workflow check with operation 0 applies only when both FlowDocId and DocId are
        // positive.
        if ((nFlowDocId > 0) && (nDocId > 0)) {
            //从流程中编辑文档时，需要检查当前的流程节点中文档的修改权限
            WCMProcessServiceHelper.validateWorkFlowRight(oLoginUser, oDocument,
                    nFlowDocId, 0,
                    I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label20","修改"));
        } else {
        	//保存附件时的权限判断
	       if ((!oLoginUser.isAdministrator()) &&
	           (!oLoginUser.getName().equalsIgnoreCase(oDocument.getCrUserName()))) {
	            // Outside a flow, only users who are neither administrator nor the creator,
	            // compared by name ignoring case, need right 32.
	            validateRight(oLoginUser, null, oDocument, 32, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label76","设置附件"));
	       }
        }

        // Parses AppendixesXML. Appendices of this type whose IDs are absent from the XML are
        // deleted next, before any parsed one is saved, so the XML is the complete new list for
        // that type.
        XMLToCMSObj Converter = new XMLToCMSObj(oLoginUser, new Appendix());
        //解析
        Converter.parse(context.getValue("AppendixesXML"));

        //删除不再使用的附件
        m_oAppendixMgr.deleteUnuseAppendixes(oDocument, Converter.getObjectIds(), nAppendixType);

        // Stays true until the loop completes; any exception leaves it true, so the finally block
        // calls cancelUpdate on the converter while the exception propagates.
        boolean isThrowException = true;
        boolean attachPic = false;
        try {
            int nObjectCount = Converter.getCMSObjs().length;
            for (int i = 0; i < nObjectCount; i++) {
                Appendix oAppendix =
                        (Appendix) Converter.getCMSObjs()[i];
                if (oAppendix != null) {
                    // Serial numbers follow the order of the XML elements from 1.
                    oAppendix.setSerialNo(i + 1);
                    // New appendices take the requested type and the document ID; existing ones
                    // keep their own flag and are only edited.
                    if (oAppendix.isAddMode()) {
                        oAppendix.setFlag(nAppendixType);
                        oAppendix.setDocId(nDocId);
                        // 保存附件
                        m_oAppendixMgr.addAppendix(oDocument, oAppendix);
                    } else {
                        // 保存附件
                        m_oAppendixMgr.editAppendix(oDocument, oAppendix);
                    }
                    // 检查图片附件是否满足系统配置的最小尺寸
                    if(!attachPic && oAppendix.getFlag()==20){
                    	// Only flag 20 appendices are checked, and checking stops once one has
                    	// passed. The path is the mapped directory followed by the file name.
                    	String appendixFile = oAppendix.getFile();
                    	String absoluteFilePath = oFsMan.mapFilePath(appendixFile, 0);
                    	appendixFile = absoluteFilePath + appendixFile;
                    	// The config value defaults to "0,0" and is split into two integers passed
                    	// as the lower limits, so "200,150" gives 200 and 150.
                    	String sysDocPicValidConfig = ConfigServer.getServer().getSysConfigValue("DOCPICAPPENDIX_VALID_MIN_LIMIT","0,0");
                    	int[] docPicRequire = CMyString.splitToInt(sysDocPicValidConfig,",");
                        attachPic = FileHelper.validImageFile(
                        		appendixFile, docPicRequire[0], docPicRequire[1]);
                    }
                }
            }
            isThrowException = false;
            
            // Only types 50 and 20 update the document's picture flag, which is true only when
            // some picture passed the size check.
            if(nAppendixType == 50 
                || nAppendixType == 20){
                com.calbedor.components.wcm.content.WCMDocumentHelper.setAttachPicOfDocument(oDocument,attachPic);
            }
        } finally {
            // 处理错误
            if (isThrowException) {
                Converter.cancelUpdate();
            }
        }

        

    }

    /**
     * 添加文档的多个附件、图片或Flash
     *<pre>
     *入口参数：
     *AppendixType[int]：类型,附件(50) ; 图片(20) ;
     *AppendixesXML[String]：附件数据XML<br>
     *
     *DocId[int]：当前文档的ID<br>
     *FlowDocId：工作流文档识别，如果是从工作流文档中保存文档，该值为工作流文档ID，否则，该值为0<br>
     *
     *出口参数：
     *无
     *</pre>
     */
    public void addAppendixes(MethodContext context) throws Throwable {
        User oLoginUser = getLoginUser();
        int nAppendixType = context.getValue("AppendixType", 50);

        int nDocId = context.getValue("DocId", 0);
        // Same flow as saveAppendixes except that no appendices are deleted, so the XML only adds
        // to or edits the existing list.
        Document oDocument = findDocumentById(nDocId);

        // 判断权限
        int nFlowDocId = context.getValue("FlowDocId", 0);
        // The workflow check with operation 0 applies only when both FlowDocId and DocId are
        // positive.
        if ((nFlowDocId > 0) && (nDocId > 0)) {
            //从流程中编辑文档时，需要检查当前的流程节点中文档的修改权限
            WCMProcessServiceHelper.validateWorkFlowRight(oLoginUser, oDocument,
                    nFlowDocId, 0,
                    I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label20","修改"));
        } else {
        	//保存附件时的权限判断
	       if ((!oLoginUser.isAdministrator()) &&
	           (!oLoginUser.getName().equalsIgnoreCase(oDocument.getCrUserName()))) {
	            // Outside a flow, only users who are neither administrator nor the creator,
	            // compared by name ignoring case, need right 32.
	            validateRight(oLoginUser, null, oDocument, 32, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label76","设置附件"));
	       }
        }

        XMLToCMSObj Converter = new XMLToCMSObj(oLoginUser, new Appendix());
        //解析
        Converter.parse(context.getValue("AppendixesXML"));

        // Stays true until the loop completes, so any failure triggers cancelUpdate in the finally
        // block.
        boolean isThrowException = true;
        boolean attachPic = false;
        try {
            int nObjectCount = Converter.getCMSObjs().length;
            for (int i = 0; i < nObjectCount; i++) {
                Appendix oAppendix = (Appendix) Converter.getCMSObjs()[i];
                if (oAppendix != null) {
                    // Serial numbers restart at 1 for the elements in this XML, whatever
                    // appendices already exist.
                    oAppendix.setSerialNo(i + 1);
                    if (oAppendix.isAddMode()) {
                        oAppendix.setFlag(nAppendixType);
                        oAppendix.setDocId(nDocId);
                        // 保存附件
                        m_oAppendixMgr.addAppendix(oDocument, oAppendix);
                    } else {
                        // 保存附件
                        m_oAppendixMgr.editAppendix(oDocument, oAppendix);
                    }
                    // Unlike saveAppendixes, any appendix with flag 20 sets the picture flag, with
                    // no size check, and once set it stays set for the rest of the loop.
                    if(attachPic || oAppendix.getFlag() == 20){
                    	attachPic = true;
                    }
                }
            }
            isThrowException = false;
            if( nAppendixType == 50 
            		|| nAppendixType == 20){
                // For types 50 and 20 the document must be editable and is locked before AttachPic
                // is set to 1 or 0 and saved directly as the login user.
                oDocument.validCanEditAndLock(oLoginUser);
                oDocument.setProperty("AttachPic", attachPic ? 1L : 0L);
                oDocument.save(oLoginUser);
            }
        } finally {
            // 处理错误
            if (isThrowException) {
                Converter.cancelUpdate();
            }
        }
    }
    
    /**
     * 改变当前站点或栏目中的文档的状态。
     *<pre>
     *入口参数：
     *SiteId[Int]：所属栏目的站点ID；<br>
     *
     *ChannelId[Int]：所属栏目的栏目ID；<br>
     *ObjectIds[String]：待操作文档的ID，多个文档以逗号分隔<br>
     *StatusId[int]：目标状态的ID
     *
     *出口参数：
     *无
     *</pre>
     */
    public void changeStatus(MethodContext context) throws Throwable {
        User oLoginUser = getLoginUser();
        BaseChannel oCurrChannelOrSite = makeCurrChannelOrSite(context);

        Documents oDocs = Documents.findByIds(oLoginUser,
                                    context.getObjectIds());
        // StatusId must name an existing status, or code 1100 is thrown.
        Status oTargetStatus = Status.findById(context.getValue("StatusId", 0));
        if (oTargetStatus == null) {
            throw new WCMException(1100, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label77","指定的文档状态不存在！"));
        }
        // The right index comes from the target status itself, so different statuses can need
        // different rights; administrators pass at once.
        validateRight(oLoginUser, oCurrChannelOrSite, oTargetStatus.getRightIndex(),I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label78","改变文档状态"));

        int nCount = oDocs.size();
        for (int nIndex = 0; nIndex < nCount; nIndex++) {
            Document oDoc = (Document) oDocs.getAt(nIndex);
            if (oDoc != null){
                // A site folder changes each document within its own channel; IDs that matched no
                // document are skipped.
                m_oDocumentMgr.changeStatus(
                        oDoc,
                        oCurrChannelOrSite.isSite() ? oDoc.getChannel() : (Channel)oCurrChannelOrSite,
                                        oTargetStatus.getId());
            }
        }
    }

    //-----------------------------------------------------------------------------------------------
    //私有（存储段）
    //-----------------------------------------------------------------------------------------------
    private PageOperators makeDocumentOpertators(User oLoginUser,
                                                 BaseChannel oCurrChannelOrSite,
                                                 int nDocId) throws
            WCMException {
        // The document must exist. Operators are read from the document page configuration with
        // only the columns needed for filtering.
        Document oDoc = Document.findById(nDocId);
        if (oDoc == null) {
            throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label79","没有找到指定的文档[ID=") + nDocId +
                                   "]！");
        }
        PageOperators oFilteredOpers = null;
        PageOperators oAllOpers = m_oCustomizeMgr.getPageOpertators(oLoginUser,
                "document",
                new WCMFilter("", "",
                "",
                "RightIndex, OprName, OprDesc, OprType, OprKey, ISDISPLAY"));
        //由于是对文档的操作，所以只需要处理不合法的页面操作
        //管理员具有所有的权限
        if (oLoginUser.isAdministrator()) {
            // Administrators get the full list without any check.
            oFilteredOpers = oAllOpers;
        } else {
            //移除不具有权限的页面操作
            for (int i = oAllOpers.size() - 1; i >= 0; i--) {
                PageOperator oPageOper = (PageOperator) oAllOpers.getAt(i);

                if ((oPageOper != null) && (oPageOper.getRightIndex() < 0)) {
                    //文档管理的操作
                    if (!DocumentAuthServer.hasRight(oLoginUser,
                                                     oCurrChannelOrSite,
                                                     oDoc,
                                                     oPageOper.getRightIndex())) {
                        oAllOpers.removeAt(i, false);
                    }
                }
            }
            oFilteredOpers = oAllOpers;
        }
        return oFilteredOpers;
    }

    private PageOperators makeDocumentsOpertators(User oLoginUser,
            BaseChannel oCurrChannelOrSite,
            String strObjectIds) throws
            WCMException {
        // None of the IDs found throws; a single document is handed to the single-document path
        // using the ID of the document found.
        Documents oDocs = Documents.findByIds(oLoginUser, strObjectIds);
        if (oDocs.isEmpty()) {
            throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label80","没有找到指定的文档[ObjectIds=") + strObjectIds +
                                   "]！");
        }
        if (oDocs.size() == 1) {
            return makeDocumentOpertators(oLoginUser,
                                          oCurrChannelOrSite,
                                          oDocs.getIdAt(0));
        }
        PageOperators oFilteredOpers = null;
        // With several documents the multi-document operator list is used and each negative right
        // index is checked against the whole set at once.
        PageOperators oAllOpers = m_oCustomizeMgr.getPageOpertators(oLoginUser,
                "documents",
                new WCMFilter("", "",
                "",
                "RightIndex, OprName, OprDesc, OprType, OprKey, ISDISPLAY"));
        //由于是对文档的操作，所以只需要处理不合法的页面操作
        //管理员具有所有的权限
        if (oLoginUser.isAdministrator()) {
            oFilteredOpers = oAllOpers;
        } else {
            //移除不具有权限的页面操作
            for (int i = oAllOpers.size() - 1; i >= 0; i--) {
                PageOperator oPageOper = (PageOperator) oAllOpers.getAt(i);

                if ((oPageOper != null) && (oPageOper.getRightIndex() < 0)) {
                    //文档管理的操作
                    if (!DocumentAuthServer.hasRight(oLoginUser,
                                                     oCurrChannelOrSite,
                                                     oDocs,
                                                     oPageOper.getRightIndex())) {
                        oAllOpers.removeAt(i, false);
                    }
                }
            }
            oFilteredOpers = oAllOpers;
        }
        return oFilteredOpers;
    }

    //-----------------------------------------------------------------------------------------------
    //私有（显示段）
    //-----------------------------------------------------------------------------------------------
    //添加可供查询的信息
    private void addFilters(Element elementPersonal) {
        // Adds one Filter element per row of the shared defaults, each row read as name, type and
        // default flag.
        org.dom4j.Element oElementFilters = elementPersonal.addElement("Filters");
        for (int i = 0; i < ServiceConstants.FILTERS_DOCUMENTS_DEFAULT.length;
             i++) {
            org.dom4j.Element oElementFilter = oElementFilters.addElement(
                    "Filter");
            oElementFilter.addAttribute("Name",
                                        ServiceConstants.
                                        FILTERS_DOCUMENTS_DEFAULT[i][0]);
            oElementFilter.addAttribute("Type",
                                        ServiceConstants.
                                        FILTERS_DOCUMENTS_DEFAULT[i][1]);
            oElementFilter.addAttribute("IsDefault",
                                        ServiceConstants.
                                        FILTERS_DOCUMENTS_DEFAULT[i][2]);
        }
    }

    //添加可以显示的文档列表属性字段信息
    private void addFileds(Element elementPersonal) {
        // Adds one Field element per row of DEFAULT_FIELDS with its key, label and sortable flag.
        org.dom4j.Element oElementFields = elementPersonal.addElement(
                "DisplayFields");

        for (int i = 0; i < DEFAULT_FIELDS.length; i++) {
            org.dom4j.Element oElementField = oElementFields.addElement("Field");
            oElementField.addAttribute("Name", DEFAULT_FIELDS[i][0]);
            oElementField.addAttribute("Desc", DEFAULT_FIELDS[i][1]);
            oElementField.addAttribute("IsOrder", DEFAULT_FIELDS[i][2]);
        }

    }

    //路径获取
    private String getFolderPath(BaseChannel oFolder) throws
            WCMException {
        // Climbs host by host until a site is reached and joins the descriptions from the top: a
        // channel News under channel World under site Portal gives Portal>>World>>News.
        if (oFolder.isSite()) {
            return oFolder.getDesc();
        } else {
            return getFolderPath(oFolder.getHost()) + ">>" + oFolder.getDesc();
        }
    }

    //-----------------------------------------------------------------------------------------------
    //私有（内容管理段）
    //-----------------------------------------------------------------------------------------------
    private WCMFilter makeFilterByType(User oUser, WebSite oSite, int nType) throws
            Exception {
        // Builds only a where clause and its bound values; every case binds from index 0, and
        // unknown types leave the where null.
        WCMFilter oFilter = new WCMFilter();
        String strWhere = null;
        switch (nType) {
        // Types 1 and 3 bind a single status value, 1 and 10 respectively.
        case 1:
            strWhere = "DocStatus=?";
            oFilter.addSearchValues(0,
                                    1);
            break;

        case 2: //文档状态为站点可增量发布的状态
        {
            // Type 2 asks the status cache which statuses of this site allow incremental
            // publishing. A null answer becomes {-1}, which matches no status of 0 or above.
            int[] status = ((IFolderPubStatusCacheMgr) DreamFactory.
                                createObjectById("IFolderPubStatusCacheMgr")).
                           findStatusesCanDoIncreasePub(oSite.getWCMType(),
                    oSite.getId());
            if (status == null) {
                status = new int[] {-1};
            }
            // One placeholder per status: {10, 12} gives "DocStatus in(?,?)" with 10 and 12 bound
            // at 0 and 1. An empty array leaves the where null, so query keeps the client filter.
            for (int i = 0; i < status.length; i++) {
                if (strWhere == null) {
                    strWhere = "DocStatus in(?";
                } else {
                    strWhere += ",?";
                }
                oFilter.addSearchValues(i, status[i]);
            }
            if (strWhere != null) {
                strWhere += ")";
            }
            break;
        }
        case 3:
            strWhere = "DocStatus=?";
            oFilter.addSearchValues(0,
                                    10);
            break;
        // Type 4 matches documents whose CrUser equals the login user's name.
        case 4://文档创建人是当前用户的文档
            strWhere = "CrUser=?";
            oFilter.addSearchValues(0,
                                    oUser.getName());
            break;
        // Types 5, 6 and 7 keep documents created at or after now shifted back through dateAdd,
        // with unit code 3 and amount -3, unit code 12 and amount -1, and unit code 2 and amount
        // -1.
        case 5:
            strWhere = "CrTime>=?";
            oFilter.addSearchValues(0,
                                    CMyDateTime.now().dateAdd(3,
                    -3));
            break;
        case 6:
            strWhere = "CrTime>=?";
            oFilter.addSearchValues(0,
                                    CMyDateTime.now().dateAdd(12,
                    -1));
            break;
        case 7:
            strWhere = "CrTime>=?";
        	oFilter.addSearchValues(0,
        			CMyDateTime.now().dateAdd(2,-1));
        	break;
        default:
            break;
        }

        oFilter.setWhere(strWhere);
        return oFilter;
    }

    //-----------------------------------------------------------------------------------------------
    //私有（辅助段）
    //-----------------------------------------------------------------------------------------------
    private User getLoginUser() {
        // Single place where the methods of this class obtain the current user.
        return ContextHelper.getLoginUser();
    }

    private Document findDocumentById(int nDocumentId) throws WCMException {
        // Throws code 200006 with an object-not-found message instead of returning null, so
        // callers can use the result directly.
        Document oDocument = Document.findById(nDocumentId);
        if (oDocument == null) {
            throw new WCMException(200006,
                                   I18NMessage.makeObjectNotFound(new String[] {String.valueOf(nDocumentId),
                    WCMTypes.getLowerObjName(Document.OBJ_TYPE)}));
        }

        return oDocument;
    }

    private Channel findChannelById(int nChannelId) throws WCMException {
        // Same contract as findDocumentById, for channels.
        Channel oChannel = Channel.findById(nChannelId);
        if (oChannel == null) {
            throw new WCMException(200006,
                                   I18NMessage.makeObjectNotFound(new String[] {String.valueOf(nChannelId),
                    WCMTypes.getLowerObjName(Channel.OBJ_TYPE)}));
        }

        return oChannel;
    }

    private void validateRight(User oLoginUser,
                               BaseChannel oChannel,
                               Documents oDocuments,
                               int nRightIndex,
                               String strRightName) throws WCMException {
        // Null entries, i.e. IDs without a document, are skipped; the first document that fails
        // throws, so earlier checks have no side effects to undo.
        int nCount = oDocuments.size();
        for (int i = 0; i < nCount; i++) {
            Document oDocument = (Document) oDocuments.getAt(i);
            if (oDocument != null) {
                validateRight(oLoginUser, oChannel, oDocument, nRightIndex, strRightName);
            }
        }
    }
    /**
     *根据传入的MethodContext的翻页信息(当前页，每页行数),剔除当前页中没有权限的文档
     * @param oLoginUser User
     * @param oCurChnlOrSite BaseChannel
     * @param oDocuments Documents
     * @param nRightIndex int
     * @param context MethodContext
     * @throws WCMException
     */
    private void removeDocumentNotHasRight(User oLoginUser,
            BaseChannel oCurChnlOrSite,
            Documents oDocuments,
            int nRightIndex,
            MethodContext context) throws WCMException{
    	// CPager turns the page size, page index and item count into one-based first and last
    	// positions, which is why each index is reduced by 1 before access.
    	int nLastItemIndex = -1;
    	int nFirstItemIndex = 1;
    	int nPageSize = context.getPageSize();
    	int nPageIndex = context.getPageIndex();
    	CPager pager = new CPager(nPageSize);
    	pager.setCurrentPageIndex(nPageIndex);
    	pager.setItemCount(oDocuments.size());
    	nLastItemIndex = pager.getLastItemIndex();
    	nFirstItemIndex = pager.getFirstItemIndex();
    	// Administrators skip the check when the page spans more than 300 items; a 500-item page
    	// returns unfiltered for them, while other users are always checked.
    	if(nLastItemIndex-nFirstItemIndex +1 > 300 && oLoginUser.isAdministrator()){
    	    return;
    	}
    	// Walks from the last position down so removals do not shift rows not yet checked; rows
    	// outside the page stay unchecked.
    	for(int i = nLastItemIndex ; i >= nFirstItemIndex ; i--){
    	    Document oDoc = (Document)oDocuments.getAt(i-1);
    	    if ((oDoc != null) && (!hasRight(oLoginUser, oCurChnlOrSite, oDoc, nRightIndex))) {
    	         oDocuments.removeAt(i-1, false);
    	    }
    	}
    }
    private void validateRight(User oLoginUser,
                               BaseChannel oChannel,
                               Document oDocument,
                               int nRightIndex,
                               String strRightName) throws WCMException {
        // No administrator shortcut here; DocumentAuthServer alone decides, and the message
        // includes the document.
        if (!hasRight(oLoginUser, oChannel, oDocument, nRightIndex)) {
            throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label84","对不起，您[") + oLoginUser.getName() +
                                   I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label85","]没有权限") + strRightName + ":" + oDocument + "！");
        }
    }

    private boolean hasRight(User oLoginUser,
                             BaseChannel oChannel, Document oDocument,
                             int nRightIndex) throws WCMException {
        // Thin wrapper so every document-level check goes through DocumentAuthServer with the same
        // argument order.
        return DocumentAuthServer.hasRight(oLoginUser,
                                           oChannel,
                                           oDocument,
                                           nRightIndex);
    }

    private void validateRight(User oLoginUser,
                               BaseChannel oChannel,
                               int nRightIndex,
                               String strRightName) throws WCMException {
    	// Administrators return at once; everyone else needs the right on the folder through
    	// AuthServer, and the message names user, folder and operation.
    	if(oLoginUser.isAdministrator()){
    		return;
    	}
        if (!AuthServer.hasRight(oLoginUser, oChannel, nRightIndex)) {
            throw new WCMException(CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label84","对不起，您[{0}]没有权限在({1})上执行[{2}]操作！"),
                                                    new String[] {
                                                    oLoginUser.getName(),
                                                    oChannel.toString(),
                                                    strRightName}));
        }
    }

    //文档的复制、镜像和引用处理部分

    private Reports transmit(User oLoginUser, Channel oFromChannel, Documents oDocs,
                             Channels oToChannels,int nTransmitType) throws
            WCMException {
        // The report title names the source channel when one is known, otherwise only the
        // operation.
        String strDesc = makeTransmitDesc(nTransmitType);
        String strDetailDesc = null;
        if (oFromChannel != null) {
              strDetailDesc = I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label89","在[") + oFromChannel +
                                 I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label90","]上") + strDesc +
                                 I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label91","文档");
        }else{
              strDetailDesc = strDesc + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label91","文档");
        }
        Reports oReports = new Reports(strDetailDesc);

        //检查源栏目
        int nFromChannelId = 0;
        // Without a source channel the ID stays 0, so each document's own channel is used as its
        // source below.
        if (oFromChannel != null) {
            nFromChannelId = oFromChannel.getId();
        }
        //用户不是超级管理员，需要检查操作权限是否存在
        if (!oLoginUser.isAdministrator()) {
            // Non-administrators lose missing targets and targets without right 31 up front, each
            // with a failure entry. Administrators keep every target, so missing ones are reported
            // inside the document loop once per document instead.
            for (int nIndex = oToChannels.size() - 1; nIndex >= 0; nIndex--) {
                Channel oToChannel = (Channel) oToChannels.getAt(nIndex);
                if (oToChannel == null) {
                	oReports.addFailedReport(strDesc +
                            	I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label92","失败:栏目[ID=") + oToChannels.getIdAt(nIndex) +
                            	I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label34","]没有找到!"), null);
                	oToChannels.removeAt(nIndex, false);
                } else if (!AuthServer.hasRight(oLoginUser, oToChannel, 31)) {
                    oReports.addFailedReport(strDesc +
                            	I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label93","失败:没有权限在栏目下创建文档[") + oToChannel +
                            	"].", null);
                    oToChannels.removeAt(nIndex, false);
                }
            }
        }

        //验证操作文档的合法性,用户操作权限
        for (int nIndex = oDocs.size() - 1; nIndex >= 0; nIndex--) {
            // Missing documents are reported but not removed, as the list is not reused
            // afterwards.
            Document oDoc = (Document) oDocs.getAt(nIndex);
            if (oDoc == null) {
                oReports.addFailedReport(strDesc +
                            I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label94","失败:文档[ID=") + oDocs.getIdAt(nIndex) +
                            I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label34","]没有找到!"), null);
            } else {//取得文档源栏目
                Channel oSrcChanel = null;
                // The given source channel is used only when it is the document's own channel;
                // otherwise the document's own channel is. A document in channel 5 sent with
                // FromChannelId 8 is checked and transmitted from channel 5.
                if (nFromChannelId == oDoc.getChannelId()) {
                    oSrcChanel = oFromChannel; //设定文档源栏目为oFromChannel
                } else {
                    oSrcChanel = oDoc.getChannel();
                }
                // Without right 34 in its source the document is skipped for every target with a
                // single failure entry.
                if (!hasRight(oLoginUser, oSrcChanel, oDoc, 34)) {
                    oReports.addFailedReport(
                        I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label95","引用失败:没有权限浏览文档[Id=") + oDoc.getId() +
                        ",Title=" + oDoc.getTitle() + "]!", null);
                    continue;
                }
                //对文档引用到每个目标栏目
                for (int nChnlIndex = 0, nSize = oToChannels.size(); nChnlIndex < nSize; nChnlIndex++) {

                    Channel oToChannel = (Channel) oToChannels.getAt(nChnlIndex);
                    if (oToChannel == null) {
                        oReports.addFailedReport(strDesc +
                                   I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label92","失败:栏目[ID=") + oToChannels.getIdAt(nChnlIndex) +
                                   I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label34","]没有找到!"), null);
                        continue;
                    }
                    transmit(oSrcChanel, oDoc, oToChannel, nTransmitType, oReports);
                }
            }
        }

        return oReports;
    }

    /**
     * Returns the localized verb for a transmit type, or null for any other code.
     */
    private String makeTransmitDesc(int nTransmitType) {
        String strDesc = null;
        switch (nTransmitType) {
        case TRANSMIT_COPY:
            strDesc = I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label96","复制");
            break;
        case TRANSMIT_QUOTE:
            strDesc = I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label97","引用");
            break;
        case TRANSMIT_MIRROR:
            strDesc = I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label98","镜像");
            break;
        }
        return strDesc;

    }

    private void transmit(Channel oFromChannel,
                          Document oDoc,
                          Channel oToChannel,
                          int nTransmitType,
                          Reports oReports) {
        String strTransmit = makeTransmitDesc(nTransmitType);
        // A virtual target changes only the verb used in a failure message; the operation
        // performed still follows the requested type.
        if (oToChannel.isVirtual()) {
            strTransmit = I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label97","引用");
        }
        try {
        	// The transmitor is chosen per document, and an error while obtaining it is caught
        	// below like any other failure for this pair.
        	IDocumentTransmitor transmitor = this.m_oDocumentTransmitorFactory.getTransmitor(oDoc);
            switch (nTransmitType) {
            case TRANSMIT_MIRROR:
            	oReports.addReport(transmitor.mirror(oFromChannel, oDoc, oToChannel));
                break;
            case TRANSMIT_QUOTE:
            	oReports.addReport(transmitor.quote(oFromChannel, oDoc, oToChannel));
                break;
            case TRANSMIT_COPY:
            	oReports.addReport(transmitor.copy(oFromChannel, oDoc, oToChannel));
                break;
            }
        } catch (Throwable oError) {
            // Any Throwable becomes a failed entry naming the verb, document and target, so one
            // failing pair does not stop the batch.
            oReports.addFailedReport( CMyString.format(
            		I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label100","{0}文档[{1}]到栏目[{2}]失败！"),
                    new String[] {strTransmit, oDoc.getTitle(), oToChannel.getDispDesc()}), oError);
        }
    }
	//将TRSServer中的记录保存为文档
	public void trsSaveToWCM(MethodContext context) throws Throwable{
		User oLoginUser = getLoginUser();
		String strIdsFilter = context.getValue("ServerIds");
		// The target channel must exist, or code 20 is thrown.
		Channel oChnnl = Channel.findById(context.getValue("ChannelId", 0));
		if (oChnnl == null) {
			throw new WCMException(20, I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label104","目标栏目不存在！"));
		}
		// Right 80 is checked against a blank new document in the target channel before any record
		// is read.
		if(!hasRight(oLoginUser, oChnnl, new Document(), 80)){
            throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label21","您没有权限保存文档![ObjectId=") + context.getObjectId() + "]");
        }
		// 记录ID直接拼入检索表达式，只接受以逗号分隔的整数
		if (strIdsFilter == null || !strIdsFilter.matches("\\s*-?\\d+\\s*(,\\s*-?\\d+\\s*)*")) {
			// ServerIds is concatenated into the search expression, so only comma-separated
			// integers get through: "101,102" becomes "IR_SID=101,102", while a null or
			// non-numeric value throws.
			throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label50","未找到IR_SID为") + strIdsFilter + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label51","的TRSServer记录，请确认！"));
		}
		DatasFromTRSServer oDataFinder = new DatasFromTRSServer();
		oDataFinder.setWhere("IR_SID="+strIdsFilter);
		oDataFinder.setSelect("IR_SID,IR_URLTITLE,IR_URLTIME,IR_ABSTRACT,IR_KEYWORDS,IR_AUTHORS,IR_CONTENT,IR_URLCONTENT");
		ArrayList oArrayResult = new ArrayList();
		// Records are fetched for the page given by the context's page index and size, so one call
		// imports at most one page.
		oArrayResult = (ArrayList) oDataFinder.getDatasFromTRSServer(context.getPageIndex(), context.getPageSize());
		// An empty result throws with the requested IDs in the message.
		if (oArrayResult.size() <= 0) {
			throw new WCMException(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label50","未找到IR_SID为") + strIdsFilter + I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label51","的TRSServer记录，请确认！"));
		}
		String strIR_SID="";
		String strIR_URLTITLE="";
		// Each record becomes a new type 20 document in the target channel. Abstract and URL
		// content go through transDisplay, and the converted content fills both the content and
		// the HTML content. A failing record is printed and skipped, so an import can stop partway
		// through the list without any report to the caller.
		for(int i = 0;i<oArrayResult.size();i++){
			try {
				HashMap oResultMap = (HashMap) oArrayResult.get(i);
				if (oResultMap != null) {
					Document oDoc = new Document();
					oDoc.setType(20);
					oDoc.setChannel(oChnnl);
					String strAbstract = CMyString.transDisplay((String)oResultMap.get("IR_ABSTRACT"));
					String strContent = CMyString.transDisplay((String)oResultMap.get("IR_URLCONTENT"));
					oDoc.setTitle((String)oResultMap.get("IR_URLTITLE"));
					oDoc.setAuthor((String)oResultMap.get("IR_AUTHORS"));
					oDoc.setKeywords((String)oResultMap.get("IR_KEYWORDS"));
					oDoc.setAbstract(strAbstract);			
					oDoc.setContent(strContent);
					oDoc.setHtmlContent(strContent);
					m_oDocumentMgr.save(oDoc);					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

}
