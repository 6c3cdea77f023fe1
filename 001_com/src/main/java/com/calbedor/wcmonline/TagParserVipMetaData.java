/*
 * Publishes a body-less tag that outputs interview-guest metadata for the channel hosting the
 * page. The channel's VipId and SysUrl attributes, or the tag's own attributes, give an id and a
 * base URL. The output is either one string chosen by FIELD, or a block of script variables or
 * hidden HTML spans listing the data file URLs. setTagItem must run before parse, which reads
 * m_oTagItem. parse also stores the slash-terminated base URL in m_sVisitUrl, which both
 * generators read, so they rely on parse having run first.
 */
package com.calbedor.wcmonline;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.wcm.publish.tagparser.WCMTagParserHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlUtil;

import org.apache.log4j.Logger;

/**
 * 处理 TRS_VIPMETADATA 的解析类
 *
 */
public class TagParserVipMetaData implements ITagParser {

    /**
     * log4j日志输出
     */
    private final static Logger LOG = Logger.getLogger(TagParserVipMetaData.class);

    /**
     * 标签描述信息(缓存)
     */
    private static TagBeanInfo s_tagBeafInfo = null;

    /**
     * Tag item given by setTagItem; parse uses it to find the host channel, and clear releases it.
     */
    private TagItem m_oTagItem;

    /**
     * 系统访问地址
     */
    private String m_sVisitUrl = null;

    /**
     * 不带结束标签 (TRS_VIPMETADATA),返回该标签及其属性的描述信息
     * 
     * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#getBeanInfo()
     * @return TagBeanInfo
     */
    public TagBeanInfo getBeanInfo() {
        // Built on the first call and kept in a static field, so later calls and other instances
        // get the same TagBeanInfo object.
        if (s_tagBeafInfo == null) {
            TagBeanInfo tbi = new TagBeanInfo();

            tbi.setName("TRS_VIPMETADATA"); // 标签的名称
            tbi.setDesc("嘉宾访谈元数据"); // 有关该标签的描述信息
            tbi.setType(TagBeanInfo.BodyType.IGNORE);

            TagBeanAttrInfo tbai = new TagBeanAttrInfo();
            tbai.setName("MODE"); // TRS_VIPMETADATA标签属性 MODE
            tbai.setDesc("数据获取方式");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            // parse acts only on LOCAL, matched case-insensitively; any other or missing value
            // keeps data URLs on the remote base.
            tbai.setEnumValue(new String[] { "REMOTE", "LOCAL" }); // 该属性的合法值以及该属性默认值
            tbai.setDefaultValue("REMOTE");
            tbai.setRequired(true); // 该属性是否一定要赋予值,true表示不能缺省
            tbi.addAttrInfo(tbai);

            tbai = new TagBeanAttrInfo();
            tbai.setName("DATATYPE"); // TRS_VIPMETADATA标签属性 DATATYPE
            tbai.setDesc("数据格式");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setEnumValue(new String[] { "js", "xml" });
            tbai.setDefaultValue("js");
            tbai.setRequired(false);
            tbi.addAttrInfo(tbai);

            tbai = new TagBeanAttrInfo();
            tbai.setName("VISITURL"); // TRS_VIPMETADATA标签属性 VISITURL
            tbai.setDesc("访问路径");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbi.addAttrInfo(tbai);

            tbai = new TagBeanAttrInfo();
            tbai.setName("USEABSURL"); // 使用绝对路径
            tbai.setDesc("使用绝对路径");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setDefaultValue("false");
            tbi.addAttrInfo(tbai);

            tbai = new TagBeanAttrInfo();
            tbai.setName("FIELD"); // 指定哪个元数据重点字段
            tbai.setDesc("指定获取某一项目元数据");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            // parse also accepts wcmurl, loginurl and loginaction, which are not in this list, and
            // any unrecognised value falls through to the notice data URL.
            String[] fields = { "BOOKDATA", "VIPDATA", "NOTICEDATA", "VIPID", "SYSURL" };
            tbai.setEnumValue(fields);
            tbai.setRequired(false);
            tbi.addAttrInfo(tbai);

            tbai = new TagBeanAttrInfo();
            // Read by parse only when FIELD is empty; only "html" selects the span output.
            tbai.setName("VALUETYPE"); // 返回元数据为js 还是 html
            tbai.setDesc("数据的输出格式(如果没有指定FIELD有效)");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setEnumValue(new String[] { "js", "html" });
            tbai.setDefaultValue("js");
            tbai.setRequired(false);
            tbi.addAttrInfo(tbai);

            tbai = new TagBeanAttrInfo();
            tbai.setName("ID"); // 指定需要对应的专家
            tbai.setDesc("指定获取那个嘉宾访谈频道");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setDefaultValue("OWNER");
            tbai.setRequired(false);
            tbi.addAttrInfo(tbai);

            tbai = new TagBeanAttrInfo();
            tbai.setName("VIPID"); // 直接指定嘉宾访谈id
            tbai.setDesc("指定获取那个嘉宾访谈的ID");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setRequired(false);
            tbi.addAttrInfo(tbai);

            tbai = new TagBeanAttrInfo();
            tbai.setName("SYSURL"); // 直接指定嘉宾访谈的地址
            tbai.setDesc("指定嘉宾访谈的访问地址");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setDefaultValue("OWNER");
            tbai.setRequired(false);
            tbi.addAttrInfo(tbai);
            s_tagBeafInfo = tbi;
        }
        return s_tagBeafInfo;
    }

    /**
     * 设置标签项
     * 
     * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#setTagItem(com.calbedor.components.common.publish.domain.tagparser.TagItem)
     * @param _item void
     */
    public void setTagItem(TagItem _item) {
        m_oTagItem = _item;
    }

    /**
     * 抽象插件用于分析模版中的模版或资源引用
     * 
     * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#analyzeQuotes(com.calbedor.components.common.publish.persistent.element.IPublishFolder)
     * @param _root
     * @return TemplateQuote[]
     */
    public TemplateQuote[] analyzeQuotes(IPublishFolder _root) {
        return null;
    }

    /**
     * 不带结束标签 (TRS_VIPMETADATA),返回结果为处理后的模版
     * 
     * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#parse(com.calbedor.components.common.publish.domain.publisher.PublishTagContext)
     * @param _context
     * @return String[]
     * @throws WCMException
     */
    public String[] parse(PublishTagContext _context) throws WCMException {

        // A null result means the tag cannot be resolved, and parse returns null.
        CMSObj channel = WCMTagParserHelper.findFolderHost(m_oTagItem, _context, true);
        if (channel == null) { // 不能找到对应的Channel对象
            return null;
        }

        String field = _context.getAttribute("FIELD");
        // wcmurl is checked before any VipId or SysUrl lookup, so it works even on channels that
        // are not interview channels; the attribute value is returned unchanged.
        if (!CMyString.isEmpty(field) && field.equalsIgnoreCase("wcmurl")) {
            String sPath = channel.getAttributeValue("WCMUrl");
            return new String[] { sPath };
        }

        // 得到专家和访谈系统的配置信息
        String sVipId = channel.getAttributeValue("VipId");

        // A VISITURL tag attribute overrides the channel's SysUrl attribute.
        String sSysUrl = _context.getAttribute("VISITURL");
        if (CMyString.isEmpty(sSysUrl)) {
            sSysUrl = channel.getAttributeValue("SysUrl");
        }

        // If either value is missing, both are replaced together by the VIPID and SYSURL tag
        // attributes, so a channel VipId or a VISITURL value is discarded when only the other one
        // is missing.
        if (CMyString.isEmpty(sVipId) || CMyString.isEmpty(sSysUrl)) {
            // 尝试直接读取标签属性
            sVipId = _context.getAttribute("VIPID");
            sSysUrl = _context.getAttribute("SYSURL");
            if (CMyString.isEmpty(sVipId) || CMyString.isEmpty(sSysUrl)) {
                LOG.warn("not a vipchannel:" + channel);
                return null;
            }
        }
        if ('/' != sSysUrl.charAt(sSysUrl.length() - 1)) {
            sSysUrl += '/';
        }
        // Keeps the remote base even when LOCAL mode replaces sSysUrl below; the sysurl, loginurl
        // and loginaction outputs and the generators' login URLs always use this value.
        m_sVisitUrl = sSysUrl;

        String sMode = _context.getAttribute("MODE");
        // In LOCAL mode the data URLs are built on the published page's HTTP path instead. Unless
        // USEABSURL is true, that path is passed through HtmlUtil.calRelativePath against the same
        // page path.
        if ("LOCAL".equalsIgnoreCase(sMode)) {
            //得到当前页面地址
            sSysUrl = _context.getPageHttpPath();
                if (!_context.getAttribute("USEABSURL", false)) {
                    sSysUrl = HtmlUtil.calRelativePath(sSysUrl, _context.getPageHttpPath());
            }
        }
        String sDataType = _context.getAttribute("DATATYPE");
        // Used as the file extension of each data URL, so "XML" becomes ".xml"; empty defaults to
        // ".js".
        if (CMyString.isEmpty(sDataType)) {
            sDataType = "js";
        } else {
            sDataType = sDataType.toLowerCase();
        }

        // The result is always a single-element array.
        String[] sResult = { null };
        if (CMyString.isEmpty(field)) {
            String sValueType = _context.getAttribute("VALUETYPE");
            if ("html".equalsIgnoreCase(sValueType)) {
                sResult[0] = generateHtml(sVipId, sSysUrl, sDataType);
            } else {
                sResult[0] = generateJs(sVipId, sSysUrl, sDataType);
            }
        } else {
            StringBuffer buff = new StringBuffer(64);
            // Lower-casing makes the field match case-insensitive.
            field = field.toLowerCase();
            if ("vipid".equals(field)) {
                buff.append(sVipId);
            } else if ("sysurl".equals(field)) {
                buff.append(m_sVisitUrl);
            } else if ("loginurl".equals(field)) {
                buff.append(m_sVisitUrl);
                buff.append("personal/login.jsp");
            } else if ("loginaction".equals(field)) {
                buff.append(m_sVisitUrl);
                buff.append("personal/loginaction.jsp");
            } else {
                buff.append(sSysUrl);
                buff.append("vip").append(sVipId);

                if ("bookdata".equals(field)) {
                    buff.append("/booksdata_vip").append(sVipId).append("_{0}");
                } else if ("vipdata".equals(field)) {
                    buff.append("/commentsdata_vip").append(sVipId);
                } else {
                    // Reached for noticedata and for any other unmatched field value.
                    buff.append("/noticedata_vip").append(sVipId);
                }
                buff.append('.').append(sDataType);
            }

            sResult[0] = buff.toString();
        }
        return sResult;
    }

    /**
     * @param sVipId
     * @param sSysUrl
     * @param sDataType
     */
    private String generateJs(String sVipId, String sSysUrl, String sDataType) {
        // Emits one script block declaring global variables, then a second script tag that loads
        // randid.jsp from the visit URL with the vipid query. Unlike generateHtml it also declares
        // a book count URL and keeps the "_{0}" suffix on the book URL.
        StringBuffer buff = new StringBuffer(256);

        buff.append("<script>");
        // VipId is written unquoted, so the script sees it as a bare expression, such as the
        // number 12.
        buff.append("var V_VIPID=").append(sVipId).append(';');
        buff.append("var V_SYSURL='").append(this.m_sVisitUrl).append("';");
        // 图书
        buff.append("var V_BOOKDATAURL='");
        buff.append(sSysUrl);
        buff.append("vip").append(sVipId);
        buff.append("/booksdata_vip").append(sVipId);
        buff.append("_{0}");
        buff.append('.').append(sDataType);
        buff.append("';");
        // 图书计数
        buff.append("var V_BOOKCOUNTDATAURL='");
        buff.append(sSysUrl);
        buff.append("vip").append(sVipId);
        buff.append("/countdata_vip").append(sVipId);
        buff.append('.').append(sDataType);
        buff.append("';");
        // 评论
        buff.append("var V_VIPDATAURL='");
        buff.append(sSysUrl);
        buff.append("vip").append(sVipId);
        buff.append("/commentsdata_vip").append(sVipId);
        buff.append('.').append(sDataType);
        buff.append("';");
        // 公告
        buff.append("var V_NOTICDATAURL='");
        buff.append(sSysUrl);
        buff.append("vip").append(sVipId);
        buff.append("/noticedata_vip").append(sVipId);
        buff.append('.').append(sDataType);
        buff.append("';");
        // 登陆地址
        buff.append("var V_LOGINURL='");
        buff.append(this.m_sVisitUrl);
        buff.append("personal/login.jsp");
        buff.append("';");
        // 登陆动作
        buff.append("var V_LOGINACTION='");
        buff.append(this.m_sVisitUrl);
        buff.append("personal/loginaction.jsp");
        buff.append("'");
        buff.append("</script>");
        // Always built on m_sVisitUrl, even in LOCAL mode.
        buff.append("<script src='").append(this.m_sVisitUrl).append("wcmonline/ajaxservice/randid.jsp").append("?vipid=").append(sVipId).append("'></script>");
        return buff.toString();
    }

    /**
     * @param sVipId
     * @param sSysUrl
     * @param sDataType
     * @return String
     */
    private String generateHtml(String sVipId, String sSysUrl, String sDataType) {
        // Writes the same values as hidden spans inside a div with id wcmvip_metadata. The book
        // URL here has no "_{0}" suffix, and no count URL is written.
        StringBuffer buff = new StringBuffer(256);

        buff.append("<div style='display:none' id='wcmvip_metadata'>");
        buff.append("<span id='wcmvip_metadata_vipid'>").append(sVipId).append("</span>");
        buff.append("<span id='wcmvip_metadata_sysurl'>").append(this.m_sVisitUrl).append("</span>");
        // 图书
        buff.append("<span id='wcmvip_metadata_bookdata'>");
        buff.append(sSysUrl);
        buff.append("vip").append(sVipId);
        buff.append("/booksdata_vip").append(sVipId);
        buff.append('.').append(sDataType);
        buff.append("</span>");

        // 评论
        buff.append("<span id='wcmvip_metadata_vipdata'>");
        buff.append(sSysUrl);
        buff.append("vip").append(sVipId);
        buff.append("/commentsdata_vip").append(sVipId);
        buff.append('.').append(sDataType);
        buff.append("</span>");

        // 公告
        buff.append("<span id='wcmvip_metadata_noticedata'>");
        buff.append(sSysUrl);
        buff.append("vip").append(sVipId);
        buff.append("/noticedata_vip").append(sVipId);
        buff.append('.').append(sDataType);
        buff.append("</span>");

        // 登陆地址
        buff.append("<span id='wcmvip_metadata_loginurl'>");
        buff.append(this.m_sVisitUrl);
        buff.append("personal/login.jsp");
        buff.append("</span>");

        // 登陆动作
        buff.append("<span id='wcmvip_metadata_loginaction'>");
        buff.append(this.m_sVisitUrl);
        buff.append("personal/loginaction.jsp");
        buff.append("</span>");
        buff.append("</div>");

        return buff.toString();
    }

    /**
     * 清除
     * 
     * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#clear()
     */
    public void clear() {
        // The null check lets clear be called again, or before any tag item is set.
        if (m_oTagItem != null) {
            m_oTagItem.clear();
            m_oTagItem = null;
        }
    }
}
