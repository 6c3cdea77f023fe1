/*
 * Builds an XML table of contents for one e-book channel and returns it from parse as a single
 * string. parse finds the host Channel and loads its documents with DocStatus above zero, ordered
 * by PAGENUM, PAGEORDER and DocId. It walks them once, reading PIECE, CHARPTER, PAGENAME and
 * PAGESECT through getProperty. Each row either adds a node under the STRUCTURE root or attaches
 * one under a node found again through a name-keyed map. makeLink gives every node its link,
 * absolute or relative to the page being published. setTagItem must run before parse, because the
 * host lookup uses the stored tag item; clear releases it.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.publish.tagparser.WCMTagParserHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.html.HtmlUtil;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 电子书目录解析标签
 */
public class TagEBookDirParser implements ITagParser {

	/**
	 * Shared by all instances; getBeanInfo builds it on the first call and returns the same object
	 * on every later call.
	 */
	private static TagBeanInfo s_oTagBeanInfo;

	@Override
	public TagBeanInfo getBeanInfo() {
		if (s_oTagBeanInfo == null) {
			TagBeanInfo oTagBeanInfo = new TagBeanInfo();
			oTagBeanInfo.setName("TRS_BOOKDIR");
			oTagBeanInfo.setDesc("书目录索引置标解释");
			
			TagBeanAttrInfo oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("ID");
			oAttrInfo.setDesc("书的标识ID");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oAttrInfo.setDefaultValue("OWNER");
			oTagBeanInfo.addAttrInfo(oAttrInfo);
			
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("USEABSURL");
			oAttrInfo.setDesc("返回绝对路径链接");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oAttrInfo.setDefaultValue("false");
			oTagBeanInfo.addAttrInfo(oAttrInfo);
			
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("PAGEDIGITAL");
			oAttrInfo.setDesc("页面位数");
			oAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			oAttrInfo.setDefaultValue("3");
			oTagBeanInfo.addAttrInfo(oAttrInfo);
			
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("DATAFORMAT");
			oAttrInfo.setDesc("返回的数据格式");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oAttrInfo.setDefaultValue("xml");
			oTagBeanInfo.addAttrInfo(oAttrInfo);
			
			s_oTagBeanInfo = oTagBeanInfo;
		}
		return s_oTagBeanInfo;
	}

	/**
	 * Tag occurrence stored by setTagItem; parse passes it to findFolderHost to locate the host
	 * folder, so it must be set before parse runs.
	 */
	private TagItem m_oTagItem;

	@Override
	public void setTagItem(TagItem oTagItem) {
		m_oTagItem = oTagItem;
	}

	@Override
	public TemplateQuote[] analyzeQuotes(IPublishFolder upperHost) {
		return null;
	}

	@Override
	public String[] parse(PublishTagContext oContext) throws WCMException {
		// The result is cast to Channel, so the host folder must be a Channel or null; any other
		// folder type raises ClassCastException here.
		Channel oHostFolder = (Channel) WCMTagParserHelper.findFolderHost(m_oTagItem, oContext, true);
		if (oHostFolder == null) {
			throw new WCMException("置标使用场景有误,不是应用在一个有效的Folder上");
		}
		// USEABSURL defaults to false, so links are made relative to the current page unless the
		// tag asks for absolute URLs.
		boolean bUseAbsUrl = oContext.getAttribute("USEABSURL", false);
		// Wrapped once, so makeLink builds every document's content element against the same
		// folder.
		IPublishFolder oFolder = (IPublishFolder) PublishElementFactory.makeElementFrom(oHostFolder);
		// The single placeholder is bound to the channel id below.
		WCMFilter oFilter = new WCMFilter("WCMDOCUMENT", "DocChannel=? and DocStatus>0", "");
		// The tree depends on this order: strSect and strLastPageSect compare each row only with
		// the row before it, so rows of one section must be adjacent.
		oFilter.setOrder("PAGENUM asc,PAGEORDER asc,DocId asc");
		oFilter.setSelect("DocId,DocTitle,Piece,Charpter,PageName,PageSect,DocChannel,CrTime,DocStatus");
		oFilter.addSearchValues(0, oHostFolder.getId());

		Documents docs = new Documents(null);
		docs.open(oFilter);

		Element eleStruct = null; 	//PIECE结构
		Element eleCharpter = null; //CHARPTER结构
		Element eleItem = null;		//PAGESECT结构
		Element ele = null;
		Element eleAdd = null;
		// Keys are raw names or names joined together, e.g. PIECE "A" with CHARPTER "1" gives key
		// "A1"; pairs that join to the same text ("A"+"B1" and "AB"+"1") share one node.
		Map<String, Element> meleCtx = new HashMap<String, Element>(50);
		// Name of the latest SECTION or CHAPTER opened, carried from row to row; it is reset when
		// a new CHAPTER or a chapter-level PIECE starts.
		String strSect = "";
		// Last PAGESECT that opened a SECTION in the branch for rows without a PIECE; it is never
		// reset, so it carries across chapters.
		String strLastPageSect = "";
		String strPageSect = "";
		String strPiece = "";
		String strCharpter = "";
		String strPageName = "";
		String strTitle = "";
		Document doc=null;
		Element eleStructSpts = DocumentHelper.createElement("STRUCTURE");
		int count = docs.size();
		for (int i = 0; i < count; i++) {
			doc = (Document) docs.getAt(i);
			strPiece = getProperty(doc,"PIECE");
			strCharpter = getProperty(doc,"CHARPTER");
			strPageName = getProperty(doc,"PAGENAME");
			strPageSect = getProperty(doc,"PAGESECT");
			strTitle = doc.getTitle();
			String strId = String.valueOf(doc.getId());
			String strLink = makeLink(oFolder, doc, bUseAbsUrl, oContext);
			// Rows with a PIECE build PIECE > CHAPTER > SECTION > ITEM. Rows without one go to the
			// else branch, where CHARPTER is used as the top-level PIECE.
			if (!isEmpty(strPiece))//一级目录不为空
			{
				// A PIECE node takes its link and id from the first row that names it; later rows
				// with that PIECE only reuse the node.
				ele = meleCtx.get(strPiece);
				if (ele == null) {
					ele = eleStructSpts.addElement("PIECE");
					ele.addAttribute("name", strPiece);
					ele.addAttribute("link", strLink);
					ele.addAttribute("id", strId);
					meleCtx.put(strPiece, ele);
					eleStruct = ele;
				}
				else{
					eleStruct = ele;
				}
				
				if (!isEmpty(strCharpter)) {
					// The chapter key includes the piece name, so equal chapter names under
					// different pieces get separate nodes.
					ele = meleCtx.get(strPiece + strCharpter);
					if (ele == null) {
						ele = eleStruct.addElement("CHAPTER");
						ele.addAttribute("name", strCharpter);
						ele.addAttribute("link", strLink);
						ele.addAttribute("id", strId);
						meleCtx.put(strPiece + strCharpter, ele);
						eleCharpter = ele;
						// strSect holds the last section name, so a new SECTION is added when the
						// page name changes between rows or this chapter has no SECTION of that
						// name yet; a name that comes back after another name gets a second SECTION.
						strSect = "";
					}else{
						eleCharpter = ele;
					}
					if(!isEmpty(strPageName))
					{
						if (!strSect.equals(strPageName) || meleCtx.get(strPiece + strCharpter + strPageName) == null) {
							Element eleSection = eleCharpter.addElement("SECTION");
							eleSection.addAttribute("name", strPageName);
							eleSection.addAttribute("link", strLink);
							eleSection.addAttribute("id", strId);
							strSect = strPageName;
							meleCtx.put(strPiece + strCharpter + strPageName, eleSection);
						}
					
						// A PAGESECT adds an ITEM only when PAGENAME is also set. The lookup below
						// cannot miss, because the SECTION under this key was stored just above or
						// on an earlier row.
						if(!isEmpty(strPageSect)){
							Element eleItemy = meleCtx.get(strPiece + strCharpter + strPageName);
							eleItem = eleItemy.addElement("ITEM");
							
							if (isEmpty(strPageSect))
							   strPageSect = strTitle;
							eleItem.addAttribute("name", strPageSect);
							eleItem.addAttribute("link", strLink);
							eleItem.addAttribute("id", strId);
						}
					}
				}
				
				
			}
			else {
				// A row with neither PIECE nor CHARPTER becomes its own top-level PIECE, named by
				// its title. It is not put in the map and does not touch strSect.
				if (isEmpty(strCharpter)){
					eleStruct = eleStructSpts.addElement("PIECE");
					eleStruct.addAttribute("name", strTitle);
					eleStruct.addAttribute("link", strLink);
					eleStruct.addAttribute("id", strId);
				}else{
					// Here CHARPTER alone is the key, in the same map as PIECE names, so a
					// CHARPTER equal to an earlier PIECE name reuses that PIECE node.
					ele = meleCtx.get(strCharpter);
					if (ele == null) {
					    ele = eleStructSpts.addElement("PIECE");
					    eleStruct = ele;
					    ele.addAttribute("name", strCharpter);
					    ele.addAttribute("link", strLink);
					    ele.addAttribute("id", strId);
					    meleCtx.put(strCharpter, ele);
					    strSect = "";
					    // On the first row of a group, PAGENAME becomes a CHAPTER; this row's
					    // PAGESECT is not used.
					    if (!isEmpty(strPageName)) {
							eleAdd = eleStruct.addElement("CHAPTER");
							eleAdd.addAttribute("name", strPageName);
							eleAdd.addAttribute("link", strLink);
							eleAdd.addAttribute("id", strId);
							meleCtx.put(strPageName, eleAdd);
							strSect = strPageName;
						}
					}
					else{
						eleStruct = ele;
						// A PAGENAME that differs from the previous row's opens a new CHAPTER,
						// even if one of that name already exists. An empty PAGENAME after a
						// non-empty one gives a CHAPTER with an empty name.
						if(!(strSect.equals(strPageName))){
							eleAdd = eleStruct.addElement("CHAPTER");
							eleAdd.addAttribute("name", strPageName);
							eleAdd.addAttribute("link", strLink);
							eleAdd.addAttribute("id", strId);
							meleCtx.put(strPageName, eleAdd);
							strSect = strPageName;
						}
						else{
							// Same PAGENAME as the previous row: the CHAPTER stored under that
							// name is the parent. When nothing is stored under it, as with an
							// empty PAGENAME, the PIECE is used instead.
							Element eleAddx = meleCtx.get(strPageName);
							if (eleAddx == null)
								eleAddx = eleStruct;
							// A PAGESECT that differs from the last one opens a SECTION. An empty
							// PAGESECT is named by the title, and that title is what the next row
							// is compared with, so consecutive empty-PAGESECT rows each get their
							// own SECTION.
							if (!(strLastPageSect.equals(strPageSect))) {
								Element eleAddy = eleAddx.addElement("SECTION");
								if (isEmpty(strPageSect))
								   strPageSect = strTitle;
								eleAddy.addAttribute("name", strPageSect);
								eleAddy.addAttribute("link", strLink);
								eleAddy.addAttribute("id", strId);
								strLastPageSect = strPageSect;
							}
							else {
								// Reached when PAGESECT repeats, and it looks up that PAGESECT as
								// a key. Only ITEM elements stored on the next line use such keys,
								// so the first repeat finds nothing unless an earlier key happens
								// to match, and then the ITEM goes under the CHAPTER.
								Element eleSectionz= meleCtx.get(strPageSect);
								if (eleSectionz == null)
									eleSectionz = eleAddx;
								Element eleAddy = eleSectionz.addElement("ITEM");
								eleAddy.addAttribute("name", strTitle);
								eleAddy.addAttribute("link", strLink);
								eleAddy.addAttribute("id", strId);
								meleCtx.put(strPageSect, eleAddy);
							}
							
						}
					}
				}
			}
		}
		// The map only indexes the tree built in this call, so it is emptied before the XML is
		// serialised.
		meleCtx.clear();
		// Returns one string, e.g. <STRUCTURE><PIECE name="A" link="..." id="5"><CHAPTER
		// .../></PIECE></STRUCTURE>.
		return new String[] { eleStructSpts.asXML() };
	}
	
	/**
	 * 空的String
	 */
	private static boolean isEmpty(String str){
		// Whitespace-only counts as empty, so getProperty turns such values into "".
		return (str==null)||(str.trim().length()==0);
	}

	/**
	 * 生成对应文档的连接地址
	 */
	private static String makeLink(IPublishFolder oFolder, Document doc, boolean bUseAbsUrl, PublishTagContext oContext)
			throws WCMException {
		// The content element is created in the context of oFolder before its URL is requested.
		IPublishContent obj = PublishElementFactory.makeContentFrom(doc, oFolder);

		// Absolute HTTP URL from the path compass; when bUseAbsUrl is false it is rewritten
		// relative to the page being published.
		String url = oContext.getPathCompass().getHttpUrl(obj, 0);
		if (!bUseAbsUrl) {
			String strPageHttpPath = oContext.getPageHttpPath();
			url = HtmlUtil.calRelativePath(url, strPageHttpPath);
		}
		return url;
	}
	
	@Override
	public void clear() {
		// After this, parse cannot find its host until setTagItem is called again.
		if (m_oTagItem != null) {
			m_oTagItem.clear();
			m_oTagItem = null;
		}
	}

	/**
	 * Runs a similar tree walk for channel 834, using each document id as its link, and prints the
	 * XML. It differs from parse in several ways: PAGEORDER is left out of the order, chapter and
	 * section keys are not prefixed with the piece name, and a failed open is printed while the
	 * walk continues.
	 */
	public static void main(String[] args) {
		WCMFilter oFilter = new WCMFilter("WCMDOCUMENT", "DocChannel=? and DocStatus>0", "");
		oFilter.setOrder("PAGENUM asc,DocId asc");
		oFilter.setSelect("DocId,DocTitle,Piece,Charpter,PageName,PageSect,DocChannel,CrTime,DocStatus");
		oFilter.addSearchValues(0, 834);

		Documents docs = new Documents(null);
		try {
			docs.open(oFilter);
		} catch (WCMException e) {

			e.printStackTrace();
		}
		Element eleStruct = null; 	//PIECE结构
		Element eleCharpter = null; //CHARPTER结构
		Element eleItem = null;		//PAGESECT结构
		Element ele = null;
		Element eleAdd = null;
		Map<String, Element> meleCtx = new HashMap<String, Element>(50);
		String strSect = "";
		String strLastPageSect = "";
		String strPageSect = "";
		String strPiece = "";
		String strCharpter = "";
		String strPageName = "";
		String strTitle = "";
		Document doc=null;
		Element eleStructSpts = DocumentHelper.createElement("STRUCTURE");
		int count = docs.size();
		for (int i = 0; i < count; i++) {
			doc = (Document) docs.getAt(i);
			strPiece = getProperty(doc,"PIECE");
			strCharpter = getProperty(doc,"CHARPTER");
			strPageName = getProperty(doc,"PAGENAME");
			strPageSect = getProperty(doc,"PAGESECT");
			strTitle = doc.getTitle();
			String strId = String.valueOf(doc.getId());
			String strLink = strId;
			if (!isEmpty(strPiece))//一级目录不为空
			{
				ele = meleCtx.get(strPiece);
				if (ele == null) {
					ele = eleStructSpts.addElement("PIECE");
					ele.addAttribute("name", strPiece);
					ele.addAttribute("link", strLink);
					ele.addAttribute("id", strId);
					meleCtx.put(strPiece, ele);
					eleStruct = ele;
				}
				else{
					eleStruct = ele;
				}
				
					ele = meleCtx.get(strCharpter);
					if (ele == null) {
						ele = eleStruct.addElement("CHAPTER");
						ele.addAttribute("name", strCharpter);
						ele.addAttribute("link", strLink);
						ele.addAttribute("id", strId);
						meleCtx.put(strCharpter, ele);
						eleCharpter = ele;
					}else{
						eleCharpter = ele;
					}
					if(!isEmpty(strPageName))
					{
						Element eleSection = null;
							  if(!(strSect.equals(strPageName))){
						    	 	eleSection = eleCharpter.addElement("SECTION");
						    	  eleSection.addAttribute("name", strPageName);
						    	  eleSection.addAttribute("link", strLink);
						    	  eleSection.addAttribute("id", strId);
						    	  strSect = strPageName;
						    	  meleCtx.put(strPageName, eleSection);
						      }
							if(!isEmpty(strPageSect)){

							    Element eleItemy = meleCtx.get(strPageName);

								eleItem = eleItemy.addElement("ITEM");
								  if (isEmpty(strPageSect))
								    strPageSect = strTitle;
								eleItem.addAttribute("name", strPageSect);
								eleItem.addAttribute("link", strLink);
								eleItem.addAttribute("id", strId);
							}
					}
			}
			else {
				if (isEmpty(strCharpter)){
					eleStruct = eleStructSpts.addElement("PIECE");
					eleStruct.addAttribute("name", strTitle);
					eleStruct.addAttribute("link", strLink);
					eleStruct.addAttribute("id", strId);
				}
				else{
					ele = meleCtx.get(strCharpter);
					if (ele == null) {
					    ele = eleStructSpts.addElement("PIECE");
					    eleStruct = ele;
					    ele.addAttribute("name", strCharpter);
					    ele.addAttribute("link", strLink);
					    ele.addAttribute("id", strId);
					    meleCtx.put(strCharpter, ele);
					    if (!isEmpty(strPageName)) {
							eleAdd = eleStruct.addElement("CHAPTER");
							eleAdd.addAttribute("name", strPageName);
							eleAdd.addAttribute("link", strLink);
							eleAdd.addAttribute("id", strId);
							meleCtx.put(strPageName, eleAdd);
							strSect = strPageName;
						}
					}
					else{
						eleStruct = ele;
						if(!(strSect.equals(strPageName))){
							eleAdd = eleStruct.addElement("CHAPTER");
							eleAdd.addAttribute("name", strPageName);
							eleAdd.addAttribute("link", strLink);
							eleAdd.addAttribute("id", strId);
							meleCtx.put(strPageName, eleAdd);
							strSect = strPageName;
						}
						else{
							Element eleAddx = meleCtx.get(strPageName);
							if (!(strLastPageSect.equals(strPageSect))) {
								Element eleAddy = eleAddx.addElement("SECTION");
								if (isEmpty(strPageSect))
								   strPageSect = strTitle;
								eleAddy.addAttribute("name", strPageSect);
								eleAddy.addAttribute("link", strLink);
								eleAddy.addAttribute("id", strId);
								strLastPageSect = strPageSect;
							}
							else {
								Element eleSectionz= meleCtx.get(strPageSect);
								Element eleAddy = eleSectionz.addElement("ITEM");
								eleAddy.addAttribute("name", strTitle);
								eleAddy.addAttribute("link", strLink);
								eleAddy.addAttribute("id", strId);
								meleCtx.put(strPageSect, eleAddy);
							}
							
						}
					}
				}
			}
		}
		meleCtx.clear();
		System.out.println(eleStructSpts.asXML());
	}
	/**
	 * 获取属性
	 */
	private static String getProperty(Document doc,String atrname){
		// A missing or blank property comes back as "", so callers can compare with equals without
		// null checks.
		String str = doc.getPropertyAsString(atrname);
		return  isEmpty(str)?"":str;
	}
}
