/*
 * Renders the TRS_PRENEXT tag on a document page: it loads documents from the page folder that
 * share a field value, PAGENUM by default, with the current document and match a creation-time
 * condition built from its CrTime, then writes their URLs into a hidden div. Each URL gets its own
 * span, with the current document's marked. A null result means the tag outputs nothing.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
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
import com.calbedor.infra.util.html.HtmlUtil;

import org.apache.log4j.Logger;

public class TagPreNextParser implements ITagParser {
	private static Logger s_logger =  Logger.getLogger(TagPreNextParser.class);
	/**
	 * Filled by the first getBeanInfo call and shared by all instances.
	 */
	private static TagBeanInfo s_oTagBeanInfo ;
	@Override
	public TagBeanInfo getBeanInfo() {
		if(s_oTagBeanInfo==null)
		{
			TagBeanInfo oBeanInfo = new TagBeanInfo();
			oBeanInfo.setName("TRS_PRENEXT");
			oBeanInfo.setDesc("TRS_PRENEXT");
			TagBeanAttrInfo oAttrInfo = null;
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("ISURLABS");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oAttrInfo.setDefaultValue("false");
			oBeanInfo.addAttrInfo(oAttrInfo);
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("FIELD");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oAttrInfo.setDefaultValue("PAGENUM");
			oBeanInfo.addAttrInfo(oAttrInfo);
			s_oTagBeanInfo = oBeanInfo;
		}
		return s_oTagBeanInfo;
	}

	@Override
	public void setTagItem(TagItem item) {
		
	}

	@Override
	public void clear() {
		
	}

	@Override
	public TemplateQuote[] analyzeQuotes(IPublishFolder oFolder) {
		return null;
	}

	@Override
	public String[] parse(PublishTagContext oContext) throws WCMException {
		IPublishElement host = oContext.getUpperHost();
		// Only a content element can be the host; anywhere else the tag writes nothing.
		if(host == null || !(host instanceof IPublishContent))
			return null ;
		String field = oContext.getAttribute("FIELD");
		if(CMyString.isEmpty(field))
			field = "PAGENUM";
		// The field name is spliced into the SQL where clause, so anything other than a plain
		// identifier, such as "PAGENUM; x", makes the tag output nothing.
		if(!field.matches("[A-Za-z_][A-Za-z0-9_]*"))
			return null ;
		// The cast expects the content's substance to be a Document; its creation time and field
		// value drive the query.
		Document doc = (Document)host.getSubstance();
		// A condition on CrTime that the database type builds from the current document's creation
		// time.
		String sFilterTime = DBManager.getDBManager().getDBType()
				.sqlFilterOneDay("CrTime",doc.getCrTime().toString(), null);
		StringBuffer s2fWhere = new StringBuffer(64);
		// Only documents with positive DocStatus and the same field value match; the value is
		// bound as search value 0 rather than spliced in.
		s2fWhere.append("DocStatus>0 AND ").append(field).append("=?");
		s2fWhere.append(" AND ").append(sFilterTime);
		// Sorted by DocId descending, so higher ids are listed first.
		WCMFilter filter = new WCMFilter("WCMDOCUMENT","","DocId desc");
		filter.addSearchValues(0, doc.getPropertyAsString(field));
		filter.setWhere(s2fWhere.toString());
		IPublishElements subContents = null;
		if(s_logger.isDebugEnabled())
			s_logger.debug("filter:" + filter);
		IPublishFolder pageFolder = oContext.getPageFolder();
		try{
			subContents = pageFolder.getAllContents(filter);
		}
		catch(Exception e)
		{
			// Any failure while loading is rethrown as WCMException with the cause kept.
			throw new WCMException("获取集合失败！",e);
		}
		if(subContents == null || subContents.size()==0)
			return null ;
		StringBuffer sBuffer = new StringBuffer(512);
		sBuffer.append("<div id='_trsprenext' style='display:none'>");
		PublishPathCompass compass = null ;
		//为true时输出相对路径
		boolean isURLABS = !oContext.getAttribute("ISURLABS",false);
		String sPagePath = oContext.getPageHttpPath();
		compass = oContext.getPathCompass();
		//取当前的新闻id
		int nNewsCurr = doc.getId();
		int n = subContents.size();
		IPublishContent newsContent = null;
		for(int i = 0 ; i< n;i++)
		{
			newsContent = (IPublishContent)subContents.get(i);
			if(newsContent==null)
				continue;
			// Each result is bound to the page folder before its URL is built.
			newsContent.setFolder(pageFolder);
			String sURL = compass.getHttpUrl(newsContent, 0);
			if(isURLABS)
			{
				sURL = HtmlUtil.calRelativePath(sURL, sPagePath);
			}
			// The current document is part of the list too; comparing ids gives its span the id
			// '_current'.
			if(nNewsCurr==newsContent.getId()){
				sBuffer.append("<span id='_current'>");
			}
			else{
				sBuffer.append("<span>");
			}
			sBuffer.append(sURL);
			sBuffer.append("</span>");
		}
		sBuffer.append("</div>");
		// Empties the result list once the markup is built.
		subContents.clear();
		return new String [] {sBuffer.toString()};
	}
	
	
	

}
