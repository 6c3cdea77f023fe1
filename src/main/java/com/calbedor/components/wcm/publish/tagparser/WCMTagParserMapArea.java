/*
 * Emits a script block that fills a JavaScript array TRSWCM_MAPAREA_COORDS with one object per
 * matching document, each holding the document's MAP value and its link URL. Matching documents
 * share the host document's PageNum and exclude the host itself. When PUBLISHDATE is zero or more,
 * they must also carry the publish date found by moving the current time back by that value. parse
 * returns null when the host is not content or no document matches.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.html.HtmlUtil;

/**
 * <p>Title: WCMTagParserMapArea</p>
 * <p>Description: 将符合条件的数据写入js中</p>
 */
public class WCMTagParserMapArea
implements ITagParser
{
	@Override
	public TagBeanInfo getBeanInfo()
	{
		// Built once and shared. ISURLABS defaults to false, and PUBLISHDATE is an optional
		// integer that defaults to 0.
		if ( s_TagBeanInfo == null )
		{
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName( "TRS_MAPAREA" );
			tbi.setDesc( "TRS_MAPAREA" );

			TagBeanAttrInfo tbai = null;

			tbai = new TagBeanAttrInfo();
			tbai.setName("ISURLABS");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("false");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("PUBLISHDATE");
			tbai.setDesc("PUBLISHDATE");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbai.setDefaultValue("0");
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);

			s_TagBeanInfo = tbi;
		}
		return s_TagBeanInfo;
	}

	@Override
	public void setTagItem(TagItem _item){}

	@Override
	public TemplateQuote[] analyzeQuotes(IPublishFolder _root){
		return null;
	}

	@Override
	public String[] parse(PublishTagContext _context) throws WCMException
	{
		IPublishElement host=_context.getUpperHost();
		if(host==null || !(host instanceof IPublishContent))
		{
			return null;
		}
		
		CMSObj hostDoc = host.getSubstance();
		StringBuffer sbWhere = new StringBuffer(64);
		sbWhere.append("PageNum=? AND Not DocId=? ");
		WCMFilter filter=new WCMFilter("WCMDOCUMENT","","DocId","DocId,Map,DocTitle,DocChannel,DocType,CrTime");
		// Search values are filled by position and must follow the order of the ? marks in the
		// where clause: PageNum, excluded DocId, then PublishDate.
		filter.addSearchValues(0, hostDoc.getPropertyAsString("PageNum"));
		filter.addSearchValues(1, hostDoc.getId());

		// The default 0 compares against the current date, and a negative value drops the date
		// condition entirely.
		int nPublishedDate=_context.getAttribute("PUBLISHDATE", 0);
		if(nPublishedDate>=0){
			sbWhere.append(" AND PublishDate=? ");

			CMyDateTime today=CMyDateTime.now();
			try {
			  // Moves the current time back by the attribute value through dateAdd field 3; if
			  // that throws, the current time is kept.
			  today.dateAdd(3, -nPublishedDate);
			} catch (Exception _e) {
			}
			// Only the yyyy.MM.dd part is bound, so the time of day plays no part in the match.
			filter.addSearchValues(2,today.toString("yyyy.MM.dd"));
		}

		filter.setWhere(sbWhere.toString());
		sbWhere=null;

		Documents docs=new Documents(null);
		docs.open(filter);
		if(docs.isEmpty())
		{
			return null;
		}

		StringBuffer result=new StringBuffer(128);
		result.append("<script>");
		result.append("var TRSWCM_MAPAREA_COORDS = [];");

		PublishPathCompass compass=_context.getPathCompass();
		// ISURLABS=true keeps the compass URL as-is; otherwise each link is made relative to the
		// page being generated.
		boolean zRelativeUrl=!_context.getAttribute("ISURLABS", false);
		String linkUrl=null;
		String pagePath=_context.getPageHttpPath();
		IPublishContent content=null;
		IPublishFolder folder = null;
		for(int i=0;i<docs.size();i++)
		{
			Document doc=(Document)docs.getAt(i);
			if ( doc != null )
			{
				// Each document adds a statement of the form
				// TRSWCM_MAPAREA_COORDS.push({areaCoords:'<MAP>',areaHref:'<url>'}); with both
				// values placed inside single quotes.
				result.append("TRSWCM_MAPAREA_COORDS.push");
				result.append("({");
				// 拼接文档坐标
				result.append("areaCoords:'");
				result.append(doc.getProperty("MAP")).append("'");
				result.append(',');

				// 拼接文档URL
				content=PublishElementFactory.makeContentFrom(doc,null);
				if(folder==null)
				folder=content.getFolder();

				// The second argument 0 is passed unchanged to getHttpUrl.
				linkUrl=compass.getHttpUrl(content,0);
				if(zRelativeUrl)
				{
					linkUrl=HtmlUtil.calRelativePath(linkUrl,pagePath);
				}
				result.append("areaHref:'").append(linkUrl).append("'");
				result.append("});");
			}
		}
		result.append("</script>");
		return new String[]{result.toString()};
	}

	@Override
	public void clear(){}
	// 置标描述
	private static TagBeanInfo s_TagBeanInfo = null;
	
	public static void main(String[] args){
	}
}
