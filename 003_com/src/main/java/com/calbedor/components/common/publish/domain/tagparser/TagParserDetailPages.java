/*
 * Renders a detail-page navigation list for a document being published. findObjects splits the
 * host document's HTML content at TRS_PAGE_SEPARATOR elements and turns each page title into a
 * pseudo record carrying Title and _RECURL, which the list base class then iterates. findObjects
 * also stores the first page's file name in the page context under DETAIL_PAGENAME, and parse
 * reads it back after super.parse, so record building must run before the script is appended. When
 * jslinked is true, record links call a gotoPage script that parse appends to a single-page
 * output.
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

/**
 * 详细信息分页置标，需作用于文档的发布场景。属性jslinked控制是否使用JS跳转分页。
 */
public class TagParserDetailPages extends BaseTagParser4List {
	/**
	 * Key under which findObjects passes the first page's file name to parse through the page
	 * context's extra attributes.
	 */
	private static final String DETAIL_PAGENAME = "__DETAIL_PAGENAME__";

	/**
	 * Shared by all instances; built on the first getBeanInfo call and returned unchanged
	 * afterwards.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	protected TagItem m_tagItem;

	Logger m_logger = Logger.getLogger(TagParserDetailPages.class);

	private class TBI extends TagBeanInfo {
		public void checkSemantic(IPublishFolder pub, TagItem tag,
				StringBuffer _outMessage) {
		}
	};

	@Override
	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			TagBeanInfo tbi = new TBI();
			tbi.setName("TRS_DetailPages");
			tbi.setDesc("TRS_DetailPages");
			// 追加置标属性：是否使用js链接
			TagBeanAttrInfo attrInfo = new TagBeanAttrInfo();
			// Read in both parse and findObjects with a default of false, so omitting it keeps
			// plain file links.
			attrInfo.setName("jslinked");
			attrInfo.setDesc("是否使用JS跳转分页");
			attrInfo.setRequired(false);
			tbi.addAttrInfo(attrInfo);
			// 追加置标属性：是否显示绝对路径
			TagBeanAttrInfo urlIsAbsInfo = new TagBeanAttrInfo();
			urlIsAbsInfo.setName("URLISABS");
			urlIsAbsInfo.setDesc("是否显示绝对路径");
			urlIsAbsInfo.setType(TagBeanAttrInfo.Type.STRING);
			urlIsAbsInfo.setEnumValue(new String[]{"true","false"});
			// With false, links stay bare file names; true prefixes them with the directory part
			// of the first page's URL.
			urlIsAbsInfo.setDefaultValue("false");
			tbi.addAttrInfo(urlIsAbsInfo);
			s_TagBeanInfo = tbi;
		}
		return s_TagBeanInfo;
	}

	@Override
	public String[] parse(PublishTagContext context) throws WCMException {
		// The list base class renders the records first. The script is added only when jslinked is
		// on and exactly one page came back; otherwise the result passes through untouched, null
		// included.
		String [] pages = super.parse(context);
		//页面跳转部分
		boolean jslinked = context.getAttribute("jslinked", false);
		if(jslinked == false || pages == null || pages.length != 1){
			return pages;
		}
		// Set by findObjects while super.parse ran.
		String pageName = context.getPageContext().getExtraAttribute(
				DETAIL_PAGENAME);
		String jslinks = makeGotoPage(pageName);
		pages[0] += jslinks;
		return pages;
	}
	
	/**
	 * Builds a script whose gotoPage(i) does nothing for the current page index and otherwise
	 * navigates to the file of page i; the ${PAGE_INDEX} text is written literally by this method.
	 * For pageName "doc.html", page 0 maps to "doc.html" and page 3 to "doc_3.html", the same
	 * naming makeUrl uses. pageName must contain a dot, because the name is split at its last dot.
	 */
	private String makeGotoPage(String pageName) {
		StringBuffer sb = new StringBuffer(256);
		sb.append("<script>");
		sb.append("function gotoPage(_pageIndex){");
		sb.append("if(_pageIndex==${PAGE_INDEX}){");//就是当前的页号。
		sb.append("return false;");
		sb.append("}");

		sb.append("var sUrl=(_pageIndex==0)?'");
		sb.append(pageName);
		sb.append("':'");

		int p = pageName.lastIndexOf('.');
		sb.append(pageName.substring(0, p));
		sb.append("_'+_pageIndex+'");
		sb.append(pageName.substring(p));
		sb.append("';");
		sb.append("window.location.href=sUrl;");
		sb.append("return false;");
		sb.append("}");
		sb.append("</script>");
		return sb.toString();
	}

	@Override
	protected boolean isValidate(PublishTagContext wcmcontext)
			throws WCMException {
		return true;
	}

	@Override
	protected CMSBaseObjs findObjects(PublishTagContext tcontext)
			throws WCMException {
		// Only a Document host has page separators; any other host gets a warning and an empty
		// object list instead of an exception.
		CMSObj obj = findHost(tcontext);
		if (!(obj instanceof Document)) {
			// 置标使用的场景不对
			StringBuffer buffer = new StringBuffer(256);
			buffer
					.append(tcontext.getTagItem().getDescWithPos())
					.append(
							I18NMessage
									.get(
											WCMTagParserDocument.class,
											"TagParserDetailPages.label1",
											"置标使用的场景不对,"));
			tcontext.addWarning(buffer.toString());
			return new DefaultObjs(null);
		}
		Document doc = (Document) obj;
		String htmlContent = doc.getHtmlContent();
		String[] sTitles = this.separatePages(tcontext, htmlContent);
		// No separator means no titles, so a document that is not split yields an empty list.
		if (sTitles == null || sTitles.length == 0) {
			return new DefaultObjs(null);
		}
		IPublishContent pubContent = (IPublishContent) tcontext.getUpperHost();
		String pageUrl = tcontext.getPathCompass().getHttpUrl(pubContent, 0);
		int p = pageUrl.lastIndexOf('/');
		// 第一页的page-name
		String pageName = pageUrl.substring(p + 1);
		// 重置pageName到PageContext中，便于后续的js代换
		tcontext.getPageContext().setExtraAttribute(DETAIL_PAGENAME, pageName);
		boolean jslinked = tcontext.getAttribute("jslinked", false);		
		boolean urlIsAbs = tcontext.getAttribute("URLISABS",false);
		//path of dir, that contains the file, e.g. folder1/folder2/
		String absPath = pageUrl.substring(0, pageUrl.lastIndexOf('/')+1);
		//构建伪数据对象
		int from = 1000;
		// Ids start at 1000 and rise by one per page, so the third page (i=2) gets id 1002.
		DefaultObjs objs = new DefaultObjs(null, sTitles.length, 1);
		for (int i=0,size=sTitles.length;i<size;i++,from++) {
			DefaultObj dobj = new DefaultObj();
			// 标题
			dobj.setProperty("Title", sTitles[i], false);
			// makeUrl gives "doc.html" for i=0 and "doc_2.html" for i=2, or "javascript:return
			// gotoPage(2);" when jslinked is on.
			String usedPath = (String)makeUrl(pageName, i, jslinked);
			//判断是否显示绝对路径
			if(urlIsAbs){
				usedPath = absPath + usedPath;
			}
			// 修正RecUrl为实际页的url
			dobj.setProperty("_RECURL",usedPath , false);
			// 序列号（在CMSBaseObjs中的索引根据该属性值计算）
			dobj.setId(from);			
			dobj.setAddMode(false);
			objs.addElement(dobj);
		}
		return objs;
	}

	/**
	 * Page i lives in a file named by inserting "_i" before the last dot of the first page's name;
	 * page 0 keeps the name as it is. The value is a String returned as Object, so the caller
	 * casts it.
	 */
	private Object makeUrl(String pageName, int i, boolean jslinked) {
		if (jslinked)
			return "javascript:return gotoPage(" + i + ");";
		if (i == 0) {
			return pageName;
		}
		int p = pageName.lastIndexOf('.');
		return pageName.substring(0, p) + '_' + (i) + pageName.substring(p);
	}

	/**
	 * Returns one title per page. The first separator contributes the first page's title
	 * (firstPageTitle) and the following page's title (pageTitle); each later separator adds one
	 * more. Two separators thus give three titles, and empty content or no separator gives an
	 * empty array.
	 */
	public String[] separatePages(PublishTagContext wcmcontext,
			String htmlContent) {
		if (CMyString.isEmpty(htmlContent))
			return new String[0];
		boolean firstPageHasNew = true;// 是否发现第一个新标签
		HtmlElementFinder hef = new HtmlElementFinder(htmlContent);
		ArrayList al = new ArrayList();
		HtmlElement he = null;
		while ((he = hef.findNextElement("TRS_PAGE_SEPARATOR", true)) != null) {
			if (firstPageHasNew) {
				firstPageHasNew = false;
				// 取得第一页的title
				al.add(CMyString.showEmpty(he.getAttributeValue("firstPageTitle")));
			}
			// 取得下一页的title
			al.add(CMyString.showEmpty(he.getAttributeValue("pageTitle")));
		}
		String[] pageTitles = new String[al.size()];
		al.toArray(pageTitles);
		return pageTitles;
	}

	/**
	 * 取得上层宿主对象的实体，宿主不存在时抛出异常。
	 */
	protected CMSObj findHost(PublishTagContext tcontext) throws WCMException {
		// Throws WCMException code 234 when the tag context has no upper host, so findObjects
		// never gets a null host; the host's substance may still be of any type.
		IPublishElement host = tcontext.getUpperHost();
		if (host == null)
			throw new WCMException(
					234,
					"Upper host object required in tag context!");
		CMSObj obj = host.getSubstance();
		return obj;
	}

}
