/*
 * Emits, for a document page, a hidden list of URLs of the documents that share the host
 * document's value in a chosen field (PAGENUM by default) and were created on the same day,
 * marking the host's own entry. getBeanInfo declares the two attributes. parse builds the SQL
 * filter, queries the page folder, and writes one span per match.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo.Type;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.DBType;
import com.calbedor.infra.util.html.HtmlUtil;

import org.apache.log4j.Logger;

/**
 * 前后页解析器，以输入字段是否相同处理。
 * 
 */
public class TagPreNextParser implements ITagParser {
	
	private static Logger			s_logger		= Logger.getLogger(TagPreNextParser.class);

	/**
	 * Tag description built on the first getBeanInfo call and reused afterwards.
	 */
	private static TagBeanInfo		s_oTagBeanInfo	= null;
	

	public TagBeanInfo getBeanInfo() {
		if (s_oTagBeanInfo == null) {
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_PRENEXT");
			tbi.setDesc("TRS_PRENEXT");
			
			TagBeanAttrInfo tbai = new TagBeanAttrInfo();
			tbai.setName("ISURLABS");
			tbai.setType(Type.STRING);
			tbai.setDefaultValue("false");
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("FIELD");
			tbai.setType(Type.STRING);
			tbai.setDefaultValue("PAGENUM");
			tbi.addAttrInfo(tbai);
			
			s_oTagBeanInfo = tbi;
		}
		return s_oTagBeanInfo;
	}

	
	public void setTagItem(TagItem _item) { }

	
	public TemplateQuote[] analyzeQuotes(IPublishFolder _root) { return null; }

	
	/**
	 * Returns null when the host is not a content item, when the field name is invalid, or when no
	 * documents match.
	 */
	public String[] parse(PublishTagContext _context) throws WCMException {		
		IPublishElement host = _context.getUpperHost();
		if (host == null || !(host instanceof IPublishContent)) return null;
		
		// 字段信息
		String field = _context.getAttribute("FIELD");
		if (CMyString.isEmpty(field)) field = "PAGENUM";
		// 字段名直接拼入SQL，只接受合法的标识符
		if (!field.matches("\\w+")) return null;
		
		// 宿主文档
		Document hostDoc = (Document) host.getSubstance();
		// The database-specific helper builds the one-day condition on CrTime in the SQL dialect
		// of the configured database.
		DBType dbtype = DBManager.getDBManager().getDBType();
		// 与宿主文档同一天创建的内容
		String sqlDay = dbtype.sqlFilterOneDay("CrTime", hostDoc.getCrTime().toString(), null);
		
		// Only the validated column name is spliced into the SQL; the value is bound separately
		// through the ? placeholder.
		StringBuffer sbWhere = new StringBuffer(64);
		sbWhere.append("DocStatus>0 AND ");
		sbWhere.append(field).append("=?");
		sbWhere.append(" AND ").append(sqlDay);
		
		WCMFilter filter = new WCMFilter("WCMDOCUMENT", "", "DocId desc");
		// The host's own value for the field fills the ? placeholder, so the host itself matches
		// whenever its status is above zero.
		filter.addSearchValues(0, hostDoc.getPropertyAsString(field));
		filter.setWhere(sbWhere.toString());
		sbWhere = null;
		
		if (s_logger.isDebugEnabled()) s_logger.debug("filter:" + filter);
		
		IPublishFolder	folder		= _context.getPageFolder();
		IPublishElements contents	= null;	// 集合
		
		try {
			contents = folder.getAllContents(filter);
		} catch (Exception e) {
			throw new WCMException("获取集合失败！", e);
		}
		
		if (contents == null || contents.size() == 0) return null;
		
		StringBuffer result = new StringBuffer(512);
		result.append("<div id='_trsprenext' style='display:none'>");	// 最外层容器
		
		IPublishContent content		= null;		// 发布内容
		String			linkUrl		= null;		// 发布链接
		// ISURLABS defaults to false, so URLs are made relative to the current page's path unless
		// absolute URLs are requested.
		boolean			zRealtive	= !_context.getAttribute("ISURLABS", false);
		String			pagePath	= _context.getPageHttpPath();
		PublishPathCompass compass	= _context.getPathCompass();
		
		int nCurrentId	= hostDoc.getId();
		int size		= contents.size();
		
		for (int i=0; i<size; i++) {
			content = (IPublishContent) contents.get(i);
			if (content == null) continue;
			
			// Each content is attached to the page folder before its URL is computed.
			content.setFolder(folder);
			
			linkUrl = compass.getHttpUrl(content, 0);
			
			if (zRealtive)
				linkUrl = HtmlUtil.calRelativePath(linkUrl, pagePath);
			
			// The span for the host document carries the id _current so it can be told apart from
			// the others.
			if (nCurrentId == content.getId())
				result.append("<span id='_current'>");
			else
				result.append("<span>");
			result.append(linkUrl);
			result.append("</span>");
		}
		result.append("</div>");
		
		// The collection is cleared only after every URL has been copied into the result string.
		contents.clear();
		
		return new String[]{result.toString()};
	}
	
	
	public void clear() { }

}
