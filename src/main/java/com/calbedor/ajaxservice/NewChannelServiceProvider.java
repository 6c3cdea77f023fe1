/*
 * Serves AJAX calls that create and edit channels under a site or a parent channel, set a
 * channel's fluencexml text property, and set a template's picture name. Each write loads its
 * target and checks the login user's right on it through AuthServer. It then saves through the
 * ChannelMgr or TemplateMgr built in the constructor. Creating a channel also binds index and
 * detail templates, whose names are read from system config with localized text as the default
 * argument, and adds a folder publish config record for the new channel. getParentChannelOrSite
 * turns the ParentId and ParentType request values into the site or channel that the new one goes
 * under.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.template.TemplateMgr;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateEmploy;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.service.impl.TemplateService;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISaveServiceProvider;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

public class NewChannelServiceProvider implements ISaveServiceProvider,ISelfDefinedServiceProvider{
    /**
     * Both managers are obtained once per provider instance from DreamFactory by id, and the save
     * methods share them.
     */
    private ChannelMgr m_oChannelMgr = null;
    private TemplateMgr m_oTemplateMgr = null;
    public NewChannelServiceProvider(){
        m_oChannelMgr = (ChannelMgr) DreamFactory.createObjectById("ChannelMgr");
        m_oTemplateMgr = (TemplateMgr) DreamFactory.createObjectById("TemplateMgr");
    }
    private User getLoginUser(){
        return ContextHelper.getLoginUser();
    }
    /**
     * 根据父类对象(站点或是栏目)的ID查询当前对象(即将创建的栏目)的Order值
     */
    public int list(MethodContext oMethodContext) throws Throwable {
        // The result is a count of channels already directly under the parent; for a site
        // (ParentType 0) with three top-level channels it returns 3.
        int nObjectId = oMethodContext.getValue("ParentId", 0);
        if (nObjectId <= 0) {
            throw new WCMException(I18NMessage.get(NewChannelServiceProvider.class,
                    "NewChannelServiceProvider.label1", "当前对象的Id不合法 "));
        }
        int nParentType = oMethodContext.getValue("ParentType", 0);
        String strCondition = null;
        if (nParentType == 0) {// 父类对象是显示站点
            strCondition = "ParentId=0 and SiteId=? ";
        } else {// 父类对象是显示栏目
            strCondition = "ParentId=?";
        }
        WCMFilter oWCMFilter = new WCMFilter("", strCondition, "");
        // Each condition has exactly one placeholder, so the parent id is bound at index 0 whether
        // it is read as a site id or as a parent channel id.
        oWCMFilter.addSearchValues(0, nObjectId);
        return Channels.openWCMObjs(ContextHelper.getLoginUser(), oWCMFilter).size();
    }

    public int savePro(MethodContext context) throws Throwable { // Channel
        User loginUser = getLoginUser();
        // 获得扩展属性字段参数
        String strFluencexml = context.getValue("Fluencexml");
        // Only an existing channel is updated here; an id that finds no channel throws before any
        // right check.
        int nObjectId = context.getValue("ChannelId", 0);
        Channel channel = Channel.findById(nObjectId);
        if (channel == null) {
            throw new WCMException(I18NMessage.get(NewChannelServiceProvider.class,
                    "NewChannelServiceProvider.label2","指定的栏目不存在![ObjectId=")+ nObjectId+"]");
        }
        // Right 13 on the channel itself is required, the same right that save checks when editing
        // an existing channel.
        boolean bExpectationRights = AuthServer.hasRight(loginUser, channel, 13);
        if (!bExpectationRights) {
            throw new WCMException(I18NMessage.get(NewChannelServiceProvider.class,
                    "NewChannelServiceProvider.label3","您没有权限修改栏目![ChannelId=")+ nObjectId + "][Host=" + channel + "]");
        }
        // The raw Fluencexml request value is stored unchanged as the channel's text property, and
        // the channel's id is returned after saving.
        channel.setTextProperty("fluencexml", strFluencexml);
        m_oChannelMgr.save(channel);
        return channel.getId();
    }
    public int savepic(MethodContext context) throws Throwable { //编辑模板
        User loginUser = getLoginUser();
        int nTempId = context.getValue("tempId", 0);
        Template tempObj = Template.findById(nTempId);
        if (tempObj == null) {
            throw new WCMException(I18NMessage.get(NewChannelServiceProvider.class,
                    "NewChannelServiceProvider.label4","指定的模板不存在![ObjectId=")+nTempId+"]");
        }
        // 模板的创建者或对模板所属站点/栏目有修改模板权限(23)
        if (!loginUser.getName().equalsIgnoreCase(tempObj.getCrUserName())
                && !AuthServer.hasRight(loginUser, tempObj.getFolder().getSubstance(), 23)) {
            throw new WCMException(I18NMessage.get(NewChannelServiceProvider.class,
                    "NewChannelServiceProvider.label15","您没有权限修改模板![ObjectId=")+nTempId+"]");
        }
        // The creator-name match above ignores case, and either it or the folder right lets the
        // edit go on. An empty picName returns 0 without saving; otherwise TempPicName is set, the
        // template is saved and 1 is returned.
        String strTempPicName = context.getValue("picName");
        if("".equals(strTempPicName)){
            return 0;
        } else {
            tempObj.setAttribute("TempPicName", strTempPicName);
            m_oTemplateMgr.save(tempObj,"",false,1);
            return 1;
        }
    }
    public int save(MethodContext context) throws Throwable {// 新建或修改栏目
        User loginUser = getLoginUser();
        // ObjectId 0 means create a channel under the parent given by ParentId and ParentType; a
        // positive id means rename the existing channel.
        String strCHNLNAME = context.getValue("CHNLNAME");
        int nObjectId = context.getValue("ObjectId", 0);
        Channel channel = nObjectId > 0 ? Channel.findById(nObjectId) : null;
        // 判断权限
        CMSObj host = nObjectId == 0 ? getParentChannelOrSite(context) : null;
        // Creation needs right 11 on the parent and editing needs right 13 on the channel; obj
        // selects which object is checked, so one hasRight call covers both cases.
        int nRight = nObjectId == 0 ? 11 : 13;
        CMSObj obj = nObjectId == 0 ? host : channel;
        boolean bExpectationRights = AuthServer.hasRight(loginUser,obj, nRight);
        if (!bExpectationRights) {
            throw new WCMException(I18NMessage.get(NewChannelServiceProvider.class,
                    "NewChannelServiceProvider.label5","您没有权限新建或者修改栏目![ObjectId=")+ nObjectId + "][Host=" + obj + "]");
        }
        if (nObjectId == 0) { // 新建栏目
            channel = new Channel();
            // The parent is resolved again here, with the same checks as when host was obtained.
            BaseChannel pChannelOrSite = getParentChannelOrSite(context);
            channel.setName(strCHNLNAME);
            channel.setCanPub(true);
            if (pChannelOrSite.isSite()) {
                // 新添加的是站点的子栏目
                channel.setSite(pChannelOrSite.getSiteId());
                channel.setParent(0);
                channel.setProperty("CHNLORDER", (long) -1);
                channel.setDesc(strCHNLNAME);
                // The channel is saved before any TemplateEmploy is built because each binding
                // needs channel.getId().
                m_oChannelMgr.save(channel);
                // 父栏目首页模板
                TemplateEmploy oTemplate = new TemplateEmploy();
                oTemplate.setEmployer(Channel.OBJ_TYPE, channel.getId());
                // The template is looked up by name within the parent's site; the name is the
                // PARENT_INDEX system config value, with the localized text passed as the default.
                oTemplate.setTemplate(new TemplateService().findByName(pChannelOrSite.getSiteId(),
                        ConfigServer.getServer().getSysConfigValue("PARENT_INDEX",
                                I18NMessage.get(NewChannelServiceProvider.class,
                                        "NewChannelServiceProvider.label6","场景式服务父栏目首页模板"))));
                oTemplate.setDefault(true);
                oTemplate.save();

            } else {
                // 新添加的是栏目的子栏目
                channel.setParent(pChannelOrSite);
                channel.setProperty("CHNLORDER", (long) -1);
                channel.setDesc(strCHNLNAME);
                m_oChannelMgr.save(channel);
                // 子栏目首页模板
                TemplateEmploy oTemplate = new TemplateEmploy();
                oTemplate.setEmployer(Channel.OBJ_TYPE, channel.getId());
                oTemplate.setTemplate(new TemplateService().findByName(pChannelOrSite.getSiteId(),
                        ConfigServer.getServer().getSysConfigValue("CHILD_INDEX",
                                I18NMessage.get(NewChannelServiceProvider.class,
                                        "NewChannelServiceProvider.label7","场景式服务子栏目首页模板"))));
                oTemplate.setDefault(true);
                oTemplate.save();
                // 子栏目其它首页模板
                TemplateEmploy oTemplate1 = new TemplateEmploy();
                oTemplate1.setEmployer(Channel.OBJ_TYPE, channel.getId());
                oTemplate1.setTemplate(new TemplateService().findByName(pChannelOrSite.getSiteId(),
                        ConfigServer.getServer().getSysConfigValue("CHILD_OTHER",
                                I18NMessage.get(NewChannelServiceProvider.class,
                                        "NewChannelServiceProvider.label8","场景式服务子栏目其它首页模板"))));
                oTemplate1.setDefault(false);
                oTemplate1.save();
                // 父栏目其它首页模板
                TemplateEmploy oTemplate2 = new TemplateEmploy();
                oTemplate2.setEmployer(Channel.OBJ_TYPE, channel.getId());
                oTemplate2.setTemplate(new TemplateService().findByName(pChannelOrSite.getSiteId(),
                        ConfigServer.getServer().getSysConfigValue("PARENT_OTHER",
                                I18NMessage.get(NewChannelServiceProvider.class,
                                        "NewChannelServiceProvider.label9","场景式服务子栏目其它首页模板2"))));
                oTemplate2.setDefault(false);
                oTemplate2.save();
            }
            // 通用细览模板
            TemplateEmploy oTemplate1 = new TemplateEmploy();
            oTemplate1.setEmployer(Channel.OBJ_TYPE, channel.getId());
            oTemplate1.setTemplate(new TemplateService().findByName(pChannelOrSite.getSiteId(),
                    ConfigServer.getServer().getSysConfigValue("GENERAL_DETAIL",
                            I18NMessage.get(NewChannelServiceProvider.class,
                                    "NewChannelServiceProvider.label10","场景式服务通用细览"))));
            oTemplate1.setDefault(true);
            oTemplate1.save();
            // 栏目新建成功，则同时将该栏目的页面发布配置信息增加
            // 记录表中在这里添加该栏目记录
            FolderPublishConfig fc = new FolderPublishConfig();
            fc.setFolder(Channel.OBJ_TYPE, channel.getId());
            // The publish data path is the channel id as text, so channel 42 gets the path "42".
            fc.setDataPath(String.valueOf(channel.getId()));
            fc.save();
        } else { // 修改栏目
            if (nObjectId <= 0) {
                throw new WCMException(I18NMessage.get(NewChannelServiceProvider.class,
                        "NewChannelServiceProvider.label11","非法的栏目号输入[ObjectId=")+nObjectId+"]");
            }
            // The channel is looked up again; if it is missing this throws, otherwise only its
            // name and description change, both set to CHNLNAME.
            channel = Channel.findById(nObjectId);
            if (channel == null) {
                throw new WCMException(I18NMessage.get(NewChannelServiceProvider.class,
                        "NewChannelServiceProvider.label2","指定的栏目不存在![ObjectId=")+ nObjectId+"]");
            }
            channel.setName(strCHNLNAME);
            channel.setDesc(strCHNLNAME);
            m_oChannelMgr.save(channel);
        }
        // Returns the id of the created or edited channel.
        return channel.getId();

    }
    /**
     * 根据上下文参数获得当前操作的父类型对象
     */
    private BaseChannel getParentChannelOrSite(MethodContext oMethodContext)
            throws WCMException {
        // ParentType 0 reads ParentId as a site id, and any other value reads it as a channel id.
        // A non-positive id throws, and a missing object throws with code 200006, so callers never
        // get null.
        int nParentId = oMethodContext.getValue("ParentId", 0);
        if (nParentId <= 0) {
            throw new WCMException(I18NMessage.get(NewChannelServiceProvider.class,
                    "NewChannelServiceProvider.label12","当前父类对象的Id不合法 "));
        }
        int nParentType = oMethodContext.getValue("ParentType", 0);
        BaseChannel oParentCo = null;
        if (nParentType == 0) {// 父类对象是显示站点
            oParentCo = WebSite.findById(nParentId);
            if (oParentCo == null) {
                throw new WCMException(200006,
                        I18NMessage.get(NewChannelServiceProvider.class,
                                "NewChannelServiceProvider.label13","没有找到指定的站点[ID=")+nParentId+"]!");
            }
        } else {// 父类对象是显示栏目
            oParentCo = Channel.findById(nParentId);
            if (oParentCo == null) {
                throw new WCMException(200006,I18NMessage.get(NewChannelServiceProvider.class,
                        "NewChannelServiceProvider.label14","没有找到指定的父栏目[ID=")+nParentId+"]!");
            }
        }
        return oParentCo;
    }
}
