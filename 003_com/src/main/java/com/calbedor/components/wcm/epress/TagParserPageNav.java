/*
 * Renders a page-navigation tag during publishing, turning a record count and a page size into
 * links between numbered output files. getBeanInfo describes the attributes the tag accepts and
 * caches that descriptor in a static field; parse does the work for each tag occurrence. parse
 * produces one of three outputs: a placeholder token with NAV_* settings written onto the shared
 * page context, a plain run of numbered anchors from pageItr, or a set of hidden blocks plus a
 * script that shows the block matching the current file. Page files follow one naming scheme
 * throughout: the first page is name.suffix and page k after it is name_(k-1).suffix.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

/**
 * 分页导航标签, 例如 <TRS_PAGENAV PageSize="50" PageName="index"
 * PageNameSufix="html" ItemCount=""/>
 */
public class TagParserPageNav implements ITagParser
{

	public TagParserPageNav()
	{
	}
	
	/**
	 * Descriptor shared by every instance; null until the first getBeanInfo call fills it.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;
	
	public TagBeanInfo getBeanInfo()
	{
		// The descriptor is built only on the first call; every later call returns that same
		// cached object.
		if (s_TagBeanInfo == null)
		{
			TagBeanInfo tagBean = new TagBeanInfo();
			tagBean.setName("TRS_PAGENAV");
			tagBean.setDesc("TRS_PAGENAV");
			TagBeanAttrInfo attrInfo = null;
			
			// Each attribute gets a fresh TagBeanAttrInfo; the local variable only serves as a
			// handle, so every added entry is a distinct object.
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("PAGESIZE");
			attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			tagBean.addAttrInfo(attrInfo);
			
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("ITEMCOUNT");
			attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			tagBean.addAttrInfo(attrInfo);
			
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("PAGENAME");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setDefaultValue("index");
			tagBean.addAttrInfo(attrInfo);
			
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("PAGENAMESUFIX");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setDefaultValue("htm");
			tagBean.addAttrInfo(attrInfo);
			
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("TARGET");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setDefaultValue("_self");
			tagBean.addAttrInfo(attrInfo);
			
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("NOSCRIPT");
			attrInfo.setDesc("不使用脚本处理分页");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setDefaultValue("false");
			tagBean.addAttrInfo(attrInfo);
			
			// This entry sets no type, unlike the other attributes.
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("AIDPREFIX");
			attrInfo.setDesc("链接id前缀");
			attrInfo.setDefaultValue("pagenav");
			attrInfo.setRequired(false);
			tagBean.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("PLACEHOLDER");
			attrInfo.setDesc("分页占位");
			attrInfo.setDefaultValue("false");
			attrInfo.setRequired(false);
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			tagBean.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("SHOWPRENEXT");
			attrInfo.setDesc("显示上一页,下一页");
			attrInfo.setDefaultValue("true");
			attrInfo.setRequired(false);
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			tagBean.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			// PREDESC, NEXTDESC, HEADDESC and TAILDESC are read only in placeholder mode; the
			// script mode in parse writes fixed labels.
			attrInfo.setName("PREDESC");
			attrInfo.setDesc("上一页描述");
			attrInfo.setDefaultValue("上一页");
			attrInfo.setRequired(false);
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			tagBean.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("NEXTDESC");
			attrInfo.setDesc("下一页描述");
			attrInfo.setDefaultValue("下一页");
			attrInfo.setRequired(false);
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			tagBean.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("SHOWHEADTAIL");
			attrInfo.setDesc("显示首页,尾页");
			attrInfo.setDefaultValue("false");
			attrInfo.setRequired(false);
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			tagBean.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("HEADDESC");
			attrInfo.setDesc("首页页描述");
			attrInfo.setDefaultValue("首页");
			attrInfo.setRequired(false);
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			tagBean.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("TAILDESC");
			attrInfo.setDesc("尾页描述");
			attrInfo.setDefaultValue("尾页");
			attrInfo.setRequired(false);
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			tagBean.addAttrInfo(attrInfo);
			
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("SHOWNAVGRP");
			attrInfo.setDesc("是否显示组分页");
			attrInfo.setDefaultValue("true");
			attrInfo.setRequired(false);
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			tagBean.addAttrInfo(attrInfo);
			
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("NAVPAGES");
			attrInfo.setDesc("分页链接分组数目");
			attrInfo.setDefaultValue("5");
			attrInfo.setRequired(false);
			attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			tagBean.addAttrInfo(attrInfo);
			
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("EXTRA");
			attrInfo.setDesc("链接上的额外属性");
			attrInfo.setRequired(false);
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			tagBean.addAttrInfo(attrInfo);
			
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("CURREXTRA");
			attrInfo.setDesc("当前页的额外属性");
			attrInfo.setRequired(false);
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			tagBean.addAttrInfo(attrInfo);
			
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("SHOWALL");
			attrInfo.setDesc("显示总页数");
			attrInfo.setRequired(false);
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			tagBean.addAttrInfo(attrInfo);
			
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("SHOWWHENONEPAGE");
			attrInfo.setDesc("分页只有1页时显示分页导航");
			attrInfo.setRequired(false);
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			tagBean.addAttrInfo(attrInfo);
			
			s_TagBeanInfo = tagBean;
		}
		return s_TagBeanInfo;
	}

	public String[] parse(PublishTagContext publishtagcontext)
			throws WCMException
	{
		// Placeholder mode returns before any count is read, so it works even without ItemCount or
		// PageSize.
		String sPlaceholder = publishtagcontext.getAttribute("PLACEHOLDER");
		if ("true".equals(sPlaceholder))
			return parseNavVar(publishtagcontext);
		
		// The int that is read is widened to double so the page-count division below is done in
		// floating point.
		double itemCount = publishtagcontext.getAttribute("ItemCount", 0);
		int pageSize = publishtagcontext.getAttribute("PageSize", 0);
		if (itemCount <= 0)
		{
			// With no positive ItemCount attribute, the count comes from RECORD_COUNT on the page
			// context. A value that fails to parse is ignored and leaves the count at zero or
			// below, which then makes the method return null.
			Object oCount = publishtagcontext.getPageContext().getExtraAttribute(
					"RECORD_COUNT");
			if (oCount != null)
			{
				try
				{
					itemCount = Integer.parseInt(oCount.toString());
				}
				catch (Exception e)
				{
				}
			}
		}
		if (pageSize <= 0 || itemCount <= 0)
			return null;
		// The page count rounds up: 101 items at PageSize 50 gives ceil(2.02) = 3 pages.
		int i = (int) Math.ceil(itemCount / (double) pageSize);
		// A single page gets no navigation, and null is returned rather than an empty array.
		if (i <= 1)
			return null;
		String sPageName = publishtagcontext.getAttribute("PageName");
		String sPageSufix = publishtagcontext.getAttribute("PageNameSufix");
		String sTarget = publishtagcontext.getAttribute("Target");
		if (sPageName == null || sPageName.trim().length() == 0)
			sPageName = "index";
		// An empty suffix is replaced by the tag context's extra attribute keyed "html", not by
		// that literal string.
		if (sPageSufix == null || sPageSufix.trim().length() == 0)
			sPageSufix = publishtagcontext.getExtraAttribute("html");
		if (sTarget == null || sTarget.trim().length() == 0)
			sTarget = "_self";
		
		String sNoScript = publishtagcontext.getAttribute("NOSCRIPT");
		if("true".equals(sNoScript)){
			// The page count, not the item count, is passed as pageItr's first argument.
			return pageItr(i, sPageName, sPageSufix, sTarget, publishtagcontext.getAttribute("AIDPREFIX"));
		}
		
		StringBuffer navBuffer = new StringBuffer(512);
		// 第一页只有下一页
		navBuffer.append("<div id='trspagenav' style='display:none'>");
		navBuffer.append("<a href='");
		 navBuffer.append(sPageName).append("_1.").append(sPageSufix);
		navBuffer.append("'").append(" target='").append(sTarget).append("'>");
		navBuffer.append("下一页").append("</a>");
		 navBuffer.append("</div>");

		// Middle blocks cover p = 1 to i-2. Block p belongs to file name_p, so when p is 1 its
		// previous link falls back to the unsuffixed first page. With i = 3 this loop runs once,
		// producing trspagenav_1 with links to index.htm and index_2.htm.
		for (int p = 1; p < i - 1; p++)
		{
			 navBuffer.append("<div id='trspagenav_").append(p);
			 navBuffer.append("' style='display:none'>");
			 navBuffer.append("<a href='").append(sPageName);
			if (p > 1)
			 navBuffer.append("_").append(p - 1);
			 navBuffer.append(".").append(sPageSufix);
			 navBuffer.append("'").append(" target='").append(sTarget);
			 navBuffer.append("'>").append("上一页").append("</a>");
			 navBuffer.append("&nbsp;&nbsp;&nbsp;&nbsp;");
			 navBuffer.append("<a href='");
			 navBuffer.append(sPageName).append("_").append(p + 1);
			 navBuffer.append(".").append(sPageSufix);
			 navBuffer.append("'").append(" target='").append(sTarget);
			 navBuffer.append("'>").append("下一页").append("</a>");
			 navBuffer.append("</div>");
		}
		// The last block, for file name_(i-1), has only a previous link; with exactly two pages
		// that link points back to name.suffix.
		navBuffer.append("<div id='trspagenav_").append(i - 1);
		navBuffer.append("' style='display:none'>");
		navBuffer.append("<a href='").append(sPageName);
		if (i > 2)
		 navBuffer.append("_").append(i - 2);
		 navBuffer.append(".").append(sPageSufix);
		 navBuffer.append("'").append(" target='").append(sTarget);
		 navBuffer.append("'>上一页").append("</a>");
		 navBuffer.append("</div>");
		 // The script picks which hidden block to show from the page's own file name. The text
		 // after the last '_' and before the last '.' becomes the id suffix, so
		 // "/news/index_3.html" shows "trspagenav_3". A file name with no '_' shows the plain
		 // "trspagenav" block, which is the first page's block.
		 navBuffer.append("<script>var trspagenav_path=window.location.pathname;var ix = trspagenav_path.lastIndexOf('_');var trspagenavid = 'trspagenav';if(ix > trspagenav_path.lastIndexOf('/')){trspagenavid += '_' + trspagenav_path.substring(ix+1,trspagenav_path.lastIndexOf('.'));}document.getElementById(trspagenavid).style.display = 'inline';</script>");
		// All blocks and the script are returned together as one string.
		return new String[] { navBuffer.toString() };
	}
	
    /**
     * 使用变量占位的分页导航
     */
	private String[] parseNavVar(PublishTagContext publishtagcontext){
		// Nothing is rendered here. Each setting is stored on the shared page context under a NAV_
		// key, and the tag itself is replaced by the ${OUTLINE_NAV} token.
		PublishPageContext ppc = publishtagcontext.getPageContext();
		// target
		String sTarget = publishtagcontext.getAttribute("TARGET");
		if(CMyString.isEmpty(sTarget))
			sTarget = "_self";
		ppc.setExtraAttribute("NAV_TARGET", sTarget);
		// IDPREFIX
		String sIDPrefix = publishtagcontext.getAttribute("AIDPREFIX");
		// An empty prefix defaults to "pagenav_", the same fallback pageItr uses.
		if(CMyString.isEmpty(sIDPrefix))
			sIDPrefix = "pagenav_";
		ppc.setExtraAttribute("NAV_IDPRE", sIDPrefix);
		// 显示上一页/下一页
		String sShowPreNext = publishtagcontext.getAttribute("SHOWPRENEXT");
		if(CMyString.isEmpty(sShowPreNext))
			sShowPreNext = "true";
		ppc.setExtraAttribute("NAV_SHOWPRENEXT", sShowPreNext);
		// Descriptions are stored only when the flag is exactly "true"; any other value leaves
		// NAV_PREDESC and NAV_NEXTDESC unset. The head and tail block below follows the same rule.
		if("true".equals(sShowPreNext)){
			// 上一页描述
			String sPreDesc = publishtagcontext.getAttribute("PREDESC");
			if(CMyString.isEmpty(sPreDesc))
				sPreDesc = "上一页";
			ppc.setExtraAttribute("NAV_PREDESC", sPreDesc);
			// 下一页描述
			String sNextDesc = publishtagcontext.getAttribute("NEXTDESC");
			if(CMyString.isEmpty(sNextDesc))
				sNextDesc = "下一页";
			ppc.setExtraAttribute("NAV_NEXTDESC", sNextDesc);
		}
		// 显示首末页
		String sShowHT = publishtagcontext.getAttribute("SHOWHEADTAIL");
		if(CMyString.isEmpty(sShowHT))
			sShowHT = "false";
		ppc.setExtraAttribute("NAV_SHOWHT", sShowHT);
		if("true".equals(sShowHT)){
			// 首页页描述
			String sHeadDesc = publishtagcontext.getAttribute("HEADDESC");
			if(CMyString.isEmpty(sHeadDesc))
				sHeadDesc = "首页";
			ppc.setExtraAttribute("NAV_HEADDESC", sHeadDesc);
			// 尾页页描述
			String sTailDesc = publishtagcontext.getAttribute("TAILDESC");
			if(CMyString.isEmpty(sTailDesc))
				sTailDesc = "尾页";
			ppc.setExtraAttribute("NAV_TAILDESC", sTailDesc);
		}
		// 显示组分页导航
		boolean bShowNavGrp = publishtagcontext.getAttribute("SHOWNAVGRP", true);
		if(bShowNavGrp){
			// 分页链接分组数目
			String sNavPages = publishtagcontext.getAttribute("NAVPAGES");
			// Any value that does not parse as an int, including a missing one, becomes "5". The
			// parsed number is discarded, and the string itself is what gets stored.
			try{
				Integer.parseInt(sNavPages);
			}catch(Exception e){
				sNavPages = "5";
			}
			ppc.setExtraAttribute("NAV_PAGES", sNavPages);
		}
		// 额外属性
		String sExtra = publishtagcontext.getAttribute("EXTRA");
		// EXTRA, CURREXTRA and SHOWWHENONEPAGE are stored only when non-empty, so an empty
		// attribute leaves any value already on the page context in place.
		if(!CMyString.isEmpty(sExtra))
			ppc.setExtraAttribute("NAV_EXTRA", sExtra);
		
		String sCurrExtra = publishtagcontext.getAttribute("CURREXTRA");
		if(!CMyString.isEmpty(sCurrExtra))
			ppc.setExtraAttribute("NAV_CURREXTRA", sCurrExtra);
		
		String sShowWhenOnePage = publishtagcontext.getAttribute("SHOWWHENONEPAGE");
		if(!CMyString.isEmpty(sShowWhenOnePage))
			ppc.setExtraAttribute("NAV_SHOWWHENONEPAGE", sShowWhenOnePage);
		
		return new String[]{"${OUTLINE_NAV}"};
	}

	/**
	 * Builds one anchor per page, numbered from 1, with no script and no previous or next links.
	 * Despite its name, the first parameter is the number of pages.
	 */
	private String[] pageItr(int nItemCount, String pageName, String pageSuffix, String target, String aidprefix){
		// Reserves about 64 characters per link.
		StringBuffer navBuffer = new StringBuffer(nItemCount*64);
		if(CMyString.isEmpty(aidprefix))
			aidprefix = "pagenav_";
		// The first link gets id suffix 0, file name.suffix and text 1.
		navBuffer.append("<a id='").append(aidprefix).append("0' href='");
		navBuffer.append(pageName).append('.').append(pageSuffix);
		navBuffer.append("' target='").append(target).append("'>");
		navBuffer.append(1).append("</a>");
		// Link p gets id suffix p-1 and file name_(p-1).suffix. For three pages with default
		// settings, this gives ids pagenav_0 to pagenav_2, files index.htm, index_1.htm and
		// index_2.htm, and texts 1 to 3, with no separators between the anchors.
		for (int p = 2; p <= nItemCount; p++){
			navBuffer.append("<a id='").append(aidprefix);
			navBuffer.append(p-1).append("' href='");
			navBuffer.append(pageName).append('_').append(p-1);
			navBuffer.append('.').append(pageSuffix);
			navBuffer.append("' target='").append(target).append("'>");
			navBuffer.append(p).append("</a>");
		}
		
		return new String[]{navBuffer.toString()};
	}
	
	public TemplateQuote[] analyzeQuotes(IPublishFolder ipublishfolder)
	{
		// Reports no template quotes by returning null rather than an empty array.
		return null;
	}

	/**
	 * The tag item is ignored; attributes are read from the context passed to parse.
	 */
	public void setTagItem(TagItem tagitem)
	{
	}
	
	/**
	 * There is no per-instance state to reset, and the cached static descriptor is left untouched.
	 */
	public void clear()
	{		
	}

}
