/*
 * Renders a region tag as HTML, either as a single region field value or as rows built from the
 * region's cells. parse finds the host channel or site, looks up the region by name or by host id
 * and index, and loads its cells. analyerCellItem splits the tag's children into text before the
 * TRS_CELL child, the cell template itself, and text after it. For each qualifying cell,
 * parseRowContent consumes every adjacent cell with the same row index and wraps them in that
 * before and after text. setTagItem must be called before parse, and the document select list is
 * cached on the tag item under the extra attribute SELECT.
 */
package com.calbedor.components.wcm.publish.region;

import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfoHelper;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.publish.tagparser.WCMAppendixGenerator;
import com.calbedor.components.wcm.publish.tagparser.WCMTagParserHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class WCMTagParserRegion implements ITagParser {
	/**
	 * The tag being parsed; parse, analyerCellItem() and getDocumentSelectFields all read it.
	 */
	private TagItem m_tagItem = null;

	/**
	 * Text children seen before the TRS_CELL child; written at the start of each row after
	 * REGION_ROWNO is substituted.
	 */
	private StringBuffer m_sbBeforeOfRow = new StringBuffer();

	/**
	 * Text children seen after the TRS_CELL child; closes each row the same way.
	 */
	private StringBuffer m_sbEndOfRow = new StringBuffer();

	/**
	 * The last TRS_CELL child found; its children are the per-document template. While it stays
	 * null, parse outputs one region field instead of rows.
	 */
	private TagItem m_currCellItem = null;

	public WCMTagParserRegion() {
	}

	/*
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#analyzeQuotes(com.calbedor.components.common.publish.persistent.element.IPublishFolder)
	 */
	public TemplateQuote[] analyzeQuotes(IPublishFolder _o_root) throws WCMException {
		return null;
	}

	/**
	 * Built on the first getBeanInfo call and then shared by every instance.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			TagBeanAttrInfo tbai = null;
			// TBI is an inner class, so its checkSemantic fills the cell buffers of the parser
			// instance that created it.
			TagBeanInfo tbi = new TBI();
			tbi.setName("TRS_REGION");
			tbi.setDesc("栏目导读解析器");
			tbi.setType(TagBeanInfo.BodyType.IGNORE);

			// 当前所在列表对象类型
			tbai = new TagBeanAttrInfo();
			tbai.setName("ID");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("OWNER");
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("CHILDINDEX");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbai.setDefaultValue("-1");
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("ROWNUM");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbai.setDefaultValue("0");
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			// parse reads this attribute through getAttribute("Index", 0) as an int.
			tbai.setName("INDEX");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("0");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("NAME");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("FIELD");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("PREFIX");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("");
			tbi.addAttrInfo(tbai);

			s_TagBeanInfo = tbi;
		}

		return s_TagBeanInfo;
	}

	public String[] parse(PublishTagContext _context) throws WCMException {
		// The host decides which lookup is used: a Channel or WebSite host gives a region, and any
		// other host leaves regionInfo null.
		BaseChannel currHostObj = WCMTagParserHelper.findFolderHost(m_tagItem, _context, false);
		int nRegionIndex = _context.getAttribute("Index", 0);
		String sRegionName = _context.getAttribute("name");
		int nHostId = currHostObj.getId();
		RegionInfo regionInfo = null;
		// A name made only of spaces counts as no name, so the lookup falls back to host id plus
		// index.
		boolean bHasName = sRegionName != null && !"".equals(sRegionName.trim());
		if (currHostObj instanceof Channel) {
			regionInfo = bHasName ? RegionInfo.findByName(sRegionName) : RegionInfo.findByChannelId(nHostId, nRegionIndex);
		} else if (currHostObj instanceof WebSite) {
			regionInfo = bHasName ? RegionInfo.findByName(sRegionName) : RegionInfo.findBySiteId(nHostId, nRegionIndex);
		}

		if (regionInfo == null)
			return null;
		
		CellInfos cellInfos = CellInfos.findCellInfos(regionInfo, null);
		if (cellInfos.isEmpty())
			return null;

		// 得到其中的新闻行对象，如果有可发布的文档，则返回标签内容
		analyerCellItem();
		if (m_currCellItem == null) {
			String sFieldName = _context.getAttribute("field");
			if (CMyString.isEmpty(sFieldName))
				return null;
			// Field mode: with no TRS_CELL child, FIELD names one region property to output.
			String sFieldValue = regionInfo.getPropertyAsString(sFieldName);
			// Example: prefix "hot" and value "14" give ".hot{font-size:14px;}".
			if ("RegionFontSize".equalsIgnoreCase(sFieldName)) {
				String sPrefix = CMyString.showNull(_context.getAttribute("prefix"));
				return new String[] { "." + sPrefix + "{font-size:" + sFieldValue + "px;}" };
			}
			return new String[] { sFieldValue };
		} else {

			boolean bFind = false;
			// Initial capacity assumes about 100 characters of output per cell.
			StringBuffer sbResult = new StringBuffer(cellInfos.size() * 100);
			for (int nSize = cellInfos.size(), i = 0; i < nSize; i++) {
				CellInfo cellInfo = (CellInfo) cellInfos.getAt(i);
				if (cellInfo == null)
					continue;
			    // A title counts as a link type only when it actually contains an anchor element.
			    boolean bLinkType=!CMyString.isEmpty(cellInfo.getDocTitle()) && Pattern.compile("<a(.*)</a>",Pattern.CASE_INSENSITIVE).matcher(cellInfo.getDocTitle().toLowerCase()).find();
				// A cell qualifies with a positive document id, a positive channel id, or an
				// anchor in its title, and then only if the document or channel exists or the
				// title is a link.
				if ((cellInfo.getDocId() > 0 || cellInfo.getChnlId() > 0 || bLinkType)) {
					Document document = Document.findById(cellInfo.getDocId(),"DocId");
					Channel channel = Channel.findById( cellInfo.getChnlId());
					if (document != null || channel != null ||  bLinkType) {
						bFind = true;
						// parseRowContent returns the index of the row's last cell, so the loop's
						// i++ lands on the next row. Example: cells 0 to 2 in row 1 and cell 3 in
						// row 2 give a return of 2, and the loop continues at 3.
						i = parseRowContent(cellInfos, i, _context, sbResult);
					}
				}
			}
			// No qualifying cell means no output at all, not empty row wrappers.
			if (!bFind)
				return null;

			return new String[] { sbResult.toString() };
		}

	}

	private int parseRowContent(CellInfos cellInfos, final int nStartIndex, PublishTagContext _oContext, StringBuffer _sbResult)
			throws WCMException {
		// Cells of one row must be adjacent in cellInfos, because the loop stops at the first cell
		// whose row index differs from this start cell's.
		CellInfo oStartCellInfo =(CellInfo) cellInfos.getAt(nStartIndex);
		int nCurrRowIndex = oStartCellInfo.getRowIndex();

		StringBuffer sbRowContent = new StringBuffer();
		HashMap map = new HashMap();
		// Makes REGION_ROWNO available to the row prefix and suffix text.
		map.put("REGION_ROWNO", String.valueOf(nCurrRowIndex));
		String sBeforeOfRow = CMyString.parsePageVariables(m_sbBeforeOfRow.toString(), map);

		sbRowContent.append(sBeforeOfRow);

		int nCurrIndex = nStartIndex;
		for (int nSize = cellInfos.size(); nCurrIndex < nSize; nCurrIndex++) {
			CellInfo cellInfo =(CellInfo) cellInfos.getAt(nCurrIndex);
			if (nCurrRowIndex != cellInfo.getRowIndex()) {
				break;
			}
			String sNewDocTitle = cellInfo.getDocTitle();
			// A cell with an empty title is skipped, even when it points to a document.
			if (CMyString.isEmpty(sNewDocTitle)) {
				continue;
			}
			// Loads only the columns listed by getDocumentSelectFields.
			Document document = Document.findById(cellInfo.getDocId(),getDocumentSelectFields(_oContext));
		    Channel channel = Channel.findById( cellInfo.getChnlId());
			if(document == null && channel ==null ){
	    		// When neither document nor channel exists, only a title containing an anchor
	    		// element is appended as raw text.
	    		if(Pattern.compile("<a(.*)</a>",Pattern.CASE_INSENSITIVE).matcher(sNewDocTitle.toLowerCase()).find()){
	    				sbRowContent.append(sNewDocTitle);
	    		}
			}else if(document != null){
				// 只处理已发布状态的文档
				if (document.getStatusId() != 10) {
					continue;
				}

				// 发现了可发布的内容
				IPublishContent content = PublishElementFactory.makeContentFrom(document,null);
				//附件如果存在则添加超链接
				int nAppendixId = cellInfo.getAppendixId();
				if(nAppendixId > 0 && Pattern.compile("<a(.*)</a>",Pattern.CASE_INSENSITIVE).matcher(sNewDocTitle.toLowerCase()).groupCount()>0){
					// If the appendix record is missing, this cell adds nothing to the row.
					Appendix cuApp = Appendix.findById(nAppendixId);
					if(cuApp!=null){
						IPublishElement contentEl = PublishElementFactory.makeElementFrom (document );
						
						PublishPathCompass compass=new PublishPathCompass();
						// The document page URL is made relative to the current page, and the
						// appendix file name is then added to it.
						String sUrl = compass.getAbsoluteHttpPath(contentEl);
						sUrl = HtmlUtil.calRelativePath(sUrl, _oContext.getPageHttpPath());
						WCMAppendixGenerator.generateAppendix(cuApp, content, _oContext, 0);
						// The whole title is lowercased and its anchor tags are stripped. Example:
						// "<A href=x>News</A>" becomes "news", which is then wrapped in a new
						// unquoted href.
						sNewDocTitle=sNewDocTitle.toLowerCase().replaceAll("<a[^>]*>(.*)", "$1").replaceAll("</a>", "");
						sNewDocTitle = "<a href="+sUrl+cuApp.getFile()+">"+sNewDocTitle+"</a>";
						sbRowContent.append(sNewDocTitle);
					}
				}else{
					if (!CMyString.isEmpty(sNewDocTitle) && document != null) {
						int nRecId = cellInfo.getRecId();
						ChnlDoc chnlDoc = ChnlDoc.findById(nRecId);
						// A cell whose record id no longer exists has no host channel and is
						// skipped.
						Channel hostChannel = chnlDoc == null ? null : chnlDoc.getChannel();
						if (hostChannel == null)
							continue;
						IPublishFolder folder = (IPublishFolder) PublishElementFactory
								.makeElementFrom(hostChannel);
						// Sets the content's folder to the channel of the cell's ChnlDoc record,
						// so validation and item parsing see that channel.
						content.setFolder(folder);
						// Preview output skips the publish validation.
						if (!_oContext.isPreview() && !PublishServer.isValidateElement(content))
							continue;

						// Overrides DOCTITLE with the cell's title, so child tags that read
						// DOCTITLE render the cell's text.
						document.getProperties().put("DOCTITLE", sNewDocTitle);
					}
					PublishTagContext tagContext = new PublishTagContext(_oContext, m_currCellItem,
							content);
					// Renders the TRS_CELL children against this document; only the first result
					// element is appended.
					String[] pItemResult = TagParseHelper.parseItems(m_currCellItem.getChildren(),
							tagContext);
					if (pItemResult != null)
						sbRowContent.append(pItemResult[0]);
				}
			}else if(channel !=null){
				// Reached only when the document is null and the channel exists.
				IPublishElement content = PublishElementFactory.makeElementFrom (channel );
				IPublishFolder folder = content.getFolder();
				// A link is written only when the channel's folder reports canDoOutlinePageTask.
				if(folder.canDoOutlinePageTask()){
					PublishPathCompass compass=new PublishPathCompass();
					String sUrl = compass.getAbsoluteHttpPath(content);
					sUrl = HtmlUtil.calRelativePath(sUrl, _oContext.getPageHttpPath());
					if(!CMyString.isEmpty(sNewDocTitle)){
						sNewDocTitle = "<a href="+sUrl+">"+sNewDocTitle+"</a>";
		    	 		sbRowContent.append(sNewDocTitle);
					}
				}
			}
			
		}	
	
		
		
		// Sets the same row number again for the suffix text.
		map.put("REGION_ROWNO", String.valueOf(nCurrRowIndex));
		String sEndOfRow = CMyString.parsePageVariables(m_sbEndOfRow.toString(), map);
		sbRowContent.append(sEndOfRow);

		_sbResult.append(sbRowContent);

		// nCurrIndex is the first cell of the next row, or the list size. Example: with 4 cells
		// all in one row, it is 4, the method returns 3, and the outer loop ends.
		int nNextCellIndex = nCurrIndex - 1;
		return nNextCellIndex;
	}

	/**
	 * 分析标签中的TRS_CELL项及行前后内容
	 */
	private void analyerCellItem(TagItem tagItem) {
		// Same split as analyerCellItem(), applied to the item passed by TBI.checkSemantic. It
		// appends to the instance buffers and does not reset them.
		List arChildren = tagItem.getChildren();
		if (arChildren == null)
			return;

		for (int nSize = arChildren.size(), i = 0; i < nSize; i++) {
			Object child = arChildren.get(i);
			if (child instanceof String) {
				// Example: children ["<tr>", TRS_CELL, "</tr>"] give "<tr>" as the row prefix and
				// "</tr>" as the suffix. A later TRS_CELL replaces the current one, and other tags
				// are ignored.
				if (m_currCellItem == null) {
					m_sbBeforeOfRow.append(child);
				} else {
					m_sbEndOfRow.append(child);
				}
			} else if (child instanceof TagItem) {
				TagItem temp = (TagItem) child;
				if (temp.getName().equalsIgnoreCase("TRS_CELL")) {
					m_currCellItem = temp;
				}
			}
		}
	}

	/**
	 * 分析标签中的TRS_CELL项及行前后内容
	 */
	private void analyerCellItem() {
		// Called by parse on m_tagItem before any row is rendered.
		List arChildren = m_tagItem.getChildren();
		if (arChildren == null)
			return;

		for (int nSize = arChildren.size(), i = 0; i < nSize; i++) {
			Object child = arChildren.get(i);
			if (child instanceof String) {
				if (m_currCellItem == null) {
					m_sbBeforeOfRow.append(child);
				} else {
					m_sbEndOfRow.append(child);
				}
			} else if (child instanceof TagItem) {
				TagItem temp = (TagItem) child;
				if (temp.getName().equalsIgnoreCase("TRS_CELL")) {
					m_currCellItem = temp;
				}
			}
		}
	}

	/**
	 * 设置TagItem
	 */
	public void setTagItem(TagItem _item) {
		// Must be called before parse or getDocumentSelectFields, since both read m_tagItem.
		m_tagItem = _item;
	}

	public void clear() {
	}

	protected String getDocumentSelectFields(PublishTagContext _tagContext) {

		// The list is cached on the tag item and checked again under a lock on it, so concurrent
		// parsers build it once. Later contexts reuse it, including the SELECT attribute of the
		// first context.
		String sSelectFields = m_tagItem.getExtraAttributeValue("SELECT");
		if (sSelectFields == null) {
			synchronized (m_tagItem) {
				sSelectFields = m_tagItem.getExtraAttributeValue("SELECT");
				if (sSelectFields == null) {
					sSelectFields = makeSelectFields(_tagContext);
					m_tagItem.setExtraAttribute("SELECT", sSelectFields);
				}
			}
		}
		return sSelectFields;
	}

	/**
	 * 发布可用的默认字段顺序
	 */
	private static ArrayList FIELDS_DEFAULT_LIST = new ArrayList(16);
	static {
		FIELDS_DEFAULT_LIST.add("DOCID");
		FIELDS_DEFAULT_LIST.add("DOCCHANNEL");
		FIELDS_DEFAULT_LIST.add("DOCSTATUS");
		FIELDS_DEFAULT_LIST.add("DOCTYPE");
		FIELDS_DEFAULT_LIST.add("DOCTITLE");
		FIELDS_DEFAULT_LIST.add("DOCKEYWORDS");
		FIELDS_DEFAULT_LIST.add("CRUSER");
		FIELDS_DEFAULT_LIST.add("CRTIME");
		FIELDS_DEFAULT_LIST.add("DocFlag");
		FIELDS_DEFAULT_LIST.add("TITLECOLOR");

		FIELDS_DEFAULT_LIST.add("DOCLINK");
		FIELDS_DEFAULT_LIST.add("DOCFILENAME");
		FIELDS_DEFAULT_LIST.add("DOCVERSION");
		FIELDS_DEFAULT_LIST.add("DOCRELTIME");
		FIELDS_DEFAULT_LIST.add("DOCPUBTIME");
		
		FIELDS_DEFAULT_LIST.add("DOCSOURCENAME");
	}

	/**
	 * Maps field names used in tags to the WCMDocument column names they read.
	 */
	private static HashMap FIELDS_MAP = new HashMap(3);
	static {
		FIELDS_MAP.put("DOCFROM", "DOCSOURCE");
		FIELDS_MAP.put("DOCHTMLCON", "DOCPUBHTMLCON");
		FIELDS_MAP.put("DOCHTMLCONTENT", "DOCPUBHTMLCON");
	}

	/**
	 * 生成SELECT的字段
	 */
	private String makeSelectFields(PublishTagContext _tagContext) {
		String sSelectFields = (String) FIELDS_DEFAULT_LIST.get(0);
		int nSize = FIELDS_DEFAULT_LIST.size();
		for (int i = 1; i < nSize; i++) {
			sSelectFields += ("," + (String) FIELDS_DEFAULT_LIST.get(i));
		}

		// TRS_DOCUMENT定标指定的FIELD
		ArrayList listChildFields = TagParseHelper.makeSelectFields(m_tagItem, "TRS_DOCUMENT");
		DBManager dbMgr = DBManager.getDBManager();
		String sFieldName = null;
		String sMapField = null;
		for (int nSize1 = listChildFields.size(), i = 0; i < nSize1; i++) {
			sFieldName = (String) listChildFields.get(i);
			// indexOf uses equals, so the match is case-sensitive: "DOCTITLE" is skipped, but
			// "docTitle" goes on to the column check.
			if (FIELDS_DEFAULT_LIST.indexOf(sFieldName) >= 0)
				continue; // 说明已经存在

			// Example: DOCFROM is looked up as DOCSOURCE.
			sMapField = (String) FIELDS_MAP.get(sFieldName);
			if (sMapField != null)
				sFieldName = sMapField; // 对Field名字进行转换
			try {
				// A field with no matching column adds a warning and is left out of the list.
				if (dbMgr.getFieldInfo("WCMDOCUMENT", sFieldName) == null) {
					_tagContext.addWarning("TRS_DOCUMENT置标指定的Field[" + sFieldName
							+ "]在WCMDocument表中不存在！");
					continue;
				}

			} catch (WCMException ex) {
				// When the column lookup throws, a warning is added but the field is still
				// appended.
				ex.printStackTrace();
				try {
					_tagContext.addWarning("获取指定的Field[" + sFieldName
							+ "]从WCMDocument表中发生异常！" + CMyException.getStackTraceText(ex));
				} catch (Exception ex1) {
					ex1.printStackTrace();
				}
			}
			sSelectFields += ("," + sFieldName);
		}

		// Program Atrribute: SELECT
		String sSelect = _tagContext.getAttribute("SELECT");
		if (!CMyString.isEmpty(sSelect)) {
			sSelectFields += ("," + sSelect);
		}
		return sSelectFields;
	}

	private class TBI extends TagBeanInfo {
		/**
		 * Checks the channel name, then fills this parser's row and cell state from the checked
		 * tag.
		 */
		public void checkSemantic(IPublishFolder _folder, TagItem _tagItem,
				StringBuffer _sbResult) {
			TagBeanInfoHelper.checkChannelName(_folder, _tagItem, _sbResult);
			analyerCellItem(_tagItem);
		}

		public TBI() {
		}
	}
}
