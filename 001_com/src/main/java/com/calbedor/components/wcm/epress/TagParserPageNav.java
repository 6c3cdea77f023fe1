/*
 * Renders page navigation for content split across several output files named pageName.ext,
 * pageName_1.ext, pageName_2.ext and so on. getBeanInfo declares the TRS_PAGENAV attributes once
 * and caches them. parse picks one of three outputs. With PLACEHOLDER "true", parseNavVar copies
 * the navigation settings into the page context and returns a token. With NOSCRIPT "true", pageItr
 * writes one numbered link per page. Otherwise parse writes one hidden div of previous/next links
 * per page, plus a script that reveals the div matching the current file name. The page count
 * comes from the item count (or the page's RECORD_COUNT) and the page size, and fewer than two
 * pages yields no markup.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo.Type;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

/**
 * 分页解析器，使用文档中自带的分页参数。
 * 
 */
public class TagParserPageNav implements ITagParser {
	
	/**
	 * Tag description built on the first getBeanInfo call and returned unchanged by every later
	 * call.
	 */
	private static TagBeanInfo	s_TagBeanInfo	= null;

	/**
	 * Takes the file name after the last '/' (or after a backslash when there is no '/'). If the
	 * name contains '_', the script shows the div trspagenav_ plus the text between that last '_'
	 * and the last '.'; otherwise it shows the plain trspagenav div. For index_2.html it reveals
	 * trspagenav_2.
	 */
	private static final String SCRIPT_CODE		= 
							"<script>" +
							"var trspagenav_path=window.location.pathname;" +
							"trspagenav_path = trspagenav_path.substring((trspagenav_path.lastIndexOf('/')>-1?trspagenav_path.lastIndexOf('/'):trspagenav_path.lastIndexOf('\\\\'))+1);" +
							"var ix = trspagenav_path.lastIndexOf('_');var trspagenavid = 'trspagenav';" +
							"if(ix != -1){trspagenavid += '_' + trspagenav_path.substring(ix+1,trspagenav_path.lastIndexOf('.'));}" +
							"document.getElementById(trspagenavid).style.display = 'inline';"+
							"</script>";
							
	
	/**
	 * The defaults declared here are metadata only; parse, parseNavVar and pageItr apply their own
	 * fallbacks when an attribute value is empty.
	 */
	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_PAGENAV");
			tbi.setDesc("TRS_PAGENAV");
			TagBeanAttrInfo tbai = null;

			tbai = new TagBeanAttrInfo();
			tbai.setName("PAGESIZE");
			tbai.setType(Type.INTEGER);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("ITEMCOUNT");
			tbai.setType(Type.INTEGER);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("PAGENAME");
			tbai.setType(Type.STRING);
			tbai.setDefaultValue("index");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("PAGENAMESUFIX");
			tbai.setType(Type.STRING);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("TARGET");
			tbai.setType(Type.STRING);
			tbai.setDefaultValue("_self");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("NOSCRIPT");
			tbai.setDesc("不使用脚本处理分页");
			tbai.setType(Type.STRING);
			tbai.setDefaultValue("false");
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("AIDPREFIX");
			tbai.setDesc("链接id前缀");
			tbai.setDefaultValue("pagenav");
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("PLACEHOLDER");
			tbai.setDesc("分页占位");
			tbai.setDefaultValue("false");
			tbai.setRequired(false);
			tbai.setType(Type.STRING);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("SHOWPRENEXT");
			tbai.setDesc("显示上一页,下一页");
			tbai.setDefaultValue("true");
			tbai.setRequired(false);
			tbai.setType(Type.STRING);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("PREDESC");
			tbai.setDesc("上一页描述");
			tbai.setDefaultValue("上一页");
			tbai.setRequired(false);
			tbai.setType(Type.STRING);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("NEXTDESC");
			tbai.setDesc("下一页描述");
			tbai.setDefaultValue("下一页");
			tbai.setRequired(false);
			tbai.setType(Type.STRING);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("SHOWHEADTAIL");
			tbai.setDesc("显示首页,尾页");
			tbai.setDefaultValue("false");
			tbai.setRequired(false);
			tbai.setType(Type.STRING);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("HEADDESC");
			tbai.setDesc("首页页描述");
			tbai.setDefaultValue("首页");
			tbai.setRequired(false);
			tbai.setType(Type.STRING);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("TAILDESC");
			tbai.setDesc("尾页描述");
			tbai.setDefaultValue("尾页");
			tbai.setRequired(false);
			tbai.setType(Type.STRING);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("SHOWNAVGRP");
			tbai.setDesc("是否显示组分页");
			tbai.setDefaultValue("true");
			tbai.setRequired(false);
			tbai.setType(Type.STRING);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("NAVPAGES");
			tbai.setDesc("分页链接分组数目");
			tbai.setDefaultValue("5");
			tbai.setRequired(false);
			tbai.setType(Type.INTEGER);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("EXTRA");
			tbai.setDesc("链接上的额外属性");
			tbai.setRequired(false);
			tbai.setType(Type.STRING);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("CURREXTRA");
			tbai.setDesc("当前页的额外属性");
			tbai.setRequired(false);
			tbai.setType(Type.STRING);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("SHOWALL");
			tbai.setDesc("显示总页数");
			tbai.setRequired(false);
			tbai.setType(Type.STRING);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("SHOWWHENONEPAGE");
			tbai.setDesc("分页只有1页时显示分页导航");
			tbai.setRequired(false);
			tbai.setType(Type.STRING);
			tbi.addAttrInfo(tbai);

			s_TagBeanInfo = tbi;
		}
		return s_TagBeanInfo;
	}

	
	/**
	 * Returns null when no navigation is needed, so the tag then produces nothing.
	 */
	public String[] parse(PublishTagContext _context) throws WCMException {		
		// 解析占位符
		if ("true".equals(_context.getAttribute("PLACEHOLDER"))) 
			return parseNavVar(_context);
		
		// The item count is held as a double so the division below is floating point, which lets
		// ceil round a partial last page up.
		double nItemCount = _context.getAttribute("ItemCount", 0);
		int nPageSize = _context.getAttribute("PageSize", 0);
		
		// When no item count is given, the page's RECORD_COUNT is used; an unparsable value is
		// ignored, which leaves 0 and leads to the null return below.
		if (nItemCount <= 0) {
			// 单篇文章的分页记录数
			String sItemCount = _context.getPageContext().getExtraAttribute("RECORD_COUNT");
			if (sItemCount != null) {
				try {
					nItemCount = Integer.parseInt(sItemCount);
				} catch (Exception ex) {}
			}	
		}
		
		if (nPageSize <= 0 || nItemCount <= 0) return null;
		
		// With 23 items and a page size of 10, 2.3 rounds up to 3 pages, written as index, index_1
		// and index_2.
		int nPageCount = (int) Math.ceil(nItemCount / nPageSize);		
		// A single page needs no navigation.
		if (nPageCount <= 1) return null;
		
		String sPageName		= _context.getAttribute("PageName");
		String sPageNameSufix	= _context.getAttribute("PageNameSufix");
		String target			= _context.getAttribute("Target");
		
		if (sPageName == null || sPageName.trim().length() == 0)
			sPageName = "index";		
		// An empty suffix falls back to the context's extra attribute keyed "html".
		if (sPageNameSufix == null || sPageNameSufix.trim().length() == 0)
			sPageNameSufix = _context.getExtraAttribute("html");		
		if (target == null || target.trim().length() == 0)
			target = "_self";
		
		// AIDPREFIX is passed as read; when it is empty, pageItr substitutes "pagenav_".
		if ("true".equals(_context.getAttribute("NOSCRIPT"))) {
			// 采用普通分页模式
			return pageItr(nPageCount, sPageName, sPageNameSufix, target,_context.getAttribute("AIDPREFIX"));
		}		
		
		// 采用javascript实现分页接口
		StringBuffer buff = new StringBuffer(512);
			
		// The first page is the file without an underscore, so its div has the bare id trspagenav
		// and holds only a next link to pageName_1.
		buff.append("<div id='trspagenav' style='display:none'>");
		buff.append("<a href='");
		buff.append(sPageName).append("_1.").append(sPageNameSufix);
		buff.append("'").append(" target='").append(target).append("'>");
		buff.append("下一页").append("</a>");
		buff.append("</div>");
		
		// Middle pages 1 to nPageCount-2 get both links. Page 1's previous link targets the
		// unsuffixed first file, and later pages target pageName_(i-1). With 4 pages, i takes the
		// values 1 and 2.
		for(int i=1; i<nPageCount-1; i++) {
			buff.append("<div id='trspagenav_").append(i);
			buff.append("' style='display:none'>");
				
			buff.append("<a href='").append(sPageName);
			if (i>1) buff.append("_").append(i-1);
			buff.append(".").append(sPageNameSufix);
			buff.append("'").append(" target='").append(target);
			buff.append("'>").append("上一页").append("</a>");
			buff.append("&nbsp;&nbsp;&nbsp;&nbsp;");
	
			buff.append("<a href='");
			buff.append(sPageName).append("_").append(i+1);
			buff.append(".").append(sPageNameSufix);
			buff.append("'").append(" target='").append(target);
			buff.append("'>").append("下一页").append("</a>");
			
			buff.append("</div>");
		}
		
		// The last page gets only a previous link; with exactly two pages, that link points back
		// to the unsuffixed first file.
		buff.append("<div id='trspagenav_").append(nPageCount-1);
		buff.append("' style='display:none'>");
		
		buff.append("<a href='").append(sPageName);
		if (nPageCount>2) buff.append("_").append(nPageCount-2);
		buff.append(".").append(sPageNameSufix);
		buff.append("'").append(" target='").append(target);
		buff.append("'>上一页").append("</a>");
		
		buff.append("</div>");
		
		// The script runs as soon as it is parsed and looks up the div by id, so it must follow
		// all the divs.
		buff.append(SCRIPT_CODE);
		
		return new String[]{buff.toString()};
	}
	
	/**
	 * 解析导航变量
	 */
	private String[] parseNavVar(PublishTagContext _context) {
		
		PublishPageContext pageContext = _context.getPageContext();
		String temp = _context.getAttribute("TARGET");
		if (CMyString.isEmpty(temp)) temp = "_self";
		pageContext.setExtraAttribute("NAV_TARGET", temp);
		
		temp = _context.getAttribute("AIDPREFIX");
		if (CMyString.isEmpty(temp)) temp = "pagenav_";
		pageContext.setExtraAttribute("NAV_IDPRE", temp);
		
		temp = _context.getAttribute("SHOWPRENEXT");
		if (CMyString.isEmpty(temp)) temp = "true";
		pageContext.setExtraAttribute("NAV_SHOWPRENEXT", temp);
		
		// The descriptions are stored only when SHOWPRENEXT is exactly "true"; any other text,
		// such as "TRUE", skips them.
		if ("true".equals(temp)) {
			temp = _context.getAttribute("PREDESC");
			if (CMyString.isEmpty(temp)) temp = "上一页";
			pageContext.setExtraAttribute("NAV_PREDESC", temp);
			
			temp = _context.getAttribute("NEXTDESC");
			if (CMyString.isEmpty(temp)) temp = "下一页";
			pageContext.setExtraAttribute("NAV_NEXTDESC", temp);
		}
		
		temp = _context.getAttribute("SHOWHEADTAIL");
		if (CMyString.isEmpty(temp)) temp = "false";
		pageContext.setExtraAttribute("NAV_SHOWHT", temp);
		
		if ("true".equals(temp)) {
			temp = _context.getAttribute("HEADDESC");
			if (CMyString.isEmpty(temp)) temp = "首页";
			pageContext.setExtraAttribute("NAV_HEADDESC", temp);
			
			temp = _context.getAttribute("TAILDESC");
			if (CMyString.isEmpty(temp)) temp = "尾页";
			pageContext.setExtraAttribute("NAV_TAILDESC", temp);
		}
		
		// A missing or non-integer NAVPAGES becomes "5". When SHOWNAVGRP is false, NAV_PAGES is
		// not set at all.
		boolean showNavGrp = _context.getAttribute("SHOWNAVGRP", true);
		if (showNavGrp) {
			temp = _context.getAttribute("NAVPAGES");
			try {
				Integer.parseInt(temp);
			} catch (Exception ex) {
				temp = "5";
			}
			pageContext.setExtraAttribute("NAV_PAGES", temp);
		}
		
		// These optional keys are written only when non-empty, so any earlier value under them in
		// the page context is left as it was.
		temp = _context.getAttribute("EXTRA");
		if (!CMyString.isEmpty(temp)) pageContext.setExtraAttribute("NAV_EXTRA", temp);
		
		temp = _context.getAttribute("CURREXTRA");
		if (!CMyString.isEmpty(temp)) pageContext.setExtraAttribute("NAV_CURREXTRA", temp);
		
		temp = _context.getAttribute("SHOWWHENONEPAGE");
		if (!CMyString.isEmpty(temp)) pageContext.setExtraAttribute("NAV_SHOWWHENONEPAGE", temp);
		
		return new String[]{"${OUTLINE_NAV}"};
	}
	
	/**
	 * 普通分页模式：逐页输出页码链接
	 */
	private String[] pageItr(int pageCount, String pageName, String pageNameSufix, String target,String idpre) {
		// Initial capacity assumes roughly 64 characters per link.
		StringBuffer buff = new StringBuffer(pageCount * 64);
		if(CMyString.isEmpty(idpre)) idpre="pagenav_";
		buff.append("<a id='").append(idpre).append("0' href='");
		buff.append(pageName).append('.').append(pageNameSufix);
		buff.append("' target='").append(target).append("'>");
		buff.append(1).append("</a>");
		
		for (int i=2; i<=pageCount; i++) {
			buff.append("<a id='").append(idpre);
			buff.append(i-1).append("' href='");
			buff.append(pageName).append('_').append(i-1);
			buff.append('.').append(pageNameSufix);
			buff.append("' target='").append(target).append("'>");
			buff.append(i).append("</a>");
		}
		
		return new String[]{buff.toString()};
	}
	

	/**
	 * The class has no instance fields, so these hooks do nothing and all per-call data arrives
	 * through the context passed to parse.
	 */
	public void setTagItem(TagItem _item) { }

	
	public TemplateQuote[] analyzeQuotes(IPublishFolder _root) { return null; }

	
	public void clear() { }

}
