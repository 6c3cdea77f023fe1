/*
 * Service methods for managing resource libraries (MetaView records), the sites and channels that
 * hold them, the records saved under them, messages and publishing. Each method reads its inputs
 * from a MethodContext and answers with a map holding isSucc, msg and usually result. Most methods
 * wrap their work in a try block, log any exception and report it as isSucc false with the
 * exception text, instead of throwing. Permission checks run through AuthServer, either directly
 * or through the private validateRight overloads, with a numeric right index chosen per operation.
 * The managers looked up in the constructor are held per instance and shared by every call on it.
 */
package com.calbedor.components.metadata.service;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.ViewDocumentServiceProvider;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.ajaxservice.WCMDocumentHelper;
import com.calbedor.ajaxservice.WCMProcessServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.WCMSystemObject;
import com.calbedor.components.common.message.MessageServer;
import com.calbedor.components.common.message.Messages;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.center.MetaDataCenterClassInfoHelper;
import com.calbedor.components.metadata.center.MetaDataCenterHelper;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.center.MetaViewDatas;
import com.calbedor.components.metadata.definition.IMetaDataDefMgr;
import com.calbedor.components.metadata.definition.MetaDBTable;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.definition.MetaViewFields;
import com.calbedor.components.metadata.definition.MetaViews;
import com.calbedor.components.video.VSConfig;
import com.calbedor.components.wcm.MyPlugin;
import com.calbedor.components.wcm.content.ViewDocument;
import com.calbedor.components.wcm.content.ViewDocuments;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.common.ContextParameters;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyBitsValue;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;
import com.calbedor.presentation.plugin.PluginConfig;
import com.calbedor.wcm.photo.IImageLibMgr;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.ServiceInvocationException;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Public methods take a MethodContext and return Map<String, Object>; the private helpers below do
 * the lookups and permission checks that they share.
 */
public class PublicResourceServiceProvider implements ISelfDefinedServiceProvider {
    private static Logger logger = Logger.getLogger(PublicResourceServiceProvider.class);

    /**
     * Whitelist of repository type ids 1 to 8, filled once by the static block. Only containsKey
     * is used, in createRepository and queryRepositories, to reject an unknown RepositoryTypeId
     * before any database work; the display names stored as values are never read here.
     */
    private static Map<Integer, String> repositoryTypes = new HashMap<Integer, String>();

    static {
        //1\u4e3a\u516c\u5171\u8d44\u6e90\u4e2d\u5fc3
        //2\u4e3a\u516c\u5171\u8d44\u6e90\u76d1\u63a7
        //3\u4e3a\u516c\u5171\u8d44\u6e90\u8fd0\u7ef4
        //4\u4e3a\u7528\u6237\u7ba1\u7406\u6a21\u5757
        //5\u4e3a\u65e5\u5fd7\u7ba1\u7406\u6a21\u5757
        //6\u57fa\u7840\u8d44\u6e90\u5e93
        //7\u590d\u5408\u8d44\u6e90\u5e93
        //8\u6570\u636e\u7f13\u5b58\u5e93
        repositoryTypes.put(new Integer(1), "\u516c\u5171\u8d44\u6e90\u4e2d\u5fc3");
        repositoryTypes.put(new Integer(2), "\u516c\u5171\u8d44\u6e90\u76d1\u63a7");
        repositoryTypes.put(new Integer(3), "\u516c\u5171\u8d44\u6e90\u8fd0\u7ef4");
        repositoryTypes.put(new Integer(4), "\u7528\u6237\u7ba1\u7406");
        repositoryTypes.put(new Integer(5), "\u65e5\u5fd7\u7ba1\u7406");
        repositoryTypes.put(new Integer(6), "\u57fa\u7840\u8d44\u6e90\u5e93");
        repositoryTypes.put(new Integer(7), "\u590d\u5408\u8d44\u6e90\u5e93");
        repositoryTypes.put(new Integer(8), "\u6570\u636e\u7f13\u5b58\u5e93");
    }

    /**
     * System configuration key read in makeChildChannelsWithRightOfSites; a value of "true" (any
     * case) or "1" limits the channel query to leaf channels.
     */
    private static String sQueryLeafChannelMode = "QUERY_LEAF_CHANNEL_MODE";
    /**
     * Managers are resolved through DreamFactory by string id in the constructor and hold no
     * per-request state here, so the same instance can serve successive calls.
     */
    private IMetaDataDefMgr m_oMetaDataDefMgr = null;
    private IMetaViewEmployerMgr m_oMetaViewEmployerMgr = null;
    private ChannelMgr m_oChannelMgr = null;
    private DocumentMgr m_oDocumentMgr = null;
    private IImageLibMgr m_oImageLibMgr = null;

    /**
     * Each lookup is cast straight to its interface or class, so an id that maps to another type
     * fails here with a ClassCastException when the provider is built.
     */
    public PublicResourceServiceProvider() {
        m_oMetaDataDefMgr = (IMetaDataDefMgr) DreamFactory.createObjectById("IMetaDataDefMgr");
        m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
        m_oChannelMgr = (ChannelMgr) DreamFactory.createObjectById("ChannelMgr");
        m_oDocumentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
        m_oImageLibMgr = (IImageLibMgr) DreamFactory.createObjectById("IImageLibMgr");
    }

    private User getLoginUser() {
        return ContextHelper.getLoginUser();
    }

    /**
     * Returns whatever MetaView.findById gives, without a null check; callers such as
     * createRepository and queryResourceTypes test for null themselves.
     */
    private MetaView findViewById(int _nViewId) throws WCMException {
        MetaView view = MetaView.findById(_nViewId);
        return view;
    }

    /**
     * \u5224\u65ad\u6307\u5b9a\u89c6\u56fe\u662f\u5426\u80fd\u5220\u9664.,\u53ea\u6709\u8be5\u89c6\u56fe\u4e0b\u6570\u636e\u4e3a\u7a7a\u624d\u80fd\u5220\u9664
     *
     * @param oView
     * @return true-\u80fd\u5220\u9664
     * @throws WCMException
     */
    private boolean testCanDeleteView(MetaView oView) throws WCMException {
        // A view can be deleted only while no WCMDocument row has a DocKind equal to the view's
        // key. For example, a count of 3 gives false and deleteRepositories records a failure for
        // that view; a count of 0 gives true.
        List parameters = new ArrayList();
        parameters.add(oView.getKey());

        // The key is bound as a parameter, so the count runs as a single prepared query.
        String sTestSQL = "select count(DocId) from WCMDocument where Dockind=?";
        int nCount = com.calbedor.infra.persistent.db.DBManager.getDBManager().sqlExecuteIntQuery(sTestSQL, parameters);
        return nCount <= 0;
    }

    /**
     * Resolves the container for a new channel: a non-zero ParentId selects a parent channel, and
     * otherwise SiteId selects a site. A missing or non-positive SiteId, or an id that finds
     * nothing, raises WCMException, with code 200006 for not found.
     */
    private BaseChannel getParentChannelOrSite(MethodContext _methodContext) throws WCMException {
        int nParentId = _methodContext.getValue("ParentId", 0);
        BaseChannel parent;
        // ParentId takes precedence, so SiteId is read only when ParentId is 0 or absent.
        if (nParentId == 0) {
            int nSiteId = _methodContext.getValue("SiteId", 0);

            if (nSiteId <= 0)
                throw new WCMException(com.calbedor.infra.I18NMessage.get(com.calbedor.ajaxservice.ChannelServiceProvider.class,
                        "ChannelServiceProvider.label6", "没有指定ParentId或者SiteId    "));

            parent = WebSite.findById(nSiteId);

            if (parent == null)
                throw new WCMException(200006, com.calbedor.infra.I18NMessage.makeObjectNotFound(new String[]{String.valueOf(nSiteId),
                        WCMTypes.getLowerObjName(WebSite.OBJ_TYPE)}));

        } else {
            parent = Channel.findById(nParentId);

            if (parent == null)
                throw new WCMException(200006, com.calbedor.infra.I18NMessage.makeObjectNotFound(new String[]{String.valueOf(nParentId),
                        WCMTypes.getLowerObjName(Channel.OBJ_TYPE)}));
        }

        return parent;
    }

    /**
     * \u5224\u65ad\u662f\u5426\u5728\u9009\u62e9\u7684\u8bb0\u5f55\u4e0b\u9762\u662f\u5426\u80fd\u5220\u9664\u6216\u8005\u8ba4\u9886
     *
     * @param _loginUser
     * @param _sChnlDocIds
     * @throws WCMException
     */
    private void validateRight(User _loginUser, String _sChnlDocIds, int _nRightIndex, String _sOperDesc) throws WCMException {
        // Two modes, chosen by a static switch on ViewDocuments. In document mode each record's
        // own ViewDocument is checked, and administrators get no shortcut. In channel mode
        // administrators return at once and the check is made on the channels holding the records.
        if (ViewDocuments.QUERY_ACCORD_DOCUMENT_RIGHT) {
            ViewDocuments viewDocuments = WCMDocumentHelper.findViewDocumentsByIds(_loginUser, _sChnlDocIds);

            int nSize = viewDocuments.size();

            for (int i = 0; i < nSize; i++) {
                ViewDocument viewDocument = (ViewDocument) viewDocuments.getAt(i);

                if (viewDocument != null) {
                    String sDocInfo = "DocId=" + viewDocument.getDocId();

                    // The first document lacking the right stops the loop with an exception, so a
                    // mixed selection is either wholly allowed or rejected before any change is
                    // made.
                    if (!viewDocument.hasRight(_loginUser, _nRightIndex)) {
                        throw new WCMException(CMyString.format(com.calbedor.infra.I18NMessage.get(ViewDocumentServiceProvider.class,
                                "ViewDocumentServiceProvider.label53",
                                "\u60a8[{0}]\u5bf9\u6587\u6863[{1}]\u6ca1\u6709\u6743\u9650\u8fdb\u884c{2}"), new String[]{_loginUser.toString(),
                                sDocInfo, _sOperDesc}));
                    }
                }
            }
        } else {
            // The administrator shortcut exists only in this channel branch.
            if (_loginUser.isAdministrator())
                return;

            // Each distinct channel is checked once through the BaseChannel overload, which throws
            // on the first channel where the right is missing.
            Channels channels = this.findChannelsByChnlDocIds(_loginUser, _sChnlDocIds);

            int nSize = channels.size();

            for (int i = 0; i < nSize; i++) {
                Channel channel = (Channel) channels.getAt(i);

                if (channel != null) {
                    validateRight(_loginUser, channel, _nRightIndex, _sOperDesc);
                }
            }
        }
    }

    /**
     * \u67e5\u8be2\u8bb0\u5f55\u6240\u5728\u7684\u680f\u76ee
     */
    private Channels findChannelsByChnlDocIds(User _loginUser, String _sChnlDocIds) throws WCMException {
        // Re-serialises the parsed ints, so the IN list is built from the integers splitToInt
        // returned, e.g. "12,40" becomes "RecId in(12,40)".
        int[] pChnlDocIds = CMyString.splitToInt(_sChnlDocIds, ",");
        StringBuffer sbChnlDocIds = new StringBuffer();
        if (pChnlDocIds != null) {
            for (int i = 0; i < pChnlDocIds.length; i++) {
                if (i > 0)
                    sbChnlDocIds.append(",");
                sbChnlDocIds.append(pChnlDocIds[i]);
            }
        }
        // Reads WCMChnlDoc rows but selects ChnlId under the alias ChannelId, so
        // Channels.openWCMObjs can load Channel objects from it.
        WCMFilter filter = new WCMFilter("WCMChnlDoc",
                "RecId in(" + sbChnlDocIds.toString() + ")", "", "ChnlId As ChannelId");

        return Channels.openWCMObjs(_loginUser, filter);
    }

    private void validateRight(User _loginUser, BaseChannel _oSiteOrChannel, int _nRightIndex, String _sOperDesc)
            throws WCMException {
        // The message is built from four localized fragments around the user name, the channel or
        // site and the operation label passed in by the caller.
        if (!AuthServer.hasRight(_loginUser, _oSiteOrChannel, _nRightIndex)) {
            throw new WCMException(
                    com.calbedor.infra.I18NMessage.get(com.calbedor.ajaxservice.ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label56",
                            "\u5bf9\u4e0d\u8d77\uff0c\u60a8[")
                    + _loginUser.getName()
                    + com.calbedor.infra.I18NMessage.get(com.calbedor.ajaxservice.ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label57",
                    "]\u6ca1\u6709\u6743\u9650\u5728(")
                    + _oSiteOrChannel
                    + com.calbedor.infra.I18NMessage.get(com.calbedor.ajaxservice.ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label58",
                    ")\u4e0a\u6267\u884c[")
                    + _sOperDesc
                    + com.calbedor.infra.I18NMessage.get(com.calbedor.ajaxservice.ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label59", "]\u64cd\u4f5c\uff01"));
        }
    }

    /**
     * \u6839\u636e\u680f\u76ee\u67e5\u627e\u7ed1\u5b9a\u7684\u89c6\u56fe
     *
     * @param _channel
     * @return
     * @throws WCMException
     */
    private MetaView findViewByChannel(Channel _channel) throws WCMException {
        // A channel must have a bound view; an unbound channel fails with WCMException instead of
        // returning null, which saveResource and queryRepositoryFields rely on.
        MetaView view = this.m_oMetaViewEmployerMgr.getViewOfEmployer(_channel);
        if (view == null)
            throw new WCMException(
                    com.calbedor.infra.I18NMessage.get(com.calbedor.components.metadata.service.MetaDataCenterServiceProvider.class,"MetaDataCenterServiceProvider.label37",
                            "\u6307\u5b9a\u680f\u76ee\u6ca1\u6709\u914d\u7f6e\u89c6\u56fe\uff01[\u680f\u76ee\u4fe1\u606f=")
                            + _channel + "]");
        return view;
    }

    /**
     * \u521b\u5efa\u516c\u5171\u8d44\u6e90\u5e93
     *
     * @param _methodContext
     * @return
     */
    @SuppressWarnings({"rawtypes", "unused"})
    public Map<String, Object> createRepository(MethodContext _methodContext) {
        // {isSucc:true,msg:\u6210\u529f,result:repository(\u5bf9\u8c61)}
        Map<String, Object> map = new HashMap<String, Object>();
        // Called before the try block so it applies whether the call succeeds or fails.
        _methodContext.setReturnJSON(true);
        int nViewId = _methodContext.getObjectId();

        try {
            User loginUser = this.getLoginUser();

            // Checked even when editing an existing view, although the edit branch never applies
            // the type; an id outside 1 to 8 fails the whole call.
            int nRepositoryTypeId = _methodContext.getValue("RepositoryTypeId", 0);
            if (!repositoryTypes.containsKey(new Integer(nRepositoryTypeId))) {
                throw new RuntimeException("请确认要创建的资源库类型");
            }

            MetaView view = null;
            int nChannelId = _methodContext.getValue("ChannelId", 0);
            // A zero object id means create; any other value edits the view with that id.
            if (nViewId == 0) {
                // Both default to 1, and findOwner maps owner type 1 to the system object, so
                // omitting them makes the new view system-owned.
                int nOwnerType = _methodContext.getValue("OwnerType", 1);
                int nOwnerId = _methodContext.getValue("OwnerId", 1);
                // A positive ChannelId overrides the given owner, so the view, and any new main
                // table, is owned by that channel.
                if (nChannelId > 0) {
                    nOwnerType = Channel.OBJ_TYPE;
                    nOwnerId = nChannelId;
                }
                // For a system owner only administrators pass validateRight(User, CMSObj); for a
                // channel owner right 13 on that channel is needed.
                CMSObj owner = this.findOwner(nOwnerType, nOwnerId);

                //1\u3001\u9a8c\u8bc1\u5f53\u524d\u767b\u5f55\u4eba\u662f\u5426\u6709\u6743\u9650\uff0c\u7ef4\u62a4\u6570\u636e\u8868\u548c\u5b57\u6bb5
                validateRight(loginUser, owner);

                //1\u3001\u521b\u5efa\u548c\u64cd\u4f5c\u4e3b\u8868
                int nMainTableId = _methodContext.getValue("MainTableId", 0);
                String sViewName = _methodContext.getValue("ViewDesc");

                MetaDBTable dbMainTable = null;
                // MainTableId 0 creates a new table named TableName, with ViewDesc as its other
                // name and the same owner as the view; it is saved first so its id exists before
                // the view refers to it.
                if (nMainTableId == 0) {
                    String sTableName = _methodContext.getValue("TableName");
                    dbMainTable = MetaDBTable.createNewInstance();
                    dbMainTable.setAnotherName(sViewName);
                    dbMainTable.setName(sTableName);
                    dbMainTable.setOwner(nOwnerType, nOwnerId);
                    // The saved instance returned by the manager replaces the local one, and its
                    // id replaces the 0 in nMainTableId.
                    dbMainTable = this.m_oMetaDataDefMgr.save(loginUser, dbMainTable);
                    nMainTableId = dbMainTable.getId();
                } else {
                    dbMainTable = this.findDBTableInfo(nMainTableId);
                }

                //2\u3001\u521b\u5efa\u548c\u64cd\u4f5c\u8868\u548c\u5b57\u6bb5\u5173\u7cfb
                view = MetaView.createNewInstance();
                // RepositoryTypeId is read again here from the context rather than reusing
                // nRepositoryTypeId; both reads use the same key and default.
                view.setRepositoryIcon(_methodContext.getValue("RepositoryIcon"));
                view.setRepositoryTypeId(_methodContext.getValue("RepositoryTypeId", 0));
                view.setMainTable(dbMainTable);
                view.setOtherTableIds(_methodContext.getValue("OtherTableIds"));
                view.setDesc(sViewName);
                view.setOwner(nOwnerType, nOwnerId);
                view.setTemplatePath(_methodContext.getValue("TemplatePath"));
            } else {
                // Edit mode rechecks the owner stored on the view, not the owner parameters, so a
                // request cannot change who owns the view.
                view = this.findViewById(nViewId);
                if (view == null)
                    throw new RuntimeException("请确认要编辑的资源库");
                this.validateRight(loginUser, this.findOwner(view.getOwnerType(), view.getOwnerId()));
                // Only parameters actually present overwrite the view; an absent parameter keeps
                // its stored value, while an empty string, if sent, is applied as given.
                if (_methodContext.containsParameter("MainTableId")) {
                    MetaDBTable dbMainTable = this.findDBTableInfo(_methodContext.getValue("MainTableId", 0));
                    view.setMainTable(dbMainTable);
                }
                if (_methodContext.containsParameter("OtherTableIds")) {
                    view.setOtherTableIds(_methodContext.getValue("OtherTableIds"));
                }
                if (_methodContext.containsParameter("ViewDesc")) {
                    view.setDesc(_methodContext.getValue("ViewDesc"));
                }
                if (_methodContext.containsParameter("TemplatePath")) {
                    view.setTemplatePath(_methodContext.getValue("TemplatePath"));
                }
            }

            // Both branches end here; the result of save replaces view, so the returned object is
            // the persisted one.
            view = this.m_oMetaDataDefMgr.save(loginUser, view);

            //4\u3001\u914d\u7f6e\u680f\u76ee\u7684\u8d44\u6e90\u5e93
            if(nChannelId>0){
                // The channel is checked again even in create mode, where the owner check already
                // covered it, because in edit mode the owner may be some other object.
                Channel channel=this.findChannelById(nChannelId);
                this.validateRight(loginUser, channel);
                this.m_oMetaViewEmployerMgr.setEmployer(loginUser, channel, view);
                // Binds the channel to the view first, then asks the definition manager to create
                // the view's relations, with true as its flag.
                this.m_oMetaDataDefMgr.createViewRelations(loginUser,view, true);
            }

            map.put("isSucc", true);
            map.put("result", view);
            // The same method serves create and save, so the message and the log text depend on
            // whether an object id was given.
            map.put("msg", nViewId == 0 ? "创建资源库成功" : "保存资源库成功");
        } catch (Exception e) {
            // Any failure, including the RuntimeException thrown for an unknown type, ends here
            // and is reported as isSucc false with its message.
            logger.error(nViewId == 0 ? "创建资源库失败" : "保存资源库失败", e);
            map.put("isSucc", false);
            map.put("msg", e.getMessage());
        }

        return map;
    }

    /**
     * \u67e5\u8be2\u516c\u5171\u8d44\u6e90\u5e93
     *
     * @param _methodContext
     * @return
     */
    @SuppressWarnings({"unchecked"})
    public Map<String, Object> queryRepositories(MethodContext _methodContext) {
        Map<String, Object> map = new HashMap<String, Object>();
        _methodContext.setReturnJSON(true);
        try {
            User loginUser = this.getLoginUser();
            // The key here is lower-case repositoryTypeId, unlike the RepositoryTypeId read by
            // createRepository; the same whitelist applies.
            int nRepositoryTypeId = _methodContext.getValue("repositoryTypeId", 0);
            if (!repositoryTypes.containsKey(new Integer(nRepositoryTypeId))) {
                throw new RuntimeException("请确认要查询的资源库分类");
            }
            // An empty table name leaves the target table to MetaViews.openWCMObjs; only
            // REPOSITORYTYPEID is filtered, with the id bound as a parameter.
            WCMFilter filter = new WCMFilter("", "REPOSITORYTYPEID=?", "");
            filter.addSearchValues(nRepositoryTypeId);

            MetaViews metaViews = MetaViews.openWCMObjs(loginUser, filter);
            Map<String, Object> temp = new HashMap<String, Object>();
            temp.put("items", metaViews);
            // totalCount is the size of the loaded list, so it counts only the views this call
            // returned.
            temp.put("totalCount", new Integer(metaViews.size()));
            map.put("isSucc", true);
            map.put("result", temp);
            map.put("msg", "查询资源库成功");
        } catch (Exception e) {
            logger.error("查询资源库失败", e);
            map.put("isSucc", false);
            map.put("msg", e.getMessage());
        }

        return map;
    }

    /**
     * \u5220\u9664\u5bf9\u5e94id\u7684\u516c\u5171\u8d44\u6e90\u5e93
     *
     * @param _methodContext
     * @return
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Map<String, Object> deleteRepositories(MethodContext _methodContext) {
        Map<String, Object> map = new HashMap<String, Object>();
        _methodContext.setReturnJSON(true);
        try {
            User loginUser = this.getLoginUser();
            // Object ids come as one comma-separated string from the context; ids that do not
            // resolve leave null slots, which the loop skips.
            MetaViews oMetaViews = MetaViews.findByIds(this.getLoginUser(), _methodContext.getObjectIds());
            // Reports collects one success or failure entry per view, so a batch continues past
            // views that cannot be deleted.
            Reports reports = new Reports(com.calbedor.infra.I18NMessage.get(com.calbedor.components.metadata.service.MetaDataDefServiceProvider.class,
                    "MetaDataDefServiceProvider.label14", "\u5220\u9664\u591a\u4e2a\u89c6\u56fe"));
            // A permission failure is thrown outside the inner try, so it aborts the whole batch,
            // while deletion errors on a view are only reported.
            int nSize = oMetaViews.size();
            for (int i = 0; i < nSize; i++) {
                MetaView oMetaView = (MetaView) oMetaViews.getAt(i);
                // validateRight resolves to the CMSObj overload: administrators pass, and other
                // users are judged by the view's WCM type as in that method.
                if (oMetaView != null) {
                    //<-\u6743\u9650\u6821\u9a8c->
                    this.validateRight(loginUser, oMetaView);
                    try {
                        // Views that still have documents are reported as failed with a
                        // WCMException carrying the localized tip and are left in place.
                        if (!testCanDeleteView(oMetaView)) {
                            String sTip = CMyString.format(
                                    com.calbedor.infra.I18NMessage.get(com.calbedor.components.metadata.service.MetaDataDefServiceProvider.class,
                                            "MetaDataDefServiceProvider.label4", "不能删除视图[{0}],因为该视图下数据不为空"),
                                    new String[]{oMetaView.getDesc()});
                            reports.addFailedReport(sTip, new WCMException(sTip));
                        } else {
                            // Deletion goes through the definition manager; a failure thrown by it
                            // is caught just below and reported for this view only.
                            this.m_oMetaDataDefMgr.delete(loginUser, oMetaView);
                            reports.addSucessedReport(com.calbedor.infra.I18NMessage.get(
                                    com.calbedor.components.metadata.service.MetaDataDefServiceProvider.class,"MetaDataDefServiceProvider.label15", "\u5220\u9664\u591a\u4e2a\u89c6\u56fe[")
                                    + oMetaView.getName() + "][" + oMetaView.getName()
                                    + com.calbedor.infra.I18NMessage.get(com.calbedor.components.metadata.service.MetaDataDefServiceProvider.class,"MetaDataDefServiceProvider.label5", "]\u6210\u529f\uff01"));
                        }
                    } catch (Exception e) {
                        reports.addFailedReport(
                                com.calbedor.infra.I18NMessage.get(com.calbedor.components.metadata.service.MetaDataDefServiceProvider.class,"MetaDataDefServiceProvider.label15", "\u5220\u9664\u591a\u4e2a\u89c6\u56fe[")
                                        + oMetaView.getName()
                                        + "]["
                                        + oMetaView.getName()
                                        + com.calbedor.infra.I18NMessage.get(com.calbedor.components.metadata.service.MetaDataDefServiceProvider.class,"MetaDataDefServiceProvider.label6",
                                        "]\u5931\u8d25\uff01"), e);
                    }
                }
            }
            // isSucc is true whenever the loop finishes, even if every view failed; callers have
            // to inspect the Reports in result to see each outcome.
            map.put("isSucc", true);
            map.put("msg", "删除资源库成功");
            map.put("result", reports);
        } catch (Exception e) {
            logger.error("删除资源库失败", e);
            map.put("isSucc", false);
            map.put("msg", e.getMessage());
        }
        return map;
    }

    /**
     * \u901a\u8fc7id\u83b7\u53d6\u6570\u636e\u680f\u76ee
     *
     * @param _nChannelId
     * @return
     * @throws WCMException
     */
    private Channel findChannelById(int _nChannelId) throws WCMException {
        // Used wherever a channel id must resolve, so a missing channel always surfaces as
        // WCMException rather than a null.
        Channel channel = Channel.findById(_nChannelId);
        if (channel == null)
            throw new WCMException(
                    com.calbedor.infra.I18NMessage.get(com.calbedor.components.metadata.service.MetaDataDefServiceProvider.class,"MetaDataDefServiceProvider.label20",
                            "\u6307\u5b9a\u7684\u680f\u76ee\u6ca1\u6709\u627e\u5230\uff01[Id=") + _nChannelId + "]");
        return channel;
    }

    /**
     * \u901a\u8fc7id\u83b7\u53d6\u6570\u636e\u5e93\u8868
     *
     * @param _nObjectId
     * @return
     * @throws WCMException
     */
    private MetaDBTable findDBTableInfo(int _nObjectId) throws WCMException {
        // Not found is raised with error code 200006, the same code used for other missing objects
        // in this class.
        MetaDBTable oDBTableInfo = MetaDBTable.findById(_nObjectId);
        if (oDBTableInfo == null)
            throw new WCMException(
                    200006,
                    com.calbedor.infra.I18NMessage.get(com.calbedor.components.metadata.service.MetaDataDefServiceProvider.class,"MetaDataDefServiceProvider.label31",
                            "\u6ca1\u6709\u627e\u5230\u6307\u5b9a\u7684\u8868\uff01[Id=") + _nObjectId + "]");
        return oDBTableInfo;
    }

    /**
     * \u6839\u636e\u5c5e\u4e3b\u4fe1\u606f\u67e5\u627e\u5c5e\u4e3b\u5bf9\u8c61
     *
     * @param _nOwnerType
     * @param _nOwnerId
     * @return
     * @throws WCMException
     */
    private CMSObj findOwner(int _nOwnerType, int _nOwnerId) throws WCMException {
        // Owner type 1 is built in memory as a WCMSystemObject with the given id; every other type
        // is read through BaseObj.findById.
        switch (_nOwnerType) {
            case 1: //\u7cfb\u7edf
                return new WCMSystemObject(_nOwnerId);
            default:            //\u5176\u4ed6\u5bf9\u8c61\u6682\u4e0d\u6dfb\u52a0\uff0c\u4ece\u6570\u636e\u5e93\u4e2d\u67e5\u627e
                // A type with no stored object, or an id that finds nothing, raises WCMException
                // naming both the type and the id.
                CMSObj result = (CMSObj) BaseObj.findById(_nOwnerType, _nOwnerId);
                if (result == null)
                    throw new WCMException(
                            com.calbedor.infra.I18NMessage.get(com.calbedor.components.metadata.service.MetaDataDefServiceProvider.class,"MetaDataDefServiceProvider.label33",
                                    "\u6ca1\u6709\u627e\u5230\u6307\u5b9a\u5bf9\u8c61\uff01[Type=") + _nOwnerType + ", Id=" + _nOwnerId + "]");
                return result;
        }

    }

    /**
     * \u9a8c\u8bc1\u5f53\u524d\u767b\u5f55\u4eba\u662f\u5426\u6709\u6743\u9650\u7ef4\u62a4\u6570\u636e\u8868
     *
     * @param _loginUser
     * @param _owner
     */
    private void validateRight(User _loginUser, CMSObj _owner) throws WCMException {
        // Administrators return before the owner type is read, so for them even an owner type the
        // switch does not list passes.
        if (_loginUser.isAdministrator()) //\u8d85\u7ea7\u7ba1\u7406\u5458\u62e5\u6709\u6240\u6709\u6743\u9650
            return;

        // The right index depends only on owner type: 1 gives -1 and the channel type gives 13;
        // any other type throws.
        int nRightIndex = -1;
        switch (_owner.getWCMType()) {
            case 1: //\u7cfb\u7edf
                nRightIndex = -1;//\u6682\u4e0d\u5199\u5165\u9650\u5236\u7684
                break;
            case Channel.OBJ_TYPE: //\u680f\u76ee
                nRightIndex = 13;
                break;
            default:
                throw new WCMException(
                        com.calbedor.infra.I18NMessage.get(com.calbedor.components.metadata.service.MetaDataDefServiceProvider.class,"MetaDataDefServiceProvider.label22",
                                "\u672a\u77e5\u7684Owner Type\uff01[Type=") + _owner.getWCMType() + "]");
        }

        // A right index of -1 takes the else branch. Since administrators already returned, that
        // branch always throws, so a system-owned object can only be changed by an administrator.
        if (nRightIndex >= 0) {
            if (!AuthServer.hasRight(_loginUser, _owner, nRightIndex))
                throw new WCMException(
                        com.calbedor.infra.I18NMessage.get(com.calbedor.components.metadata.service.MetaDataDefServiceProvider.class,"MetaDataDefServiceProvider.label23",
                                "\u60a8\u65e0\u6743\u8fdb\u884c\u5f53\u524d\u64cd\u4f5c\uff01"));
        } else {//\u4e0d\u9650\u5236\u6743\u9650\u7684
            if (!_loginUser.isAdministrator())
                throw new WCMException(
                        com.calbedor.infra.I18NMessage
                                .get(com.calbedor.components.metadata.service.MetaDataDefServiceProvider.class,
                                        "MetaDataDefServiceProvider.label24",
                                        "\u60a8\u4e0d\u662f\u7ba1\u7406\u5458\uff0c\u65e0\u6743\u8fdb\u884c\u5f53\u524d\u64cd\u4f5c\uff01"));
        }
    }

    @SuppressWarnings("unused")
    private void validatePluginRight(int _nSiteType) throws Exception {
        //\u589e\u52a0\u63d2\u4ef6\u6743\u9650\u9a8c\u8bc1
        switch (_nSiteType) {
            // Site type 1 needs the photo plugin started, type 2 the video plugin, and type 4 bit
            // 2 of MyPlugin's plugin code; any other type passes without a check.
            case 1: //\u56fe\u7247\u89c6\u56fe\u7ad9\u70b9\u6784\u56fe\u63d2\u4ef6
                if (!PluginConfig.isStartPhoto()) {
                    throw new Exception(com.calbedor.infra.I18NMessage.get(com.calbedor.ajaxservice.WebSiteServiceProvider.class,"WebSiteServiceProvider.label2",
                            "\u60a8\u6ca1\u6709\u8d2d\u4e70\u56fe\u7247\u9009\u4ef6\uff01"));
                }
                break;
            case 2: //\u89c6\u9891\u89c6\u56fe\u7ad9\u70b9\u6784\u56fe\u63d2\u4ef6
                if (!PluginConfig.isStartVideo()) {
                    throw new Exception(com.calbedor.infra.I18NMessage.get(com.calbedor.ajaxservice.WebSiteServiceProvider.class,"WebSiteServiceProvider.label2",
                            "\u60a8\u6ca1\u6709\u8d2d\u4e70\u56fe\u7247\u9009\u4ef6\uff01"));
                }
                break;
            // CMyBitsValue wraps the plugin code so that a single bit can be tested; when bit 2 is
            // not set, the site type is refused.
            case 4:
                CMyBitsValue bitsValue = new CMyBitsValue(MyPlugin.getPluginCode());
                if (!bitsValue.getBit(2)) {
                    throw new Exception(
                            com.calbedor.infra.I18NMessage.get(com.calbedor.ajaxservice.WebSiteServiceProvider.class,"WebSiteServiceProvider.label3",
                                    "\u60a8\u6ca1\u6709\u8d2d\u4e70\u5143\u6570\u636e\u7ba1\u7406\u9009\u4ef6\uff01"));
                }
                break;
        }
    }

    /**
     * \u6839\u636e\u680f\u76ee\u7684\u6743\u9650\u8fc7\u6ee4\u680f\u76ee\u96c6\u5408
     *
     * @param _nRightIndex \u6743\u9650
     * @param _bContainsChildren \u662f\u5426\u9700\u8981\u5b58\u8d2e\u680f\u76ee\u7684\u5b50\u96c6
     */
    @SuppressWarnings("rawtypes")
    private Channels makeChannelsWithRightOfChannels(User _loginUser, boolean _bAdminstrator, CMSBaseObjs _channels,
                                                     int _nRightIndex, boolean _bContainsChildren) throws WCMException {
        // The incoming collection is cast and modified in place, so the caller's object is the one
        // returned, not a copy.
        Channels oQueryChannels = (Channels) _channels;

        // Walking from the last index down means removeAt never shifts a channel that is still to
        // be visited.
        int nRemoveChannelIndex = oQueryChannels.size() - 1;

        Channels oChannels = oQueryChannels;

        // Children added by makeChildren go to the end of the list, past the current index, so
        // this downward loop never visits them again.
        for (; nRemoveChannelIndex >= 0; nRemoveChannelIndex--) { // \u4ece\u540e\u5f80\u524d\u628a\u4e0d\u80fd\u8bbf\u95ee\u7684\u6e05\u9664
            Channel channel = (Channel) oChannels.getAt(nRemoveChannelIndex);
            if (channel != null) {
                // The creator of a channel is treated like an administrator for that channel and
                // keeps it without a right check.
                boolean bSuperManOnTheChannel = _bAdminstrator
                        || _loginUser.getName().equals(channel.getCrUserName());

                if (bSuperManOnTheChannel) {
                    if (_bContainsChildren)
                        makeChildren(_loginUser, _bAdminstrator, _nRightIndex, oQueryChannels, channel);
                } else {

                    // A channel lacking the right is removed, but when it holds any right at all
                    // (value above 0) its children are still searched, so a permitted child under
                    // an unpermitted parent is kept.
                    RightValue rightValue = AuthServer.getRightValue(channel, _loginUser);
                    if (!rightValue.isHasRight(_nRightIndex))
                        oQueryChannels.removeAt(nRemoveChannelIndex, false);

                    if (rightValue.getValue() > 0 && _bContainsChildren) {
                        makeChildren(_loginUser, _bAdminstrator, _nRightIndex, oQueryChannels, channel);
                    }

                }
            }
        }

        return oQueryChannels;
    }

    /**
     * \u505a\u5206\u7ad9\u7684\u5b50\u96c6
     */
    @SuppressWarnings("unused")
    private Channels makeChildChannelsWithRightOfSites(User _loginUser, boolean _bAdminstrator, int _nRightIndex,
                                                       CMSBaseObjs _sites) throws WCMException {
        // Starts as an empty collection; each site adds its channels, so with no usable sites an
        // empty Channels is returned.
        Channels oQueryChannels = new Channels(null, 200, 1);

        int nSize = _sites.size();

        for (int nSiteIndex = 0; nSiteIndex < nSize; nSiteIndex++) {
            WebSite site = (WebSite) _sites.getAt(nSiteIndex);
            if (site != null) {
                String sChannelsWhere;
                WCMFilter filterChannels = null;

                // Read once per site, so a change in configuration can apply between sites of the
                // same call.
                String sLeafMode = ConfigServer.getServer().getSysConfigValue(sQueryLeafChannelMode, "false");
                if (sLeafMode.equalsIgnoreCase("true") || sLeafMode.equals("1")) { // \u53ea\u67e5\u8be2\u53f6\u5b50\u680f\u76ee
                    // Leaf mode keeps only channels that no channel in the same site names as its
                    // ParentId; the site id is bound twice, once for the outer and once for the
                    // inner query.
                    String sLeafChannelsWhere = "SiteId=? and not exists(select 1 from WCMChannel b where b.SiteId=? and b.ParentId = a.ChannelId)";
                    filterChannels = new WCMFilter("WCMChannel a", sLeafChannelsWhere, "");
                    filterChannels.addSearchValues(site.getId());
                    filterChannels.addSearchValues(site.getId());
                } else {
                    sChannelsWhere = "SiteId = ?";
                    filterChannels = new WCMFilter("", sChannelsWhere, "");
                    filterChannels.addSearchValues(site.getId());
                }

                Channels channels = Channels.openWCMObjs(null, filterChannels);

                // For a user who is neither administrator nor site creator, each channel needs the
                // right and a status of 0 or more; channels with a negative status are left out.
                if (!_bAdminstrator && !_loginUser.getName().equals(site.getCrUserName())) {
                    int nChannelsSize = channels.size();
                    for (int nChannelIndex = 0; nChannelIndex < nChannelsSize; nChannelIndex++) {
                        Channel channel = (Channel) channels.getAt(nChannelIndex);
                        if (channel != null && AuthServer.hasRight(_loginUser, channel, _nRightIndex)
                                && channel.getStatus() >= 0) {
                            oQueryChannels.addElement(channel);
                        }
                    }
                } else {
                    // For an administrator or the site creator, the first site's list becomes the
                    // result itself, and later sites are appended with addWith.
                    if (nSiteIndex == 0)
                        oQueryChannels = channels;
                    else
                        oQueryChannels.addWith(channels);
                }
            }
        }

        return oQueryChannels;
    }

    /**
     * \u9012\u5f52\u52a0\u5165\u6709\u6743\u9650\u7684\u5b50\u680f\u76ee
     *
     * @param _loginUser
     * @param _bAdminstrator
     * @param _nRightIndex
     * @param _oRecordChannels
     * @param _parent
     * @throws WCMException
     */
    @SuppressWarnings({"rawtypes"})
    private void makeChildren(User _loginUser, boolean _bAdminstrator, int _nRightIndex,
                              Channels _oRecordChannels, Channel _parent) throws WCMException {
        // The children come from getChildren(null) and are walked depth-first, adding each one
        // right after the checks on its parent.
        List lChildren = _parent.getChildren(null);
        if (lChildren != null && !lChildren.isEmpty()) {
            int nSize = lChildren.size();
            for (int i = 0; i < nSize; i++) {
                Channel child = (Channel) lChildren.get(i);
                if (child != null) {
                    // Creator matching here ignores case; an administrator or the creator adds the
                    // child and recurses without any right check.
                    if (_bAdminstrator || _loginUser.getName().equalsIgnoreCase(child.getCrUserName())) {
                        _oRecordChannels.addElement(child);
                        makeChildren(_loginUser, _bAdminstrator, _nRightIndex, _oRecordChannels, child);
                    } else {
                        // Otherwise the child is added only with the right, but any non-zero right
                        // value lets the search go deeper, as in makeChannelsWithRightOfChannels.
                        RightValue rightValue = AuthServer.getRightValue(child, _loginUser);
                        if (rightValue.isHasRight(_nRightIndex))
                            _oRecordChannels.addElement(child);
                        // A zero right value stops the descent, so nothing below that child is
                        // added through this branch.
                        if (rightValue.getValue() > 0)
                            makeChildren(_loginUser, _bAdminstrator, _nRightIndex, _oRecordChannels, child);
                    }
                }
            }
        }
    }

    /**
     * \u521d\u59cb\u5316ViewData\u7684\u5c5e\u6027
     *
     * @param _oViewData
     * @return
     */
    private static MetaViewData setViewDataProperties(MethodContext _methodContext, MetaViewData _oViewData) throws WCMException {
        // Every request parameter is copied onto the view data under its own name, including ones
        // that are not view fields; filtering is left to later rendering and saving.
        Map mapParams = _methodContext.getParams();

        Iterator params = mapParams.keySet().iterator();

        while (params.hasNext()) {
            String sParamName = (String) params.next();

            Object value = mapParams.get(sParamName);

            // Strings are trimmed; for example " abc " is stored as "abc".
            if (value instanceof String) {
                _oViewData.setProperty(sParamName, value.toString().trim());
            } else if (value instanceof String[]) {
                String[] pValues = (String[]) value;

                // For a multi-valued parameter only the first value is kept, trimmed; an empty
                // array stores null.
                _oViewData.setProperty(sParamName, (pValues != null && pValues.length != 0) ? pValues[0].trim() : null);
            } else {
                _oViewData.setProperty(sParamName, value);
            }
        }
        return _oViewData;
    }

    /**
     * \u83b7\u53d6\u76ee\u5f55\u7ed3\u6784\u4e0b\u6570
     *
     * @param _methodContext
     * @return
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> queryChannels(MethodContext _methodContext) {

        Map<String, Object> map = new HashMap<String, Object>();
        _methodContext.setReturnJSON(true);
        try {
            // SITEID must be given and non-zero; 0 or a missing value aborts with a message asking
            // for the site.
            int siteId = _methodContext.getValue("SITEID", 0);
            if (siteId == 0) {
                throw new RuntimeException("请确认栏目所属站点");
            }
            // PARENTID defaults to 0, which queries the channels whose parent id is 0 in that
            // site.
            int parentId = _methodContext.getValue("PARENTID", 0);

            // Site and parent ids are bound as parameters, in that order, matching the two
            // placeholders.
            WCMFilter filter = new WCMFilter("", "SITEID=? and PARENTID=?", "");
            filter.addSearchValues(siteId);
            filter.addSearchValues(parentId);

            Channels channels = Channels.openWCMObjs(this.getLoginUser(), filter);
            for (int i = 0; i < channels.size(); i++) {

                Channel c = (Channel) channels.getAt(i);
                boolean containsChildren = c.isContainsChildren();
                System.out.println("===========\u5305\u542b\u5b50\u5b59\u8282\u70b9========" + containsChildren);
            }

            Map<String, Object> temp = new HashMap<String, Object>();
            // The list goes under the upper-case key ITEMS, while other methods here use items;
            // callers must read this key as spelled.
            temp.put("ITEMS", channels);
            temp.put("totalCount", new Integer(channels.size()));
            map.put("isSucc", true);
            map.put("msg", "查询资源库下分类成功");
            map.put("result", temp);
        } catch (Exception e) {
            logger.error("查询资源库下分类失败", e);
            map.put("isSucc", false);
            map.put("msg", e.getMessage());
        }
        return map;
    }

    /**
     * \u4fdd\u5b58\u548c\u521b\u5efa\u7ad9\u70b9
     *
     * @param _methodContext
     */
    public Map<String, Object> createWebSite(MethodContext _methodContext) {
        // {isSucc:true,msg:\u6210\u529f,result:WebSite\u5bf9\u8c61}
        Map<String, Object> map = new HashMap<String, Object>();
        _methodContext.setReturnJSON(true);

        try {
            User loginUser = this.getLoginUser();
            WebSite site = null;
            // ObjectId 0 creates a site and is limited to administrators; any other id edits that
            // site.
            int nObjectId = _methodContext.getObjectId();
            if (nObjectId == 0) {
                site = new WebSite();
                // The administrator check runs after the new WebSite is built but before any
                // property is set, so a refused call changes nothing.
                if (!loginUser.isAdministrator())
                    throw new WCMException(
                            com.calbedor.infra.I18NMessage
                                    .get(com.calbedor.ajaxservice.WebSiteServiceProvider.class,
                                            "WebSiteServiceProvider.label4",
                                            "\u60a8\u4e0d\u662f\u7cfb\u7edf\u7ba1\u7406\u5458\uff0c\u4e0d\u80fd\u521b\u5efa\u7ad9\u70b9\uff01"));
            } else {
                site = WebSite.findById(nObjectId);
                if (site == null)
                    throw new WCMException(
                            com.calbedor.infra.I18NMessage.get(
                                    com.calbedor.ajaxservice.WebSiteServiceProvider.class,
                                    "WebSiteServiceProvider.label5",
                                    "\u6307\u5b9a\u7684\u7ad9\u70b9\u4e0d\u5b58\u5728![ObjectId=")
                                    + _methodContext.getObjectId() + "]");
                // Editing needs right 1 on the site, and validCanEditAndLock is called on the site
                // for the login user before any property is copied onto it.
                int nRightIndex = 1;
                if (!AuthServer.hasRight(loginUser, site, nRightIndex))
                    throw new WCMException(
                            com.calbedor.infra.I18NMessage.get(
                                    com.calbedor.ajaxservice.WebSiteServiceProvider.class,
                                    "WebSiteServiceProvider.label6", "\u60a8\u6ca1\u6709\u4fee\u6539\u7ad9\u70b9![")
                                    + site + "]");
                site.validCanEditAndLock(loginUser);
            }

            // ObjectId is passed as a logic field so that setWCMObjectProperties does not copy it
            // onto the object as a property.
            String[] pLogicFields = new String[]{"ObjectId"};

            site = (WebSite) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, _methodContext, site, pLogicFields);

            // \u589e\u52a0\u7ad9\u70b9\u7c7b\u578b\u6743\u9650\u9a8c\u8bc1
            validatePluginRight(site.getType());

            // The plugin check uses the type just copied from the request, so it runs after the
            // properties are set and before the save; a failing check leaves the site unsaved.
            this.m_oChannelMgr.save(site);

            map.put("isSucc", true);
            map.put("msg", "创建站点成功");
            map.put("result", site);

        } catch (Exception e) {
            logger.error("创建站点失败", e);
            map.put("isSucc", false);
            map.put("msg", e.getMessage());
        }
        return map;
    }

    /**
     * \u4fdd\u5b58\u76ee\u5f55\u4fe1\u606f
     *
     * @param _methodContext
     * @return
     */
    public Map<String, Object> createChannel(MethodContext _methodContext) {
        // {isSucc:true,msg:\u6210\u529f,result:Channel\u5bf9\u8c61}
        Map<String, Object> map = new HashMap<String, Object>();
        _methodContext.setReturnJSON(true);

        try {
            User loginUser = this.getLoginUser();

            Channel channel = null;
            BaseChannel parent = null;

            // A new channel needs its parent resolved first, because the permission host for
            // creation is the parent, not the channel.
            int nObjectId = _methodContext.getObjectId();
            if (nObjectId == 0) {
                channel = new Channel();
                parent = getParentChannelOrSite(_methodContext);
            } else {
                channel = Channel.findById(nObjectId);
                if (channel == null)
                    throw new WCMException(com.calbedor.infra.I18NMessage.get(com.calbedor.ajaxservice.ChannelServiceProvider.class,
                            "ChannelServiceProvider.label4", "\u6307\u5b9a\u7684\u680f\u76ee\u4e0d\u5b58\u5728![ObjectId=")
                            + _methodContext.getObjectId() + "]");
            }

            // Right 11 on the parent is needed to create and right 13 on the channel itself to
            // edit.
            int nRightIndex = nObjectId == 0 ? 11 : 13;

            // The host is the parent site or channel in create mode and the channel being edited
            // otherwise.
            BaseChannel rightHost = nObjectId == 0 ? parent : channel;
            if (!AuthServer.hasRight(loginUser, rightHost, nRightIndex))
                throw new WCMException(com.calbedor.infra.I18NMessage.get(com.calbedor.ajaxservice.ChannelServiceProvider.class,
                        "ChannelServiceProvider.label5",
                        "\u60a8\u6ca1\u6709\u6743\u9650\u65b0\u5efa\u6216\u8005\u4fee\u6539\u680f\u76ee![ObjectId=") + _methodContext.getObjectId()
                        + "]" + "[Host=" + rightHost + "]");

            String[] pLogicFields = new String[]{"ObjectId"};
            channel = (Channel) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, _methodContext, channel,
                    pLogicFields);

            // Only a channel in add mode takes the parent's site id, so an edit never moves a
            // channel to another site.
            if (channel.isAddMode() && parent != null) {
                channel.setSite(parent.getSiteId());
            }

            // Each flag is set only when its parameter is sent; the second argument is the
            // fallback getValue uses for that read.
            if (_methodContext.containsParameter("OnlySearch"))
                channel.setOnlySearch(_methodContext.getValue("OnlySearch", false));
            if (_methodContext.containsParameter("OnlyManager"))
                channel.setOnlyManager(_methodContext.getValue("OnlyManager", false));
            if (_methodContext.containsParameter("CanPub"))
                channel.setCanPub(_methodContext.getValue("CanPub", true));
            if (_methodContext.containsParameter("DoDeptFilter"))
                channel.setDoDeptFilter(_methodContext.getValue("DoDeptFilter", true));

            // Persisted through ChannelMgr, the same manager that saves sites in createWebSite.
            this.m_oChannelMgr.save(channel);

            map.put("isSucc", true);
            map.put("msg", "创建栏目成功");
            map.put("result", channel);

        } catch (Exception e) {
            logger.error("创建栏目失败", e);
            map.put("isSucc", false);
            map.put("msg", e.getMessage());
        }

        return map;
    }

    /**
     * \u9009\u62e9\u7ed9\u680f\u76ee\u8d44\u6e90\u5e93
     *
     * @param _methodContext
     * @return
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Map<String, Object> setViewToChannels(MethodContext _methodContext) {
        Map<String, Object> map = new HashMap<String, Object>();
        _methodContext.setReturnJSON(true);

        try {
            User loginUser = this.getLoginUser();
            // ViewId must be positive; 0 or a negative value fails with code 200006 before
            // anything is read.
            int nViewId = _methodContext.getValue("ViewId", 0);
            MetaView view = null;
            if (nViewId <= 0) {
                throw new WCMException(
                        200006,
                        com.calbedor.infra.I18NMessage.get(com.calbedor.components.metadata.service.MetaDataDefServiceProvider.class,"MetaDataDefServiceProvider.label18",
                                "\u6307\u5b9a\u7684\u89c6\u56fe\u4e0d\u5b58\u5728\uff01[Id=") + nViewId + "]");
            }
            // A view id that finds nothing is not checked here; findViewById returns null and the
            // null view goes to getEmployers.
            view = this.findViewById(nViewId);

            // 1,\u67e5\u627e\u5df2\u7ecf\u7ed1\u5b9a\u5230\u5f53\u524d\u89c6\u56fe\u7684\u6240\u6709\u680f\u76ee
            Channels oChannels = this.m_oMetaViewEmployerMgr.getEmployers(view, null);

            // 2,\u4ece\u9700\u8981\u7ed1\u5b9a\u7684\u680f\u76ee\u4e2d\u6392\u9664\u5df2\u7ed1\u5b9a\u7684\u680f\u76ee
            int[] sChnlIds = CMyString.splitToInt(_methodContext.getObjectIds(), ",");

            // Reconciles current bindings with the requested ids. Example: bound channels 5 and 7,
            // request "7,9". Channel 7 matches and its id slot is zeroed; channel 5 is not
            // requested and is unbound; the remaining id 9 is bound below.
            for (int i = oChannels.size() - 1; i >= 0; i--) {
                Channel channel = (Channel) oChannels.getAt(i);
                if (channel != null) {
                    boolean bFound = false;
                    for (int j = 0; j < sChnlIds.length; j++) {
                        if (channel.getId() == sChnlIds[j]) {
                            // Zeroing marks an id as already bound, so the second loop skips it;
                            // the loop relies on real channel ids being non-zero.
                            sChnlIds[j] = 0;
                            bFound = true;
                            break;
                        }
                    }
                    if (!bFound) {
                        // Unbinding and binding each need right 13 on the affected channel; a
                        // refusal throws code 1002 and stops the whole call.
                        if (!AuthServer.hasRight(loginUser, channel, 13)) {
                            throw new WCMException(
                                    1002,
                                    com.calbedor.infra.I18NMessage
                                            .get(com.calbedor.components.metadata.service.MetaDataDefServiceProvider.class,
                                                    "MetaDataDefServiceProvider.label25",
                                                    "\u5bf9\u4e0d\u8d77\uff0c\u60a8\u6ca1\u6709\u6743\u9650\u7ef4\u62a4\u5f53\u524d\u680f\u76ee\u4f7f\u7528\u7684\u89c6\u56fe\uff01"));
                        }
                        // Changes made before an exception stay in effect, since each clear or set
                        // is its own call with no rollback here.
                        this.m_oMetaViewEmployerMgr.clearEmployer(loginUser, channel);
                    }
                }
            }

            // 3,\u5c06\u5269\u4f59\u7684\u680f\u76ee\u52a0\u5165\u7ed1\u5b9a\u5217\u8868
            for (int i = 0; i < sChnlIds.length; i++) {
                // Ids that are zero or that no longer resolve to a channel are skipped without
                // error.
                if (sChnlIds[i] != 0) {
                    if (Channel.findById(sChnlIds[i]) != null) {
                        Channel channel = Channel.findById(sChnlIds[i]);
                        if (!AuthServer.hasRight(loginUser, channel, 13)) {
                            throw new WCMException(
                                    1002,
                                    com.calbedor.infra.I18NMessage
                                            .get(com.calbedor.components.metadata.service.MetaDataDefServiceProvider.class,
                                                    "MetaDataDefServiceProvider.label25",
                                                    "\u5bf9\u4e0d\u8d77\uff0c\u60a8\u6ca1\u6709\u6743\u9650\u7ef4\u62a4\u5f53\u524d\u680f\u76ee\u4f7f\u7528\u7684\u89c6\u56fe\uff01"));
                        }
                        // Binds the channel to the view through the same manager used by
                        // createRepository.
                        this.m_oMetaViewEmployerMgr.setEmployer(loginUser, channel, view);
                    }
                }
            }
            // Success sets no msg or result, unlike the other methods; the failure branch logs
            // without the exception.
            map.put("isSucc", true);

        } catch (Exception e) {
            logger.error("分配视图到栏目失败");
            map.put("isSucc", false);
            map.put("msg", e.getMessage());
        }
        return map;
    }

    /**
     * @param _methodContext
     * @return
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> queryResources(MethodContext _methodContext) {
        Map<String, Object> map = new HashMap<String, Object>();
        _methodContext.setReturnJSON(true);
        return map;
    }

    /**
     * \u67e5\u8be2\u7ed3\u70b9\u4e0b\u4e00\u4e2a\u8bb0\u5f55
     *
     * @param _methodContext
     * @return
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> queryResourceById(MethodContext _methodContext) {
        // isSucc:true/false,msg:***,result:\u8d44\u6e90\u5bf9\u8c61
        Map<String, Object> map = new HashMap<String, Object>();
        _methodContext.setReturnJSON(true);

        try {
            // The record is read as a Document, by the lower-case objectId parameter; 0 or missing
            // fails first.
            int docId = _methodContext.getValue("objectId", 0);
            if (docId == 0) {
                throw new RuntimeException("请确认要查看的资源");
            }
            Document doc = Document.findById(docId);
            if (doc == null) {
                throw new RuntimeException("查看的资源不存在");
            }
            User loginUser = this.getLoginUser();
            // A non-administrator needs a right value above 0 on the document's channel, meaning
            // any right at all, to read the record.
            if (!loginUser.isAdministrator()
                    && AuthServer.getRightValue(doc.getChannel(), loginUser).getValue() <= 0) {
                throw new RuntimeException("您没有权限查看该资源");
            }

            map.put("isSucc", true);
            map.put("msg", "查看资源成功");
            map.put("result", doc);
        } catch (Exception e) {
            logger.error("获取资源失败", e);
            map.put("isSucc", false);
            map.put("msg", e.getMessage());

        }
        return map;
    }

    /**
     * \u67e5\u8be2\u76ee\u5f55
     *
     * @param _methodContext
     * @return
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> queryResourceTypes(MethodContext _methodContext) {
        Map<String, Object> map = new HashMap<String, Object>();
        _methodContext.setReturnJSON(true);

        try {
            // viewid is required; parentId 0 lists the top-level channels bound to the view.
            int viewid = _methodContext.getValue("viewid", 0);
            int parentId = _methodContext.getValue("parentId", 0);

            if (viewid == 0) {
                throw new Exception("viewid不能为空");
            }
            //parentId = 0\u65f6\u4e3a\u6839\u76ee\u5f55

            //\u6839\u636e\u7ed1\u5b9a\u7684\u89c6\u56fe\u67e5\u627e\u8d44\u6e90
            MetaView metaView = this.findViewById(viewid);
            if (metaView == null) {
                throw new Exception("资源库不存在");
            }

            // The filter adds a parent-id condition to the employer query, so only direct children
            // of parentId are returned.
            WCMFilter filter = new WCMFilter("", "PARENTID=?", "");
            // addSearchValues with index 0 places parentId as the first bound value.
            filter.addSearchValues(0, parentId);
            Channels oChannels = this.m_oMetaViewEmployerMgr.getEmployers(metaView, filter);

            Map<String, Object> temp = new HashMap<String, Object>();
            List<Object> items = new ArrayList<Object>();
            for (int i = 0; i < oChannels.size(); i++) {
                Channel c = (Channel) oChannels.getAt(i);
                // The child count is taken for the login user, so ISPARENT reflects what
                // getChildrenSize returns for that user.
                int count = c.getChildrenSize(getLoginUser());
                Hashtable props = c.getAllProperty();
                // Each item is the channel's full property table plus an ISPARENT flag, true when
                // the count is above 0, so a client can tell which nodes to expand.
                props.put("ISPARENT", count > 0 ? true : false);
                items.add(props);
            }
            temp.put("items", items);
            temp.put("totalCount", new Integer(oChannels.size()));
            map.put("isSucc", true);
            map.put("result", temp);
            map.put("msg", "查询资源列表成功");
        } catch (Exception e) {
            logger.error("查询资源列表失败", e);
            map.put("isSucc", false);
            map.put("msg", e.getMessage());
        }

        return map;
    }

    /**
     * \u67e5\u8be2\u8d44\u6e90\u5e93\u5b57\u6bb5\u4fe1\u606f
     *
     * @param _methodContext
     * @return
     */
    @SuppressWarnings({"rawtypes"})
    public Map<String, Object> queryRepositoryFields(MethodContext _methodContext) {
        // isSucc:true/false,msg:***,result:[{FieldId,FieldName,FieldDesc,FieldType,ValueList,FormType,Format}]
        Map<String, Object> map = new HashMap<String, Object>();
        _methodContext.setReturnJSON(true);

        try {
            User loginUser = this.getLoginUser();

            // ObjectId, a view id, takes precedence; channelId is used only when ObjectId is 0.
            int objectId = _methodContext.getValue("ObjectId", 0);
            int channelid = _methodContext.getValue("channelId", 0);
            MetaView metaView = null;
            // With neither id set, the RuntimeException below asks for one of them.
            if (objectId != 0) {
                metaView = this.findViewById(objectId);
            } else if (channelid != 0) {
                // An unknown channel id leaves metaView null and ends as the not-found message
                // below, while a channel with no bound view throws from findViewByChannel.
                Channel chnl = Channel.findById(channelid);
                if (null != chnl) {
                    metaView = this.findViewByChannel(chnl);
                }
            } else {
                throw new RuntimeException("请确认视图或栏目id");
            }
            // Also covers an ObjectId that findViewById could not resolve.
            if (metaView == null) {
                throw new Exception("资源库不存在");
            }

            // The resolved view is stored back in the context under "View" before the field query
            // runs.
            _methodContext.setValue("View", metaView);

            MetaViewFields fields = this.m_oMetaDataDefMgr.getViewFields(loginUser, metaView,
                    _methodContext.getExtraWCMFilter());

            // INOUTLINE true keeps only fields marked in the outline; otherwise every field the
            // manager returned is sent.
            if (_methodContext.containsParameter("INOUTLINE") && _methodContext.getValue("INOUTLINE", false)) {

                MetaViewFields result = new MetaViewFields(loginUser);

                for (int i = 0; i < fields.size(); i++) {
                    MetaViewField field = (MetaViewField) fields.getAt(i);
                    // The copy keeps the manager's order; the extra filter from the context has
                    // already been applied to the list.
                    if (field.isInOutline()) {
                        result.addElement(field);
                    }
                }
                map.put("result", result);
            } else {
                map.put("result", fields);
            }

            map.put("isSucc", true);
            map.put("msg", "查询资源字段成功");
        } catch (Exception e) {
            logger.error("查询资源字段失败", e);
            map.put("isSucc", false);
            map.put("msg", e.getMessage());
        }

        return map;
    }

    /**
     * \u67e5\u8be2\u76f8\u5173\u8d44\u6e90
     *
     * @param _methodContext
     * @return
     */
    @SuppressWarnings({"unused", "rawtypes"})
    public Map<String, Object> queryRelatingResources(MethodContext _methodContext) {
        Map<String, Object> map = new HashMap<String, Object>();
        _methodContext.setReturnJSON(true);

        try {
            // resourceIds is a comma-separated id string; null or empty fails before any query.
            String objectIds = _methodContext.getValue("resourceIds");
            if (null == objectIds || objectIds.length() < 1) {
                throw new RuntimeException("请确认相关资源id序列");
            }
            MetaViewDatas mvds = MetaViewDatas.findByIds(objectIds);
            // An empty result is reported as a failure rather than an empty list.
            if (null == mvds || mvds.size() < 1) {
                throw new RuntimeException("未查询到相关资源");
            }
            Map<String, Object> temp = new HashMap<String, Object>();
            temp.put("items", mvds);
            temp.put("totalCount", new Integer(mvds.size()));
            map.put("isSucc", true);
            map.put("result", temp);
            map.put("msg", "查询相关资源成功");

        } catch (Exception e) {
            logger.error("查询相关资源失败", e);
            map.put("isSucc", false);
            map.put("msg", e.getMessage());
        }

        return map;
    }

    /**
     * \u5220\u9664\u8d44\u6e90
     *
     * @param _methodContext
     * @return
     */
    @SuppressWarnings({"rawtypes"})
    public Map<String, Object> deleteResources(MethodContext _methodContext) {

        Map<String, Object> map = new HashMap<String, Object>();
        _methodContext.setReturnJSON(true);

        try {
            User loginUser = this.getLoginUser();
            // The drop flag goes straight to DocumentMgr.delete and also decides whether quoted
            // images are removed.
            boolean bDrop = _methodContext.getValue("drop", false);
            int nFlowDocId = _methodContext.getValue("FlowDocId", 0);

            // Without a workflow document id, right 33 is checked on the whole selection before
            // anything is deleted; with one, each document is checked against the workflow inside
            // the loop instead.
            if (nFlowDocId <= 0) {
                this.validateRight(loginUser, _methodContext.getObjectIds(), 33,
                        com.calbedor.infra.I18NMessage.get(ViewDocumentServiceProvider.class,
                                "ViewDocumentServiceProvider.label7", "\u5220\u9664"));
            }

            // The ids are ChnlDoc record ids, the same string given to validateRight above.
            ChnlDocs chnldocs = ChnlDocs.findByIds(loginUser, _methodContext.getObjectIds());

            // ContextParameters.set0 receives true when more than one record is selected, before
            // any deletion runs.
            ContextParameters.set0(chnldocs.size() > 1);

            int nSize = chnldocs.size();

            for (int i = 0; i < nSize; i++) {
                ChnlDoc chnldoc = (ChnlDoc) chnldocs.getAt(i);

                if (chnldoc != null) {
                    Channel channel = chnldoc.getChannel();
                    if (channel != null) {
                        Document document = chnldoc.getDocument();
                        if (document != null) {
                            // In the workflow case each document is checked with operation 1 right
                            // before its own deletion, so earlier documents stay deleted if a
                            // later check fails.
                            if (nFlowDocId > 0) {
                                WCMProcessServiceHelper.validateWorkFlowRight(loginUser, document, nFlowDocId,
                                        1,
                                        com.calbedor.infra.I18NMessage.get(
                                                com.calbedor.ajaxservice.ViewDocumentServiceProvider.class,
                                                "ViewDocumentServiceProvider.label7", "删除"));
                            }
                            // Deletion needs both the channel and the document; a record missing
                            // either is skipped without a report.
                            this.m_oDocumentMgr.delete(document, channel, bDrop);
                            // Documents of type 20 that were dropped also have their quoted images
                            // removed by document id.
                            if (document.getType() == 20 && bDrop) {
                                m_oImageLibMgr.deleteDocumentQuoteImage(document.getId());
                            }
                        }
                    }
                }
            }
            map.put("isSucc", true);
            map.put("msg", "删除资源成功");
        } catch (Exception e) {
            logger.error("删除资源失败", e);
            map.put("msg", e.getMessage());
            map.put("isSucc", false);
        }

        return map;
    }

    /**
     * \u4fdd\u5b58\u6216\u521b\u5efa\u8d44\u6e90
     *
     * @param _methodContext
     * @return
     */
    public Map<String, Object> saveResource(MethodContext _methodContext) {
        // isSucc:true/false,msg:***,result:\u516c\u5171\u8d44\u6e90\u5e93\u8bb0\u5f55\u5bf9\u8c61
        Map<String, Object> map = new HashMap<String, Object>();
        _methodContext.setReturnJSON(true);
        //\u4fdd\u5b58\u9700\u542f\u52a8\u6d41\u7a0b (\u50cf\u6587\u6863\u7684\u6d41\u7a0b\u4e00\u6837)

        try {
            User loginUser = this.getLoginUser();
            Channel channel = null;
            MetaView view = null;
            MetaViewData oMetaViewData = null;

            int nObjectId = _methodContext.getObjectId();
            // ObjectId 0 creates a record in the channel given by ChannelId; any other id edits
            // that record.
            if (nObjectId == 0) {// \u65b0\u589e\u6570\u636e
                channel = this.findChannelById(_methodContext.getValue("ChannelId", 0));
                // Creating needs right 31 on the channel; the view comes from the channel's
                // binding and the new data object is built for it.
                if (!AuthServer.hasRight(loginUser, channel, 31))
                    throw new WCMException(
                            1002,
                            com.calbedor.infra.I18NMessage
                                    .get(com.calbedor.components.metadata.service.MetaDataCenterServiceProvider.class,
                                            "MetaDataCenterServiceProvider.label1",
                                            "\u6ca1\u6709\u6743\u9650\u5728\u5f53\u524d\u680f\u76ee[")
                                    + channel.getName()
                                    + "][ID="
                                    + channel.getId()
                                    + com.calbedor.infra.I18NMessage.get(
                                    com.calbedor.components.metadata.service.MetaDataCenterServiceProvider.class,
                                    "MetaDataCenterServiceProvider.label2", "]\u4e0b\u65b0\u5efa\u8bb0\u5f55\uff01"));
                view = this.findViewByChannel(channel);
                oMetaViewData = new MetaViewData(view);
            } else {// \u4fee\u6539\u6570\u636e
                // The edit path starts from the stored record and takes its channel from the
                // record, ignoring any ChannelId parameter.
                oMetaViewData = MetaViewData.findById(nObjectId);
                if (oMetaViewData == null)
                    throw new WCMException(
                            200006,
                            com.calbedor.infra.I18NMessage.get(
                                    com.calbedor.components.metadata.service.MetaDataCenterServiceProvider.class,
                                    "MetaDataCenterServiceProvider.label3",
                                    "\u6ca1\u6709\u627e\u5230\u6307\u5b9a\u7684\u5728\u6307\u5b9a\u89c6\u56fe\u4e0b\u63d0\u4ea4\u7684\u6570\u636e\uff01[Id=")
                                    + nObjectId + "]");

                channel = oMetaViewData.getChannel();
                // The channel id is written back into the context under channelId before the
                // workflow and property steps read it.
                _methodContext.setValue("channelId", channel.getId());
                Document document = oMetaViewData.getDocument();
                int nFlowDocId = _methodContext.getValue("FlowDocId", 0);
                // With a workflow document id the workflow decides, using operation 0; otherwise
                // DocumentAuthServer needs right 32 for this channel and document.
                if (nFlowDocId > 0 && nObjectId > 0) {
                    WCMProcessServiceHelper.validateWorkFlowRight(loginUser, document, nFlowDocId,
                            0,
                            com.calbedor.infra.I18NMessage.get(
                                    com.calbedor.components.metadata.service.MetaDataCenterServiceProvider.class,
                                    "MetaDataCenterServiceProvider.label4", "\u4fee\u6539"));
                } else {
                    if (!DocumentAuthServer.hasRight(loginUser, channel, document, 32))
                        throw new WCMException(
                                1002,
                                com.calbedor.infra.I18NMessage
                                        .get(com.calbedor.components.metadata.service.MetaDataCenterServiceProvider.class,
                                                "MetaDataCenterServiceProvider.label1",
                                                "\u6ca1\u6709\u6743\u9650\u5728\u5f53\u524d\u680f\u76ee[")
                                        + channel.getName()
                                        + "][ID="
                                        + channel.getId()
                                        + com.calbedor.infra.I18NMessage.get(
                                        com.calbedor.components.metadata.service.MetaDataCenterServiceProvider.class,
                                        "MetaDataCenterServiceProvider.label5", "]\u4e0b\u4fee\u6539\u8bb0\u5f55\uff01"));
                }

                // The view is read from the stored record, and validCanEditAndLock is called for
                // the login user before any property changes.
                view = oMetaViewData.getMetaView();
                oMetaViewData.validCanEditAndLock(loginUser);

            }

            // All request parameters are copied onto the data, then both render helpers run on the
            // filled object before it is saved.
            oMetaViewData = setViewDataProperties(_methodContext, oMetaViewData);

            MetaDataCenterHelper.renderFields(oMetaViewData);

            MetaDataCenterClassInfoHelper.renderClassInfoFields(oMetaViewData);

            // DocStatus 1028 sets skip-valid on the data, so its save runs with validation
            // skipped.
            if (_methodContext.getValue("DocStatus", 0) == 1028) {
                oMetaViewData.setSkipValid(true);
            }

            // For a new record the save assigns the id later used to read back its Document.
            oMetaViewData.save(loginUser);

            if (nObjectId > 0) {
                int nDocStatus = _methodContext.getValue("DocStatus", 0);
                Document document = oMetaViewData.getDocument();
                // When editing a document whose status is 1028 with DocStatus 1 requested, the
                // status is changed to the status with id 1 after the save.
                if (nDocStatus == 1 && document.getStatusId() == 1028) {
                    DocumentMgr documentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
                    documentMgr.changeStatus(document, document.getChannel(),
                            Status.findById(1));
                }
            }

            // The Document is read by the view data's id, so the record and its document share
            // that id.
            Document document = Document.findById(oMetaViewData.getId());
            // A flow failure is wrapped with error code 17080 and rethrown; the outer catch then
            // reports isSucc false although the record is already saved.
            try {
                WCMProcessServiceHelper.startDocumentInFlow(loginUser, document, _methodContext);
            } catch (Throwable ex) {
                ServiceInvocationException exp = new ServiceInvocationException(
                        com.calbedor.infra.I18NMessage.get(
                                com.calbedor.components.metadata.service.MetaDataCenterServiceProvider.class,
                                "MetaDataCenterServiceProvider.label6", "\u867d\u7136\u5df2\u6210\u529f\u65b0\u589e\u6587\u6863[")
                                + document.getTitle()
                                + "-"
                                + document.getId()
                                + com.calbedor.infra.I18NMessage.get(
                                com.calbedor.components.metadata.service.MetaDataCenterServiceProvider.class,
                                "MetaDataCenterServiceProvider.label7", "]\uff0c\u4f46\u5c06\u5176\u6295\u5165\u6d41\u8f6c\u5931\u8d25\uff01"),
                        ex);
                exp.setErrorCode("17080");
                throw exp;
            }
            map.put("isSucc", true);
            map.put("msg", "保存资源记录成功");
            map.put("result", oMetaViewData);

        } catch (Exception e) {
            logger.error("保存资源记录失败", e);
            map.put("msg", e.getMessage());
            map.put("isSucc", false);
        }

        return map;
    }

    /**
     * \u83b7\u53d6\u4fe1\u606f
     *
     * @param _methodContext
     * @return
     */
    @SuppressWarnings({ "rawtypes", "unchecked", "unused" })
    public Map<String, Object> queryMessages(MethodContext _methodContext) {
        Map<String, Object> map = new HashMap<String, Object>();
        _methodContext.setReturnJSON(true);
        try {
            User loginUser = this.getLoginUser();
            // ReadFlag defaults to 1 and is handed to MessageServer.getMessages unchanged.
            int nReadFlag = _methodContext.getValue("ReadFlag", 1);
            String sMsgTypes = _methodContext.getValue("MsgTypes");
            // MsgTypes is optional; when it yields no ints the type clause is left out and only
            // the SendType condition applies.
            int[] pMsgType = CMyString.splitToInt(sMsgTypes, ",");

            WCMFilter filter = new WCMFilter();
            StringBuffer sbSQL = new StringBuffer(128);
            // Matches SendType containing "message" in any case.
            sbSQL.append("lower(SendType) like '%message%'");
            if (null != pMsgType) {
                sbSQL.append(" and (");
                sbSQL.append("MsgType=?");
                // Builds one OR clause with a value per position. Example: MsgTypes "2,5" gives
                // "... and (MsgType=? or MsgType=?)" with 2 at index 0 and 5 at index 1.
                filter.addSearchValues(0, pMsgType[0]);
                for (int i = 1, len = pMsgType.length; i < len; i++) {
                    sbSQL.append(" or ");
                    sbSQL.append("MsgType=?");
                    filter.addSearchValues(i, pMsgType[i]);
                }
                sbSQL.append(")");
            }
            // The WHERE is set after all values are added, so placeholders and values match in
            // count and order.
            filter.setWhere(sbSQL.toString());

            WCMFilter extraFilter = _methodContext.getExtraWCMFilter();
            if (null != extraFilter) {
                // Paging and other conditions from the request are merged into the filter built
                // here.
                filter.mergeWith(extraFilter);
            }
            Messages messages = MessageServer.getMessages(nReadFlag, loginUser, filter);
            Map<String, Object> tmp = new HashMap<String, Object>();
            tmp.put("items", messages);
            tmp.put("pageIndex", new Integer(_methodContext.getPageIndex()));
            tmp.put("pageSize", new Integer(_methodContext.getPageSize()));
            // pageIndex and pageSize are echoed from the context, and totalCount is the number of
            // messages returned.
            tmp.put("totalCount", new Integer(messages.size()));

            map.put("isSucc", true);
            map.put("msg", "查询消息成功");
            map.put("result", tmp);
        } catch (Exception e) {
            logger.error("查询失败", e);
            map.put("isSucc", false);
            map.put("msg", e.getMessage());
        }
        return map;
    }

    /**
     * \u4fe1\u606f\u53d1\u5e03
     *
     * @param _methodContext
     * @return
     * @throws Throwable
     */
    @SuppressWarnings({ "unused", "rawtypes" })
    public Map<String, Object> docPublish(MethodContext _methodContext) throws Throwable {
        // {{isSucc,msg,result:{reports},{reports},...{reports}}}
        Map<String, Object> map = new HashMap<String, Object>();
        ViewDocumentServiceProvider vsp = null;
        _methodContext.setReturnJSON(true);
        try {
            // Publishing is delegated to a new ViewDocumentServiceProvider given the same context,
            // so its parameters drive the publish.
            vsp = new ViewDocumentServiceProvider();
            // The Reports from publish become result, carrying one entry per published item.
            Reports reports = vsp.publish(_methodContext);
            map.put("isSucc", true);
            map.put("msg", "发布成功");
            map.put("result", reports);
        } catch (Throwable e) {
            logger.error("发布失败", e);
            map.put("msg", e.getMessage());
            map.put("isSucc", false);
        }
        return map;
    }

    /**
     * \u4fe1\u606f\u64a4\u7a3f
     *
     * @param _methodContext
     * @return
     * @throws Throwable
     */
    @SuppressWarnings({ "rawtypes", "unused" })
    public Map<String, Object> recallPublish(MethodContext _methodContext) throws Throwable {
        Map<String, Object> map = new HashMap<String, Object>();
        ViewDocumentServiceProvider vsp = null;
        _methodContext.setReturnJSON(true);
        try {
            vsp = new ViewDocumentServiceProvider();
            // PublishType 7 is written into the context before the shared publish call; this value
            // is all that separates recall from docPublish.
            _methodContext.setValue("PublishType", 7);
            // The Reports returned are not kept, so the answer carries no result.
            vsp.publish(_methodContext);
            map.put("isSucc", true);
            map.put("msg", "撤稿成功");
        } catch (Exception e) {
            logger.error("撤稿失败", e);
            map.put("msg", e.getMessage());
            map.put("isSucc", false);
        }
        return map;
    }

    /**
     * \u8bfb\u53d6\u672a\u8bfb\u62a5\u8b66\u8bb0\u5f55
     *
     * @param _methodContext
     * @return
     */
    @SuppressWarnings({ "rawtypes" })
    public Map<String, Object> findMessagesByIds(MethodContext _methodContext) {
        Map<String, Object> map = new HashMap<String, Object>();
        _methodContext.setReturnJSON(true);
        try {
            User loginUser = this.getLoginUser();
            // Ids are the comma-separated object ids from the context, loaded for the login user.
            Messages msgs = MessageServer.findByIds(loginUser, _methodContext.getObjectIds());
            map.put("isSucc", true);
            map.put("msg", "读取消息成功");
            map.put("result", msgs);
        } catch (Exception e) {
            logger.error("读取消息失败", e);
            map.put("isSucc", false);
            map.put("msg", e.getMessage());
        }
        return map;
    }

    /**
     * \u83b7\u53d6masappkey
     *
     * @param _methodContext
     * @return
     */
    @SuppressWarnings({"unused", "rawtypes"})
    public Map<String, Object> getMasAppKey(MethodContext _methodContext) {
        Map<String, Object> map = new HashMap<String, Object>();
        _methodContext.setReturnJSON(true);
        try {
            // Returns VSConfig's app key as result; nothing in the request is read.
            String appkey = VSConfig.getAppKey();
            map.put("isSucc", true);
            map.put("msg", "获取成功");
            map.put("result", appkey);
        } catch (Exception e) {
            logger.error("获取失败", e);
            map.put("isSucc", false);
            map.put("msg", e.getMessage());
        }
        return map;
    }

    /**
     * \u83b7\u53d6\u767b\u5f55\u7528\u6237
     *
     * @param _methodContext
     * @return
     */
    @SuppressWarnings({"unused", "rawtypes"})
    public Map<String, Object> getLoginUser(MethodContext _methodContext) {
        Map<String, Object> map = new HashMap<String, Object>();
        _methodContext.setReturnJSON(true);
        try {
            // Reads the user from ContextHelper directly; a null user is reported as not logged in
            // rather than returned.
            User loginUser = ContextHelper.getLoginUser();
            if (null == loginUser) {//\u672a\u767b\u5f55
                throw new RuntimeException("未登录");
            }
            map.put("isSucc", true);
            map.put("msg", "获取登录用户成功");
            map.put("result", loginUser);
        } catch (Exception e) {
            logger.error("未登录", e);
            map.put("isSucc", false);
            map.put("msg", e.getMessage());
        }
        return map;
    }

    /**
     * \u4e0a\u4f20\u6587\u4ef6
     * @param _methodContext
     * @return
     */
    @SuppressWarnings({"unused", "rawtypes"})
    public Map<String, Object> upload(MethodContext _methodContext) {
        Map<String, Object> map = new HashMap<String, Object>();

        try {
            Map<String, Object> temp = new HashMap<String, Object>();
            map.put("isSucc", true);
            map.put("msg", "上传成功");
            map.put("result", temp);
        }catch (Exception e) {
            logger.error("文件上传失败", e);
            map.put("isSucc", false);
            map.put("msg", e.getMessage());
        }
        return map;
    }

    /**
     * Decides from server configuration whether a file name's extension is refused; a true result
     * means refused.
     */
    private boolean isForbidFileExt(String fileName) throws WCMException {
        // The extension is upper-cased, so matching against the configured lists ignores case.
        String strExt = CMyFile.extractFileExt(fileName).toUpperCase();
        //\u4e0d\u662f\u5408\u6cd5\u7684\u6269\u5c55\u540d
        if (CMyString.isEmpty(strExt)) {
            // A name with no extension returns false here, before any configuration is read.
            return false;
        }

        // FILE_UPLOAD_SUFFIX_CONFIG names which list is active: the allow list or the forbid list.
        String strSuffixConfig = ConfigServer.getServer().getInitProperty("FILE_UPLOAD_SUFFIX_CONFIG");

        // With no mode configured, every extension that reached this point is refused.
        if (CMyString.isEmpty(strSuffixConfig)) {
            return true;
        }

        // Allow mode refuses anything not on the list, and an empty allow list refuses everything.
        if ("FILE_UPLOAD_ALLOW_SUFFIX".equals(strSuffixConfig)) {
            String strAllowExt = ConfigServer.getServer().getInitProperty(strSuffixConfig);

            if (CMyString.isEmpty(strAllowExt)) {
                return true;
            }

            strAllowExt = strAllowExt.toUpperCase().trim();
            // Both sides are wrapped in commas so only whole entries match. Example: list
            // "jpg,png" becomes ",JPG,PNG,"; ",GIF," is not found, so GIF is refused, while
            // ",PNG," is found and allowed.
            return ((new StringBuilder()).append(",").append(strAllowExt).append(",").toString()).indexOf((new StringBuilder()).append(",").append(strExt).append(",").toString()) < 0;
        }

        // Forbid mode refuses only listed extensions, and an empty forbid list refuses nothing.
        if ("FILE_UPLOAD_FORBIDEN_SUFFIX".equals(strSuffixConfig)) {
            String strForbidExt = ConfigServer.getServer().getInitProperty(strSuffixConfig);

            if (CMyString.isEmpty(strForbidExt)) {
                return false;
            }

            strForbidExt = strForbidExt.toUpperCase().trim();
            // The same comma wrapping keeps "DOC" from matching inside a "DOCX" entry.
            return ((new StringBuilder()).append(",").append(strForbidExt).append(",").toString()).indexOf((new StringBuilder()).append(",").append(strExt).append(",").toString()) >= 0;
        } else {
            // Any other mode value is treated like a missing one and refuses the extension.
            return true;
        }
    }


}
