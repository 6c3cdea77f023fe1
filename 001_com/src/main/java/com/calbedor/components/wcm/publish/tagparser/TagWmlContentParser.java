/*
 * Splits one field of a content document into WML detail pages for the TRS_WMLCONTENT tag and adds
 * previous/next links to each page. Pages are cut either at a manual separator or by a weighted
 * character count. parse checks the page element and reads the field, parseText does the paging,
 * and makeNav builds links to files named fn, fn_1, fn_2 and so on. When NAVBYNUM is "true", pages
 * get the ${OUTLINE_NAV} placeholder instead of links, and setNavVar stores the navigation
 * settings in the page context. The PAGVAR_WMLIMGCOUNT page-context value can raise the page count
 * with pages that hold only navigation.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.List;

public class TagWmlContentParser implements ITagParser {

	private static final String DEF_SEP = "--sep--";

	// 默认分页长度
	private static final int DEF_PAGINGNUM = 900;

	// 页面导航变量名称
	private static final String NAV_VAR = "${OUTLINE_NAV}";

	/**
	 * Attribute metadata, built on the first getBeanInfo call and returned unchanged on later
	 * calls.
	 */
	private static TagBeanInfo s_TagBeanInfo;

	@Override
	public void clear() {
	}

	@Override
	public TemplateQuote[] analyzeQuotes(IPublishFolder _root)
			throws WCMException {
		return null;
	}

	@Override
	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_WMLCONTENT");
			tbi.setDesc("wml内容发布");
			TagBeanAttrInfo tbai = new TagBeanAttrInfo();
			tbai.setName("PAGENUM");
			tbai.setDesc("分页字数");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("NAVBYNUM");
			tbai.setDesc("以数字方式分页");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("MANUALSEP");
			tbai.setDesc("手工分页的分隔标记");
			tbai.setDefaultValue(DEF_SEP);
			tbai = new TagBeanAttrInfo();
			tbai.setName("TARGET");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("_self");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("AIDPREFIX");
			tbai.setDesc("链接id前缀");
			tbai.setDefaultValue("pagenav");
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("SHOWPRENEXT");
			tbai.setDesc("显示上一页,下一页");
			tbai.setDefaultValue("true");
			tbai.setRequired(false);
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("SHOWHEADTAIL");
			tbai.setDesc("显示首页,尾页");
			tbai.setDefaultValue("false");
			tbai.setRequired(false);
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("NAVPAGES");
			tbai.setDesc("分页链接分组数目");
			tbai.setDefaultValue("5");
			tbai.setRequired(false);
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("NAVBEGIN");
			tbai.setDesc("链接开始容器");
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("NAVEND");
			tbai.setDesc("链接容器结束");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("AUTOFORMAT");
			tbai.setDesc("是否格式化文本");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("AUTOFORMATTYPE");
			tbai.setDesc("文本格式化的类型");
			tbi.addAttrInfo(tbai);

			s_TagBeanInfo = tbi;
		}
		return s_TagBeanInfo;
	}

	@Override
	public void setTagItem(TagItem _item) {

	}

	@Override
	public String[] parse(PublishTagContext _context) throws WCMException {
		// Only content (detail) elements are accepted; any other page element raises
		// IllegalArgumentException rather than WCMException. FIELD defaults to DOCCONTENT, and a
		// null field value makes the tag produce nothing.
		IPublishElement element = _context.getPageElement();
		if (!(element instanceof IPublishContent)) {
			throw new IllegalArgumentException("只能用在细览上.");
		}
		String field = _context.getAttribute("FIELD");
		if (field == null) {
			field = "DOCCONTENT";
		}
		String content = getContent(element.getSubstance(), field);
		if (content == null) {
			return null;
		}
		// makeNav links page 0 to fn.fext and page N of one or more to fn_N.fext, so this name and
		// the template extension fix every link target.
		String fn = PublishPathCompass
				.makeDetailPageFileName((IPublishContent) element);
		String fext = _context.getPageContext().getTemplate()
				.getOutputFileExt();
		return parseText(_context, content, fn, fext);
	}

	/**
	 * Protected, so a subclass can supply the text from somewhere other than a plain property of
	 * the substance.
	 */
	protected String getContent(CMSObj substance, String field) {
		return substance.getPropertyAsString(field);
	}

	/**
	 * 对文稿内容按需格式化，并按分隔标记或规定字数进行分页处理
	 */
	private String[] parseText(PublishTagContext context, String content,
			String fn, String fext) throws WCMException {
		// list collects one string per output page, in page order; buff is reused and reset after
		// each page is copied into list.
		List list = new ArrayList(5);
		StringBuffer buff = new StringBuffer(1024);
		int nPageIndex = 0;
		int nImgCount = 0;
		try {
			// nImgCount becomes one less than PAGVAR_WMLIMGCOUNT ("4" gives 3), the highest page
			// index the images need. A missing or non-numeric value leaves it at 0 because the
			// exception is swallowed.
			String temp = context.getPageContext().getExtraAttribute(
					"PAGVAR_WMLIMGCOUNT");
			nImgCount = Integer.parseInt(temp) - 1;
		} catch (Exception ex) {
		}
		boolean zNavByNum = "true".equals(context.getAttribute("NAVBYNUM"));
		// The separator comes from the MANUALSEP attribute, and DEF_SEP is used unless that
		// attribute is set. String.split treats it as a regex.
		String sep = context.getAttribute("MANUALSEP");

		if (sep == null) {
			sep = DEF_SEP;
		}
		// More than one piece after the split selects manual paging; one piece means the whole
		// text is paged by count instead.
		String[] contents = content.split(sep);
		String navbegin = context.getAttribute("NAVBEGIN");
		if (navbegin == null) {
			navbegin = "";
		}
		String navend = context.getAttribute("NAVEND");
		if (navend == null) {
			navend = "";
		}

		if (contents.length > 1) {// 内容用sep分割来分页
			int len = contents.length;
			for (int i = 0; i < len; i++) {
				buff.append(TagParseHelper.formatTextIfNeeded(context,
						contents[i]));
				buff.append(navbegin);
				if (zNavByNum) {
					buff.append(NAV_VAR);
				} else {
					// A next link appears on every page but the last, and on the last too when
					// image-only pages still follow.
					buff.append(makeNav(fn, fext, nPageIndex, i < len - 1
							|| nImgCount > nPageIndex));
				}
				buff.append(navend);
				list.add(buff.toString());
				buff.setLength(0);
				nPageIndex++;
			}
			// Sets nPageIndex to the index of the last text page, the same value the count branch
			// leaves, so the padding step below can subtract it.
			nPageIndex = len - 1;
		} else {
			// 按字数自动分页
			int nMaxNum = context.getAttribute("PAGENUM",
					DEF_PAGINGNUM);
			// ASCII characters (<=127) add 1 toward PAGENUM and all others add 3.
			int nEnLen = 1;
			int nChLen = 3; // 非ASCII字符按3个字节计
			int nCurrLen = 0;
			int nGet = 0;
			String temp = null;
			char[] chars = content.toCharArray();
			char ch = 0;
			int len = chars.length;
			for (int i = 0; i < len; i++) {
				ch = chars[i];
				nCurrLen = ch <= 127 ? nEnLen : nChLen;
				nGet += nCurrLen;
				// The character that crosses the limit starts the next page. With PAGENUM 900 and
				// only non-ASCII text, 300 characters reach 900 and the 301st would make 903. So
				// the first 300 are flushed, and nGet restarts at 3 for the 301st.
				if (nGet > nMaxNum) {
					temp = TagParseHelper.formatTextIfNeeded(context, buff
							.toString());
					buff.setLength(0);
					buff.append(temp);
					buff.append(navbegin);
					if (zNavByNum) {
						buff.append(NAV_VAR);
					} else {
						// A page flushed inside the loop always has a successor, so its next link
						// is always shown.
						buff.append(makeNav(fn, fext, nPageIndex, true));
					}
					buff.append(navend);
					list.add(buff.toString());
					buff.setLength(0);
					nPageIndex++;
					nGet = nCurrLen;
				}
				buff.append(ch);
			}
			// Empty content leaves buff empty, and no page is added here.
			if (buff.length() > 0) {
				temp = TagParseHelper.formatTextIfNeeded(context, buff
						.toString());
				buff.setLength(0);
				buff.append(temp);
				// A lone text page gets navigation only when image pages follow; otherwise it is
				// emitted without links.
				if (nPageIndex > 0 || nImgCount > nPageIndex) {
					buff.append(navbegin);
					if (zNavByNum) {
						buff.append(NAV_VAR);
					} else {
						buff.append(makeNav(fn, fext, nPageIndex, nImgCount > nPageIndex));
					}
					buff.append(navend);
				}
				list.add(buff.toString());
				buff.setLength(0);
			}
			buff.setLength(0);
		}
		// Adds navigation-only pages until the page count matches the image count. With nImgCount
		// 3 and two text pages (nPageIndex 1), two pages indexed 2 and 3 are added, and only page
		// 2 shows a next link.
		nImgCount -= nPageIndex;
		while (--nImgCount >= 0) {
			buff.append(navbegin);
			if (zNavByNum) {
				buff.append(NAV_VAR);
				nPageIndex++;
			} else {
				nPageIndex++;
				buff.append(makeNav(fn, fext, list.size(), nImgCount > 0));
			}
			buff.append(navend);
			list.add(buff.toString());
			buff.setLength(0);
		}
		if (zNavByNum) {
			setNavVar(context);
		}
		String[] result = new String[list.size()];
		result = (String[]) (String[]) list.toArray(result);
		return result;
	}

	/*
	 * 在发布上下文中添加标签中导航相关属性的默认值
	 */
	private void setNavVar(PublishTagContext _context) {
		// Each empty attribute falls back to a fixed default. NAVPAGES falls back to "5" when it
		// is missing or not an integer, since Integer.parseInt throws in both cases.
		PublishPageContext pageContext = _context.getPageContext();
		String temp = _context.getAttribute("TARGET");
		if (CMyString.isEmpty(temp)) {
			temp = "_self";
		}
		pageContext.setExtraAttribute("NAV_TARGET", temp);
		temp = _context.getAttribute("AIDPREFIX");
		if (CMyString.isEmpty(temp)) {
			temp = "pagenav_";
		}
		pageContext.setExtraAttribute("NAV_IDPRE", temp);
		temp = _context.getAttribute("SHOWPRENEXT");
		if (CMyString.isEmpty(temp)) {
			temp = "true";
		}
		pageContext.setExtraAttribute("NAV_SHOWPRENEXT", temp);
		temp = _context.getAttribute("SHOWHEADTAIL");
		if (CMyString.isEmpty(temp)) {
			temp = "false";
		}
		pageContext.setExtraAttribute("NAV_SHOWHT", temp);
		temp = _context.getAttribute("NAVPAGES");
		try {
			Integer.parseInt(temp);
		} catch (Exception ex) {
			temp = "5";
		}
		pageContext.setExtraAttribute("NAV_PAGES", temp);
	}

	/**
	 * 生成上一页、下一页形式的分页导航代码
	 */
	private static String makeNav(String fn, String fext, int index,
			boolean nextDisplayed) {
		StringBuffer buff = new StringBuffer();
		// Page 0 has no previous link. Page 1 links back to fn.fext and page 3 to fn_2.fext.
		if (index > 0) {
			StringBuffer url = new StringBuffer(128);
			url.append(fn);
			if (index > 1) {
				url.append('_').append(index - 1);
			}
			url.append(".").append(fext);
			buff.append("<a href=\"");
			buff.append(url);
			buff.append("\">&lt;&lt;上一页</a>");
			buff.append("&nbsp;&nbsp;");
			url.setLength(0);
		}
		if (nextDisplayed) {
			buff.append("<a href=\"");
			// The next link always targets fn_(index+1), so index 0 links to fn_1.fext.
			buff.append(fn).append('_').append(index + 1);
			buff.append('.').append(fext);
			buff.append("\">下一页&gt;&gt;</a>");
		}
		return buff.toString();
	}
}
