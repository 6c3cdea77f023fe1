/*
 * Builds the text of a micro post from a document placed in a channel. The object whose properties
 * fill the template is either the document's metadata view or the plain document. A template is
 * looked up by host id and host type for the document's channel, and type 0 also walks up through
 * parent channels to the site. When no usable template is found, type 0 builds a default text from
 * the title, the abstract and the published URL. Templates are queried as the login user, and a
 * template found through a parent is passed to save during lookup.
 */
package com.calbedor.scm.domain.impl;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.scm.domain.ISCMMicroContentTemplateMgr;
import com.calbedor.scm.persistent.SCMMicroContentTemplate;
import com.calbedor.scm.persistent.SCMMicroContentTemplates;

/**
 * Builds micro-content text from documents using templates bound to a channel (type 101) or site
 * (type 103).
 */
public class SCMMicroContentTemplateMgr implements ISCMMicroContentTemplateMgr {

    /* (non-Javadoc)
     * @see com.calbedor.scm.domain.ISCMMicroContentTemplateMgr#delete(com.calbedor.scm.persistent.SCMMicroContentTemplate)
     */
    public boolean delete(SCMMicroContentTemplate scmMicroContentTemplate) throws Exception {
        
        // Always returns false and deletes nothing.
        return false;
    }
    
    /**
     * chnlDoc must be non-null. type decides two things: where the properties come from, and
     * whether the parent search and the default-text fallback apply.
     */
    public String getSCMMicroContent(ChnlDoc chnlDoc, int type) throws Exception {
        
        if (chnlDoc == null) {

            throw new WCMException("文档对象为空");
        }
        
        MetaViewData md = null;
        // The channel id comes from this channel-document placement, so the template search and
        // the default URL both follow the channel the document is placed in.
        int channelId = chnlDoc.getChannelId();
        Document document = chnlDoc.getDocument();
        
        CMSObj cmsObj;
        // Type 4 always uses the metadata view. Otherwise it is used only for documents with a
        // positive kind id, and the plain document is used in every other case.
        if (type == 4) {
            
            md = MetaViewData.findById(document.getId());
            cmsObj = md;
        } else {
            
            if (document.getKindId() > 0) {
                
                md = MetaViewData.findById(document.getId());
                cmsObj = md;
            } else {
                
                cmsObj = document;
            }
        }
        
        // 101：栏目
        SCMMicroContentTemplate microContentTemplate = null;
        // Only type 0 searches parent channels and the site, and falls back to title, abstract and
        // URL; other types give "" when there is no template of their own.
        if (type == 0) {
            
            microContentTemplate = this.getTemplateIncludeParent(channelId, Channel.OBJ_TYPE);
        } else {
            
            microContentTemplate = this.getMicroContentTemplate(channelId, Channel.OBJ_TYPE);
        }

        // A template whose style is empty counts as no template, so it falls through to the
        // default text or to "".
        if (microContentTemplate != null && !CMyString.isEmpty(microContentTemplate.getMicroContentStyle())) {
            
            String microContentStyle = microContentTemplate.getMicroContentStyle();
           
            // The template's page variables are filled from the chosen object's properties.
            return CMyString.parsePageVariables(microContentStyle, cmsObj.getAllProperty());
        } else {
            
            if (type == 0) {
                
                // For example, with no template on the channel, its parents or the site, a type 0
                // call gives the bracketed title, then the abstract, then the document URL.
                return this.getDefaultContentByDocumentFields(channelId,document);
            } else {
                
                return "";
            }
        }
    }
    
    /**
     * The text is always built from the bracketed title; the abstract and the URL are added only
     * when they are not empty.
     */
    private String getDefaultContentByDocumentFields(int channelId, Document document) throws WCMException {
        
        // For example, a title "A" with abstract "B" and url "U" gives "【A】BU".
        String content = "【" + document.getTitle() + "】";
        if (!CMyString.isEmpty(document.getAbstract())) {
            
            // The abstract is appended directly after the closing bracket, with no separator.
            content += document.getAbstract();
        }
        
        // 同时，给内容附加URL
        PublishPathCompass pathCompass = new PublishPathCompass();
        String url = "";
        try {
            
            // 605 looks up the document element and 101 the channel folder, so the URL follows the
            // given channel.
            IPublishContent pc = (IPublishContent) PublishElementFactory.lookupElement(Document.OBJ_TYPE, document.getId());
            pc.setFolder((IPublishFolder)PublishElementFactory.lookupElement(Channel.OBJ_TYPE, channelId));
            url = pathCompass.getHttpUrl(pc, 0);
        } finally {
            
            // The compass is cleared even when the lookup or URL build throws.
            pathCompass.clear();
        }
        
        // If no HTTP URL can be built, the text ends after the title and abstract.
        if (!CMyString.isEmpty(url)) {
            
            content = content + url;
        }
        
        return content;
    }
    
    /**
     * The host's own templates are checked first, and the first row is used. The parent chain is
     * searched only when the host has none. The result is null when neither step finds a template.
     */
    private SCMMicroContentTemplate getTemplateIncludeParent(int hostId,
            int hostType) throws Exception {
        
        SCMMicroContentTemplate scmMicroContentStyle = null;
        
        SCMMicroContentTemplates scmMicroTemplates = this.getTemplate(hostId, hostType);
        if (scmMicroTemplates !=null && scmMicroTemplates.size() !=0) {
            scmMicroContentStyle = (SCMMicroContentTemplate) scmMicroTemplates.getAt(0);
        } else {
            
            scmMicroContentStyle = this.getParentMicroTemplate(hostId, hostType);
            if (scmMicroContentStyle != null) {
                // An inherited template is saved, which may store it under the current host so
                // later lookups find it directly.
                this.save(scmMicroContentStyle);
            }
        }
        
        if (scmMicroContentStyle != null) {
            return scmMicroContentStyle;
        }
        
        return null;
    }
    
    /**
     * Unlike getTemplateIncludeParent, this public lookup checks only the given host and never
     * saves anything.
     */
    public SCMMicroContentTemplate getMicroContentTemplate(int hostId, int hostType) 
        throws WCMException {
        
        SCMMicroContentTemplates scmMicroTemplates = this.getTemplate(hostId, hostType);
        if (scmMicroTemplates !=null && scmMicroTemplates.size() !=0) {
            SCMMicroContentTemplate scmMicroContentStyle = (SCMMicroContentTemplate) scmMicroTemplates.getAt(0);
            if (scmMicroContentStyle != null) {
                
                return scmMicroContentStyle;
            }
        }
        
        return null;
    }
    
    private SCMMicroContentTemplates getTemplate(int hostId, int hostType) throws WCMException {
        
        User user = ContextHelper.getLoginUser();

        // The filter sets no sort order, so when a host has several templates, getAt(0) in the
        // callers is whichever row the query returns first.
        WCMFilter filter = new WCMFilter("XWCMSCMMICROCONTENTTEMPLATE", 
                "HostId= ? and HostType= ?", "", "");

        filter.addSearchValues(hostId);
        filter.addSearchValues(hostType);
        SCMMicroContentTemplates scmMicroTemplates = SCMMicroContentTemplates.openWCMObjs(user, filter);
        
        return scmMicroTemplates;
    }

    
    /**
     * The host itself is never checked here, because the caller already did that. For a channel,
     * the parent channel's templates are checked next, and then recursion goes one level up each
     * time. When a channel has no parent, its site's template is used. For example, channel 5
     * under channel 3, under site 1, checks channel 3 and then site 1.
     */
    private SCMMicroContentTemplate getParentMicroTemplate(int hostId, int hostType) throws Exception {

        SCMMicroContentTemplate scmMicroContentTemplatet = null;
        Channel parentChannel = null;
        int id = hostId;
        int type = hostType;
        // 如果是栏目（101），则先获取父栏目
        if (hostType == Channel.OBJ_TYPE) {

            // A channel id that no longer resolves throws instead of returning null, and this also
            // stops the search started in getSCMMicroContent.
            Channel channel = Channel.findById(id);
            if (channel == null)
                throw new WCMException("没有找到ID=【" + id + "的栏目！");

            parentChannel = channel.getParent();
            if (parentChannel == null) {

                // A top-level channel has no parent, so the search ends at its site, and any error
                // from the site lookup propagates.
                WebSite site = channel.getSite();
                if (site == null)
                    throw new WCMException("栏目获取站点时失败！栏目ID为【" + id + "】");

                // 103：站点
                scmMicroContentTemplatet = getWebSiteMicroTemplate(site.getId(), WebSite.OBJ_TYPE);
            } else {

                id = parentChannel.getId();
                type = Channel.OBJ_TYPE;

                SCMMicroContentTemplates scmMicroTemplates = getTemplate(id, type);
                if (scmMicroTemplates !=null && scmMicroTemplates.size() !=0) {
                    scmMicroContentTemplatet = (SCMMicroContentTemplate) scmMicroTemplates.getAt(0);
                } else {
                    
                    // Recursion depth equals the number of channel levels above the host. It stops
                    // at the first ancestor that has a template, or at the site.
                    scmMicroContentTemplatet = this.getParentMicroTemplate(id, type);
                }
            }

            if (scmMicroContentTemplatet != null) {
                return scmMicroContentTemplatet;
            }
        } else if (hostType == WebSite.OBJ_TYPE) {

            // For a site host the result is dropped, so this branch returns null; it can still
            // throw when the site is missing.
            getWebSiteMicroTemplate(hostId, hostType);
        }

        return null;
    }


    /**
     * The site must exist, or a WCMException is thrown. After that, the first template bound to
     * the site is returned, or null when there is none.
     */
    private SCMMicroContentTemplate getWebSiteMicroTemplate(int websiteId,int hostType) throws Exception {

        WebSite site = WebSite.findById(websiteId);
        if (site == null)
            throw new WCMException("没有找到ID=【" + websiteId + "】的站点");

        SCMMicroContentTemplate scmMicroContentTemplate = null;
        
        SCMMicroContentTemplates scmMicroTemplates = this.getTemplate(websiteId,hostType);
        if (scmMicroTemplates !=null && scmMicroTemplates.size() !=0) {
            scmMicroContentTemplate = (SCMMicroContentTemplate) scmMicroTemplates.getAt(0);
            
        }  else if(scmMicroTemplates == null || scmMicroTemplates.size() ==0) {
            
            return null;
        }
        if (scmMicroContentTemplate != null) {
            return scmMicroContentTemplate;
        }

        return null;
    }

    /**
     * 保存SCMMicroContentTemplate实例
     */
    public SCMMicroContentTemplate save(SCMMicroContentTemplate scmMicroContentTemplate) throws Exception {

        if (scmMicroContentTemplate == null)
            throw new WCMException("保存时传入的对象为空");

        // The template is saved as the current login user, whichever user created it.
        scmMicroContentTemplate.save(ContextHelper.getLoginUser());
        return scmMicroContentTemplate;
    }
}
