/*
 * Renders a TRS_REGION template tag. It finds the channel or site that hosts the tag and loads its
 * region, chosen by name or by index. It then returns either one region property or HTML rows
 * built from the region's cells. The tag's children are split into three parts: text before a
 * TRS_CELL child, the TRS_CELL item itself, and text after it. parse walks the cells, and
 * parseRowContent writes one row for each run of cells that share a row index, wrapped in that
 * text with ${REGION_ROWNO} filled in. setTagItem must run before parse, because parse and the
 * SELECT field cache both read m_tagItem.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WCMTagParserRegion implements ITagParser {
	// tagItem
	private TagItem m_tagItem = null;

	// 行TRS_ROW前,后的字符串
	private StringBuffer m_sbBeforeOfRow = new StringBuffer();

	/**
	 * Text that follows the TRS_CELL child; it is appended after every row's cells.
	 */
	private StringBuffer m_sbEndOfRow = new StringBuffer();

	// TRS_CELL标签
	private TagItem m_currCellItem = null;

	public TemplateQuote[] analyzeQuotes(IPublishFolder folder) throws WCMException {
		// No template quotes are reported for this tag.
		return null;
	}

	/**
	 * Shared by all instances; getBeanInfo builds it on first use and returns the same object
	 * afterwards.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	/**
	 * Declares the tag's attributes and their defaults: ID is OWNER, CHILDINDEX is -1, ROWNUM and
	 * INDEX are 0, and NAME, FIELD and PREFIX are empty. RegionTagBeanInfo adds channel-path and
	 * cell checks at semantic check time.
	 */
	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			Object pInfo = null; // 暂时没有用到
			TagBeanInfo beanInfo = new RegionTagBeanInfo();
			beanInfo.setName("TRS_REGION");
			beanInfo.setDesc("栏目导读解析器");
			beanInfo.setType(TagBeanInfo.BodyType.IGNORE);

			TagBeanAttrInfo attr = new TagBeanAttrInfo();
			attr.setName("ID");
			attr.setType(TagBeanAttrInfo.Type.STRING);
			attr.setDefaultValue("OWNER");
			beanInfo.addAttrInfo(attr);

			attr = new TagBeanAttrInfo();
			attr.setName("CHILDINDEX");
			attr.setType(TagBeanAttrInfo.Type.INTEGER);
			attr.setDefaultValue("-1");
			beanInfo.addAttrInfo(attr);

			attr = new TagBeanAttrInfo();
			attr.setName("ROWNUM");
			attr.setType(TagBeanAttrInfo.Type.INTEGER);
			attr.setDefaultValue("0");
			beanInfo.addAttrInfo(attr);

			// 与ID连用
			attr = new TagBeanAttrInfo();
			attr.setName("INDEX");
			attr.setType(TagBeanAttrInfo.Type.STRING);
			attr.setDefaultValue("0");
			beanInfo.addAttrInfo(attr);

			/** 获取指定栏目导读区域的name为指定值的一行数据 */
			attr = new TagBeanAttrInfo();
			attr.setName("NAME");
			attr.setType(TagBeanAttrInfo.Type.STRING);
			attr.setDefaultValue("");
			beanInfo.addAttrInfo(attr);

			/** 获取栏目导读区域数据对应Field的值 */
			attr = new TagBeanAttrInfo();
			attr.setName("FIELD");
			attr.setType(TagBeanAttrInfo.Type.STRING);
			attr.setDefaultValue("");
			beanInfo.addAttrInfo(attr);

			/** 属性RegionFontSize可以不用设置PREFIX，如果要设置与TXT等字体大小设置相协调则需要设置此属性 */
			attr = new TagBeanAttrInfo();
			attr.setName("PREFIX");
			attr.setType(TagBeanAttrInfo.Type.STRING);
			attr.setDefaultValue("");
			beanInfo.addAttrInfo(attr);

			s_TagBeanInfo = beanInfo;
		}
		return s_TagBeanInfo;
	}

	public String[] parse(PublishTagContext ctx) throws WCMException {
		BaseChannel climb = WCMTagParserHelper.findFolderHost(m_tagItem, ctx,
				false);
		// Defaults to 0 when absent; it selects among the regions of the host channel or site when
		// no name is given.
		int index = ctx.getAttribute("Index", 0);
		String name = ctx.getAttribute("name");
		int lClimbId = climb.getId();
		RegionInfo infoRegion = null;
		// A non-blank NAME wins over INDEX and is looked up without the host id, so the same named
		// region can be reached from any host.
		boolean bName = (name != null && !"".equals(name.trim()));
		if (climb instanceof Channel) {
			if (bName) {
				infoRegion = RegionInfo.findByName(name);
			} else {
				infoRegion = RegionInfo.findByChannelId(lClimbId, index);
			}
		} else if (climb instanceof WebSite) {
			if (bName) {
				infoRegion = RegionInfo.findByName(name);
			} else {
				infoRegion = RegionInfo.findBySiteId(lClimbId, index);
			}
		}
		// Also reached when the host is neither a Channel nor a WebSite, because infoRegion then
		// stays null.
		if (infoRegion == null) // 栏目导读管理, 没有设置过, 返回null
		{
			return null;
		}

		CellInfos cellInfos = CellInfos.findCellInfos(infoRegion, null);
		// 栏目导读管理, 没有设置过数据, 返回null
		if (cellInfos.isEmpty()) {
			return null;
		}

		// 判断指定Field或按位置在ctx中是否存在, 如果存在则只返回Field的值
		analyerCellItem();
		if (m_currCellItem == null) {
			String field = ctx.getAttribute("field");
			if (CMyString.isEmpty(field)) {
				return null;
			}
			String propValue = infoRegion.getPropertyAsString(field);
			// Example: FIELD=RegionFontSize, PREFIX=nav and a stored value of 14 give
			// ".nav{font-size:14px;}"; any other field returns the raw property string.
			if ("RegionFontSize".equalsIgnoreCase(field)) {
				String prefix = CMyString.showNull(ctx.getAttribute("prefix"));
				return new String[] { "." + prefix + "{font-size:" + propValue
						+ "px;}" };
			} else {
				return new String[] { propValue };
			}
		}

		// 进行循环输出
		boolean hasValue = false;
		StringBuffer sb = new StringBuffer(cellInfos.size() * 100);
		int size = cellInfos.size();
		for (int i = 0; i < size; i++) {
			CellInfo cellInfo = (CellInfo) cellInfos.getAt(i);

			if (cellInfo == null) {
				continue;
			}
			int iDocId = cellInfo.getDocId();
			int iChnlId = cellInfo.getChnlId();// 链接到某个栏目
			// A cell title counts as a link only when it contains an "<a" that is later closed by
			// "</a>"; such a cell can render even without a document or channel.
			boolean b = !CMyString.isEmpty(cellInfo.getDocTitle());
			if (b) {
				Pattern pattern = Pattern.compile("<a(.*)</a>",
						Pattern.CASE_INSENSITIVE);
				Matcher matcher = pattern.matcher(cellInfo.getDocTitle()
						.toLowerCase());
				b = matcher.find();
			}

			// Cells with no document id, no channel id and no anchor title are skipped before any
			// lookup.
			if (iDocId <= 0 && iChnlId <= 0 && !b) {
				continue;
			}

			Document doc = Document.findById(iDocId, "DocId");
			Channel channel = Channel.findById(iChnlId);
			// The document lookup selects only DocId, since here it only checks that the document
			// exists; the row renderer reloads it with the full field list.
			if (doc == null && channel == null && !b) {
				continue;
			}

			// 先标记为有数据, 以后再看具体情况如何
			hasValue = true;

			// 向sb中添加一行数据, 返回值为当前处理到的行结束位置
			i = this.parseRowContent(cellInfos, i, ctx, sb);
		}

		// hasValue is set once any cell passes the checks, so a row whose cells are all filtered
		// out later still yields its before and after text.
		if (!hasValue) {
			return null;
		}
		return new String[] { sb.toString() };
	}

	/**
	 * 栏目置标导读中新设计向页面写入栏目导读的方法
	 * 
	 * @param cellInfos
	 *            栏目置标导读信息集合
	 * @param iRowStartIndex
	 *            行起始下标
	 * @param ctx
	 *            页面发布上下文
	 * @param sb
	 *            栏目导读信息将被写入的容器
	 * @return 该行最后一条栏目导读信息的下标
	 * @throws WCMException 如果发生异常
	 */
	private int parseRowContent(CellInfos cellInfos, int iRowStartIndex,
			PublishTagContext ctx, StringBuffer sb) throws WCMException {
		// The first cell fixes the row index; cells of one row must be contiguous in cellInfos,
		// because the loop stops at the first cell from another row.
		CellInfo ci = (CellInfo) cellInfos.getAt(iRowStartIndex);
		int iRowIndex = ci.getRowIndex();

		StringBuffer sb1 = new StringBuffer();

		HashMap pageParams = new HashMap();
		pageParams.put("REGION_ROWNO", String.valueOf(iRowIndex));
		// 替换掉${REGION_ROWNO}
		sb1.append(CMyString.parsePageVariables(this.m_sbBeforeOfRow.toString(), pageParams));

		// 循环输出
		int i = iRowStartIndex;
		int size = cellInfos.size();
		// Example: cells 3, 4 and 5 have row 2 and cell 6 has row 3; the loop breaks at i=6 and
		// returns 5, and the caller's i++ resumes at 6. At the end of the list it returns size-1.
		for (; i < size; i++) {
			ci = (CellInfo) cellInfos.getAt(i);
			if (iRowIndex != ci.getRowIndex()) {
				break;
			}

			String docTitle = ci.getDocTitle();
			if (CMyString.isEmpty(docTitle)) {
				continue; // 忽略没有标题的Document
			}

			// 获取内容
			Document doc = Document.findById(ci.getDocId(),
					this.getDocumentSelectFields(ctx));
			Channel climb = Channel.findById(ci.getChnlId());
			// The cell points to neither a document nor a channel, so its title is written as-is
			// only if it already holds an anchor.
			if (doc == null && climb == null) { // 当active_link为http连接时，
				Pattern pattern = Pattern.compile("<a(.*)</a>",
						Pattern.CASE_INSENSITIVE);
				Matcher matcher = pattern.matcher(docTitle.toLowerCase());
				if (matcher.find()) {
					sb1.append(docTitle);
				}
				continue;
			}
			if (doc != null) {
				// Only documents whose status id is 10 are written; others are dropped silently.
				if (doc.getStatusId() != 10) {
					continue;
				}
				ChnlDoc chnlDoc;
				IPublishContent content = PublishElementFactory
						.makeContentFrom(doc, null);
				int appendixId = ci.getAppendixId();
				// An anchor title with an appendix id links to the appendix file instead of
				// rendering the TRS_CELL template.
				if (appendixId > 0 && !CMyString.isEmpty(docTitle)) {
					Pattern pattern = Pattern.compile("<a(.*)</a>",
							Pattern.CASE_INSENSITIVE);
					Matcher matcher = pattern.matcher(docTitle.toLowerCase());
					if (matcher.find()) {
						// 取出附件
						Appendix appendix = Appendix.findById(appendixId);
						if (appendix != null) {
							// 取出文档
							IPublishElement pe = PublishElementFactory
									.makeElementFrom(doc);

							// The link base is the document page's path, made relative to the page
							// being published.
							String url = HtmlUtil.calRelativePath(
									new PublishPathCompass()
											.getAbsoluteHttpPath(pe),
									ctx.getPageHttpPath());
							WCMAppendixGenerator.generateAppendix(appendix,
									content, ctx, 0);
							// Example: "<A href=x>Report</A>" lowercases to "<a
							// href=x>report</a>"; the first replace leaves "report</a>" and the
							// second leaves "report". The link text is therefore always lower
							// case.
							docTitle = docTitle.toLowerCase().replaceAll(
									"<a[^>]*>(.*)", "$1").replaceAll("</a>", "");

							// The href is built by concatenating the base path and the appendix
							// file name, without quotes.
							sb1.append("<a href=" + url + appendix.getFile()
									+ ">" + docTitle + "</a>");
						}
						// Taken whether or not the appendix was found, so such a cell never falls
						// through to the template path.
						continue;
					}
				}
				if (!CMyString.isEmpty(docTitle) && doc != null) {
					// The channel comes from the cell's record id through ChnlDoc; without it the
					// cell is skipped, because the content needs a folder before validation and
					// rendering.
					chnlDoc = ChnlDoc.findById(ci.getRecId());
					Channel chnl = chnlDoc == null ? null : chnlDoc.getChannel();
					if (chnl == null) {
						continue;
					}
					content
							.setFolder((IPublishFolder) PublishElementFactory.makeElementFrom(chnl));
					// Preview pages skip this check; published pages drop any content that
					// PublishServer.isValidateElement rejects.
					if (!ctx.isPreview()) {
						if (!PublishServer.isValidateElement(content)) {
							continue;
						}
					}
					// Stores the region's title as the document's DOCTITLE property before the
					// TRS_CELL children are rendered.
					doc.getProperties().put("DOCTITLE", docTitle);
				}

				// 处理各个标签
				PublishTagContext ctx2 = new PublishTagContext(ctx,
						m_currCellItem, content);
				// The TRS_CELL children are parsed against this document's content, and only the
				// first returned string is kept.
				String[] titlestrs = TagParseHelper.parseItems(m_currCellItem
						.getChildren(), ctx2);
				if (titlestrs != null) {
					sb1.append(titlestrs[0]);
				}
			} else if (climb != null) {
				// 文档链接地址处理
				IPublishElement climbEle = PublishElementFactory
						.makeElementFrom(climb);

				// A channel link is written only when the channel's folder allows the outline page
				// task; its URL is relative to the current page.
				if (climbEle.getFolder().canDoOutlinePageTask()) {
					String climbUrl = HtmlUtil.calRelativePath(
							new PublishPathCompass()
									.getAbsoluteHttpPath(climbEle),
							ctx.getPageHttpPath());
					if (!CMyString.isEmpty(docTitle)) {
						sb1.append("<a href=" + climbUrl + ">" + docTitle
								+ "</a>");
					}
				}
			}
		}

		pageParams.put("REGION_ROWNO", String.valueOf(iRowIndex));
		sb1.append(CMyString.parsePageVariables(this.m_sbEndOfRow.toString(), pageParams));
		// The row is built in sb1 and added to sb only once it is complete, wrapped in the prefix
		// and suffix text.
		sb.append(sb1);
		return i - 1;
	}

	/**
	 * Strings before the first TRS_CELL child go to the row prefix and strings after it go to the
	 * suffix; other tags are ignored. If there are several TRS_CELL children, the last one is used
	 * and text between them goes to the suffix. The buffers are appended to, never reset.
	 */
	private void analyerCellItem(TagItem item) {
		List list = item.getChildren();
		if (list == null) {
			return;
		}
		int size = list.size();
		for (int i = 0; i < size; i++) {
			Object obj = list.get(i);
			if (obj instanceof String) { // 如果是字符串
				if (this.m_currCellItem == null) {
					this.m_sbBeforeOfRow.append(obj);
				} else {
					this.m_sbEndOfRow.append(obj);
				}
			} else if (obj instanceof TagItem) { // 如果是标签
				TagItem taggg = (TagItem) obj;
				if (taggg.getName().equalsIgnoreCase("TRS_CELL")) {
					this.m_currCellItem = taggg;
				}
			}
		}
	}

	private void analyerCellItem() {
		analyerCellItem(this.m_tagItem);
	}

	public void setTagItem(TagItem _tagItem) {
		this.m_tagItem = _tagItem;
	}

	/**
	 * Does nothing; the cell split and the buffers stay on the instance.
	 */
	public void clear() {
	}

	/***************
	 * 内部类,checkSemantic时检测导读栏目路径 ************************************
	 */
	private class RegionTagBeanInfo extends TagBeanInfo {

		public RegionTagBeanInfo() {
			super();
		}

		@Override
		public void checkSemantic(IPublishFolder folder, TagItem item,
				StringBuffer sb) {
			// 检测栏目路径信息
			TagBeanInfoHelper.checkChannelName(folder, item, sb);

			// Semantic checking runs the same split on a separate parser instance, so the row
			// prefix, suffix and cell template are filled in there while the template is checked.
			new WCMTagParserRegion().analyerCellItem(item);
		}
	}

	// ---------------------------------
	// 获取SELECT字段的优化方案
	// ---------------------------------
	/**
	 * 获取TRS_DOCUMENT标签中的Field属性的值集合
	 */
	protected String getDocumentSelectFields(PublishTagContext ctx) {
		// 如果缓存中已经存在, 则直接取出返回
		String selectFields = m_tagItem.getExtraAttributeValue("SELECT");
		// Double-checked cache: the field list is built once for each tag item, while holding the
		// tag item's lock, and stored as its SELECT extra attribute for later calls.
		if (selectFields == null) {
			synchronized (m_tagItem) {
				selectFields = m_tagItem.getExtraAttributeValue("SELECT");
				if (selectFields == null) {
					selectFields = this.makeSelectFields(ctx);
					m_tagItem.setExtraAttribute("SELECT", selectFields); // 缓存起来
				}
			}
		}
		return selectFields;
	}

	// 默认会返回的字段ID
	private static ArrayList FIELDS_DEFAULT_LIST = new ArrayList(16);

	// 需要进行映射的字段ID
	private static HashMap FIELDS_MAP;
	static {
		// Columns that are always selected; requested fields that already appear here are not
		// added again.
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

		FIELDS_MAP = new HashMap(3);
		// Maps TRS_DOCUMENT attribute names to their WCMDOCUMENT column names, for example DOCFROM
		// to DOCSOURCE.
		FIELDS_MAP.put("DOCFROM", "DOCSOURCE"); // TRS_DOCUMENT属性
		// docfrom->docsource
		FIELDS_MAP.put("DOCHTMLCON", "DOCPUBHTMLCON"); // TRS_DOCUMENT属性
		// dochtmlcon->docpubhtmlcon
		FIELDS_MAP.put("DOCHTMLCONTENT", "DOCPUBHTMLCON"); // TRS_DOCUMENT属性
		// dochtmlcontent->docpubhtmlcon
	}

	// 构造要获取的SELECT字段列表
	private String makeSelectFields(PublishTagContext ctx) {
		// 默认字段列表
		String fields = (String) FIELDS_DEFAULT_LIST.get(0);
		// Joins the defaults with commas, giving "DOCID,DOCCHANNEL,...,DOCSOURCENAME".
		int size = FIELDS_DEFAULT_LIST.size();
		for (int i = 1; i < size; i++) {
			fields += ("," + FIELDS_DEFAULT_LIST.get(i));
		}

		// 获取用户定义的字段设置, 并检测是否存在, 不存在则警告
		ArrayList list = TagParseHelper.makeSelectFields(this.m_tagItem,
				"TRS_DOCUMENT");

		DBManager mng = DBManager.getDBManager();
		String fieldName;
		size = list.size();
		for (int i = 0; i < size; i++) {
			fieldName = (String) list.get(i);
			// The match is case-sensitive and is checked before alias mapping, so a mapped alias
			// is compared only by its original name.
			if (FIELDS_DEFAULT_LIST.indexOf(fieldName) >= 0) {
				continue; // 系统默认的就不用了
			}

			String prop = (String) FIELDS_MAP.get(fieldName);
			if (prop != null) {
				fieldName = prop;
			}
			try {
				// A column missing from WCMDOCUMENT raises a warning and is left out. If the
				// lookup itself throws, a warning is added but the field is still appended.
				if (mng.getFieldInfo("WCMDOCUMENT", fieldName) == null) {
					ctx.addWarning("TRS_DOCUMENT置标指定的Field[" + fieldName
							+ "]在WCMDocument表中不存在！");
					continue;
				}
			} catch (WCMException e) {
				e.printStackTrace();
				try {
					ctx.addWarning("获取指定的Field[" + fieldName
							+ "]从WCMDocument表中发生异常！"
							+ CMyException.getStackTraceText(e));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			fields += ("," + fieldName);
		}

		// 标签SELECT属性中指定的字段
		String curField = ctx.getAttribute("SELECT");
		// The SELECT attribute is appended verbatim, without the column check or duplicate
		// removal.
		if (!CMyString.isEmpty(curField)) {
			fields = fields + "," + curField;
		}

		return fields;
	}

}
