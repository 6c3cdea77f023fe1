/*
 * Supplies the default behaviour of publishable content: folder and real-home tracking,
 * detail-template lookup with caching, identity by type and id, and fixed defaults for link,
 * modal, file and validity queries. setFolder clears the cached real home and detail template, so
 * both are worked out again against the new folder on their next access. getSubstance, getType and
 * getOriginalHome are not defined here and are provided by subclasses, which may also override
 * getModal to change how the real home and the fallback template are chosen.
 */
package com.calbedor.components.common.publish.persistent.element;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.config.persistent.FileNamedStyle;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;

import java.util.HashMap;
import java.util.Objects;

/**
 * 可发布元素基类.
 */
public abstract class PublishContentImplBase implements IPublishContent {

    /**
     * 获取是否为目录,当前为非目录.
     */
    public boolean isFolder() {
        return false;
    }

    protected IPublishFolder m_folder = null;

    /**
     * 获取所在的容器.
     */
    public IPublishFolder getFolder() {
        return m_folder;
    }

    /**
     * Clearing both caches is what makes getRealHome and getDetailTemplate follow a folder change;
     * callers such as the image copier rely on this when they switch the folder temporarily.
     */
    public void setFolder(IPublishFolder loc) {
        m_folder = loc;
        m_oDetailTemplate = null;
        m_realHome = null;
    }

    /**
     * 获取编码方式,通过folder获得
     */
    public String getEncoding() throws WCMException {
        // Needs a folder set through setFolder first.
        return m_folder.getEncoding();
    }

    protected IPublishFolder m_realHome = null;

    /**
     * 获取真实站点,即栏目或子站.<br>
     * 如果是文件,必须通过setFolder()指出所属栏目.
     */
    public IPublishFolder getRealHome() throws WCMException {
        // The result is cached until setFolder is called. A modal of 3 or -3 uses the current
        // folder and fails if none is set; any other modal, including the default 1, uses the
        // original home.
        if (m_realHome == null) {
            if (Math.abs(getModal()) == 3) {
                m_realHome = m_folder;
                if (m_realHome == null) {
                    throw new WCMException(1100,
                            "Current folder where this content lies required (call setFolder())!");
                }
            } else { // 原栏目
                m_realHome = getOriginalHome();
                if (m_realHome == null) {
                    throw new WCMException(1100,
                            "Original home folder of content not found!");
                }
            }
        }
        return m_realHome;
    }

    /**
     * 取出模板属性(自定义属性)
     */
    public HashMap getTemplateArguments() throws WCMException {
        IPublishFolder loc = getFolder();
        // Without a folder there are no template arguments, and null is returned instead of an
        // empty map.
        if (loc == null) return null;
        return loc.getTemplateArguments();
    }

    protected Template m_oDetailTemplate = null;

    /**
     * Lookup order: the TemplateEmployMgr template for this content's detail type; that template
     * is discarded for sites listed in DOCUMENT_FILTER_OWNERTEMPLATE_BY_SITEIDS; if nothing is
     * left, the original home's template is used for modal 2 and the folder's template otherwise.
     * A null result is stored but cannot be told apart from an empty cache, so the lookup runs
     * again on every call.
     */
    public Template getDetailTemplate() {
        if (m_oDetailTemplate == null) {
            TemplateEmployMgr manager = (TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr");
            Template template = null;
            try {
                template = manager.getDetailTemplate(this, this
                        .getDetailTemplateType());
                // 配置中指定的站点不使用内容自身的模板
                String sSiteIds = "," + ConfigServer.getServer()
                        .getSysConfigValue("DOCUMENT_FILTER_OWNERTEMPLATE_BY_SITEIDS", "").trim() + ",";
                // An empty setting yields ",," of length 2, so the site filter runs only when at
                // least one id is configured.
                if (sSiteIds.length() > 2) {
                    if (m_folder == null)
                        throw new RuntimeException("[" + getInfo()
                                + I18NMessage.get(PublishContentImplBase.class, "PublishContentImplBase.label3", "]没有设置所属栏目"));
                    // The site is found by looking up the current folder's id as a Channel.
                    int siteId = Channel.findById(getFolder().getId()).getSiteId();
                    if (sSiteIds.indexOf("," + String.valueOf(siteId) + ",") >= 0)
                        template = null;
                }
            } catch (Exception e) {
                // This also catches the missing-folder RuntimeException thrown just above and
                // wraps it in another one.
                throw new RuntimeException(I18NMessage.get(PublishContentImplBase.class, "PublishContentImplBase.label1", "获取模板[") + getInfo() + I18NMessage.get(PublishContentImplBase.class, "PublishContentImplBase.label2", "]失败!"), e);
            }

            //模板没有输出的情况，则从目录获取模板
            if (null == template) {
                if (m_folder == null)
                    throw new RuntimeException("[" + getInfo()
                            + I18NMessage.get(PublishContentImplBase.class, "PublishContentImplBase.label3", "]没有设置所属栏目"));
                try {
                    if (this.getModal() == 2)
                        template = getOriginalHome().getDetailTemplate();
                    else
                        template = m_folder.getDetailTemplate();
                } catch (WCMException e) {
                    throw new RuntimeException(I18NMessage.get(PublishContentImplBase.class, "PublishContentImplBase.label4", "获取[") + getInfo() + I18NMessage.get(PublishContentImplBase.class, "PublishContentImplBase.label5", "]的Modal发生异常!"), e);
                }
            }

            m_oDetailTemplate = template;
        }
        return m_oDetailTemplate;
    }

    protected int m_nDetailTemplateType;

    /**
     * 获取模板的发布类型(未设置时默认为2.)
     */
    public int getDetailTemplateType() {
        // Any non-positive type, including the initial 0, is replaced by 2 and stored.
        if (m_nDetailTemplateType <= 0) {
            m_nDetailTemplateType = 2;
        }
        return m_nDetailTemplateType;
    }

    /**
     * 设置模板的发布类型.
     */
    public void setDetailTemplateType(int type) {
        m_nDetailTemplateType = type;
    }

    /**
     * 取出内容信息的描述串
     */
    public String getInfo() {
        // Unlike getId, this does not check for a null substance.
        return getSubstance().toString();
    }

    public boolean canDoPreview() {
        return true;
    }

    @Override
    public boolean equals(Object oValue) {
        if (oValue == this)
            return true;
        if (!(oValue instanceof IPublishContent))
            return false;
        // Two contents of the same type that both have no substance are equal, because getId
        // returns 0 for both.
        IPublishContent item = (IPublishContent) oValue;
        // Equality is by type and id only; hashCode uses the same fields.
        return (this.getType() == item.getType() && this.getId() == item.getId());
    }

    @Override
    public int hashCode() {
        // Uses the same type and id as equals, so equal contents hash alike.
        return Objects.hash(this.getType(), this.getId());
    }

    public int getId() {
        if (this.getSubstance() == null)
            return 0;
        return this.getSubstance().getId();
    }

    public boolean isLink() {
        return false;
    }

    public String getLinkUrl() {
        return null;
    }

    /**
     * With this default, getRealHome uses the original home and getDetailTemplate falls back to
     * the folder's template.
     */
    public int getModal() throws WCMException {
        return 1;
    }

    public boolean validateCanDoPub() throws WCMException {
        return true;
    }

    public boolean isValidElement() {
        return true;
    }

    public CMyDateTime getCreatedTime() {
        return getSubstance().getCrTime();
    }

    /**
     * 获取是否为文件,当前为非文件.
     */
    public boolean isFile() {
        return false;
    }

    /**
     * 获取文件名,默认返回null.
     */
    public String getFileName() {
        return null;
    }

    /**
     * 获取命名规则
     */
    public FileNamedStyle getFileNamedStyle() {
        // Every content uses the "CommonFileNamedStyle" detail naming style unless a subclass
        // overrides this.
        return PublishServerConfigMapper.getDetailFileNamedStyle("CommonFileNamedStyle");
    }

}
