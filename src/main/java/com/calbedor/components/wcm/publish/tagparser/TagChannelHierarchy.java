/*
 * Renders a channel and its descendants as one nested string for the TRS_CHANNELHIERARCHY tag, in
 * XML, as a JS object literal or as nested HTML lists. parse finds the host channel from the
 * stored tag item and reads LEVEL, CHILDTYPE, AUTOLINK and DATATYPE from the context. It then
 * hands them to one of three recursive generators, each of which calls itself once per child with
 * the depth reduced. All three build channel URLs through getLinkUrl. The HTML generator goes
 * through renderLink, which makes non-link URLs page-relative and passes them with the link
 * attributes to HtmlUtil.renderLink. setTagItem must be called before parse, and clear clears the
 * stored item.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfoHelper;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.template.TemplateCacheMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlUtil;

import java.util.List;

/**
 * 栏目层次
 */
public class TagChannelHierarchy implements ITagParser {

	/**
	 * Adds semantic checking to the tag description: TagBeanInfoHelper.checkChannelName validates
	 * the tag item's channel name against the folder and writes any problems into oErrorsBuffer.
	 */
	private class TBI extends TagBeanInfo {
		public void checkSemantic(IPublishFolder folder, TagItem item,
				StringBuffer oErrorsBuffer) {
			
			TagBeanInfoHelper.checkChannelName(folder, item, oErrorsBuffer);
		}
	}

	/**
	 * Built on the first getBeanInfo call and then shared by every instance of this parser.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	/**
	 * Describes the tag's name, its template body type and its attributes. Each block below adds
	 * one attribute with its type and, where given, a default or a list of allowed values.
	 */
	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			TagBeanInfo beanInfo = new TBI();
			beanInfo.setName("TRS_CHANNELHIERARCHY");
			beanInfo.setDesc("栏目层次");
			beanInfo.setType(TagBeanInfo.BodyType.TAMPLATE);

			{//ID
				TagBeanAttrInfo attr = new TagBeanAttrInfo();
				attr.setName("ID");
				attr.setType(TagBeanAttrInfo.Type.STRING);
				attr.setDefaultValue("SITE");
				beanInfo.addAttrInfo(attr);
			}
			
			{//CHILDTYPE
				TagBeanAttrInfo attr = new TagBeanAttrInfo();
				attr.setName("CHILDTYPE");
				attr.setDesc("类型");
				attr.setType(TagBeanAttrInfo.Type.INTEGER);
				// These are the listed allowed values; parse reads CHILDTYPE as an int with
				// default 0 and passes it unchanged to getChildren as the child filter at every
				// level.
				attr.setEnumValue(new String[] {"-1","0","1","2","11"});
				attr.setDefaultValue("0");
				beanInfo.addAttrInfo(attr);
			}

			{//CHILDINDEX 
				TagBeanAttrInfo attr = new TagBeanAttrInfo();
				attr.setName("CHILDINDEX");
				attr.setDesc("起始位置");
				attr.setType(TagBeanAttrInfo.Type.INTEGER);
				attr.setDefaultValue("-1");
				beanInfo.addAttrInfo(attr);
			}			
			
			{//STARTPOS
			  TagBeanAttrInfo attr = new TagBeanAttrInfo();
			  attr.setName("STARTPOS");
			  attr.setDesc("起始位置");
			  attr.setType(TagBeanAttrInfo.Type.INTEGER);
			  attr.setDefaultValue("0");
			  beanInfo.addAttrInfo(attr);
			}
						
			{//LEVEL
				TagBeanAttrInfo attr = new TagBeanAttrInfo();
				attr.setName("LEVEL");
				attr.setDesc("获取的层次深度,若指定为[-1]则获取全部");
				attr.setType(TagBeanAttrInfo.Type.INTEGER);
				// No default is declared here; parse falls back to -1, which puts no limit on the
				// depth.
				beanInfo.addAttrInfo(attr);
			}

			{//AUTOLINK
				TagBeanAttrInfo attr = new TagBeanAttrInfo();
				attr.setName("AUTOLINK");
				attr.setDesc("是否生成连接");
				attr.setType(TagBeanAttrInfo.Type.STRING);
				attr.setDefaultValue("true");
				beanInfo.addAttrInfo(attr);
			}
		
			{//DATATYPE
				TagBeanAttrInfo attr = new TagBeanAttrInfo();
				attr.setName("DATATYPE");
				attr.setDesc("数据格式");
				attr.setType(TagBeanAttrInfo.Type.STRING);
				// parse upper-cases the value before comparing it, and any value other than XML or
				// JS produces the HTML form.
				attr.setEnumValue(new String[]{"XML","JS","HTML"});
				attr.setDefaultValue("XML");
				beanInfo.addAttrInfo(attr);
			}
			
			{//ONLY
				TagBeanAttrInfo attr = new TagBeanAttrInfo();
				attr.setName("ONLY");
				attr.setType(TagBeanAttrInfo.Type.STRING);
				attr.setEnumValue(new String[]{"true","false"});
				beanInfo.addAttrInfo(attr);
			}
			{//PAGESIZE
				TagBeanAttrInfo attr = new TagBeanAttrInfo();
				attr.setName("PAGESIZE");
				attr.setType(TagBeanAttrInfo.Type.INTEGER);
				beanInfo.addAttrInfo(attr);
			}
			s_TagBeanInfo = beanInfo;
		}
		return s_TagBeanInfo;
	}

	/**
	 * Set by setTagItem, used by parse to locate the host channel, and cleared by clear.
	 */
	protected TagItem m_oTagItem = null;

	public void setTagItem(TagItem tagItem) {
		this.m_oTagItem = tagItem;
	}

	public TemplateQuote[] analyzeQuotes(IPublishFolder oFolder)
			throws WCMException {

		// Returns null, so this tag reports no template quotes.
		return null;
	}

	public String[] parse(PublishTagContext context) throws WCMException {
		// Resolves the channel the tag refers to from the stored tag item; when no channel is
		// found, the tag produces no output at all.
		BaseChannel channel = WCMTagParserHelper.findFolderHost(this.m_oTagItem,
				context, false, true);
		
		if (channel == null) {
			return null;
		}

		// 解析里面的Attribute
		int nLevel = context.getAttribute("LEVEL", -1);

		// LEVEL, read just above, is -1 for unlimited depth; a positive value limits the depth,
		// and 0 or any other negative value renders the channel alone. For example, LEVEL=1
		// renders the channel and its direct children, whose own calls receive 0 and so add
		// nothing below them.
		int nChildType = context.getAttribute("CHILDTYPE", 0);

		boolean autoLink = context.getAttribute("AUTOLINK", true);

		String dataType = context.getAttribute("DATATYPE");

		// An empty DATATYPE falls back to XML, and upper-casing makes the match case-insensitive,
		// so 'js' selects the JS branch.
		if (CMyString.isEmpty(dataType)) {
			dataType = "XML";
		}
		dataType = dataType.toUpperCase();
		if ("XML".equals(dataType)) { // xml
			return generateXml(context, channel, nLevel, nChildType, autoLink);
		} else if ("JS".equals(dataType)) {
			return generateJs(context, channel, nLevel, nChildType, autoLink);
		} else {
			return generateHtml(context, channel, nLevel, nChildType, autoLink);
		}
	}

	/**
	 * Each generator wraps its single recursive result in a one-element array, which is the form
	 * parse returns.
	 */
	private String[] generateXml(PublishTagContext context, BaseChannel channel,
			int nLevel, int nChildType, boolean autoLink) throws WCMException {

		return new String[] { generateXml0(context, channel, nLevel,
				nChildType, autoLink) };
	}

	/**
	 * Emits a CHNL element for the channel with the children's elements nested before the closing
	 * tag. -1 is passed unchanged to the children, a positive level is passed as level minus one,
	 * and any other value stops the descent.
	 */
	private String generateXml0(PublishTagContext context, BaseChannel channel, int nLevel,
			int nChildType, boolean autoLink) throws WCMException {
		StringBuffer sb = new StringBuffer(1024);
		// Name, description and link are escaped as XML attribute values.
		sb.append("<CHNL name='").append(CMyString.filterForXML(channel.getName()));
		sb.append("' desc='").append(CMyString.filterForXML(channel.getDesc()));

		if (autoLink) {
			// This is the absolute URL from getLinkUrl, whereas the HTML output turns non-link
			// URLs into page-relative ones.
			sb.append("' link='").append(CMyString.filterForXML(getLinkUrl(context, channel)));
		}
		sb.append("'>");

		// Children are fetched for the login user with the CHILDTYPE filter before the level is
		// checked; null entries in the list are skipped below.
		List children = channel.getChildren(ContextHelper.getLoginUser(), nChildType);
		Channel section = null;
		int count = 0;
		if (nLevel == -1 || nLevel > 0) {
			count = children.size();
			if (count > 0) {
				if (nLevel > 0) {
					for (int i = 0, nSize = children.size(); i < nSize; i++) {
						section = (Channel) children.get(i);
						if (section == null)
							continue;

						sb.append(generateXml0(context, section, nLevel - 1, nChildType,
								autoLink));
					}
				} else {
					for (int i = 0, nSize = children.size(); i < nSize; i++) {
						section = (Channel) children.get(i);
						if (section == null)
							continue;

						sb.append(generateXml0(context, section, -1, nChildType,
								autoLink));
					}
				}
			}
		}

		sb.append("</CHNL>");
		return sb.toString();
	}

	private String[] generateJs(PublishTagContext context, BaseChannel channel,
			int nLevel, int nChildType, boolean autoLink) throws WCMException {

		return new String[] { generateJs0(context, channel, nLevel,
				nChildType, autoLink) };
	}

	/**
	 * Follows the same recursion as generateXml0 but builds a JS object literal with name, desc,
	 * an optional link and a chnls array. Values are escaped with filterForJs inside single
	 * quotes, and a comma is appended after each child object.
	 */
	private String generateJs0(PublishTagContext context, BaseChannel channel, int nLevel,
			int nChildType, boolean autoLink) throws WCMException {
		StringBuffer sb = new StringBuffer(1024);
		sb.append("{");
		sb.append("name:'").append(CMyString.filterForJs(channel.getName()));
		sb.append("', desc:'").append(CMyString.filterForJs(channel.getDesc()));

		if (autoLink) {
			sb.append("', link:'").append(CMyString.filterForJs(getLinkUrl(context, channel)));
		}
		sb.append("',chnls:[");

		List children = channel.getChildren(ContextHelper.getLoginUser(), nChildType);
		Channel section = null;
		int count = 0;
		if (nLevel == -1 || nLevel > 0) {
			count = children.size();
			if (count > 0) {
				if (nLevel > 0) {
					for (int i = 0, nSize = children.size(); i < nSize; i++) {
						section = (Channel) children.get(i);
						if (section == null)
							continue;

						sb.append(generateJs0(context, section, nLevel - 1, nChildType,
								autoLink));
						sb.append(',');
					}
				} else {
					for (int i = 0, nSize = children.size(); i < nSize; i++) {
						section = (Channel) children.get(i);
						if (section == null)
							continue;

						sb.append(generateJs0(context, section, -1, nChildType,
								autoLink));
						sb.append(',');
					}
				}
			}
		}
		sb.append("]").append("}");
		return sb.toString();
	}

	private String[] generateHtml(PublishTagContext context, BaseChannel channel,
			int nLevel, int nChildType, boolean autoLink) throws WCMException {

		return new String[] { generateHtml0(context, channel, nLevel,
				nChildType, autoLink) };
	}

	/**
	 * Follows the same recursion as generateXml0 but produces an LI holding the optional link and
	 * a UL of the children's LIs. The UL is written even when no child is added. With AUTOLINK
	 * false, the LI holds nothing but that UL.
	 */
	private String generateHtml0(PublishTagContext context, BaseChannel channel, int nLevel,
			int nChildType, boolean autoLink) throws WCMException {
		StringBuffer sb = new StringBuffer(1024);
		sb.append("<LI>");
		if (autoLink)
			sb.append(renderLink(context, channel));
		List children = channel.getChildren(ContextHelper.getLoginUser(), nChildType);
		Channel section = null;
		int count = 0;
		sb.append("<UL>");
		if (nLevel == -1 || nLevel > 0) {
			count = children.size();
			if (count > 0) {
				if (nLevel > 0) {
					for (int i = 0, nSize = children.size(); i < nSize; i++) {
						section = (Channel) children.get(i);
						if (section == null)
							continue;

						sb.append(generateHtml0(context, section, nLevel - 1,
								nChildType, autoLink));
					}
				} else {
					for (int i = 0, nSize = children.size(); i < nSize; i++) {
						section = (Channel) children.get(i);
						if (section == null)
							continue;

						sb.append(generateHtml0(context, section, -1,
								nChildType, autoLink));
					}
				}
			}
		}
		sb.append("</UL>");
		sb.append("</LI>");
		return sb.toString();
	}

	/**
	 * Clears the stored tag item when one was set; the field keeps its reference.
	 */
	public void clear() {
		if (this.m_oTagItem != null)
			m_oTagItem.clear();
	}

	/**
	 * Builds the HTML link for one channel from its publish folder. TARGET, EXTRA and LINKTEXT are
	 * taken straight from the context.
	 */
	private String renderLink(PublishTagContext context, BaseChannel channel)
			throws WCMException {

		// 路径
		IPublishFolder f = (IPublishFolder) PublishElementFactory
				.makeElementFrom(channel);
		String url = getLinkUrl(context, f);

		String target = context.getAttribute("TARGET");

		String extraInfo = context.getAttribute("EXTRA");

		String nodeContent = context.getAttribute("LINKTEXT");

		// Alt text is used only when LINKALT is true; it comes from LINKALTTEXT or, when that is
		// empty, from the channel description.
		String altContent = null;
		if (context.getAttribute("LINKALT", false)) { // 如果有Alt标记
			altContent = context.getAttribute("LINKALTTEXT");
			if (CMyString.isEmpty(altContent)) {
				altContent = channel.getDesc();
			}
		}

		// Link folders keep their own URL, while the absolute paths of other folders are rewritten
		// relative to the current page's HTTP path.
		if (!f.isLink()) {
			url = HtmlUtil.calRelativePath(url, context.getPageHttpPath());
		}
		return HtmlUtil.renderLink(url, target, altContent, extraInfo, channel
				.getDesc(), nodeContent);
	}

	/**
	 * Converts the channel into its publish folder so that the URL rules below apply to it.
	 */
	private String getLinkUrl(PublishTagContext context, BaseChannel channel) 
		throws WCMException {
		return getLinkUrl(context, (IPublishFolder)
				PublishElementFactory.makeElementFrom(channel));
	}

	/**
	 * Link folders use their stored link URL and others use the absolute HTTP path from the path
	 * compass. A slash is appended when the URL does not end in one, so a file name can follow.
	 * When TemplateName is set, the output file of the template found by that name under the
	 * folder's root is added.
	 */
	private String getLinkUrl(PublishTagContext context, IPublishFolder folder)
			throws WCMException {

		String url = "";
		if (folder.isLink()) {
			url = folder.getLinkUrl();
		} else {
			url = context.getPathCompass().getAbsoluteHttpPath(folder);
		}

		if ('/' != url.charAt(url.length() - 1)) {
			url += "/";
		}

		String oTemplateName = context
				.getAttributeTrim("TemplateName");
		if (!CMyString.isEmpty(oTemplateName)) {

			Template template = null;
			TemplateCacheMgr templCacheMgr = ((TemplateCacheMgr) DreamFactory
					.createObjectById("TemplateCacheMgr"));
			template = templCacheMgr
					.lookupByName(folder.getRoot(), oTemplateName);
			if (template != null) {
				url = url + template.getOutputFileName() + "_"
						+ template.getId() + "." + template.getOutputFileExt();
			}
		}
		return url;
	}
	
}
