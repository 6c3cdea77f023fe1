/*
 * Binds, edits, removes and lists accounts, each backed by a channel in the site named by
 * WX_SITE_ID. bindAccount temporarily switches the context to the admin user. It then creates the
 * account channel under a group or at the site's top level, imports bundled child channels,
 * recursively assigns views and templates from the WXLoadConfig mappings, grants menu rights,
 * saves the account fields as view data and publishes that record. updateAccount and removeAccount
 * reach the channel through the record's document id. query returns records as a JSON array, and
 * getAppTree assembles a fixed navigation tree. All of them share m_WeChatMgr for view, template
 * and channel-type checks.
 */
package com.calbedor.components.wechat.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.center.MetaViewDatas;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.service.MetaDataCenterServiceProvider;
import com.calbedor.components.wcm.content.domain.ChannelImporter;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.util.INameGenerator;
import com.calbedor.components.wechat.IWeChatMgr;
import com.calbedor.components.wechat.persistent.WXAccount;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.Reports;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.controler.JSPRequestProcessor;
import com.calbedor.webframework.provider.IQueryServiceProvider;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;

import org.apache.log4j.Logger;

/**
 * 用于实现公众号的创建、修改等功能
 *
 */

public class WXAcountServiceProvider implements ISelfDefinedServiceProvider, IQueryServiceProvider {
    private static Logger logger = Logger.getLogger(WXAcountServiceProvider.class);
    /**
     * Accepts one identifier or a dotted path of identifiers. For example, "cb" and
     * "app.handlers.done" match, while "a.1b", "cb()" and "a..b" fail, because each segment must
     * start with a letter, underscore or dollar sign.
     */
    private static final Pattern CALLBACK_PATTERN = Pattern.compile("^[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*$");

    //判断回调函数名是否为合法的JavaScript标识符
    private static boolean isValidCallback(String callBack) {
        // Null or empty names return false before the regex runs, so query then emits bare JSON.
        return !CMyString.isEmpty(callBack) && CALLBACK_PATTERN.matcher(callBack).matches();
    }
    /**
     * Created once per provider instance through the factory id and shared by every method below.
     */
    private IWeChatMgr m_WeChatMgr = (IWeChatMgr) DreamFactory.createObjectById("IWeChatMgr");

    //判断是否可以在结果中返回公众号的AppSecret
    private boolean canReadSecret(MethodContext _methodContext, Channel oChannel) throws Throwable {
        // Any request carrying a valid callback name gets no secret, whatever the caller's rights.
        // This means a JSONP-wrapped answer from query never contains AppSecret. A null channel
        // also yields false.
        if (isValidCallback(_methodContext.getValue("callback")) || oChannel == null)
            return false;
        User loginUser = getLoginUser();
        // Right 13 on the channel is the same check updateAccount makes before allowing edits, so
        // readers of the secret are exactly those allowed to edit the account.
        return m_WeChatMgr.isWXManager(loginUser) || AuthServer.hasRight(loginUser, oChannel, 13);
    }

    //获取当前登录用户
    private User getLoginUser() {
        User loginUser = ContextHelper.getLoginUser();
        return loginUser;
    }

    /*
    * create Wechat account channel
    * @params sWXAccountName微信公众号名称 sWXId微信公众号编号 nSiteId微信站点编号 oHost公众号栏目的父栏目
    * @return Channel新建的公众号栏目
    * */
    private Channel createWXAccountChannel(String sWXAccountName, String sWXId, int nSiteId, Channel oHost) throws WCMException {
        // The login user here is the admin set by bindAccount, so the channel and publish config
        // are saved under that user.
        User loginUser = getLoginUser();
        Channel oChannel = new Channel();
        INameGenerator m_oNameGenerator = (INameGenerator) DreamFactory.createObjectById("INameGenerator");

        // The duplicate-name lookup uses the site returned by getWXSite(), while the new channel
        // is placed in nSiteId.
        int siteId = this.m_WeChatMgr.getWXSite().getId();
        Channel tempChannel = Channel.findByName(siteId, sWXId);        //查看站点下是否已经建立了同名栏目

        //当创建同名栏目的时候,抛出异常
        if (tempChannel != null) {
            // A duplicate wxid aborts before anything is saved, because the wxid becomes the
            // channel name.
            throw new WCMException("名称为[" + sWXId + "]已经存在!");
        }

        //设置栏目的基本属性
        oChannel.setName(sWXId);
        // The account's display name is kept in the channel description, which updateAccount later
        // overwrites from "name".
        oChannel.setDesc(sWXAccountName);
        oChannel.setCanPub(true);
        //设置公众号特有属性
        oChannel.setAttribute("ISWXCHNL", "1");
        //oHost为null,则表示父栏目为站点，顶级公众号类型栏目
        //oHost如果不是微信站点下的分组栏目，则抛出异常
        if (oHost == null) {
            oChannel.setSite(WebSite.findById(nSiteId));
            oChannel.setParent(0);
        } else {
            // The host must be in the same site and pass isGroupChannel, meaning neither it nor
            // any ancestor carries ISWXCHNL. This stops an account from being nested inside
            // another account's tree.
            if (oHost.getSiteId() != nSiteId || !isGroupChannel(oHost.getId())) {
                throw new WCMException("所选栏目不是微信站点下的分组栏目");
            } else {
                oChannel.setParent(oHost);
                oChannel.setSite(WebSite.findById(nSiteId));
            }
        }

        // The channel is saved first because the publish config below needs the id that the save
        // assigns.
        oChannel.save(loginUser);
        //数据发布路径设置
        FolderPublishConfig pubConfig = FolderPublishConfig.createNewInstance();
        // Scopes the name generator to existing folder type 101 configs whose folder is a channel
        // of this site, so the generated DataPath is compared only against those.
        WCMFilter filter = new WCMFilter("", "FolderType=? and FolderId in(select ChannelId from WCMChannel where SiteId=?)", "");
        filter.addSearchValues(101);
        filter.addSearchValues(nSiteId);
        // The DataPath is generated from sWXId, adjusted by the generator as needed against the
        // filtered existing configs.
        String sDataPath = m_oNameGenerator.generate(pubConfig, "DataPath", sWXId, filter);
        // The folder type 101 here matches the FolderType value searched by the filter above.
        pubConfig.setFolder(101, oChannel.getId());   //设置data path对应的folder元数据
        pubConfig.setDataPath(sDataPath);
        pubConfig.save(loginUser);
        //Return the new-created channel's object
        return oChannel;
    }

    /*
     *import sub channel of Wechat account channel
     *@params oChannel sub channles'root
     *@return ids of the imported channels, or null on failure.
     * */

    private int[] importWXChildChannels(Channel oChannel) throws WCMException {
        // A missing resource is logged and returns null without throwing. bindAccount does not
        // read the result, so binding continues with the bare account channel.
        java.net.URL oUrl = getClass().getResource("/wechat/WX-CHANNELS.zip");
        if (oUrl == null) {
            logger.error("the file[/WeChat/WX-CHANNELS.zip] is not found in class path.");
            return null;
        }
        ChannelImporter oImporter = (ChannelImporter) DreamFactory.createObjectById("ChannelImporter");
        // The importer receives the resource's file path and builds the bundled channel tree under
        // oChannel.
        Reports reports = oImporter.importFromFile(oUrl.getPath(), null, oChannel);

        List fails = reports.getFailedReporter();
        // Any failed report turns the whole result into null, and only the first failure's detail
        // is logged.
        if (fails != null && fails.size() > 0) {
            logger.error("创建公众号子栏目时出现异常，错误信息为：" + ((Report) fails.get(0)).getRportDetail());
            return null;
        }
        return reports.getResultIds();
    }

    /*
     *设置公众号栏目及子栏目的视图元数据和模板
     *@params oRootChannel 公众号根栏目 oChannel 当前处理的栏目(递归处理其子孙栏目)
     * 这里首先通过名称定位公众号栏目、公众号的子栏目的视图(包括本身)，找到，则直接设上.如果找不到，则导入
     * 然后，通过名称定位公众号栏目、公众号的子栏目的模板(外观和内容)(包括本身)，找到，则直接设上.如果找不到，则导入
     *上面的子栏目，都是指递归下来的子栏目树
     
     * 根据栏目名称在WXLoadConfig中查找对应的配置，确定对应的视图元数据、模版名称
     * 并且如果未导入，则导入相应的视图元数据、模版到系统中
     * 
     */
    private void setMetaViewAndTemplate(Channel oRootChannel, Channel oChannel, User currUser) throws WCMException {

        /* ----1.获取需要应用到的视图、模板全名称---- */
        int nWXSiteId = Integer.parseInt(ConfigServer.getServer().getSysConfigValue("WX_SITE_ID", ""));      //获取WX站点编号
        // The processor runs named service methods in process with a parameter map. It is reused
        // for both the view import and the template import below.
        JSPRequestProcessor processsor = new JSPRequestProcessor();                 //新建执行器

        //1. 设置视图元数据
        String sChnlDesc = oChannel.getDesc();                  //获取当前栏目名称
        // The root is looked up under the fixed key "$$" because its description is the account's
        // own name, which differs per account. Child channels are looked up by their description.
        if (oRootChannel == oChannel)
            sChnlDesc = "$$";

        Map oWXChannelMetaViewMapping = WXLoadConfig.getMetaViewMaping();
        String sMetaViewName = (String) oWXChannelMetaViewMapping.get(sChnlDesc);   //根据名称获取视图名称

        // The view file is imported only when a name is mapped and the manager cannot find it yet.
        // Later calls then find it and skip the import.
        if (!CMyString.isEmpty(sMetaViewName) && m_WeChatMgr.getMetaView(sMetaViewName) == null) {

            HashMap param = new HashMap();
            java.net.URL oUrl = getClass().getResource("/wechat/view.xml");
            param.put("IMPORTFILE", oUrl.getPath());
            processsor.excute("wcm61_metaview", "importviewsfromxml", param);
        }

        // No mapping for this description means the channel keeps whatever view it already had.
        if (!CMyString.isEmpty(sMetaViewName))
            m_WeChatMgr.setMetaView(oChannel, sMetaViewName);

        //2. 设置模板
        Map oWXChannelOutlineTemplateMapping = WXLoadConfig.getOutLineTemplateMaping();
        String sOutlineTemplateName = (String) oWXChannelOutlineTemplateMapping.get(sChnlDesc);
        Map oWXChannelDetailTemplateMapping = WXLoadConfig.getDetailTemplateMaping();
        String sDetailTemplateName = (String) oWXChannelDetailTemplateMapping.get(sChnlDesc);
        // && binds tighter than ||, so the zip is imported when either mapped template is missing.
        // For example, if the outline template exists and the detail template is mapped but
        // absent, the import runs once for both.
        if (!CMyString.isEmpty(sOutlineTemplateName)
                && m_WeChatMgr.getTemplate(sOutlineTemplateName) == null
                || !CMyString.isEmpty(sDetailTemplateName)
                && m_WeChatMgr.getTemplate(sDetailTemplateName) == null) {
            //导入模板
            HashMap param = new HashMap();
            // The templates are imported onto host type 103 with HostId set to the site id read
            // from WX_SITE_ID.
            param.put("HostType", 103);
            param.put("HostId", nWXSiteId);
            java.net.URL oUrl = getClass().getResource("/wechat/template.zip");
            // The bundled zip is copied through a stream into a transfer file, because openStream
            // works whether the resource is a plain file or a jar entry.
            FilesMan aFilesMan = FilesMan.getFilesMan();                //中转文件夹的管理工具，用于存放从jar包中复制出来的文件，然后用以传递数据
            String sSaveFile = aFilesMan.getNextFilePathName("U0", "zip");
            FileStore file = new FileService(sSaveFile);
            try (java.io.InputStream oIn = oUrl.openStream()) {
                java.nio.file.Files.copy(oIn, java.nio.file.Paths.get(sSaveFile), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (java.io.IOException e1) {
                // A copy failure stops the whole setup here, before any template is assigned to
                // this or any later channel.
                throw new WCMException("模版文件拷贝出错！", e1);
            }
            // The importer is given the transfer file's name, with SrcFileName carrying the zip's
            // name.
            param.put("IMPORTFILE", file.getName());
            param.put("SrcFileName", "template.zip");
            processsor.excute("wcm6_template", "importTemplates", param);
        }

        // The outline and detail names are applied separately, and each only when mapped.
        if (!CMyString.isEmpty(sOutlineTemplateName))
            m_WeChatMgr.setTemplate(oChannel, sOutlineTemplateName);
        if (!CMyString.isEmpty(sDetailTemplateName))
            m_WeChatMgr.setTemplate(oChannel, sDetailTemplateName);

        //设定自定义菜单栏目权限
        setWXCustomMenuRight(oChannel, currUser);

        // 根据栏目名称设置视图元数据、模板
        List oChannels = oChannel.getAllChildren(getLoginUser());

        // Each child is processed with the same root, so the recursion descends the channel tree.
        // Children are listed with the login user's rights, which is the admin during bindAccount.
        int length = oChannels.size();
        for (int i = 0; i < length; i++) {
            Channel oTmpChannel = (Channel) oChannels.get(i);
            setMetaViewAndTemplate(oRootChannel, oTmpChannel, currUser);
        }

    }

    /**
     * 设定自定义菜单栏目权限给当前用户
     *
     * @param oChannel
     * @param currUser - 对当前用户加权限
     * @throws WCMException
     */
    private void setWXCustomMenuRight(Channel oChannel, User currUser) throws WCMException {
        // 不是微信菜单栏目
        if (!m_WeChatMgr.isWXCustomMenu(oChannel))
            return;

        // 查看是否已经有权限，如有则暂存之(因为要往原权限上进行或操作)
        Right oRight = Right.findBy(101, oChannel.getId(), 204, currUser.getId());
        // Holds the user's previous right value so the new default can be merged into it rather
        // than replace it.
        RightValue oOldRightValue = null;
        // Without an existing right, a new one is bound to this user and channel.
        if (oRight == null) {
            oRight = new Right();
            oRight.setOperator(currUser);
            oRight.setObject(oChannel);
        } else {
            oOldRightValue = oRight.getValue();
        }

        // 权限值设定 - 默认的加上原有权限的
        RightValue oRightValue = new RightValue("0100001100000000000000001111111111000000000001000000100100000000");
        // The bitwise OR keeps every bit either value has set. For example, a default with bit 1
        // and an old value with bit 3 yield both bits, so running this again never removes rights
        // the user already held.
        if (oOldRightValue != null)
            oRightValue.or(oOldRightValue.getValue());

        // 保存权限
        oRight.setValue(oRightValue);
        // The right is stored by the current login user, while its operator stays currUser.
        oRight.save(getLoginUser());
    }

    /**
     * 判断该栏目及其所有上级栏目是否都没有 ISWXCHNL 属性.如果是，则认为是分组
     * 否则是公众号
     *
     * @param channelId
     * @return isgroup
     * @throws WCMException
     */
    private boolean isGroupChannel(int channelId) throws WCMException {
        // A channel that carries ISWXCHNL itself returns false at once. Otherwise the loop reads
        // each channel's attribute and then steps to its parent, and it returns true only when it
        // reaches parent 0 without finding the attribute. For example, a top-level group G gives
        // true. A child C of account A gives false, because the loop reads C (null), then A ("1"),
        // and stops.
        int id = channelId;
        String isWXChnl = Channel.findById(channelId).getAttributeValue("ISWXCHNL");
        while (isWXChnl == null) {
            isWXChnl = Channel.findById(id).getAttributeValue("ISWXCHNL");
            id = Channel.findById(id).getParentId();
            if (id == 0 && isWXChnl == null) {
                return true;
            }
        }
        return false;
    }


    /**
     * 绑定一个公众号到系统中
     * 1. 初始化公众号站点等对象
     * 2. 在给定的位置下创建一个公众号栏目
     * 3. 将公众号基本数据放入公众号视图元数据
     *
     * @param context:
     * 需要有以下数据：
     * String name					公众号名称
     * String wxid					公众号编号
     * String groupId				父栏目编号
     * 其他视图字段
     * @return 新建公众号栏目的ID
     * @throws Throwable
     */
    public int bindAccount(MethodContext context) throws Throwable {

        //以管理员身份执行，结束后恢复当前登录用户
        User admin = User.findByName("admin");
        // The caller is captured before the switch, so the right checks and the menu rights below
        // apply to the real caller, not to admin.
        User oldUser = getLoginUser();

        // The finally block restores the caller's context even when any step throws.
        try {
            ContextHelper.initContext(admin);  //压入当前系统
            String sWXAccountName = context.getValue("name");
            String sWXId = context.getValue("wxid");
            String sHostId = context.getValue("groupId");
            // An empty WX_SITE_ID makes the manager import the site and use the id it returns.
            // Otherwise the configured id is parsed.
            String wxSiteIds = ConfigServer.getServer().getSysConfigValue("WX_SITE_ID", "");

            /* ----导入站点属性---- */
            int nWXSiteId = 0;
            if (CMyString.isEmpty(wxSiteIds)) {
                nWXSiteId = m_WeChatMgr.importWXWebSite();
            } else {
                nWXSiteId = Integer.parseInt(wxSiteIds);
            }

            // groupId must parse as an integer. An id with no channel is treated as the site's top
            // level.
            Channel oHost = Channel.findById(Integer.parseInt(sHostId));
            BaseChannel oHost4Right = oHost;
            // For top-level creation the permission is checked against the site object, as the
            // next comments describe.
            if (oHost == null) {        //如果父栏目为空,则创建在顶级目录
                oHost4Right = WebSite.findById(nWXSiteId);
            }
            // 验权: 是否有其父栏目的新增子对象的权限
            // 如果有在顶级栏目新建的权限(需要设在站点对象下),也有创建权限
            if (!m_WeChatMgr.isWXManager(oldUser)
                    && !AuthServer.hasRight(oldUser, oHost4Right, 11)) {
                throw new WCMException(
                        "您[" + oldUser + "没有权限在对象[" + oHost4Right + "]上绑定公众号");
            }
            /* ----2.内容处理---- */
            //1.创建公众号父栏目(以及获取id)
            Channel oChannel = createWXAccountChannel(sWXAccountName, sWXId, nWXSiteId, oHost);

            /* ----3.导入公众号栏目和发布点属性---- */
            importWXChildChannels(oChannel);


            /* ----4.设置公众号栏目及子栏目的视图元数据---- */
            setMetaViewAndTemplate(oChannel, oChannel, oldUser);

            //5.在元数据视图中对公众号数据进行管理
            context.setValue("OBJECTID", 0);                                  //表示新建
            // With OBJECTID 0 and CHANNELID set, saveMetaViewData creates a new record in the
            // account channel from the remaining context fields. That record's id is the
            // wxAccountId later used by updateAccount and removeAccount.
            context.setValue("CHANNELID", oChannel.getId());                  //设置父栏目

            MetaDataCenterServiceProvider oMetaDataCenterSP = new MetaDataCenterServiceProvider();
            MetaViewData oViewData = oMetaDataCenterSP.saveMetaViewData(context);

            /* ----6.发布新创建的内容---- */
            if (oViewData != null) {
                // The new record is looked up as publish content of element type 605, bound to the
                // folder of its own channel, and published.
                IPublishContent oPublishContent = (IPublishContent) PublishElementFactory.lookupElement(605, oViewData.getId());
                IPublishFolder oPublishFolder = (IPublishFolder) PublishElementFactory.makeElementFrom(oViewData.getChannel());
                oPublishContent.setFolder(oPublishFolder);
                PublishServer.getInstance().publishContent(oPublishContent, 10);
            }
            //7.返回结果
            return oChannel.getId();
        } finally {
            // Restoring oldUser, which was read before the switch, also undoes the admin context
            // after a failure.
            ContextHelper.initContext(oldUser);
        }
    }

    /**
     * The channel is deleted through the wcm6_channel service twice with the same map: first with
     * Drop false, then with Drop true.
     */
    public void removeAccount(MethodContext _methodContext) throws Throwable {

        int channelId;

        // Any failure, including a non-numeric id or a missing document, is rethrown wrapped in
        // one WCMException.
        try {
            //微信公众号的ID即为文档的ID，即为元数据记录的ID
            Document oDocument = Document.findById(Integer.parseInt(_methodContext.getValue("wxAccountId")));
            channelId = oDocument.getChannelId();

            HashMap param = new HashMap();
            param.put("ObjectIds", channelId);
            param.put("Drop", "false");
            JSPRequestProcessor processsor = new JSPRequestProcessor();
            processsor.excute("wcm6_channel", "delete", param);


            // The same map is changed in place, so the second call targets the same ObjectIds.
            param.put("Drop", "true");
            processsor.excute("wcm6_channel", "delete", param);


        } catch (Throwable e) {
            throw new WCMException("删除公众号失败！", e);
        }
    }

    /**
     * Only non-null fields change the channel, but every field, nulls included, is forwarded to
     * saveMetaViewData.
     */
    public void updateAccount(MethodContext _methodContext) throws Throwable {
        //更新MetaViewData公众号信息

        try {
            //微信公众号的ID即为文档id，即为元数据id
            Document oDocument = Document.findById(Integer.parseInt(_methodContext.getValue("wxAccountId")));
            Channel ochannel = oDocument.getChannel();
            // 验权: 是否有修改该公众号栏目的权限
            User loginUser = ContextHelper.getLoginUser();
            // These are the same rights canReadSecret requires, so editors and secret readers
            // match.
            if (!m_WeChatMgr.isWXManager(loginUser)
                    && !AuthServer.hasRight(loginUser, ochannel, 13)) {
                throw new WCMException(
                        "您[" + loginUser + "没有权限修改公众号["+ochannel+"]");
            }
            // The name goes into the description, mirroring createWXAccountChannel.
            if (_methodContext.getValue("name") != null) {
                ochannel.setDesc(_methodContext.getValue("name"));
            }
            if (_methodContext.getValue("groupId") != null) {
                int nGroupId = Integer.parseInt(_methodContext.getValue("groupId"));
                // The target is validated only when the group actually changes. An unchanged group
                // skips both checks.
                if (nGroupId != ochannel.getParentId()) {
                    Channel oHost = Channel.findById(nGroupId);
                    BaseChannel oHost4Right = oHost;
                    // A group id with no channel means the site's top level, and the right is then
                    // checked on the site object.
                    if (oHost == null) {
                        oHost4Right = WebSite.findById(ochannel.getSiteId());
                    } else if (oHost.getSiteId() != ochannel.getSiteId() || !isGroupChannel(oHost.getId())) {
                        throw new WCMException("所选栏目不是微信站点下的分组栏目");
                    }
                    if (!m_WeChatMgr.isWXManager(loginUser)
                            && !AuthServer.hasRight(loginUser, oHost4Right, 11)) {
                        throw new WCMException(
                                "您[" + loginUser + "没有权限在对象[" + oHost4Right + "]上绑定公众号");
                    }
                }
                // The parent is set from groupId whether or not it changed.
                ochannel.setParent(nGroupId);
            }
            // The wxid becomes the channel name, as it is at creation.
            if (_methodContext.getValue("wxid") != null) {
                ochannel.setName(_methodContext.getValue("wxid"));
            }
            ochannel.save();
            JSPRequestProcessor processsor = new JSPRequestProcessor();
            HashMap param = new HashMap();

            // ObjectId is the record's document id, so this call updates the existing record
            // instead of creating one.
            param.put("ObjectId", _methodContext.getValue("wxAccountId"));
            param.put("name", _methodContext.getValue("name"));
            param.put("wxid", _methodContext.getValue("wxid"));
            param.put("AppId", _methodContext.getValue("AppId"));
            param.put("AppSecret", _methodContext.getValue("AppSecret"));
            param.put("description", _methodContext.getValue("description"));
            param.put("wxType", _methodContext.getValue("wxType"));
            param.put("wxHeadImg", _methodContext.getValue("wxHeadImg"));
            param.put("groupId", _methodContext.getValue("groupId"));

            processsor.excute("wcm61_metaviewdata", "saveMetaViewData", param);

        } catch (Throwable e) {
            throw new WCMException("更新公众号失败！", e);
        }
    }

    //	获取公众号文档信息
    @Override
    public String query(MethodContext _methodContext) throws Throwable {
        // A missing channelId defaults to -1.
        int channelId = _methodContext.getValue("channelId", -1);
        JSPRequestProcessor processsor = new JSPRequestProcessor();

        Map oWXChannelMetaViewMapping = WXLoadConfig.getMetaViewMaping();
        // The "$$" key yields the account root view name, the same key setMetaViewAndTemplate uses
        // for the root channel.
        String sMetaViewName = (String) oWXChannelMetaViewMapping.get("$$");
        MetaView view = m_WeChatMgr.getMetaView(sMetaViewName);
        if (view == null) {

            HashMap param = new HashMap();
            java.net.URL oUrl = getClass().getResource("/wechat/view.xml");
            System.out.println("文件路径：" + oUrl.getPath());
            param.put("IMPORTFILE", oUrl.getPath());
            processsor.excute("wcm61_metaview", "importviewsfromxml", param);
            System.out.println("导入……");
        }

        // The view is fetched again so that a view imported just above is used.
        MetaView metaView = m_WeChatMgr.getMetaView(sMetaViewName);
        int viewid = metaView.getId();

        List accountList = new ArrayList();

        // An account channel returns its own single record. Any other channel is treated as a
        // group, and the records of its direct child channels are returned.
        if (m_WeChatMgr.isWXAccountChannel(Channel.findById(channelId))) {
            HashMap params = new HashMap();
            //根据微信公众号栏目的ID获取公众号信息
            params.put("ChannelId", channelId + "");
            MetaViewDatas viewDatas = (MetaViewDatas) processsor.excute("wcm61_metaviewdata", "queryViewDatas", params);

            WXAccount account = new WXAccount();
            // Only the first record found for the channel is used, matching the single record
            // bindAccount saves per account.
            MetaViewData viewData = MetaViewData.findById(viewDatas.getAt(0).getId());
            account.setId(viewData.getId());
            account.setChannelId(viewData.getChannelId());

            if (viewData.getPropertyAsString("name") != null)
                account.setName(viewData.getPropertyAsString("name"));

            if (viewData.getPropertyAsString("wxid") != null)
                account.setWxid(viewData.getPropertyAsString("wxid"));

            if (viewData.getPropertyAsString("AppId") != null)
                account.setAppId(viewData.getPropertyAsString("AppId"));

            // The secret is included only if it is present and canReadSecret allows it for this
            // channel.
            if (viewData.getPropertyAsString("AppSecret") != null
                    && canReadSecret(_methodContext, Channel.findById(channelId)))
                account.setAppSecret(viewData.getPropertyAsString("AppSecret"));

            if (viewData.getPropertyAsString("description") != null)
                account.setDescription(viewData.getPropertyAsString("description"));

            // A wxType of 0 is treated as unset and left out.
            if (viewData.getPropertyAsInt("wxType", 0) != 0)
                account.setWxType(viewData.getPropertyAsInt("wxType", 0));

            if (viewData.getPropertyAsString("wxHeadImg") != null)
                account.setWxHeadImg(viewData.getPropertyAsString("wxHeadImg"));

            // In this branch the group is the channel's parent. The group branch reads the stored
            // groupId property instead.
            account.setGroupId(Channel.findById(channelId).getParentId());
            // The login user's name is added only in the single-account branch.
            account.setLoginUserName(getLoginUser().getName());
            accountList.add(account);

            //转换为JSON字符串
            JSONArray arry = JSONArray.fromObject(accountList);
            //格式化结果,支持回调函数
            String callBack = _methodContext.getValue("callback");
            // Wrapping happens only for names matching CALLBACK_PATTERN. An invalid callback
            // silently falls back to plain JSON.
            if (isValidCallback(callBack))
                return callBack + "(" + arry.toString() + ")";
            else
                return arry.toString();
        } else {
            //根据微信公众号分组的ID获取组下所有公众号信息
            HashMap params = new HashMap();
            // ViewId limits the results to the account view.
            params.put("ViewId", viewid);
            // The SQL condition selects records whose channel's parent is channelId, which is the
            // accounts placed directly in this group.
            params.put("_sqlWhere_", "ChnlId in(select channelid from WCMChannel where parentid=" + channelId + " )");

            MetaViewDatas viewDatas = (MetaViewDatas) processsor.excute("wcm61_metaviewdata", "queryViewDatas", params);

            // Each record is reloaded by id so its properties can be read.
            for (int i = 0; i < viewDatas.size(); i++) {
                WXAccount account = new WXAccount();
                MetaViewData viewData = MetaViewData.findById(viewDatas.getAt(i).getId());
                account.setId(viewData.getId());
                account.setChannelId(viewData.getChannelId());

                if (viewData.getPropertyAsString("name") != null)
                    account.setName(viewData.getPropertyAsString("name"));

                if (viewData.getPropertyAsString("wxid") != null)
                    account.setWxid(viewData.getPropertyAsString("wxid"));

                if (viewData.getPropertyAsString("AppId") != null)
                    account.setAppId(viewData.getPropertyAsString("AppId"));

                // The secret check uses each account's own channel, not the group channel.
                if (viewData.getPropertyAsString("AppSecret") != null
                        && canReadSecret(_methodContext, Channel.findById(viewData.getChannelId())))
                    account.setAppSecret(viewData.getPropertyAsString("AppSecret"));

                if (viewData.getPropertyAsString("description") != null)
                    account.setDescription(viewData.getPropertyAsString("description"));

                if (viewData.getPropertyAsInt("wxType", 0) != 0)
                    account.setWxType(viewData.getPropertyAsInt("wxType", 0));

                if (viewData.getPropertyAsString("wxHeadImg") != null)
                    account.setWxHeadImg(viewData.getPropertyAsString("wxHeadImg"));

                // A stored groupId of 0 is treated as unset.
                if (viewData.getPropertyAsInt("groupId", 0) != 0)
                    account.setGroupId(viewData.getPropertyAsInt("groupId", 0));

                accountList.add(account);
            }
            //转换为JSON字符串
            JSONArray arry = JSONArray.fromObject(accountList);
            //格式化结果,支持回调函数
            String callBack = _methodContext.getValue("callback");
            if (isValidCallback(callBack))
                return callBack + "(" + arry.toString() + ")";
            else
                return arry.toString();

        }
    }

    /*
    * Get Wechat account tree and its sub tree.
    * @params context:methodConetext WXChannelId:Wechat account channel's id.
    * @return String wechat channels tree string.
    * */
    public String getAppTree(MethodContext context) throws Throwable {
        // Builds the tree as hand-written JSON. The menu and interaction subtrees are spliced in
        // as text taken from other services.
        User currUser = getLoginUser();
        // A missing WXChannelId defaults to 0.
        int nWXChannelId = context.getValue("WXChannelId", 0);
        List childrenList = Channel.findById(nWXChannelId).getChildren(currUser);

        int customMenuId = 0;
        int hudongId = 0;
        int wxNewsId = 0;
        //遍历该栏目下的所有子栏目，使用下面的类型获取不同的子项,如果有其他子项，需要自行扩展
        for (int i = 0; i < childrenList.size(); i++) {
            Channel channel = (Channel) childrenList.get(i);
            if (m_WeChatMgr.isWXCustomMenu(channel)) {
                customMenuId = channel.getId();
            } else if (m_WeChatMgr.isWXHudong(channel)) {
                hudongId = channel.getId();
            } else if (m_WeChatMgr.isNewsChannel(channel)) {
                wxNewsId = channel.getId();
            }
        }

        //获取该节点树id下所有菜单
        JSPRequestProcessor processsor = new JSPRequestProcessor();
        HashMap param = new HashMap();
        param.put("menuId", customMenuId);
        String cusMenuTree = (String) processsor.excute("wcm61_wxmenu", "query", param);

        //获取互动栏目id的所有子节点
        param = new HashMap();
        param.put("nodeId", hudongId);
        String hudong = (String) processsor.excute("wcm61_wxinteraction", "query", param);

        //正则表达式用于提取树内容,用于过滤 "root"
        String reg = "\\{\"root\":\\[(.*)\\]\\}";
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(cusMenuTree);
        String wxMenu = "";
        if (matcher.find()) {
            wxMenu = matcher.group(1);
        }

        String wxHudong = "";
        matcher = pattern.matcher(hudong);
        if (matcher.find()) {
            wxHudong = matcher.group(1);
        }

        //返回的树形字符串中的节点名称
        String[] nodeName = {"微互动", "微菜单", "微群发", "微粉丝", "微消息", "微应用", "微统计", "工具箱"};

        // The order of nodeName sets the order of the output nodes.
        StringBuffer bJson = new StringBuffer();
        bJson.append("{\"root\":[");
        for (int i = 0; i < nodeName.length; i++) {
            if (nodeName[i].equals("微菜单")) {
                // The menu node takes the custom-menu channel id and the extracted menu children.
                bJson.append("{\"data-nodeName\": \"").append(nodeName[i])
                        .append("\" ,\"nodeId\": \"").append(customMenuId)
                        .append("\",")
                        .append("\"childNodes\":[")
                        .append(wxMenu)
                        .append("]},");
            }else if (nodeName[i].equals("微互动")) {
                // The interaction node takes the interaction channel id and its extracted
                // children.
                bJson.append("{\"data-nodeName\": \"").append(nodeName[i])
                        .append("\" ,\"nodeId\": \"").append(hudongId)
                        .append("\",")
                        .append("\"childNodes\":[")
                        .append(wxHudong)
                        .append("]},");
            }else if(nodeName[i].equals("工具箱")){
                // The toolbox node has the fixed id "gjx" and a single fixed child with nodeId -1.
                bJson.append("{\"data-nodeName\": \"").append(nodeName[i])
                        .append("\" ,\"nodeId\": \"").append("gjx")
                        .append("\",")
                        .append("\"childNodes\":[")
                        .append("{\"data-nodeName\": \"").append("图文排版")
                        .append("\" ,\"nodeId\": \"").append(-1).append("\"}")
                        .append("]},");
            }else{
                // Every other label becomes a leaf with nodeId "-1" and no childNodes key.
                bJson.append("{\"data-nodeName\": \"").append(nodeName[i])
                        .append("\" ,\"nodeId\": \"-1\"")
                        .append("},");
            }
        }
        //获取微信自动回复的URL
        String wechatURL= ConfigServer.getServer().getSysConfigValue("WECHAT_URL","");


        // Removes the comma after the last node. The label array is non-empty, so a trailing comma
        // is always present.
        bJson.deleteCharAt(bJson.length() - 1);
        // wxNewsId is 0 when no news child channel was found.
        bJson.append("],\"wxNewsId\":\""+wxNewsId+"\",");  //加上微信新闻栏目的ID
        bJson.append("\"wechatURL\":\""+wechatURL+"\"}");
        return bJson.toString();
    }
}
