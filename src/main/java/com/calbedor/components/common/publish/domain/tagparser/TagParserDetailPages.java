/*
 * Splits a document's HTML body into pages at TRS_PAGE_SEPARATOR elements and exposes each page as
 * a list item for TRS_DetailPages. findObjects reads the page titles and derives the current file
 * name from the upper host's URL. It stores that name in the page context under DETAIL_PAGENAME
 * and builds one DefaultObj per page with Title and _RECURL properties. Page links are static file
 * names such as doc.html and doc_1.html. When jslinked is set, they are calls to a gotoPage script
 * function instead, and parse appends that script, built from the stored page name, to a
 * single-value result.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.DefaultObj;
import com.calbedor.cms.content.DefaultObjs;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.publish.tagparser.WCMTagParserDocument;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlElement;
import com.calbedor.infra.util.html.HtmlElementFinder;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class TagParserDetailPages extends BaseTagParser4List {
	Logger m_logger = Logger.getLogger(TagParserDetailPages.class);
	private static TagBeanInfo s_TagBeanInfo = null;
	protected TagItem m_tagItem;
	/**
	 * Page-context key under which findObjects leaves the current page's file name for parse to
	 * read.
	 */
	private static final String DETAIL_PAGENAME = "__DETAIL_PAGENAME__";

	/**
	 * Bean info whose checkSemantic does nothing, so this tag reports no semantic errors.
	 */
	private class TBI extends TagBeanInfo {
		public void checkSemantic(IPublishFolder folder, TagItem tagItem,
				StringBuffer errorsToBuf) {
		}
	}

	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			TagBeanInfo info = new TBI();
			info.setName("TRS_DetailPages");
			info.setDesc("TRS_DetailPages");

			TagBeanAttrInfo tai = new TagBeanAttrInfo();
			tai.setName("jslinked");
			tai.setDesc("是否使用JS跳转分页");
			tai.setRequired(false);
			info.addAttrInfo(tai);

			s_TagBeanInfo = info;
		}
		return s_TagBeanInfo;
	}

	public String[] parse(PublishTagContext context) throws WCMException {
		String[] vals = super.parse(context);
		// The script is appended only when the base result is exactly one string, and it needs
		// DETAIL_PAGENAME to be set in this page context.
		if (context.getAttribute("jslinked", false)) {
			if (vals != null && vals.length == 1) {
				String pageName = context.getPageContext()
						.getExtraAttribute(DETAIL_PAGENAME);
				vals[0] = vals[0] + makeGotoPage(pageName);
			}
		}
		return vals;
	}

	/**
	 * Emits a script whose gotoPage(n) does nothing for the current page and otherwise navigates
	 * to the URLs makeUrl builds: for "doc.html", index 0 goes to "doc.html" and index 2 to
	 * "doc_2.html". ${PAGE_INDEX} is written as literal text. The page name must contain a '.',
	 * since lastIndexOf otherwise returns -1 and substring throws.
	 */
	private String makeGotoPage(String pageName) {
		StringBuffer buf = new StringBuffer(256);
		buf.append("<script>");
		buf.append("function gotoPage(_pageIndex){");
		buf.append("if(_pageIndex==${PAGE_INDEX}){return false;}");
		buf.append("var sUrl=(_pageIndex==0)?'");
		buf.append(pageName);
		buf.append("':'");
		int point = pageName.lastIndexOf('.');
		String name = pageName.substring(0, point);
		String ext = pageName.substring(point);
		buf.append(name);
		buf.append("_'+_pageIndex+'");
		buf.append(ext);
		buf.append("';");
		buf.append("window.location.href=sUrl;return false;");
		buf.append("}");
		buf.append("</script>");
		return buf.toString();
	}

	protected CMSBaseObjs findObjects(PublishTagContext context)
			throws WCMException {
		CMSObj host = findHost(context);
		// Only a Document host has HTML content to split; any other host adds a warning and yields
		// an empty list.
		if (!(host instanceof Document)) {
			StringBuffer buf = new StringBuffer(256);
			buf.append(context.getTagItem().getDescWithPos())
					.append(I18NMessage
							.get(WCMTagParserDocument.class,
									"TagParserDetailPages.label1", "置标使用的场景不对,"));
			context.addWarning(buf.toString());
			return new DefaultObjs(null);
		}

		Document doc = (Document) host;
		String[] titles = separatePages(context, doc.getHtmlContent());
		// A document with no separator gives an empty title array and so no page entries.
		if (titles == null || titles.length == 0)
			return new DefaultObjs(null);

		IPublishContent up = (IPublishContent) context.getUpperHost();
		// The page name is the last path segment of the upper host's URL; for example,
		// ".../a/doc.html" gives "doc.html".
		String sThisUrl = context.getPathCompass().getHttpUrl(up, 0);
		int index = sThisUrl.lastIndexOf('/');
		String pageName = sThisUrl.substring(index + 1);
		context.getPageContext().setExtraAttribute(DETAIL_PAGENAME, pageName);

		boolean bjsLinked = context.getAttribute("jslinked", false);
		DefaultObjs ret = new DefaultObjs(null, titles.length, 1);
		DefaultObj dft;
		for (int i = 0, size = titles.length; i < size; i++) {
			dft = new DefaultObj();
			dft.setProperty("Title", titles[i], false);
			dft.setProperty("_RECURL", makeUrl(pageName, i, bjsLinked), false);
			// Ids count from 1000 in page order, so the third page gets id 1002.
			dft.setId(1000 + i);
			dft.setAddMode(false);
			ret.addElement(dft);
		}
		return ret;
	}

	/**
	 * Index 0 keeps the plain name, and later pages insert "_" and the index before the extension:
	 * "doc.html" with i=3 gives "doc_3.html". With jslinked the URL is
	 * "javascript:void(gotoPage(3));". The page name must contain a '.' here as well.
	 */
	private Object makeUrl(String pageName, int i, boolean javascriptLinked) {
		if (javascriptLinked) {
			return "javascript:void(gotoPage(" + i + "));";
		}
		if (i == 0) {
			return pageName;
		}
		int point = pageName.lastIndexOf('.');
		String name = pageName.substring(0, point);
		String ext = pageName.substring(point);
		return name + '_' + i + ext;
	}

	/**
	 * 分页
	 * 
	 * @param context
	 * @param content
	 * @return 分页标题
	 */
	public String[] separatePages(PublishTagContext context, String content) {
		if (CMyString.isEmpty(content)) {
			return new String[0];
		}
		ArrayList list = new ArrayList();
		HtmlElementFinder htmlElementFinder = new HtmlElementFinder(content);
		HtmlElement pb = null;
		boolean isFirstPage = true;
		while ((pb = htmlElementFinder.findNextElement(
				"TRS_PAGE_SEPARATOR", true)) != null) {
			// The first separator contributes two titles: its firstPageTitle for the text before
			// it and its pageTitle for the text after. So n separators give n+1 titles; separators
			// (firstPageTitle "A", pageTitle "B") and (pageTitle "C") give ["A","B","C"].
			if (isFirstPage) {
				isFirstPage = false;
				list.add(CMyString.showEmpty(pb.getAttributeValue("firstPageTitle")));
			}
			list.add(CMyString.showEmpty(pb.getAttributeValue("pageTitle")));
		}
		String[] ret = new String[list.size()];
		list.toArray(ret);
		return ret;
	}

	@Override
	protected boolean isValidate(PublishTagContext context)
			throws WCMException {
		// Validation passes for every context.
		return true;
	}

	protected CMSObj findHost(PublishTagContext context) throws WCMException {
		// The host is the substance of the upper host element, and without an upper host the tag
		// fails with error 234.
		IPublishElement upElem = context.getUpperHost();
		if (upElem == null)
			throw new WCMException(234,
					"Upper host object required in tag context!");
		CMSObj ret = upElem.getSubstance();
		return ret;
	}

}
