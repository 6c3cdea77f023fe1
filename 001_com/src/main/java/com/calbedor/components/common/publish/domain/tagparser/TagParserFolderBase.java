/*
 * Computes the link URL of a folder host for the tag parsers built on this class. A folder that is
 * a link returns its own link URL. Otherwise the result is the folder's absolute HTTP path, made
 * to end in a slash, followed by the output file name of the template named in TemplateName, or by
 * nothing when no template is named or found.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.template.TemplateCacheMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

/**
 * ITagParser基础类.
 * 用以生成各自的URL.
 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser
 */
public abstract class TagParserFolderBase extends TagParserCMSObjBase {
    /**
     * Configuration server, fetched the first time it is needed and reused by all instances.
     */
    private static ConfigServer m_oConfServer = null;
    protected String getAutoLinkUrl( PublishTagContext _context ) throws WCMException {
        IPublishFolder folder = (IPublishFolder)PublishElementFactory.makeElementFrom(m_host);
        if ( folder.isLink()) return folder.getLinkUrl();
        
        String sTemplateFileName = "";
        // 获得TemplateName模版名称
        String sTemplateName = _context.getAttributeTrim("TemplateName");
        if ( sTemplateName != null && sTemplateName.length() > 0 ) {
            TemplateCacheMgr templateCacheMgr = (TemplateCacheMgr)DreamFactory.createObjectById("TemplateCacheMgr");
            Template template = templateCacheMgr.lookupByName(folder.getRoot(), sTemplateName);
            if(template != null){
                if(m_oConfServer == null){
                    m_oConfServer = ConfigServer.getServer();
                }
                // By default the file name carries the template id: output name index, id 12 and
                // extension html give index_12.html. Either the NAME_BY_TEMPLATE_FILE setting or
                // OnlyTemplateName=true drops the id, giving index.html.
                boolean bNameByTemplateFile = "true".equals(m_oConfServer.getSysConfigValue("NAME_BY_TEMPLATE_FILE", "false").toLowerCase());
                boolean bOnlyTemplateName = "true".equalsIgnoreCase(_context.getAttribute("OnlyTemplateName"));
                
                sTemplateFileName = template.getOutputFileName();
                if (!bOnlyTemplateName && !bNameByTemplateFile)
                    sTemplateFileName += "_" + template.getId();
                sTemplateFileName += '.' + template.getOutputFileExt();
            }
        }
        return (CMyString.setStrEndWith(_context.getPathCompass().getAbsoluteHttpPath(folder), '/') + sTemplateFileName).replaceAll("////","/");
    }
}
