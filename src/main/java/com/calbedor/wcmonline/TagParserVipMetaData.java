/*
 * Renders interview metadata for a publishing tag, either as a single URL or value or as a block
 * of page markup. getBeanInfo describes the tag's attributes, setTagItem supplies the tag, and
 * parse finds the host folder, resolves an interview id and a base URL, then builds the output.
 * parse stores the slash-terminated base URL in m_sVisitUrl before the LOCAL mode can replace its
 * local copy. generateJs and generateHtml read that field, so they depend on parse having set it
 * first. clear drops the tag item afterwards.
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
 * <trs:vipmetadata mode="REMOTE|LOCAL" datatype='js|xml' sysurl='' 
 * field='bookdata|vipdata|noticedata|vipid|sysurl|loginurl|loginaction|wcmurl'
 *  visitUrl='' vipid='' id='' />
 */
public class TagParserVipMetaData implements ITagParser {
	private static final Logger LOG = Logger.getLogger(TagParserVipMetaData.class);
	
	/**
	 * Builds the attribute descriptor on the first call only and caches it in the static field, so
	 * every later call, from any instance, returns that same object.
	 */
	public TagBeanInfo getBeanInfo() {
		if (s_tagBeafInfo == null) {
			TagBeanInfo beanInfo = new TagBeanInfo();
			// 标签内容
			beanInfo.setName("TRS_VIPMETADATA");
			beanInfo.setDesc("嘉宾访谈元数据");
			beanInfo.setType(TagBeanInfo.BodyType.IGNORE);
			
			TagBeanAttrInfo mode = new TagBeanAttrInfo();
			mode.setName("MODE");
			mode.setDesc("数据获取方式");
			mode.setType(TagBeanAttrInfo.Type.STRING);
			mode.setEnumValue(new String[]{"REMOTE","LOCAL"});
			mode.setDefaultValue("REMOTE");
			mode.setRequired(true);
			beanInfo.addAttrInfo(mode);
			
			TagBeanAttrInfo datatype = new TagBeanAttrInfo();
			datatype.setName("DATATYPE");
			datatype.setDesc("数据格式");
			datatype.setType(TagBeanAttrInfo.Type.STRING);
			datatype.setEnumValue(new String[]{"js","xml"});
			datatype.setDefaultValue("js");
			datatype.setRequired(false);
			beanInfo.addAttrInfo(datatype);
			
			TagBeanAttrInfo visiturl = new TagBeanAttrInfo();
			visiturl.setName("VISITURL");
			visiturl.setDesc("访问路径");
			visiturl.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(visiturl);
			
			TagBeanAttrInfo useAbsUrl = new TagBeanAttrInfo();
			useAbsUrl.setName("USEABSURL");
			useAbsUrl.setDesc("使用绝对路径");
			useAbsUrl.setType(TagBeanAttrInfo.Type.STRING);
			useAbsUrl.setDefaultValue("false");
			beanInfo.addAttrInfo(useAbsUrl);
			
			TagBeanAttrInfo field = new TagBeanAttrInfo();
			field.setName("FIELD");
			field.setDesc("指定获取某一项目元数据");
			field.setType(TagBeanAttrInfo.Type.STRING);
			// parse also recognises "wcmurl", "loginurl" and "loginaction" for FIELD, in any
			// letter case, beyond the values listed here.
			field.setEnumValue(new String[]{"BOOKDATA","VIPDATA","NOTICEDATA", "VIPID", "SYSURL"});
			field.setRequired(false);
			beanInfo.addAttrInfo(field);
			
			TagBeanAttrInfo valuetype = new TagBeanAttrInfo();
			valuetype.setName("VALUETYPE");
			valuetype.setDesc("数据的输出格式(如果没有指定FIELD有效)");
			valuetype.setType(TagBeanAttrInfo.Type.STRING);
			valuetype.setEnumValue(new String[]{"js","html"});
			valuetype.setDefaultValue("js");
			valuetype.setRequired(false);
			beanInfo.addAttrInfo(valuetype);
			
			TagBeanAttrInfo id = new TagBeanAttrInfo();
			id.setName("ID");
			id.setDesc("指定获取那个嘉宾访谈频道");
			id.setType(TagBeanAttrInfo.Type.STRING);
			id.setDefaultValue("OWNER");
			id.setRequired(false);
			beanInfo.addAttrInfo(id);
			
			TagBeanAttrInfo vipId = new TagBeanAttrInfo();
			vipId.setName("VIPID");
			vipId.setDesc("指定获取那个嘉宾访谈的ID");
			vipId.setType(TagBeanAttrInfo.Type.STRING);
			vipId.setRequired(false);
			beanInfo.addAttrInfo(vipId);
			
			TagBeanAttrInfo sysUrl = new TagBeanAttrInfo();
			sysUrl.setName("SYSURL");
			sysUrl.setDesc("指定嘉宾访谈的访问地址");
			sysUrl.setType(TagBeanAttrInfo.Type.STRING);
			sysUrl.setDefaultValue("OWNER");
			sysUrl.setRequired(false);
			beanInfo.addAttrInfo(sysUrl);
			
			s_tagBeafInfo = beanInfo;
		}

		return s_tagBeafInfo;
	}

	public void setTagItem(TagItem item) {
		this.m_oTagItem = item;
	}

	/**
	 * Reports no template quotes by returning null instead of an empty array.
	 */
	public TemplateQuote[] analyzeQuotes(IPublishFolder folder) {
		return null;
	}

	/**
	 * Returns a one-element array, or null when no host folder is found or no id and base URL can
	 * be resolved.
	 */
	public String[] parse(PublishTagContext context) throws WCMException {
		CMSObj fragment = WCMTagParserHelper.findFolderHost(this.m_oTagItem, context, true);
		if ( fragment == null ) return null;
		
		String field = context.getAttribute("FIELD");
		// "wcmurl" is answered straight from the folder's WCMUrl attribute, before any id or URL
		// is checked.
		if ( ! CMyString.isEmpty(field) && field.equalsIgnoreCase("wcmurl")){
			String transUrl = fragment.getAttributeValue("WCMUrl");
			return new String[]{transUrl};
		}
		
		//获取id
		String id = fragment.getAttributeValue("VipId");
		//获取访问地址
		String visitUrl = context.getAttribute("VISITURL");
		// A VISITURL tag attribute takes priority over the folder's SysUrl attribute.
		if ( CMyString.isEmpty(visitUrl)){
			visitUrl = fragment.getAttributeValue("SysUrl");
		}
		// If either value is still empty, both are taken from the VIPID and SYSURL tag attributes,
		// and a non-empty folder value is discarded with them. If either is still empty after
		// that, a warning is logged and null is returned.
		if ( CMyString.isEmpty(id) || CMyString.isEmpty(visitUrl) ){
			id = context.getAttribute("VIPID");
			visitUrl = context.getAttribute("SYSURL");
			if ( CMyString.isEmpty(id) || CMyString.isEmpty(visitUrl) ){
				LOG.warn("not a vipchannel:"+fragment);
				return null;
			}
		}
		if ( '/' != visitUrl.charAt(visitUrl.length()-1)){
			visitUrl += '/';
		}
		// Only the data-file URLs follow the LOCAL rewrite below. The sysurl and login outputs and
		// the generators keep using this stored base.
		m_sVisitUrl = visitUrl;
		
		// In LOCAL mode the data URLs start from the page's own HTTP path. Unless USEABSURL is
		// true, that path is then passed through calRelativePath against itself.
		if ("LOCAL".equalsIgnoreCase(context.getAttribute("MODE"))) {
			// LOCAL 需要对url处理
			visitUrl = context.getPageHttpPath();
			if (!context.getAttribute("USEABSURL", false)) {
				visitUrl = HtmlUtil.calRelativePath(visitUrl, context
						.getPageHttpPath());
			}
		}
		
		// The data type becomes the file extension of each data URL. An empty value means "js",
		// and any other value is lowercased, so "XML" gives ".xml".
		String dataType = context.getAttribute("DATATYPE");
		if ( CMyString.isEmpty(dataType)){
			dataType = "js";
		}
		else {
			dataType = dataType.toLowerCase();
		}
		
		String sValue[] = new String[1];
		// Without FIELD, only a VALUETYPE of "html" (in any case) selects the hidden div. An empty
		// or other value produces the script block.
		if ( CMyString.isEmpty(field)){
			String valuetype = context.getAttribute("VALUETYPE");
			if ( "html".equalsIgnoreCase(valuetype)) {
				sValue[0] = generateHtml(id, visitUrl, dataType);
			}
			else {
				sValue[0] = generateJs(id, visitUrl, dataType);
			}
		}
		else {
			StringBuffer url = new StringBuffer(64);
			String _field = field.toLowerCase();
			if ( "vipid".equals(_field)){
				url.append(id);
			}
			else if ( "sysurl".equals(_field)){
				url.append(m_sVisitUrl);
			}
			else if ( "loginurl".equals(_field)) {
				url.append(m_sVisitUrl).append("personal/login.jsp");
			}
			else if ( "loginaction".equals(_field)) {
				url.append(m_sVisitUrl).append("personal/loginaction.jsp");
			}
			else {
				url.append(visitUrl);
				url.append("vip").append(id);
				if ( "bookdata".equals(_field) ){
					url.append("/booksdata_vip").append(id).append("_{0}");
				}
				else if ( "vipdata".equals(_field)){
					url.append("/commentsdata_vip").append(id);
				}
				else {
					url.append("/noticedata_vip").append(id);
				}
				url.append('.').append(dataType);
			}
			sValue[0] = url.toString();
		}
		return sValue;
	}
	
	/**
	 * Per-instance state, written by parse and read by both generators.
	 */
	private String m_sVisitUrl = null;
	/**
	 * Emits one script that defines global variables for the id, the base URL, the book, count,
	 * comment and notice data URLs and the login pages. V_VIPID is written without quotes, so the
	 * id lands as a bare literal. The book URL keeps the "_{0}" placeholder. A second script tag
	 * then loads randid.jsp from the stored base URL with the id as its vipid parameter.
	 */
	private String generateJs(String id, String visitUrl, String dataType) {
		StringBuffer value = new StringBuffer(256);
		value.append("<script>");
		value.append("var V_VIPID=").append(id).append(';');
		value.append("var V_SYSURL='").append(m_sVisitUrl).append("';");
		//book data url
		value.append("var V_BOOKDATAURL='");
		value.append(visitUrl);
		value.append("vip").append(id);
		value.append("/booksdata_vip").append(id);
		value.append("_{0}");
		value.append('.').append(dataType);
		value.append("';");
		//book count url
		value.append("var V_BOOKCOUNTDATAURL='");
		value.append(visitUrl);
		value.append("vip").append(id);
		value.append("/countdata_vip").append(id);
		value.append('.').append(dataType);
		value.append("';");
		value.append("var V_VIPDATAURL='");
		//vip data url
		value.append(visitUrl);
		value.append("vip").append(id);
		value.append("/commentsdata_vip").append(id);
		value.append('.').append(dataType);
		value.append("';");
		//notice data url
		value.append("var V_NOTICDATAURL='");
		value.append(visitUrl);
		value.append("vip").append(id);
		value.append("/noticedata_vip").append(id);
		value.append('.').append(dataType);
		value.append("';");
		//login url
		value.append("var V_LOGINURL='");
		value.append(m_sVisitUrl).append("personal/login.jsp");
		value.append("';");
		//login action
		value.append("var V_LOGINACTION='");
		value.append(m_sVisitUrl).append("personal/loginaction.jsp");
		value.append("'");
		value.append("</script>");
		
		//rand id
		value.append("<script src='");
		value.append(m_sVisitUrl).append("wcmonline/ajaxservice/randid.jsp?vipid=");
		value.append(id);
		value.append("'></script>");
		return value.toString();
	}
	
	/**
	 * Emits a hidden div of spans whose element ids carry the same values as the script variables.
	 * The bookdata span has no "_{0}" placeholder, and there is no count-data span.
	 */
	private String generateHtml(String id, String visitUrl, String dataType) {
		StringBuffer value = new StringBuffer(256);
		
		value.append("<div style='display:none' id='wcmvip_metadata'>");
		value.append("<span id='wcmvip_metadata_vipid'>");
		value.append(id);
		value.append("</span>");
		
		value.append("<span id='wcmvip_metadata_sysurl'>");
		value.append(m_sVisitUrl);
		value.append("</span>");
		
		value.append("<span id='wcmvip_metadata_bookdata'>");
		value.append(visitUrl);
		value.append("vip").append(id);
		value.append("/booksdata_vip").append(id);
		value.append('.').append(dataType);
		value.append("</span>");
		
		value.append("<span id='wcmvip_metadata_vipdata'>");
		value.append(visitUrl);
		value.append("vip").append(id);
		value.append("/commentsdata_vip").append(id);
		value.append('.').append(dataType);
		value.append("</span>");
		
		value.append("<span id='wcmvip_metadata_noticedata'>");
		value.append(visitUrl);
		value.append("vip").append(id);
		value.append("/noticedata_vip").append(id);
		value.append('.').append(dataType);
		value.append("</span>");
		
		//login url
		value.append("<span id='wcmvip_metadata_loginurl'>");
		value.append(m_sVisitUrl).append("personal/login.jsp");
		value.append("</span>");
		//login action
		value.append("<span id='wcmvip_metadata_loginaction'>");
		value.append(m_sVisitUrl).append("personal/loginaction.jsp");
		value.append("</span>");
		
		value.append("</div>");
		return value.toString();
	}
	
	/**
	 * Clears the tag item and nulls the reference, so a second call does nothing.
	 */
	public void clear() {
		if ( m_oTagItem != null){
			m_oTagItem.clear();
			m_oTagItem = null;
		}
	}

	private TagItem m_oTagItem = null;
	private static TagBeanInfo s_tagBeafInfo = null;
}
