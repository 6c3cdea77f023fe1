/*
 * Splits a content document's text field into WML pages, either at a manual separator or by a
 * weighted character budget, and closes each page with previous/next links or a placeholder. parse
 * checks the page element and reads the field, then parseText builds the page list and pads it
 * with navigation-only pages up to an image count read from the page context. makeNav derives link
 * file names from the page index. setNavVar runs only in numeric-navigation mode and copies
 * navigation settings into the page context to go with the placeholder.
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

	/**
	 * Default manual separator; split treats it as a regular expression.
	 */
	private static final String DEF_SEP = "--sep--";
	/**
	 * Default weight budget per page when PAGENUM is not given.
	 */
	private static final int DEF_PAGINGNUM = 900;
	/**
	 * Appended instead of links when NAVBYNUM is "true".
	 */
	private static final String NAV_VAR = "${OUTLINE_NAV}";

	/**
	 * Descriptor cache shared by all instances, filled on the first getBeanInfo call.
	 */
	private static TagBeanInfo s_TagBeanInfo;

	public TemplateQuote[] analyzeQuotes(IPublishFolder pubFolder)
			throws WCMException {
		return null;
	}

	public TagBeanInfo getBeanInfo() {
		// Built once; later calls return the same descriptor object.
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

	public void clear() {
	}

	public void setTagItem(TagItem item) {
	}

	public String[] parse(PublishTagContext context) throws WCMException {
		IPublishElement source = context.getPageElement();
		// Throws IllegalArgumentException rather than WCMException, so any page whose element is
		// not a content document fails at once.
		if (!(source instanceof IPublishContent)) {
			throw new IllegalArgumentException("只能用在细览上.");
		}

		String fld = context.getAttribute("FIELD");
		if (fld == null)
			fld = "DOCCONTENT";

		String body = getContent(source.getSubstance(), fld);
		// A missing field yields null instead of an empty page array.
		if (body == null) {
			return null;
		}

		return parseText(context, body,
				PublishPathCompass.makeDetailPageFileName((IPublishContent) source),
				context.getPageContext().getTemplate().getOutputFileExt());
	}

	/**
	 * Overridable hook, so a subclass can read the body from the source object another way.
	 */
	protected String getContent(CMSObj srcObj, String fld) {
		return srcObj.getPropertyAsString(fld);
	}

	private String[] parseText(PublishTagContext context, String body, String baseName,
			String outputFileExt) throws WCMException {

		List pages = new ArrayList(5);
		StringBuffer buff = new StringBuffer(1024);
		int pageNumber = 0;

		int maxPageNumber_i = 0;
		try {
			// Image count minus one is the highest page index that must exist; a missing or
			// non-numeric value leaves 0, which turns padding off.
			maxPageNumber_i = Integer.parseInt(context.getPageContext().getExtraAttribute("PAGVAR_WMLIMGCOUNT")) - 1;
		} catch (Exception e) {
		}

		boolean isNavByNum = "true".equals(context.getAttribute("NAVBYNUM"));

		String manualSep = context.getAttribute("MANUALSEP");
		if (manualSep == null)
			manualSep = DEF_SEP;

		String[] pieces = body.split(manualSep);
		String navBegin = context.getAttribute("NAVBEGIN");
		if (navBegin == null)
			navBegin = "";
		String navEnd = context.getAttribute("NAVEND");
		if (navEnd == null)
			navEnd = "";

		// A body without the separator yields one piece and falls through to weighted paging.
		if (pieces.length > 1) {
			int cnt = pieces.length;
			for (int i = 0; i < cnt; i++) {
				buff.append(TagParseHelper.formatTextIfNeeded(context, pieces[i]));

				buff.append(navBegin);
				if (isNavByNum)
					buff.append(NAV_VAR);
				else {
					// Every piece but the last links forward; the last one does too when image
					// pages will follow it.
					buff.append(makeNav(baseName, outputFileExt, pageNumber, (i < (cnt-1)) || (maxPageNumber_i > pageNumber) ));
				}
				buff.append(navEnd);

				pages.add(buff.toString());
				buff.setLength(0);

				pageNumber++;
			}
			// Leaves pageNumber at the last page's index, the same meaning the weighted branch
			// gives it, so the padding count below is right.
			pageNumber = cnt - 1;
		}

		else {
			int eachPageNum = context.getAttribute("PAGENUM", DEF_PAGINGNUM);
			int end = 0;

			int weight1 = 1;
			int weight3 = 3;
			int weight = 0;


			String tmpTxt = null;

			final char[] chars = body.toCharArray();
			for (char oneChar : chars) {
				// ASCII characters count as 1, all others as 3
				int charWeight = oneChar <= 0x7F ? weight1 : weight3;
				weight += charWeight;

				// With a budget of 900 and only non-ASCII text, the 301st character brings the
				// weight to 903, so the first 300 characters are flushed as a page.
				if (weight > eachPageNum) {
					tmpTxt = buff.toString();
					tmpTxt = TagParseHelper.formatTextIfNeeded(context, tmpTxt);

					buff.setLength(0);
					buff.append(tmpTxt);

					buff.append(navBegin);
					if (isNavByNum)
						buff.append(NAV_VAR);
					else {
						buff.append(makeNav(baseName, outputFileExt, pageNumber, true));
					}
					buff.append(navEnd);

					pages.add(buff.toString());
					buff.setLength(0);

					pageNumber++;
					// The new page starts with this character's weight, because the character is
					// appended just below into the emptied buffer.
					weight = charWeight;
				}
				buff.append(oneChar);
			}

			// Only an empty body leaves nothing here; otherwise the remainder becomes the last
			// page.
			if (buff.length() > 0) {
				tmpTxt = buff.toString();
				tmpTxt = TagParseHelper.formatTextIfNeeded(context, tmpTxt);

				buff.setLength(0);
				buff.append(tmpTxt);

				// A lone page with no image pages after it gets no navigation block.
				if (pageNumber > 0 || (maxPageNumber_i > pageNumber)) {
					buff.append(navBegin);
					if (isNavByNum)
						buff.append(NAV_VAR);
					else {
						buff.append(makeNav(baseName, outputFileExt, pageNumber, maxPageNumber_i > pageNumber));
					}
					buff.append(navEnd);
				}
				pages.add(buff.toString());
				buff.setLength(0);
			}
			buff.setLength(0);
		}

		// pad with navigation-only pages up to the image page count
		maxPageNumber_i = maxPageNumber_i - pageNumber;
		while (--maxPageNumber_i >= 0) {
			buff.append(navBegin);
			if (isNavByNum) {
				buff.append(NAV_VAR);
				++pageNumber;
			}
			else {
				++pageNumber;
				// pages.size() is the index the new page will take, so links keep counting on from
				// the text pages.
				buff.append(makeNav(baseName, outputFileExt, pages.size(), maxPageNumber_i > 0));
			}
			buff.append(navEnd);
			pages.add(buff.toString());
			buff.setLength(0);
		}

		if (isNavByNum) setNavVar(context);
		return (String[]) pages.toArray(new String[pages.size()]);
	}
	
	private void setNavVar(PublishTagContext context) {
		PublishPageContext ctx = context.getPageContext();
		String target = context.getAttribute("TARGET");
		if (CMyString.isEmpty(target))
			target = "_self";
		ctx.setExtraAttribute("NAV_TARGET", target);

		String idpre = context.getAttribute("AIDPREFIX");
		if (CMyString.isEmpty(idpre))
			idpre = "pagenav_";
		ctx.setExtraAttribute("NAV_IDPRE", idpre);

		String showNex = context.getAttribute("SHOWPRENEXT") ;
		if (CMyString.isEmpty(showNex))
			showNex = "true";
		ctx.setExtraAttribute("NAV_SHOWPRENEXT", showNex);

		String showHT = context.getAttribute("SHOWHEADTAIL");
		if (CMyString.isEmpty(showHT))
			showHT = "false";
		ctx.setExtraAttribute("NAV_SHOWHT", showHT);

		// Any value that does not parse as an integer, null included, is replaced by "5".
		String pages = context.getAttribute("NAVPAGES");
		try {
			Integer.parseInt(pages);
		} catch (Exception e) {
			pages = "5";
		}
		ctx.setExtraAttribute("NAV_PAGES", pages);

	}

	/**
	 * Page 0 is baseName.ext and page n is baseName_n.ext, so for idx 2 the previous link is
	 * baseName_1.ext and the next link is baseName_3.ext.
	 */
	private static String makeNav(String baseName, String fileExt, int idx,
			boolean afterExist) {
		StringBuffer buff = new StringBuffer();
		if (idx > 0) {
			StringBuffer name = new StringBuffer(128);
			name.append(baseName);
			if (idx > 1)
				name.append('_').append(idx - 1);
			name.append(".").append(fileExt);

			buff.append("<a href=\"");
			buff.append(name);
			buff.append("\">&lt;&lt;上一页</a>");
			buff.append("&nbsp;&nbsp;");
			name.setLength(0);
		}

		// The next link always points to idx + 1; the caller decides whether that page exists.
		if (afterExist) {
			buff.append("<a href=\"");
			buff.append(baseName);
			buff.append('_');
			buff.append(idx + 1);
			buff.append('.');
			buff.append(fileExt);
			buff.append("\">下一页&gt;&gt;</a>");
		}

		return buff.toString();
	}

}
