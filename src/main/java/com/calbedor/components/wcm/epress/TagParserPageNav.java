/*
 * Renders the TRS_PAGENAV tag, the page navigation for a list published across several files named
 * like index.htm, index_1.htm and index_2.htm. getBeanInfo declares the tag's attributes once and
 * caches them. parse picks one of three outputs: with PLACEHOLDER "true" it copies the settings
 * into the page context and returns a variable for a navigation parser to resolve; with NOSCRIPT
 * "true" it returns one numbered link per page; otherwise it returns one hidden div of
 * previous/next links per page plus a script that reveals the div matching the current file. The
 * last two return null when there is at most one page.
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

public class TagParserPageNav implements ITagParser
{
	/**
	 * Built on the first getBeanInfo call and then shared by every instance, since it is static.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;
	/**
	 * Picks which hidden div to reveal from the page file name. For "index.htm" the name has no '_',
	 * so id 'trspagenav' is shown. For "index_2.htm" the text between the last '_' and the last
	 * '.' is appended, giving 'trspagenav_2'. The div ids written by parse() must keep this
	 * naming.
	 */
	private static final String SCRIPT_CODE = "<script>var trspagenav_path=window.location.pathname;var ix = trspagenav_path.lastIndexOf('_');var trspagenavid = 'trspagenav';if(ix > trspagenav_path.lastIndexOf('/')){trspagenavid += '_' + trspagenav_path.substring(ix+1,trspagenav_path.lastIndexOf('.'));}document.getElementById(trspagenavid).style.display = 'inline';</script>";

	@Override
	public TagBeanInfo getBeanInfo()
	{
		// parse and parseNavVar hard-code fallbacks for blank values that mirror most of the
		// defaults declared here.
		if (s_TagBeanInfo == null)
		{
			TagBeanInfo oBeanInfo = new TagBeanInfo();
			oBeanInfo.setName("TRS_PAGENAV");
			oBeanInfo.setDesc("TRS_PAGENAV");
			TagBeanAttrInfo oAttrInfo = null;
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("PAGESIZE");
			oAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			oBeanInfo.addAttrInfo(oAttrInfo);
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("ITEMCOUNT");
			oAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			oBeanInfo.addAttrInfo(oAttrInfo);
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("PAGENAME");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oAttrInfo.setDefaultValue("index");
			oBeanInfo.addAttrInfo(oAttrInfo);
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("PAGENAMESUFIX");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oAttrInfo.setDefaultValue("htm");
			oBeanInfo.addAttrInfo(oAttrInfo);
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("TARGET");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oAttrInfo.setDefaultValue("_self");
			oBeanInfo.addAttrInfo(oAttrInfo);
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("NOSCRIPT");
			oAttrInfo.setDesc("不使用脚本处理分页");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oAttrInfo.setDefaultValue("false");			
			oBeanInfo.addAttrInfo(oAttrInfo);
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("AIDPREFIX");
			oAttrInfo.setDesc("链接id前缀");
			oAttrInfo.setDefaultValue("pagenav");
			oAttrInfo.setRequired(false);
			oBeanInfo.addAttrInfo(oAttrInfo);
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("PLACEHOLDER");
			oAttrInfo.setDesc("分页占位");
			oAttrInfo.setDefaultValue("false");
			oAttrInfo.setRequired(false);
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oBeanInfo.addAttrInfo(oAttrInfo);
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("SHOWPRENEXT");
			oAttrInfo.setDesc("显示上一页,下一页");
			oAttrInfo.setDefaultValue("true");
			oAttrInfo.setRequired(false);
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oBeanInfo.addAttrInfo(oAttrInfo);		
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("PREDESC");
			oAttrInfo.setDesc("上一页描述");
			oAttrInfo.setDefaultValue("上一页");
			oAttrInfo.setRequired(false);
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oBeanInfo.addAttrInfo(oAttrInfo);	
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("NEXTDESC");
			oAttrInfo.setDesc("下一页描述");
			oAttrInfo.setDefaultValue("下一页");
			oAttrInfo.setRequired(false);
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oBeanInfo.addAttrInfo(oAttrInfo);
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("SHOWHEADTAIL");
			oAttrInfo.setDesc("显示首页,尾页");
			oAttrInfo.setDefaultValue("false");
			oAttrInfo.setRequired(false);
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oBeanInfo.addAttrInfo(oAttrInfo);	
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("HEADDESC");
			oAttrInfo.setDesc("首页页描述");
			oAttrInfo.setDefaultValue("首页");
			oAttrInfo.setRequired(false);
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oBeanInfo.addAttrInfo(oAttrInfo);	
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("TAILDESC");
			oAttrInfo.setDesc("尾页描述");
			oAttrInfo.setDefaultValue("尾页");
			oAttrInfo.setRequired(false);
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oBeanInfo.addAttrInfo(oAttrInfo);	
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("SHOWNAVGRP");
			oAttrInfo.setDesc("是否显示组分页");
			oAttrInfo.setDefaultValue("true");
			oAttrInfo.setRequired(false);
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oBeanInfo.addAttrInfo(oAttrInfo);	
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("NAVPAGES");
			oAttrInfo.setDesc("分页链接分组数目");
			oAttrInfo.setDefaultValue("5");
			oAttrInfo.setRequired(false);
			oAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			oBeanInfo.addAttrInfo(oAttrInfo);	
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("EXTRA");
			oAttrInfo.setDesc("链接上的额外属性");
			oAttrInfo.setRequired(false);
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oBeanInfo.addAttrInfo(oAttrInfo);	
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("CURREXTRA");
			oAttrInfo.setDesc("当前页的额外属性");
			oAttrInfo.setRequired(false);
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oBeanInfo.addAttrInfo(oAttrInfo);
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("SHOWALL");
			oAttrInfo.setDesc("显示总页数");
			oAttrInfo.setRequired(false);
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oBeanInfo.addAttrInfo(oAttrInfo);
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("SHOWWHENONEPAGE");
			oAttrInfo.setDesc("分页只有1页时显示分页导航");
			oAttrInfo.setRequired(false);
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oBeanInfo.addAttrInfo(oAttrInfo);
			s_TagBeanInfo = oBeanInfo;
		}
		return s_TagBeanInfo;
	}

	/**
	 * Keeps no per-tag state; everything parse needs comes from the context passed to it.
	 */
	@Override
	public void setTagItem(TagItem item)
	{

	}
	@Override
	public String[] parse(PublishTagContext pubContext) throws WCMException
	{
		// Only the exact string "true" selects the placeholder path, and it returns before any
		// record count or page size is read.
		if ("true".equals(pubContext.getAttribute("PLACEHOLDER"))) {
			return parseNavVar(pubContext);
		}
		// Held as a double so the division below is floating point and Math.ceil can round a
		// partial last page up.
		double totalRecords = pubContext.getAttribute("ItemCount", 0);
		int pageSize = pubContext.getAttribute("PageSize", 0);
		
		//环境变量获取记录数
		if (totalRecords<=0) {
			// When the tag gives no positive count, the page context's RECORD_COUNT is used; a
			// value that is not an integer is ignored, leaving the count at zero so null is
			// returned below.
			String nv = pubContext.getPageContext().getExtraAttribute("RECORD_COUNT");
			if (nv!=null) {
				try {
					totalRecords = Integer.parseInt(nv);
				} catch(Exception e) {
				}
			}
		}
			
		// Both a positive page size and a positive record count are needed; otherwise the method
		// falls through to return null.
		if ((pageSize>0) && !(totalRecords<=0)) {
			// Example: 23 records at 10 per page gives 2.3, rounded up to 3 pages; 20 records
			// gives exactly 2.
			int pageCount = (int)Math.ceil(totalRecords / pageSize);
			// A single page needs no navigation, so nothing is emitted for it.
			if (pageCount >1) {
				//读取属性
				String pageName = pubContext.getAttribute("PageName");
				String pageNameSufix = pubContext.getAttribute("PageNameSufix");
				String target = pubContext.getAttribute("Target");
				// Blank attributes fall back to index, htm and _self, so file names come out as
				// index.htm, index_1.htm and so on.
				if (pageName==null || pageName.trim().length()==0) {
					pageName = "index";
				}
				if (pageNameSufix==null || pageNameSufix.trim().length()==0) {
					pageNameSufix = "htm";
				}
				if (target==null || target.trim().length()==0) {
					target = "_self";
				}
				//不使用脚本时直接输出全部分页链接
				if ("true".equals(pubContext.getAttribute("NOSCRIPT")))
				{
					// The raw AIDPREFIX is passed on; pageItr replaces a blank one with pagenav_.
					return pageItr(pageCount, pageName, pageNameSufix, target,
							pubContext.getAttribute("AIDPREFIX"));
				}
				
				// Page index k (0 for the first file) gets one div: index 0 has only a next link,
				// the last index only a previous link, and every index between has both. Example
				// with 3 pages: trspagenav links to index_1.htm; trspagenav_1 links back to
				// index.htm and on to index_2.htm; trspagenav_2 links back to index_1.htm.
				StringBuffer sbRet = new StringBuffer(512);
				//第一页
				sbRet.append("<div id='trspagenav' style='display:none'>");
				// The first page is pageName.suffix itself, so its next page is always the _1
				// file.
				sbRet.append("<a href='");
				sbRet.append(pageName).append("_1.").append(pageNameSufix);
				sbRet.append("'").append(" target='").append(target).append("'>");
				sbRet.append("下一页").append("</a>");
				sbRet.append("</div>");
				// Runs for the middle indexes 1 to pageCount-2 only; with two pages it does not
				// run at all.
				for (int i=1; i<pageCount-1; i++) {
					sbRet.append("<div id='trspagenav_").append(i);
					sbRet.append("' style='display:none'>");
					sbRet.append("<a href='").append(pageName);
					// Index 1's previous page is the unsuffixed first file, so the _n part is
					// added only from index 2 on.
					if (i>1) sbRet.append("_").append(i-1);
					sbRet.append(".").append(pageNameSufix);
					sbRet.append("'").append(" target='").append(target);
					sbRet.append("'>").append("上一页").append("</a>");
					sbRet.append("&nbsp;&nbsp;&nbsp;&nbsp;");
					sbRet.append("<a href='");
					sbRet.append(pageName).append("_").append(i+1);
					sbRet.append(".").append(pageNameSufix);
					sbRet.append("'").append(" target='").append(target);
					sbRet.append("'>").append("下一页").append("</a>");
					sbRet.append("</div>");
				}
				//末页
				sbRet.append("<div id='trspagenav_").append(pageCount-1);
				sbRet.append("' style='display:none'>");
				sbRet.append("<a href='").append(pageName);
				// With two pages the last page's previous link is the first file, which has no _n
				// part, hence the pageCount>2 check.
				if (pageCount>2) 
					sbRet.append("_").append(pageCount-2);
				sbRet.append(".").append(pageNameSufix);
				sbRet.append("'").append(" target='").append(target);
				sbRet.append("'>上一页").append("</a>");
				sbRet.append("</div>");
				//输出
				sbRet.append(SCRIPT_CODE);
				// The script comes after the divs because it looks one up with getElementById as
				// soon as it runs, so the div must already be in the page.
				return new String[]{sbRet.toString()};
			}
		}
		// Null means nothing is output for the tag: no page size, no records, or only one page.
		return null;
	}
	
	/**
	 * 解析TRS_PAGENAV标签，输出环境变量形式的导航。
	 * 注意，该环境变量表达式必须由导航解析器解析。
	 */
	private String[] parseNavVar(PublishTagContext pubCtx) {
		// Each setting is copied into the page context's extra attributes under a NAV_ key for the
		// navigation parser; blank values get the defaults written here.
		PublishPageContext oPageCtx = pubCtx.getPageContext();
		//链接打开的目标窗口
		String target = pubCtx.getAttribute("TARGET");
		if (CMyString.isEmpty(target)) target = "_self";
		oPageCtx.setExtraAttribute("NAV_TARGET", target);
		//id属性前缀
		String idPre = pubCtx.getAttribute("AIDPREFIX");
		if (CMyString.isEmpty(idPre)) idPre = "pagenav_";
		oPageCtx.setExtraAttribute("NAV_IDPRE", idPre);
		//是否显示上一页、下一页的链接
		String showPreNext = pubCtx.getAttribute("SHOWPRENEXT");
		if (CMyString.isEmpty(showPreNext)) showPreNext = "true";
		oPageCtx.setExtraAttribute("NAV_SHOWPRENEXT", showPreNext);
		//上一页、下一页链接描述
		if ("true".equals(showPreNext)) {
			String prevDesc = pubCtx.getAttribute("PREDESC");
			if (CMyString.isEmpty(prevDesc)) prevDesc = "上一页";
			oPageCtx.setExtraAttribute("NAV_PREDESC", prevDesc);
			String nextDesc = pubCtx.getAttribute("NEXTDESC");
			if (CMyString.isEmpty(nextDesc)) nextDesc = "下一页";
			oPageCtx.setExtraAttribute("NAV_NEXTDESC", nextDesc);
		}
		//是否显示首页尾页链接
		String showHeadTail = pubCtx.getAttribute("SHOWHEADTAIL");
		if (CMyString.isEmpty(showHeadTail)) showHeadTail = "false";
		oPageCtx.setExtraAttribute("NAV_SHOWHT", showHeadTail);
		//首页、尾页链接描述
		if ("true".equals(showHeadTail)) {
			String headDesc = pubCtx.getAttribute("HEADDESC");
			if (CMyString.isEmpty(headDesc)) headDesc = "首页";
			oPageCtx.setExtraAttribute("NAV_HEADDESC", headDesc);
			String tailDesc = pubCtx.getAttribute("TAILDESC");
			if (CMyString.isEmpty(tailDesc)) tailDesc = "尾页";
			oPageCtx.setExtraAttribute("NAV_TAILDESC", tailDesc);
		}
		//是否显示分页分组，默认显示
		boolean showNavGrp = pubCtx.getAttribute("SHOWNAVGRP", true);
		if (showNavGrp) {
			String pages = pubCtx.getAttribute("NAVPAGES");
			// A missing or non-numeric NAVPAGES, for example "abc", falls back to "5"; the parsed
			// number itself is discarded and the original string is what gets stored.
			try {
				Integer.parseInt(pages);
			} catch(Exception e) {
				pages = "5";
			}
			oPageCtx.setExtraAttribute("NAV_PAGES", pages);
		}
		//链接上的额外属性
		String extra = pubCtx.getAttribute("EXTRA");
		// EXTRA, CURREXTRA and SHOWWHENONEPAGE are stored only when given, so their keys stay
		// absent otherwise.
		if (!CMyString.isEmpty(extra)) {
			oPageCtx.setExtraAttribute("NAV_EXTRA", extra);
		}
		//当前页的额外属性
		String currExtra = pubCtx.getAttribute("CURREXTRA");
		if (!CMyString.isEmpty(currExtra)) {
			oPageCtx.setExtraAttribute("NAV_CURREXTRA", currExtra);
		}
		//默认条件下，在单页时不显示分页导航。可以设置这个属性，在单页时也显示分页导航
		String showWhenOnePage = pubCtx.getAttribute("SHOWWHENONEPAGE");
		if (!CMyString.isEmpty(showWhenOnePage)) {
			oPageCtx.setExtraAttribute("NAV_SHOWWHENONEPAGE", showWhenOnePage);
		}
		// The returned text is the variable itself, not navigation markup.
		return new String[] {
			"${OUTLINE_NAV}"
		};
	}
	/**
	 * 生成分页链接
	 * @param pageCount 总页数
	 * @param pagePrefix 页面前缀
	 * @param ext 页面扩展名
	 * @param sTarget 页面指向
	 * @param sIdPrefix 生成的id前缀
	 * @return 生成出来的分页链接，如<a id='pagenav_1' href='index_1.htm' target='_self'>2</a>
	 */
	private String[] pageItr(int pageCount, String pagePrefix
			, String ext, String sTarget,String sIdPrefix)
	{
		// About 64 characters are reserved per link.
		StringBuffer builder = new StringBuffer(pageCount * 64);

		if(CMyString.isEmpty(sIdPrefix))
			sIdPrefix = "pagenav_";
		
		//第一页
		builder.append("<a id='").append(sIdPrefix).append("0'")
		.append(" href='").append(pagePrefix).append('.').append(ext).append("'")
		.append(" target='").append(sTarget).append("'>")
		.append(1).append("</a>");//而且显示 1，而不是0
		// Link ids and file suffixes are zero-based while the shown number is one-based: for 3
		// pages it emits pagenav_0 to index.htm showing 1, pagenav_1 to index_1.htm showing 2, and
		// pagenav_2 to index_2.htm showing 3.
		for (int i=2; i<=pageCount; i++) {
		    builder.append("<a id='").append(sIdPrefix).append(i-1).append("'")
		    .append(" href='").append(pagePrefix).append('_').append(i-1).append('.').append(ext).append("'")
		    .append(" target='").append(sTarget).append("'>")
		    .append(i).append("</a>");  
		}

		// All links come back as one concatenated string with no separators between them.
		return  new String[]{builder.toString()};
	}
	@Override
	public void clear()
	{

	}

	/**
	 * Reports no template references for this tag.
	 */
	@Override
	public TemplateQuote[] analyzeQuotes(IPublishFolder oFolder)
	{
		return null;
	}
}
