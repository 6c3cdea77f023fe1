/*
 * Resolves the channel for a TRS_SSI tag, picks one of its outline templates and builds the URL of
 * that template's output page. It then emits markup that pulls the page in, either through a
 * jQuery load script or a server-side include directive. Before emitting, parse previews the
 * folder with the chosen template when in preview mode. Otherwise it publishes the folder if the
 * output file is missing locally and publishing is allowed. An empty ID, a channel not found or
 * deleted, a link folder or a folder with no outline templates each return null, so the tag
 * renders nothing.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlUtil;
import com.calbedor.infra.util.store.FileService;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * 功能: 用于在模板中嵌入Jquery请求或者SSI嵌入
 * 用法: <TRS_SSI TEMPLATENAME="" ID="" TARGET="index_scrollframe"></TRS_SSI>
 * <p/>
 * 属性说明ID: 目标内容的channelID
 * TEMPLATENAME: 对应的模板名称
 * TARGET: 输出该页面内容的容器的id
 * JQUERY: 使用jquery请求
 */
public class TagSSIParser implements ITagParser {

    private static final Logger LOG = Logger.getLogger(TagSSIParser.class);

    public TagSSIParser() {
    }

    @Override
    public void clear() {
    }

    /**
     * Builds a new TagBeanInfo on every call; the tag body is ignored (BodyType.IGNORE), and ID is
     * the one attribute marked required.
     */
    @Override
    public TagBeanInfo getBeanInfo() {
        TagBeanInfo tbi = new TagBeanInfo();
        tbi.setName("TRS_SSI");
        tbi.setDesc("SSI嵌入");
        tbi.setType(TagBeanInfo.BodyType.IGNORE);

        TagBeanAttrInfo tbai = new TagBeanAttrInfo();
        tbai.setName("ID");
        tbai.setDesc("嵌入的栏目ID");
        tbai.setRequired(true);
        tbi.addAttrInfo(tbai);
        
        tbai = new TagBeanAttrInfo();
        tbai.setName("TEMPLATENAME");
        tbai.setDesc("模板名称,取相应模板对应的页面地址");
        tbai.setDefaultValue("");
        tbi.addAttrInfo(tbai);

        tbai = new TagBeanAttrInfo();
        tbai.setName("TARGET");
        tbai.setDesc("内容容器ID");
        tbai.setDefaultValue("");
        tbi.addAttrInfo(tbai);

        tbai = new TagBeanAttrInfo();
        tbai.setName("JQUERY");
        tbai.setDesc("使用jquery请求");
        tbai.setDefaultValue("false");
        tbi.addAttrInfo(tbai);

        tbai = new TagBeanAttrInfo();
        tbai.setName("URLISABS");
        tbai.setDesc("是否显示绝对路径");
        tbai.setType(TagBeanAttrInfo.Type.STRING);
        tbai.setEnumValue(new String[]{"true", "false"});
        tbai.setDefaultValue("false");
        tbi.addAttrInfo(tbai);

        tbai = new TagBeanAttrInfo();
        tbai.setName("PATHTYPE");
        tbai.setDesc("显示路径的方式");
        tbai.setType(TagBeanAttrInfo.Type.STRING);
        tbai.setDefaultValue("virtual");
        tbi.addAttrInfo(tbai);
        return tbi;
    }

    @Override
    public void setTagItem(TagItem _item) {

    }

    @Override
    public TemplateQuote[] analyzeQuotes(IPublishFolder _root) throws WCMException {
        return null;
    }

    @Override
    public String[] parse(PublishTagContext _context) throws WCMException {
        String target = _context.getAttributeTrim("TARGET");
        String jquery = _context.getAttribute("JQUERY");
        String templateName = _context.getAttributeTrim("TEMPLATENAME");
        String channelID = _context.getAttributeTrim("ID");
        String sPathType = _context.getAttribute("PATHTYPE");
        // Any PATHTYPE other than virtual or file (ignoring case), including a missing one,
        // becomes virtual. The value is written straight into the include directive as its
        // keyword.
        if(!"virtual".equalsIgnoreCase(sPathType) && !"file".equalsIgnoreCase(sPathType)) {
            sPathType = "virtual";
        }
        // Only the text "true", ignoring case, enables jQuery mode, so a missing value is mapped
        // to "false".
        if (jquery == null) {
        	jquery = "false";
        }
        if (channelID == null || CMyString.isEmpty(channelID)) {
            if (LOG.isDebugEnabled()) {
                LOG.warn("Invalid channel id!");
            }
            return null;
        }

        final TagItem tagItem = _context.getTagItem();
        // The channel is located through the tag item and context; channelID itself is only
        // checked for emptiness and used in log messages.
        final BaseChannel oIncludeChannel = WCMTagParserHelper.findFolderHost(tagItem,
            _context, true, true);
        if (oIncludeChannel == null){
            if (LOG.isDebugEnabled()) {
                LOG.warn("Channel with ID[" + channelID + "]cann't be found!");
            }
            return null;
        }
        WebSite site = null;
        if (oIncludeChannel.isSite()) {
            site = (WebSite) oIncludeChannel;
        } else {
            site = oIncludeChannel.getSite();
        }

        if (oIncludeChannel.isDeleted()){
            if (LOG.isDebugEnabled()) {
                LOG.warn("Channel with ID[" + channelID + "]has been deleted!");
            }
            return null;
        }
        // Wraps the channel as a publish folder so the path compass and the publish server can
        // work on it.
        final IPublishFolder oIncludeFolder = (IPublishFolder) PublishElementFactory.makeElementFrom(oIncludeChannel);

        if (oIncludeFolder.isLink()) {
            if (LOG.isDebugEnabled()) {
                LOG.warn("Can not include a link folder: No content in it.");
            }
            return null;
        }

        // Only outline templates are considered; an empty set means there is no page to include.
        Templates templates = oIncludeFolder.getOutlineTemplates();
        if (templates == null || templates.isEmpty()) {
            if (LOG.isDebugEnabled()) {
                LOG.warn("Channel with ID[" + channelID + "] have no templates!");
            }
            return null;
        }

        // 进行发布!
        StringBuffer strBuffer = new StringBuffer(256);
        // The compass is cleared in the finally block whether URL building and publishing succeed
        // or throw.
        PublishPathCompass compass = _context.getPathCompass();
        String url;
        try {
            String sPageHttpPath;
            StringBuffer sFileName = new StringBuffer();

            // Preview uses the folder's preview HTTP path as is. Published pages use the folder's
            // absolute path with a trailing '/', turned into a path relative to the current page
            // unless URLISABS is true.
            if (_context.isPreview()) {
                url = compass.getPreviewHttpPath(oIncludeFolder);
            } else { // 除非指定使用绝对路径，否则使用相对路径
                sPageHttpPath = _context.getPageHttpPath();
                url = compass.getAbsoluteHttpPath(oIncludeFolder);
                url = CMyString.setStrEndWith(url, '/');
                boolean bAbsURL = _context.getAttribute("URLISABS", false);
                if (!bAbsURL) {
                    url = HtmlUtil.calRelativePath(url, sPageHttpPath);
                }
            }

            // strBuffer first holds the folder URL and then gets the file name. The result is
            // moved into url and the buffer cleared, so it holds only the markup built later.
            strBuffer.append(url);

            Template template = null;
            ConfigServer server = ConfigServer.getServer();
            boolean zDefault = true;
            boolean zNameByFile = "true".equalsIgnoreCase(server.getSysConfigValue("NAME_BY_TEMPLATE_FILE",""));
            // An empty name, or a folder with a single template, selects the first template and
            // leaves zDefault true.
            if (CMyString.isEmpty(templateName) || templates.size() == 1) { // 未指定模板名称或只有一个模板时使用默认模板
                template = (Template) templates.getAt(0);
                if (LOG.isDebugEnabled()) {
                    LOG.warn("Channel with ID[" + channelID + "] don't have template[" + templateName + "]!"
                            + " Default Template has been used!");
                }

            } else {
                // Templates are matched by exact, case-sensitive name. A match clears zDefault; no
                // match falls back to the first template with zDefault still true.
                int size = templates.size();
                for (int i = 0; i < size; i++) {
                    Template t = (Template) templates.getAt(i);
                    if (t != null && t.getName().equals(templateName)) {
                        template = t;
                        zDefault = false;
                        break;
                    }
                }

                if (template == null) {
                    template = (Template) templates.getAt(0);
                    if (LOG.isDebugEnabled()) {
                        LOG.warn("Channel with ID[" + channelID + "] don't have template[" + templateName + "]!"
                                + " Default Template has been used!");
                    }
                }
            }


            // The file name is the template's output name plus its extension. For a named
            // non-default template, _<template id> is inserted unless the NAME_BY_TEMPLATE_FILE
            // setting is "true". For example, output name "index", id 12 and extension "html" give
            // index_12.html, while the default template gives index.html.
            sFileName.append(template.getOutputFileName());
            if(!zDefault && !zNameByFile){
                sFileName.append('_').append(template.getId());
            }
            sFileName.append('.');
            sFileName.append(template.getOutputFileExt());
            if (LOG.isDebugEnabled()) {
                LOG.debug("include file: " + sFileName.toString());
            }
            strBuffer.append(sFileName);
            url = strBuffer.toString();
            strBuffer.setLength(0);
            if (LOG.isDebugEnabled()) {
                LOG.debug("<fileURL>" + url);
            }

            // pWarning is an out-parameter that previewFolder may fill with a message, which is
            // only logged.
            if (_context.isPreview()) {
                String[] pWarning = new String[1];
                PublishServer.getInstance().previewFolder(oIncludeFolder,
                		pWarning, template);
                if (LOG.isDebugEnabled()) {
                    if (pWarning[0] != null) {
                        LOG.warn("Channel ID[" + channelID + "] with template[" + templateName + "]! cannot "
                                + "Preview!the Warning info is :" + pWarning[0]);
                    }
                }
            } else {
                // The local file path is the folder's local path, forced to end with the platform
                // separator, plus the file name. The folder is published only when that file is
                // not already present and validateCanDoPub allows it.
                String sPubPath = compass.getLocalPath(oIncludeFolder, false);
                sPubPath = CMyString.setStrEndWith(sPubPath, File.separatorChar);
                String sPubFilePath = sPubPath + sFileName;
                LOG.debug("sPubFilePath is  : " + sPubFilePath);
                FileService serv = new FileService(sPubFilePath);
                if (!serv.isFile() && oIncludeFolder.validateCanDoPub()) {
                    PublishServer.getInstance().publishFolder(oIncludeFolder, 8);
                }
            }
        } finally {
            compass.clear();
        }

        boolean isJquery = "true".equalsIgnoreCase(jquery);
        // In jQuery mode the element named by TARGET loads the URL once the document is ready.
        // With no TARGET there is no element to load into, so nothing is written and the method
        // returns null.
        if (isJquery) {
            if (!CMyString.isEmpty(target)) {
                strBuffer.append("<script>try{"); // 防止url出错时影响其它脚本的运行!
                strBuffer.append("$(document).ready(function(){$('#");// 除非未引用JQuery
                strBuffer.append(target).append("').load('");
                strBuffer.append(url);
                strBuffer.append("?'+Math.random())});"); // 随机参数避免缓存
                strBuffer.append("}catch(e){}</script>");
            }

        } else {
            if (!CMyString.isEmpty(target)) {
                // 采用"SSI"的实现方式
                final String fakeid = "trsfake_" + target;
                strBuffer.append("<div id='");
                strBuffer.append(fakeid);
                strBuffer.append("' style='display:none'>");
                strBuffer.append("<!--#include "+sPathType+"=\"");
                strBuffer.append(url);
                strBuffer.append("\"-->");
                strBuffer.append("</div>");

                strBuffer.append("<script>(function(){try{");
                strBuffer.append("var e=document.getElementById('");
                strBuffer.append(target).append("');");
                strBuffer.append("if(e){e.innerHTML=document.getElementById('");
                strBuffer.append(fakeid).append("').innerHTML;}");
                strBuffer.append("}catch(e){}})()</script>");
			}else{
				// Without TARGET, the include directive is written inline where the tag stands.
				strBuffer.append("<!--#include "+sPathType+"=\"");
				strBuffer.append(url);
				strBuffer.append("\"-->");
			}
        }
        // The buffer is empty only in jQuery mode with no TARGET.
        if (strBuffer.length() > 0) {
            return new String[]{strBuffer.toString()};
        } else {
            return null;
        }
    }
}
